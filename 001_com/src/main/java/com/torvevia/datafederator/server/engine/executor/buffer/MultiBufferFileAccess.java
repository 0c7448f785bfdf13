package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 
 * manages sharing of one file between several Buffer File Access Methods with 
 * automatic switching between reading and writing states. The life-cycle is :
 * -at least one save() (when we are currently closed)
 * -no more saving (we are now open for read)
 * -at least one load()
 * -at least one save (we are now open for write, that is case of Nested Loop
 * Join or Sort)
 * -no more save,
 * -load..close for each reading or writing BufferFileAccess opened
 *
 * Attention: several invokations of save() implies several random accesses
 * behind the scene. 
 */
public class MultiBufferFileAccess {
	
	private DataOutputStream dos;
	private DataInputStream dis;

	/**
	 * Every save() resumes writing here; load() may move the file pointer elsewhere, so save()
	 * seeks back to this offset first.
	 */
	private long lastOutputPosition; // end of last saved slice
	/**
	 * Tracks where the shared file pointer is, so seeks are skipped when it is already in place.
	 */
	private long currentPosition; // current random access position to the file

	private RandomAccessFile raf;
	private File tempFile;

	int nbBufferFiles=0;
	
	/**
	 * Maps each BufferFileAccess id to its list of SavedSlice, in write order.
	 */
	private  HashMap writetracks = new HashMap();
	/**
	 * Maps each id to its LoadPosition; an id must be passed to openRead() before load().
	 */
	private  HashMap readtracks = new HashMap();
	
	ServerQueryContext queryContext; // used to get the disk proxy for the temp file

	/**
	 * @return a new id for a BufferFileAccess
	 */
	Integer register() {
		// nbBufferFiles is never decreased so that ids stay unique
		return new Integer(nbBufferFiles++);
	}

	/**
	* Constructor for MultiBufferFileAccess.
	 * @param queryContext query context, used to get the disk proxy for the temp file
	*/
	public MultiBufferFileAccess(ServerQueryContext queryContext) 
	 {
		this.queryContext = queryContext;
		if (TraceLog.S.wouldTrace())
			TraceLog.S("creating new MultiBufferFileAccess");
	}
	
	/**
	 * Called only when dos is null, so each write phase after closeMFA() starts on a new temp file
	 * at offset 0.
	 */
	private void createTempFile() throws IOException, LeSelectException
	 {
			tempFile = GlobalMemoryManagerImpl.getInstance().getDiskProxy(queryContext).createTempFile();
			if (TraceLog.S.wouldTrace())
				TraceLog.S("creating new physical file: " + tempFile.getAbsolutePath());
			raf = new RandomAccessFile(tempFile, "rw");
			lastOutputPosition = 0;
			currentPosition = 0;
	}

	/** must not be invoked when open for write or read
	 * append several buffers, even after one BufferFileAccess was closed (save ending)
	 * @param buffers a non empty list of Buffer
	 * @param id id of the BufferFileAccess who saves buffers.
	 * @throws LeSelectException
	 */
	void save(List buffers, Integer id) throws LeSelectException
	 {
	 // A BufferFileAccess may save many times; its slices build up in one list under its id.
	 List savedSlices = (List) writetracks.get(id);
	if (savedSlices == null) {
	  savedSlices = new ArrayList();
	  writetracks.put(id, savedSlices);
	 }

	 SavedSlice previousSlice = null; // for merging purpose
	 if (savedSlices.size() > 0)
	  previousSlice = (SavedSlice) savedSlices.get(savedSlices.size() - 1);
	 
	 if(dos == null){
		try
		 {
			// first save in this part of the cycle.
			createTempFile();
			// The output stream shares the descriptor of raf, so raf.seek() and
			// raf.getFilePointer() see what dos writes.
			dos = new DataOutputStream(new FileOutputStream(raf.getFD()));
		 }
		 catch (IOException e)
		 {		 	
		 	TraceLog.Error(e, "Temp file creation error.");
		 	AdminLog.Error(e, "Please contact the support." + e.getMessage());
			throw BufferManagerExceptionHelper.cannotCreateTempFile(tempFile, e);
		 }
	 }
	  try
		 {
			// Another id's load() may have moved the pointer; without this seek, new data would
			// overwrite slices already written.
			if(lastOutputPosition != currentPosition)
		 	raf.seek(lastOutputPosition);
		 } 
		 catch (IOException e)
		 {
			throw BufferManagerExceptionHelper.cannotRandomAccessTempFile(tempFile,
			e);
		 }
	 
	 for(int i = 0; i < buffers.size(); i++)
	 { 		
		 Buffer buffer = (Buffer)buffers.get(i);
		 buffer.save(dos);
	 }

	long newOutputPosition = lastOutputPosition;
	 
	 try
	 {
			// The file pointer after writing gives the slice end. For example, a slice starting at
			// 1000 whose buffers write 400 bytes ends at 1400.
			newOutputPosition = raf.getFilePointer();
	 }
	 catch (IOException e)
	 {
			throw BufferManagerExceptionHelper.cannotRandomAccessTempFile(tempFile,
			e);
	 }

	 // Buffers have already been written before the empty check, but an empty list writes nothing,
	 // so positions stay as they were.
	 if (buffers.size() > 0)
	 {
	  // Merges only when this id wrote the last data in the file, so the old slice and the new
	  // data are contiguous. For example, slice [2 : 0-800] plus 3 buffers ending at 1400 becomes
	  // [5 : 0-1400].
	  if (previousSlice != null
	   && lastOutputPosition == previousSlice.endPosition)
	  {
	   // bufferblocks concatenation
	   previousSlice.endPosition = newOutputPosition;
	   previousSlice.nbBuffers += buffers.size();
	  }
	  else
	  {
	   SavedSlice slice =
	    new SavedSlice(lastOutputPosition, buffers.size(), newOutputPosition);
	   savedSlices.add(slice);
	  }
	  lastOutputPosition = newOutputPosition;
	  currentPosition = newOutputPosition;
	 }
	 else
	 {
		 throw BufferManagerExceptionHelper.emptyBufferList();
	 }
	}

	/** must not be invoked when open for write or read
	 * save the whole buffer
	 * append after one BufferFileAccess was closed (save ending)
	 * @param bf the Buffer to save
	 * @param id id of the BufferFileAccess who saves buffers.
	 * @throws LeSelectException
	 */
	boolean save(Buffer bf, Integer id)	throws LeSelectException
	 {
	  // Wraps the buffer in a one-element list so both save paths share the slice bookkeeping.
	  List buffers = new ArrayList();	  
	  buffers.add(bf);
	  save(buffers, id);
	  return true;
	 }


	/**
	 * @param id id of the BufferFileAccess
	 * @return true if something was saved for this id
	 */
	boolean isOnDisk(Integer id) throws LeSelectException 
	{
		return writetracks.get(id) != null;
	}

	/** fills the given buffers with the next saved buffers of the
	 * BufferFileAccess as parameter
	 * @return true if at least one buffer was loaded
	 */
	boolean load(Integer id, List buffers) throws LeSelectException
	{
		// Throws when openRead() was not called for this id, or when close() has removed it.
		LoadPosition loadPosition = (LoadPosition) readtracks.get(id);
		if (loadPosition == null)
		 throw new LeSelectInternalException("Internal error, can not read data: bufferFile not open for reading!");
	 
		int nbLoadedBuffers = 0; // from this call 
		List savedSlices = (List) writetracks.get(id);
		  // loop on saved slices
		while (nbLoadedBuffers < buffers.size() && !loadPosition.nothingToRead())
		{
			int slicePos = loadPosition.sliceNumber;
			SavedSlice slice = (SavedSlice) savedSlices.get(slicePos);
			long seekPosition;
			// Reading from the middle of a slice resumes at the offset stored after the last
			// partial read.
			if (loadPosition.bufferInSlice == 0)
			 // loading of a slice must start at its beginning
			 seekPosition = slice.startPosition;
			else
			 seekPosition = loadPosition.seekPosition;
	 
			// Other ids share the file pointer, so we seek whenever it is not at the expected
			// offset.
			if (seekPosition != currentPosition)
			{
			 try
			 {
			  raf.seek(seekPosition);
			 }
			 catch (IOException e)
			 {
				throw BufferManagerExceptionHelper.cannotSeekMultiFileAccess(e);
			 }
			 currentPosition = seekPosition;
			}
			// compute how much buffers will be loaded
			int nbBuffersToLoad = buffers.size() - nbLoadedBuffers;
			int nbAvailableBufferInSlice =slice.nbBuffers - loadPosition.bufferInSlice;
			boolean readAllSlice = false;
			int maxBuffersToRead;
			if (nbBuffersToLoad < nbAvailableBufferInSlice)
				maxBuffersToRead = nbBuffersToLoad;
			else
			{
				maxBuffersToRead= nbAvailableBufferInSlice; // max on this slice
				readAllSlice = true;
			}
	 
			if(dis == null){
				try	{
					// Like dos, the input stream shares raf's descriptor, so it reads from the
					// position just set by the seek.
					dis  = new DataInputStream(new FileInputStream(raf.getFD()));
				}	
				catch(IOException e)
				{
					TraceLog.Error(e, "Load buffer error");
				}
			}
			
			for (int i = loadPosition.bufferInSlice; i < loadPosition.bufferInSlice + maxBuffersToRead; i++)
			 ((Buffer) buffers.get(nbLoadedBuffers++)).load(dis);
	 
			if (readAllSlice)
			{
			 // move to next slice
			 currentPosition = slice.endPosition;
			 slicePos++;
			 if (slicePos < savedSlices.size())
			 {
			  loadPosition.sliceNumber = slicePos;
			  loadPosition.bufferInSlice = 0;
			 }
			 else
			 // no more slices
			 {
			  // set "nothing to read";
			  loadPosition.sliceNumber = -1;
			  loadPosition.bufferInSlice = -1;
			 }
			}
			else
			 // stay to this slice: not reading all slice
			{
			 loadPosition.bufferInSlice += maxBuffersToRead;
			 try
			 {
			  // Saves the exact offset after a partial read, since buffers can differ in size and
			  // the offset cannot be computed from a count.
			  loadPosition.seekPosition = raf.getFilePointer();
			  currentPosition = loadPosition.seekPosition;
			 }
			 catch (IOException e)
			 {
			  throw BufferManagerExceptionHelper.cannotGetFilePointer(e);
			 }
			}
		} // loop put buffers while room or slices
	 
		return nbLoadedBuffers > 0;
	}
	
	/** close if for bufferFileAccess as parameter */
	void close(Integer fileAccessId) throws LeSelectException 
	{
		// The temp file is closed and deleted only once no id has saved data left; read positions
		// alone do not keep it open.
		readtracks.remove(fileAccessId);
		writetracks.remove(fileAccessId);
		if(writetracks.isEmpty())
			closeMFA();
	}
	
	/**
	 * Resets all streams, so the next save() creates a new temp file.
	 */
	private void closeMFA() throws LeSelectException
	 {
		try
		 {
			if (dos != null)
			 {
				// Flushes before closing so data still in the stream reaches the file before it is
				// deleted.
				dos.flush();
				dos.close();				
			 }
			if (dis != null)
				dis.close();
			if (raf != null)
				raf.close();
		 }
		 catch (IOException e)
		 {
		 	TraceLog.S("There was an exception closing the streams");
		 	// if raf has been closed, not a problem. Swallow exception
		 }
		
		// Throws when the delete fails; the stream fields are then not set back to null.
		if(tempFile != null){
			boolean ok = tempFile.delete();
			if (!ok) {
				AdminLog.Warning("Cannot delete temporary file " + tempFile +  ". This problem could cause " +
						"a future shortage of diskspace");
				throw BufferManagerExceptionHelper.cannotDeleteTempFile(tempFile);
			}
			tempFile = null;
		}
		
		dos = null;
		dis = null;
		raf = null;
	 }

	void openRead(Integer id)
	{
	 List savedSlices = (List) writetracks.get(id);
	 
	 // An id with nothing saved gets an empty read position, so load() returns false instead of
	 // throwing.
	 if ((savedSlices == null) || (savedSlices.size() == 0))
	 {
		 LoadPosition loadPosition = new LoadPosition(-1, -1, -1);		 
		 readtracks.put(id, loadPosition);
	 }
	 else
	 {
		 SavedSlice savedSlice = (SavedSlice) savedSlices.get(0);
		 LoadPosition loadPosition = new LoadPosition(0, 0, savedSlice.startPosition);
	  readtracks.put(id, loadPosition);
	 	}
	}
	
	/**
	 * A contiguous range of the file written by one id: nbBuffers buffers from startPosition up to
	 * endPosition.
	 */
	private class SavedSlice
	{
		long startPosition;
		int nbBuffers;
		long endPosition;
		SavedSlice(long startPosition, int nbBuffers, long endPosition)
		{
			this.startPosition = startPosition;
			this.nbBuffers = nbBuffers;
			this.endPosition = endPosition;
		}
		public String toString()
		{
			return "[" + nbBuffers + " : " + startPosition + "-" + endPosition + "]";
		}
	}
	
	/**
	 * Read cursor of one id: slice index, buffer index inside it, and the file offset used to
	 * resume a partial slice.
	 */
	private class LoadPosition
	{
		int sliceNumber;
		int bufferInSlice;
		long seekPosition;
		LoadPosition(int sliceNumber, int bufferInSlice, long seekPosition)
		{
			this.bufferInSlice = bufferInSlice;
			this.sliceNumber = sliceNumber;
			this.seekPosition = seekPosition;
		}
		boolean nothingToRead()
		{
			return sliceNumber < 0;
		}
		public String toString()
		{
			return "[" + bufferInSlice + " : " + sliceNumber + "-" + seekPosition + "]";
		}
	}
}

/*
 * Lends fixed-schema page buffers to buffer files within a maxPages limit and recycles them. Each
 * page created here is tracked by a SoftReference tied to a ReferenceQueue. Pages lent to a buffer
 * file sit in referencedBuffers and returned pages sit in freeBuffers; pages in neither list are
 * held only softly, so the garbage collector may reclaim them. incrementPages takes a free page
 * first, then recovers a live unlent page, and creates a new page only while the lent count stays
 * within maxPages; free and freeAndSave move pages back. adjustTupleSizeAndNumberOfPages can raise
 * maxPages when measured tuples are smaller than the schema estimate.
 */
package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.executor.BufferFile;
import com.torvevia.datafederator.server.engine.executor.BufferFileManager;
import com.torvevia.datafederator.server.engine.executor.BufferManager;
import com.torvevia.datafederator.server.engine.executor.Schema;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class BufferFileManagerImpl implements BufferFileManager {

	// holds all soft references (pages) to the buffers
	private ArrayList buffers = null;

	// holds the buffers that are not used by any buffer file
	private ArrayList freeBuffers = null;

	// hold all buffers which are referenced by a buffer file
	private ArrayList referencedBuffers = null;

	// the schema of the buffer
	private Schema schema = null;

	// maximal number of pages which are allowed to be allocated
	private int maxPages = 0;

	// queue of soft references
	private ReferenceQueue queue = new ReferenceQueue();

	// the buffer manager
	private BufferManager bufferManager;

	// flag if BufferFile is marking
	private boolean markingSupport;
	
	/**
	 * Created on the first createSharedBufferFile call and shared by all shared buffer files of
	 * this manager.
	 */
	private MultiBufferFileAccess multiBufferFileAccess  = null;

    // Flag allowing the schema and number of pages of this manager to adjust dynamically

    private boolean canAdjustSchemaAndPages;

	/**
	 * markingSupport is passed to every Buffer that createNewBuffer builds.
	 */
	public BufferFileManagerImpl(BufferManager bufferManager, int maxPages, Schema schema, boolean marking) {
		this.bufferManager = bufferManager;
		this.maxPages = maxPages;
		this.schema = schema;
		this.markingSupport = marking;
		this.buffers = new ArrayList(maxPages);
		this.referencedBuffers = new ArrayList(maxPages);
		this.freeBuffers = new ArrayList(maxPages);
        this.canAdjustSchemaAndPages = true;
	}
	
	/**
	 * Leaves markingSupport false, so new pages are created without marking.
	 */
	public BufferFileManagerImpl(BufferManager bufferManager, int maxPages, Schema schema) {
		this.bufferManager = bufferManager;
		this.maxPages = maxPages;
		this.schema = schema;
		this.buffers = new ArrayList(maxPages);
		this.referencedBuffers = new ArrayList(maxPages);
		this.freeBuffers = new ArrayList(maxPages);
        this.canAdjustSchemaAndPages = true;
	}

	/**
	 * @see BufferFileManager#freeNotUsedPages()
	 */
	@Override
	public void freeNotUsedPages() {
		// Dropping the free list removes the last strong references to those pages, leaving them
		// to the soft references and thus to the garbage collector.
		expungeStaleBuffers();
		// we may need write protection if buffer cleaning may be done from multiple threads
		freeBuffers.clear();
	}

	/**
	 * @see BufferFileManager#getBackNotUsedPages(int)
	 */
	@Override
	public void getBackNotUsedPages(int maxPages) {
		// Moves up to maxPages live pages that are in neither referencedBuffers nor freeBuffers
		// into freeBuffers, in the order of the buffers list; the parameter hides the field of the
		// same name. Example: three live pages, one lent and one already free, with maxPages 1:
		// only the third page is moved, and then the loop returns.
		int recovered = 0;		
		expungeStaleBuffers();
		for (int i = 0; i < buffers.size(); i++) {
			Buffer buffer = null;
			buffer = (Buffer) ((SoftReference) buffers.get(i)).get();
			if (buffer == null) {
				TraceLog.Warning("SoftReference is null after expungeStaleBuffers()");
			} else {
				if (!referencedBuffers.contains(buffer) && !freeBuffers.contains(buffer)) {
					freeBuffers.add(buffer);
					recovered++;
				}
				if (recovered >= maxPages) {
					return;
				}
			}
		}
	}

	// Removes the soft references whose buffers were cleared by the GC
	private void expungeStaleBuffers() {
		// A reference from the queue has already been cleared by the collector, so only the
		// reference itself can be removed from buffers.
		Object queued = null;
		while ((queued = this.queue.poll()) != null) {
			SoftReference sr = (SoftReference) queued;
			Buffer toGarbage = (Buffer) sr.get();
			if (!buffers.remove(sr)) {
				TraceLog.S("Trying to remove a Buffer that is not in the list");
			}
			if (referencedBuffers.contains(toGarbage)) {
				TraceLog.S("A queued Buffer is strong referenced");
			}
			if (TraceLog.S.wouldTrace()) {
				TraceLog.S("expunged one buffer, remaining " + buffers.size());
			}
		}
	}

	/**
	 * @see BufferFileManager#freeAllPages()
	 */
	@Override
	public void freeAllPages() {
		// Pages still lent to buffer files are logged as not freed and forgotten; afterwards no
		// page is tracked as free, lent or allocated.
		if (referencedBuffers.size() != 0) {
			TraceLog.S("There are " + referencedBuffers.size() + " Buffer(s) that are not freed");
			referencedBuffers.clear();
		}
		freeNotUsedPages();
		buffers.clear();
	}

	/**
	 * @see BufferFileManager#free(BufferFile)
	 */
	@Override
	public void free(BufferFile bufferFile) throws LeSelectException {
		// Returns every page of the file to the free list, cleared. A page not lent by this
		// manager raises an internal error, and pages removed before it are already back in the
		// free list.
		Buffer currentFreedBuffer = null;
		BufferFileImpl bFile = (BufferFileImpl) bufferFile;		
		while ((currentFreedBuffer = bFile.removeBuffer()) != null) {
			if (!referencedBuffers.remove(currentFreedBuffer)) {
				throw new LeSelectInternalException("This BufferFile is not allocated via this manager");
			}
			freeBuffers.add(currentFreedBuffer);
			currentFreedBuffer.clear();
		}
	}

	/**
	 * @see BufferFileManager#freeAndSave(BufferFile, int)
	 */
	@Override
	public int freeAndSave(BufferFile bufferFile, int noPages) throws LeSelectInternalException, LeSelectException {
		// Works like free, but takes pages through removeAndSaveBuffer and stops after noPages.
		// Example: a file with five pages and noPages 3 gives back three pages and returns 3; with
		// two pages it returns 2.
		int freedPages = 0;
		Buffer currentFreedBuffer = null;
		BufferFileImpl bFile = (BufferFileImpl) bufferFile;
		while ((freedPages < noPages) && ((currentFreedBuffer = bFile.removeAndSaveBuffer()) != null)) {
			if (!referencedBuffers.remove(currentFreedBuffer)) {
				throw new LeSelectInternalException("This BufferFile is not allocated via this manager");
			}
			freeBuffers.add(currentFreedBuffer);
			currentFreedBuffer.clear();
			freedPages++;
		}
		return freedPages;
	}

	/**
	 * @see BufferFileManager#incrementAndLoad(BufferFile, int)
	 */
	@Override
	public int incrementAndLoad(BufferFile bufferFile, int noPages) throws LeSelectException {
		// Pages are attached before the file is reopened for reading and loaded; the returned
		// count may be below noPages when the limit is reached.
		int noAllocated = incrementPages(bufferFile, noPages);
		bufferFile.openRead();
		bufferFile.load();
		return noAllocated;
	}

	/**
	 * @see BufferFileManager#incrementPages(BufferFile)
	 */
	@Override
	public boolean incrementPages(BufferFile bufferFile) throws LeSelectException {
		// Order: reuse a free page, then reclaim an unreferenced live page by recursion, then
		// create a new one within maxPages. The recursion happens only after a page was moved into
		// freeBuffers; otherwise a new page is created.
		Buffer buffer = null;
		if (freeBuffers.size() > 0) {
			buffer = (Buffer) freeBuffers.remove(freeBuffers.size() - 1);
		} else {
			if (referencedBuffers.size() < buffers.size()) {
				// recover an allocated page that is not used any more
				getBackNotUsedPages(1);
				if (freeBuffers.size() > 0) {
					return incrementPages(bufferFile);
				}
			}
		}
		// maxPages is checked only here, before creating a new page; a page taken from freeBuffers
		// is reused without this check.
		if (buffer == null) {
			if (!hasMorePages()) {
				return false;
			}
			buffer = createNewBuffer();
		}
		// Reused or recovered pages may still hold rows from earlier use, so every page is cleared
		// before it is lent.
		buffer.clear();
		((BufferFileImpl) bufferFile).addBuffer(buffer);
		referencedBuffers.add(buffer);
		return true;
	}

	/**
	 * @see BufferFileManager#incrementPages(BufferFile, int)
	 */
	@Override
	public int incrementPages(BufferFile bufferFile, int noPages) throws LeSelectException {

		// Stops at the first page that cannot be added and returns how many were added. Example:
		// with no free or unlent pages, 8 of 10 lent and noPages 5, two pages are created and 2 is
		// returned.
		int i = 0;
		for (i = 0; i < noPages; i++) {
			if (!incrementPages(bufferFile)) {
				return i;
			}
		}
		return i;
	}

	/**
	 * @see BufferFileManager#hasMorePages()
	 */
	@Override
	public boolean hasMorePages() {
		// Same as asking for one page, so only lent pages count: with maxPages 10, 9 lent gives
		// true and 10 lent gives false.
		return hasMorePages(1);
	}

	/**
	 * @see BufferFileManager#hasMorePages(int)
	 */
	@Override
	public boolean hasMorePages(int noPages) {
		// we have a maximal page limit
		return (referencedBuffers.size() + noPages) <= maxPages;
	}

	/**
	 * @see BufferFileManager#createBufferFile(int)
	 */
	@Override
	public BufferFile createBufferFile(int noPages) throws LeSelectException {
		// Refuses with null before doing anything when the requested pages plus the lent ones
		// would exceed maxPages; the file is opened for creation before its pages are attached.
		if ((referencedBuffers.size() + noPages) > maxPages) {
			return null;
		}
		BufferFileImpl bufferFile = (BufferFileImpl) bufferManager.createBufferFile(noPages);
		bufferFile.openCreate();
		for (int i = 0; i < noPages; ++i) {
			incrementPages(bufferFile);
		}
		return bufferFile;
	}

	/**
	 * @see BufferFileManager#createSharedBufferFile(int)
	 */
	@Override
	public BufferFile createSharedBufferFile(int noPages) throws LeSelectException {
		if ((referencedBuffers.size() + noPages) > maxPages) {
			return null;
		}
		if (this.multiBufferFileAccess == null) {
			multiBufferFileAccess = new MultiBufferFileAccess(bufferManager.getQueryContext());
		}
		// Shared files are built here rather than by bufferManager, over the single
		// MultiBufferFileAccess of this manager.
		BufferFileImpl bufferFile = new BuffersOnShareFileImpl(bufferManager.getQueryContext(), noPages, multiBufferFileAccess);

		bufferFile.openCreate();
		for (int i = 0; i < noPages; ++i) {
			incrementPages(bufferFile);
		}
		return bufferFile;
	}

	/**
	 * @see BufferFileManager#createEmptyBufferFile()
	 */
	@Override
	public BufferFile createEmptyBufferFile() throws LeSelectException {
		// This manager attaches no pages here and does not open the file.
		return bufferManager.createBufferFile(1);
	}

	private Buffer createNewBuffer() throws LeSelectException {
		// The soft reference is registered with queue so that, once the collector clears an unlent
		// page, expungeStaleBuffers can drop it from buffers; the caller keeps the strong
		// reference.
		Buffer buffer = new Buffer(schema.getTypes(), BufferFileImpl.getBufferCapacity(), markingSupport);
		SoftReference bufferReference = new SoftReference(buffer, queue);
		this.buffers.add(bufferReference);
		return buffer;
	}

	/**
	 * @see BufferFileManager#registerPages(BufferFile)
	 */
	@Override
	public void registerPages(BufferFile bFile) {
		// Tracks a file's existing pages as allocated without adding them to referencedBuffers.
		// They therefore count in getAllocatedPagesCount but not against maxPages, and
		// getBackNotUsedPages may move them into freeBuffers.
		BufferFileImpl bufferFile = (BufferFileImpl) bFile;
		for (int i = 0; i < bufferFile.getBuffers().size(); i++) {
			Buffer buffer = (Buffer) bufferFile.getBuffers().get(i);
			SoftReference bufferReference = new SoftReference(buffer, queue);
			buffers.add(bufferReference);
		}
	}

	/**
	 * @see BufferFileManager#getUsedPagesCount()
	 */
	@Override
	public int getUsedPagesCount() {
		return referencedBuffers.size();
	}

	/**
	 * @see BufferFileManager#getAllocatedPagesCount()
	 */
	@Override
	public int getAllocatedPagesCount() {
		return buffers.size();
	}

	/**
	 * @see BufferFileManager#getMaxPages()
	 */
	@Override
	public int getMaxPages() {
		return maxPages;
	}

	/**
	 * @see BufferFileManager#getAvailablePagesCount()
	 */
	@Override
	public int getAvailablePagesCount() {
		// Example: maxPages 10 with 4 pages lent gives 6; pages that are free or held only softly
		// do not reduce it.
		return maxPages - referencedBuffers.size();
	}

	/**
	 * @see BufferFileManager#setMaxPages(int)
	 */
	@Override
	public void setMaxPages(int noPages) {
		// Only affects later checks; pages already lent stay lent even if they exceed the new
		// limit.
		this.maxPages = noPages;
	}

	/**
	 * @see BufferFileManager#status()
	 */
	@Override
	public void status() {
		TraceLog.S("[status] strong references: " + this.getUsedPagesCount() + " free references: " + this.freeBuffers.size() + " soft references: " + this.getAllocatedPagesCount() + " max pages: " + this.getMaxPages());
	}
	
	/**
	 * @see BufferFileManager#getSchema()
	 */
	@Override
	public Schema getSchema() {
		return this.schema;
	}

    /**
     * @see BufferFileManager#adjustTupleSizeAndNumberOfPages()
     */
    @Override
    public boolean adjustTupleSizeAndNumberOfPages() {
                
        // Cache the status of logging to only call wouldTrace once
        
        boolean debug = TraceLog.S.wouldTrace();
        
        // Adjustment is tried only while canAdjustSchemaAndPages is true. Any attempt that does
        // not raise maxPages sets it false, so later calls return false at once; a successful
        // attempt leaves it true.
        if (this.canAdjustSchemaAndPages) {            
            if (debug) {
                TraceLog.S("Attempt to adjust tuple size and number of pages");
                TraceLog.S("Estimated tuple size: " + schema.getTupleSize());
                TraceLog.S("Measured tuple size: " + schema.getMeasuredAverageTupleSize());
                TraceLog.S("Number of tuples measured: " + schema.getNumberOfMeasuredTuples());
            }
            int measuredTupleSize = schema.getMeasuredAverageTupleSize();            
            // Only a positive measured average below the estimated tuple size is used. The memory
            // of the current maxPages at the old size is then recomputed as a page count at the
            // measured size.
            if ((measuredTupleSize > 0) && (measuredTupleSize < schema.getTupleSize())) {                
                long allocatedMemory = schema.getMemorySize(maxPages);
                int newNumberOfRealPages = schema.getNumberOfRealPages(allocatedMemory, measuredTupleSize);
                        
                // The new tuple size and page count are kept only if the page count grows;
                // otherwise neither the schema nor maxPages changes.
                if (newNumberOfRealPages > maxPages) {
                    
                    if (debug) {
                        TraceLog.S("Tuple size: before - " + schema.getTupleSize() + 
                                "; after - " + measuredTupleSize);
                        TraceLog.S("Number of pages: before - " + maxPages + 
                                "; after - " + newNumberOfRealPages);
                    }
                    
                    schema.setTupleSize(measuredTupleSize);
                    maxPages = newNumberOfRealPages;
                    
                    if (debug) {
                        TraceLog.S("Adjustment successful!");
                    }
                    return true;
                }
            }
            this.canAdjustSchemaAndPages = false;
            if (debug) {
                TraceLog.S("Adjustment failed!");
            }
            return false;            
        } else {
            return false;
        }                
    }
}

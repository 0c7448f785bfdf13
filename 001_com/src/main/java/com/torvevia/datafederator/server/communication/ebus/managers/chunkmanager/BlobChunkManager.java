/*
 * Streams registered blobs to a caller in chunks of at most blobChunkSize bytes, one blob at a
 * time. registerBlob assigns sequential numbers that index the blob list, and getBlobChunk keeps
 * one open stream, reopening it when another blob or a first chunk is asked for. The same holder
 * is returned by every call, so its content is only valid until the next call.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.BlobChunkHolder;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;
import com.torvevia.datafederator.server.managers.LSManagerException;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.util.Constants;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;

public class BlobChunkManager {
  /**
   * The index in this list is the blob number; nothing is removed, so numbers stay valid.
   */
  private ArrayList allBlobs = new ArrayList();

  private InputStream currentBlobStream = null;

  /**
   * -1 until a stream is opened; compared with the requested number to decide whether to reopen.
   */
  private int currentBlobNumber = -1;

  private final BlobChunkHolder blobChunk = new BlobChunkHolder();

  private final int blobChunkSize;

  private final AbstractMaster master;

  public BlobChunkManager(final int blobChunkSize, final AbstractMaster master) {
    super();
    this.blobChunkSize = blobChunkSize;
    this.master = master;
  }

  int registerBlob(final Blob b) {
    // Numbering starts at 0: the third registered blob gets 2.
    final int blobNumber = allBlobs.size();
    TraceLog.S("register blob #" + blobNumber);
    allBlobs.add(b);
    return blobNumber;
  }

  /**
   * Gets the next chunk, of at most <b>blobChunkSize</b> bytes, of the blob
   * number <b>blobNumber</b>.
   * 
   * @param blobNumber
   *          the number of the registered blob
   * @param firstChunk
   *          true if it's a call for a new blob
   * @return the chunk holder filled with the bytes read
   * @throws LSManagerException
   *           if the blob is finished or cannot be read
   */
  public BlobChunkHolder getBlobChunk(final int blobNumber,
  boolean firstChunk)
  throws LSManagerException {
    TraceLog.S("Create a new chunk for blob #" + blobNumber);
    try {
      // if no stream is open ... create it.
      if (currentBlobStream == null) {
        TraceLog.S("Begin to transfert blob #" + blobNumber);
        final Blob b = (Blob) allBlobs.get(blobNumber);

        currentBlobStream = b.getBinaryStream();
        blobChunk.value = new byte[blobChunkSize];
        currentBlobNumber = blobNumber;
      }
      else {
        // The old stream is closed and a fresh one starts at byte 0, so asking again with
        // firstChunk true rereads the blob from the start.
        if (firstChunk || blobNumber != currentBlobNumber) {
          currentBlobStream.close();
          TraceLog.S("Begin to transfert blob #" + blobNumber);
          final Blob b = (Blob) allBlobs.get(blobNumber);
          currentBlobStream = b.getBinaryStream();
          // Full-size buffer again, since a short chunk may have shrunk the holder's array.
          blobChunk.value = new byte[blobChunkSize];
          currentBlobNumber = blobNumber;
        }
      }
      TraceLog.S("Read chunk for blob #" + blobNumber);
      final int bytesRead = currentBlobStream.read(blobChunk.value);

      // End of blob is signalled by this exception, not by an empty chunk.
      if (bytesRead == -1) {
        throw new LSManagerException(LSManagerExceptionHelper.COMPONENT,
        master.getConnection().getLocale(), "EOF_BLOB", Constants.VOID_ARGUMENTS);
      }
      // Trim to the bytes read: with a chunk size of 4096 and 1000 bytes left, a 1000-byte copy
      // replaces the buffer, and later reads of this blob use that shorter array.
      if (bytesRead < blobChunk.value.length) {
        final byte[] b = new byte[bytesRead];
        System.arraycopy(blobChunk.value, 0, b, 0, bytesRead);
        blobChunk.value = b;
      }
    }
    catch (IOException e) {
      // IO and SQL failures map to distinct message keys and keep the cause.
      throw new LSManagerException(LSManagerExceptionHelper.COMPONENT,
      master.getConnection().getLocale(), "IO_EXCEPTION_BLOB",
      new String[] { e.getLocalizedMessage() }, e);
    }
    catch (SQLException e) {
      throw new LSManagerException(LSManagerExceptionHelper.COMPONENT,
      master.getConnection().getLocale(), "ERROR_BLOB",
      new String[] { e.getLocalizedMessage() }, e);
    }
    return blobChunk;
  }
}

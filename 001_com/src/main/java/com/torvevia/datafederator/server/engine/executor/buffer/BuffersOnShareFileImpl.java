package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

/**
 * Buffer file whose pages live in a MultiBufferFileAccess shared with other buffer files of the
 * same query, addressed by the id it was given at registration. The mode values used here are 1 =
 * creating, 2 = created, 3 = reading and 0 = closed.
 */
public class BuffersOnShareFileImpl extends BufferFileImpl {

    /** The Multi BufferFile Access we are using to store the BufferFile. */
    private MultiBufferFileAccess mfa;

    /** The id of this bufferFileImpl, used in mfa as an identifier. */
    private Integer id;

    /**
     * Constructor for BuffersOnShareFileImpl.
     * 
     * @param query which must be use by the Buffers contained in this BufferfFile
     * @param size The size of buffers
     * @param mfa The multi buffer access for all buffer file created during same query execution...
     * @throws LeSelectException if mfa register fail
     */
    public BuffersOnShareFileImpl(ServerQueryContext query, int size, MultiBufferFileAccess mfa) throws LeSelectException {
        super(query, size, false);
        this.mfa = mfa;
        // Registration happens once, in the constructor, so every later mfa call uses this id.
        this.id = mfa.register();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.BufferFile#save()
     */
    @Override
    public void save() throws LeSelectException {
        if (mode != CREATE_MODE) {
            throw new LeSelectInternalException("Internal error, can not save data: bufferFile not open for creation!"); //$NON-NLS-1$
        }
        // Writes all buffers held in memory in one call. The counters are updated only after the
        // shared store has accepted them.
        mfa.save(buffers, id);
        savedSize += size();
        nbSavedPages += buffers.size();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.BufferFile#isOnDisk()
     */
    @Override
    public boolean isOnDisk() throws LeSelectException {
        return mfa.isOnDisk(id);
    }

    @Override
    public Buffer removeAndSaveBuffer() throws LeSelectInternalException, LeSelectException {
        // Returns null rather than throwing when there is nothing to evict.
        if (buffers.size() == 0) {
            return null;
        }
        // Take the first buffer and save it
        Buffer toSave = (Buffer) buffers.remove(0);
        // The first element is removed, so the cursor and the limit shift down by one to keep
        // pointing at the same remaining buffers.
        currentIndex--;
        maxBuffers = buffers.size();

        if (toSave.isEmpty()) {
            // The buffer has already been taken out of the list at this point, so the exception
            // leaves the file one buffer shorter.
            throw BufferManagerExceptionHelper.emptyBuffer(maxBuffers);
        }

        if (mode != CREATE_MODE) {
            throw new LeSelectInternalException("Internal error, can not save data: bufferFile not open for creation!"); //$NON-NLS-1$
        }
        mfa.save(toSave, id);

        savedSize += toSave.size();
        if (toSave.size() > 0) {
            nbSavedPages += 1;
        }

        return toSave;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.BufferFile#openRead()
     */
    @Override
    public void openRead() throws LeSelectException {
        if (mode != CREATE_DONE_MODE) {
            throw new LeSelectInternalException("Internal Error: Can not openRead bufferFile; it should be created before!"); //$NON-NLS-1$
        }

        mfa.openRead(id);
        // Moving to mode 3 before rewind() is what lets load() and reopen() be accepted
        // afterwards.
        mode = READ_MODE;
        rewind();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.BufferFile#load()
     */
    @Override
    public boolean load() throws LeSelectException {
        if (mode != READ_MODE) {
            throw new LeSelectInternalException("Internal error, can not read data: bufferFile not open for reading!"); //$NON-NLS-1$
        }
        /**
         * in fact, it has no sense, we expact that load will put buffer at the end of list means if some buffer
         * already located in the list will be destroyed, it's a error...
         */
        clear();
        // The in-memory list is cleared first, so anything still held in memory but not yet saved
        // is lost.
        return mfa.load(id, buffers);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.BufferFile#close()
     */
    @Override
    public void close() throws LeSelectException {
        // in opposite from BufferFileImpl, the store is not part of stream
        if (mode == CREATE_MODE) {
            // Closing after creation only marks the file as finished. The shared store stays open
            // for other registered files until this file has been read and closed.
            mode = CREATE_DONE_MODE;
        } else if (mode == READ_MODE) {
            // The shared store is closed only after reading, which also returns the file to mode
            // 0.
            mfa.close(id);
            mode = VOID_MODE;
        } else {
            throw new LeSelectInternalException("Internal Error: Can not close BufferFile !"); //$NON-NLS-1$
        }
    }

    /*
     * (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.executor.buffer.BufferFileImpl#freeResources()
     */
    @Override
    public void freeResources() throws LeSelectException {
        // mfa is set to null after closing, so a second call skips the close and cannot release
        // this id twice.
        super.freeResources();
        if (mfa != null) {
            try {
                // the close will ensure MultiBufferFileAccess object count does return to 0
                mfa.close(id);
            } catch (LeSelectException e) {
                // we should not raise an exception since close is also call from freeResource
                TraceLog.Warning(e, "There was an exception when closing the  MultiBufferFileAccess"); //$NON-NLS-1$
            }
            mfa = null;
        }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.BufferFile#reopen()
     */
    @Override
    public void reopen() throws LeSelectException {
        if (mode != READ_MODE) {
            throw new LeSelectInternalException("Internal Error: Can not reopen bufferFile !"); //$NON-NLS-1$
        }
        // Stays in mode 3. The shared store is reopened for this id and read again from the start.
        mfa.openRead(id);
        rewind();
    }
}

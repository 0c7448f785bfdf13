package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

import com.torvevia.datafederator.common.api.LSResultSetMetaData;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;
import com.torvevia.datafederator.server.communication.ebus.module.ORBSessionContext;
import com.torvevia.datafederator.server.managers.LSManagerExceptionHelper;
import com.torvevia.datafederator.server.managers.LSManagerFatalError;
import com.torvevia.datafederator.server.util.Constants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

class DataChunkPoolImpl extends DataChunkPool {

    /**
     * ArrayList of DataChunks available for filling and
     * ArrayList of DataChunks available for retrieving for client
     */
    private final ArrayList freeDataChunks;

    private final ArrayList filledDataChunks;

    // current number of created DataChunks as opposed to precreated allowed
    private int currentChunks;

    private final AbstractMaster master;


    // redundant with currentChunks, but marks that the reserved memory is used only once
    private boolean first;

    DataChunkPoolImpl(int initialSize, 
            LSResultSetMetaData metaData,
            ORBSessionContext context,
            AbstractMaster master) throws SQLException {
        super(initialSize, metaData, context, master);
        this.master = master;
        this.freeDataChunks = new ArrayList();
        this.filledDataChunks = new ArrayList();
        this.currentChunks = 0;
        this.first = true;
    }

    /**
     * ask for a new data chunk. return:
     * - either some free chunk if one available
     * - or a new one created through memory manager
     * - or null telling system has overcommitted
     */
    public final ManagedDataChunk getFreeDataChunk() throws SQLException {
        
        //free chunks are reused first
        if (!this.freeDataChunks.isEmpty()) {
            // Free chunks are taken from the head of the list, so reuse is FIFO, and no new chunk
            // is generated while one is free.
            Object dc = this.freeDataChunks.remove(0);
            return (ManagedDataChunk) dc;
        }

        // if we still have some gauge
        if (this.currentChunks < this.getMaxChunks()) {
            final ManagedDataChunk dc =
                DataChunkManager.getInstance().genDataChunk(this, 
                        this.master,
                        this.first ? this.master.getReservedMemory() : 0L);
            if (dc != null) {
                this.currentChunks++;
                this.first = false;
            }
            return dc;

        }
        // There are no free datachunks or current number of dataChunks exceeded, so return null;
        return null;
    }

    /**
     * The head of filledDataChunks is the chunk last handed out by getFilledDataChunk. It moves to
     * the free list for reuse. An empty list is a fatal error, not a no-op.
     */
    public final void freeFirstFilledDataChunk() {
        if (this.filledDataChunks.isEmpty()) throw 
            new LSManagerFatalError(
                    LSManagerExceptionHelper.COMPONENT,
                    this.master.getConnection().getLocale(),
                    "POOL_FREE_UNDERRUN",
                    Constants.VOID_ARGUMENTS);
        Object dc = this.filledDataChunks.remove(0);
        this.freeDataChunks.add(dc);
    }

    public final void putFilledDataChunk(ManagedDataChunk chunk) {
        if (chunk.isLast) {
            this.wasLast = true;
        }
        // Sizes are readjusted before the chunk becomes visible in the filled list.
        this.readjustSizes(chunk);
        this.filledDataChunks.add(chunk);
    }

    /**
     * The pool counts as full when every chunk created so far is filled. With no chunk created
     * yet, 0 equals 0 and this returns true.
     */
    public final boolean isAllChunksFilled() {
        int sz = this.filledDataChunks.size();
        if (sz == getMaxEverCreatedChunks()) {
            return true;
        }
        return false;
    }

    /**
     * This peeks without removing. The chunk stays queued until freeFirstFilledDataChunk is
     * called.
     */
    public ManagedDataChunk getFilledDataChunk() {
        if (this.filledDataChunks.size() > 0) {
            return (ManagedDataChunk) this.filledDataChunks.get(0);
        }
        return null;
    }
    public boolean isDataChunkFilled() {
        return this.filledDataChunks.size() > 0;
    }


    /**
     * Both lists are handed back to the memory manager, but they are not cleared here. The result
     * is true if at least one chunk was returned.
     */
    public synchronized boolean close() {
        boolean anyDataChunk = false;
        Iterator iter;
        DataChunkMemoryManager memManager = DataChunkMemoryManager.getInstance();
        // every data chunk has to be given back to the memory manager as free
        for (iter = this.freeDataChunks.iterator(); iter.hasNext();) {
            ManagedDataChunk dChunk = (ManagedDataChunk) iter.next();
            memManager.giveBackDataChunkAsFree(dChunk);
            anyDataChunk = true;
        }
        for (iter = this.filledDataChunks.iterator(); iter.hasNext();) {
            ManagedDataChunk dChunk = (ManagedDataChunk) iter.next();
            memManager.giveBackDataChunkAsFree(dChunk);
            anyDataChunk = true;

            // filled datachunks taken away here are notified as removed to introscope
            this.introscopeNotifyRemoveFilledDataChunk();
        }
        return anyDataChunk;
    }
    
    public void returnFreeDataChunk(ManagedDataChunk dataChunk){
        this.freeDataChunks.add(dataChunk);
    }

    int getMaxEverCreatedChunks() {
        return this.currentChunks;
    }

}

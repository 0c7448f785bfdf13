package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A bounded row buffer: callers must check canAdd before addRowCopy, and addRowCopy returns the
 * slot index of the copied row.
 */
public interface RowBuffer {

    //TODO give a better name
    boolean canAdd();

    //TODO give a better name
    int addRowCopy() throws LeSelectException;

    //TODO give a better name
    void readRowAndDiscardOlder(int columnNumber, ValueHolder[] values,
            int first) throws LeSelectException;

    /**
     * Empties the buffer so that canAdd is true again.
     */
    void discardAll();
}

package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.buffer.UnsupportedBufferOperationException;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

/**
 * BufferHashTable is the interface for a hash table used by  a relational algebtra
 * executable node of the PC Btree Server
 *<p>
 */

public interface BufferHashTable {
    /*
     * Create a hash table of holders for a set of tuples in the buffer file b
     * Position on first tuple when the creation is finished
     * The values of the key of the hash table are selected from the columns cps, at
     * key offsets idx
     */
    void create(BufferFile b, final int[] idx, final int[] cps, Collation[] cols, boolean single)
            throws LeSelectException;

    /**
     * Empties the table. The no-argument goFirst and goNext rely on the last query key, so probe
     * again after clearing.
     */
    void clear() throws LeSelectException;

    /*
     * Position the current element of the hash table using the values of the key from the
     * buffer file b, in the columns cps accessed in the order given by idx
     */
    boolean goFirst(BufferFile b, final int[] idx, final int[] cns, Collation[] cols)
            throws LeSelectException;

    /*
     * Position the current element of the hash table using the values of the key from the
     * given holders, positioned to the index offset, in the columns cns accessed in the
     * order given by idx
     */
    boolean goFirst(ValueHolder[] key, int offset, final int[] idx, final int[] cns,
            Collation[] cols) throws LeSelectException;

    /*
     * Position the current element using the same query key as before and according to
     * the cols parameter
     */
    boolean goNext(ValueHolder[] key, int offset, final int[] idx, final int[] cns,
            Collation[] cols) throws LeSelectException;

    /*
     * Position the current element to the first element, according to the query key
     * computed in the last goFirst operation.
     */
    boolean goFirst() throws LeSelectException;

    /*
     * Position the current element to the first element, according to the query key
     * computed in the last goFirst operation. Optional uniqueIndex parameter allows
     * to skip the subsequent values having a non-null unique index (when true is
     * passed) or all subsequent values (when true is not passed). (passing true is
     * only possible if the unique_index last parameter was also true in the goFirst)
     */
    boolean goFirst(boolean skip_subsequent_values) throws LeSelectException, UnsupportedBufferOperationException;

    /*
     * Position on next tuple for the key of the current tuple of the buffer file b
     * in the columns cps accessed in the order given by idx
     */
    boolean goNext(BufferFile b, final int[] idx, final int[] cns, Collation[] cols)
            throws LeSelectException;

    /*
     * Position the current element to the next element, according to the query key
     * computed in the last goFirst operation.
     */
    boolean goNext() throws LeSelectException;

    /*
     * Position the current element to the next element, according to the query key
     * computed in the last goFirst operation. Optional uniqueIndex parameter allows
     * to skip the subsequent values having a non-null unique index (when true is
     * passed) or all subsequent values (when true is not passed).
     */
    boolean goNext(boolean uniqueIndex) throws LeSelectException, UnsupportedBufferOperationException;

    /*
     * Read a tuple from the current position of the bucket.
     * Read the values in value holders from first column to nbcolumn
     * idx, cols parameters are ignored.
     */
    boolean readCurrent(ValueHolder[] vh, int firstColumn, int nbColumns) throws LeSelectException;

    /*
     * Marks the current file pointer (before exiting a correlation loop)
     */
    void mark() throws UnsupportedBufferOperationException;
}

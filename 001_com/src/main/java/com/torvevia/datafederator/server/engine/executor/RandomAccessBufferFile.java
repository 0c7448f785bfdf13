/*
 * Declares a BufferFile whose tuples are located by TupleAddress, so callers can read, write, seek
 * to and load records out of order and compare stored tuples in place. The compare overloads
 * differ in which per-field arrays they take alongside comparedFields: ascending flags, types,
 * sizes and collations. compareCurrent takes its values from a ValueHolder array, starting at
 * index first.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.io.RandomAccessFile;

public interface RandomAccessBufferFile extends BufferFile {
    TupleAddress getCurrentTupleAddress(TupleAddress result)
            throws LeSelectException;

    /**
     * Reads into the slice of values that starts at index first and spans len holders.
     */
    boolean read(TupleAddress address, ValueHolder[] values, int first, int len)
            throws LeSelectException;

    boolean load(long recordIndex) throws LeSelectException;

    TupleAddress write(TupleAddress result) throws LeSelectException;

    boolean write(TupleAddress ptr, ValueHolder[] values, int first, int len)
            throws LeSelectException;

    int compare(TupleAddress addr1, TupleAddress addr2, int[] comparedFields,
            boolean[] ascending, Collation[] collations);

    int compare(TupleAddress addr1, TupleAddress addr2, int[] comparedFields,
            int[] types, int[] sizes, Collation[] collations);

    /**
     * Unlike the compare overloads, which return an int, this one returns a ComparisonResult
     * object.
     */
    ComparisonResult newCompare(TupleAddress addr1, TupleAddress addr2,
            int[] comparedFields, int[] types, int[] sizes, Collation[] collations);

    int compare(TupleAddress addr1, TupleAddress addr2, int[] comparedFields,
            int[] types, boolean[] ascending, int[] sizes, Collation[] collations);

    int compareCurrent(ValueHolder[] values, int first, int[] comparedFields,
            int[] types, Collation[] collations);

    int compareCurrent(ValueHolder[] values, int first, int[] comparedFields,
            boolean[] ascending, int[] sizes, Collation[] collations);

    int compare(TupleAddress addr1, TupleAddress addr2, int[] comparedFields,
            Collation[] collations);

    void seek(TupleAddress addr);

    @Override
    void openCreate() throws LeSelectException;

    /**
     * Gives callers the underlying java.io.RandomAccessFile itself, outside the tuple-level
     * methods above.
     */
    RandomAccessFile getRAF(); // a bit ugly we can remove ?

}

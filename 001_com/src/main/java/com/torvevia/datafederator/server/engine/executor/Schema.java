package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferManagerParameters;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Description of a tuple
 */
public class Schema {
    /**
     * Estimated memory size of a tuple, in bytes.
     */
    private int tupleSize;

    private int bufferSize;

    /**
     * The types of the values.
     */
    private int[] types;

    /**
     * A fixed per-tuple overhead in bytes that is added to every estimated and measured size.
     */
    private final static int EXTRA_SIZE = 4 * 10; // FIXME estimation of class overhead

    private long sumOfMeasuredTupleSizes = 0;

    private long numberOfMeasuredTuples = 0;

    /**
     * Compute the memory size of a tuple whose columns will have the type
     * 'types' and the size 'sizes'.
     * 
     * 
     * @param holders the types are read from some of those values
     * @param sizes columns sizes (helper computation, not stored)
     * @param qc the query context
     * @throws LeSelectException
     */
    public Schema(
            ValueHolder[] holders,
            int[] sizes,
            int[] columnsToRetain,
            ServerQueryContext qc) throws LeSelectException {
        // The buffer size is read from the global parameters at construction, and the page
        // computations below depend on it.
        this.bufferSize =
                BufferManagerParameters.getInstance().getBufferSize();

        int[] typesToRetain = new int[columnsToRetain.length];
        int[] sizesToRetain = new int[columnsToRetain.length];

        // Only the retained columns are kept, and both types and sizes are looked up by their
        // index in the full holder and size arrays.
        for (int i = 0; i < columnsToRetain.length; i++) {
            typesToRetain[i] = holders[columnsToRetain[i]].getType();
            sizesToRetain[i] = sizes[columnsToRetain[i]];
        }

        this.types = typesToRetain;

        // compute a maxEstimatedSize
        int maxEstimatedSize =
                qc.getExecutionParameters().getMaxEstimatedSize();

        //Compute a tupleSize
        computeTupleSize(sizesToRetain, maxEstimatedSize);
    }

    /**
     * Compute the memory size of a tuple whose columns will have the type
     * 'types' and the size 'sizes'.
     * 
     * 
     * @param holders the types are read from some of those values
     * @param hOffset offset in holders of the values whose types are used in
     *            the schema
     * @param sizes columns sizes (helper computation, not stored)
     * @param sOffset offset of the sizes used in the sizes array
     * @param length number of values taken from holders and sizes.
     * @param qc the query context
     * @throws LeSelectException
     */
    public Schema(
            ValueHolder[] holders,
            int hOffset,
            int[] sizes,
            int sOffset,
            int length,
            ServerQueryContext qc) throws LeSelectException {
        this.bufferSize =
                BufferManagerParameters.getInstance().getBufferSize();

        int[] typesToRetain = new int[length];
        int[] sizesToRetain = new int[length];

        for (int i = 0; i < length; i++) {
            typesToRetain[i] = holders[i + hOffset].getType();
            sizesToRetain[i] = sizes[i + sOffset];
        }

        this.types = typesToRetain;

        // compute a maxEstimatedSize
        int maxEstimatedSize =
                qc.getExecutionParameters().getMaxEstimatedSize();

        //Compute a tupleSize
        computeTupleSize(sizesToRetain, maxEstimatedSize);
    }

    /**
     * Get a Schema which corresponds to a values holder.
     * 
     * @param holders
     */
    public Schema(
            ValueHolder[] holders,
            int offset,
            int length,
            int[] sizes,
            ServerQueryContext qc) throws LeSelectException {
        this.bufferSize =
                BufferManagerParameters.getInstance().getBufferSize();

        // Here sizes must already match the chosen holder range one for one; any other length is
        // an internal error.
        if (sizes.length != length) {
            throw new LeSelectInternalException(
                    "Incompatible lengths in the schema");
        }

        int[] types = new int[length];
        for (int i = 0; i < length; i++) {
            types[i] = holders[i + offset].getType();
        }

        this.types = types;

        // compute a maxEstimatedSize
        int maxEstimatedSize =
                qc.getExecutionParameters().getMaxEstimatedSize();

        //Compute a tupleSize
        computeTupleSize(sizes, maxEstimatedSize);
    }

    /**
     * Compute the memory size of a tuple whose columns will have the types
     * of the holders and their default sizes.
     * 
     * @param holders
     * @throws LeSelectException
     */
    public Schema(
            ValueHolder[] holders,
            int offset,
            int length,
            ServerQueryContext qc) throws LeSelectException {
        this.bufferSize =
                BufferManagerParameters.getInstance().getBufferSize();

        int[] types = new int[length];
        int[] sizes = new int[length];

        for (int i = 0; i < length; i++) {
            types[i] = holders[i + offset].getType();
            // A size of -1 makes the size helper fall back to the default size for each type.
            sizes[i] = -1; // forces it to take the "default" sizes
        }

        this.types = types;

        // compute a maxEstimatedSize
        int maxEstimatedSize =
                qc.getExecutionParameters().getMaxEstimatedSize();

        //Compute a tupleSize
        computeTupleSize(sizes, maxEstimatedSize);
    }

    public int getTupleSize() {
        return this.tupleSize;
    }

    public void setTupleSize(int tupleSize) {
        this.tupleSize = tupleSize;
    }

    public int[] getTypes() {
        return this.types;
    }

    /**
     * Compute the number of real pages of 'mem' bytes of memory.
     * 
     * @param mem The number of bytes available for several buffers.
     * @return The number of real pages of the same size of memory pages.
     */
    public int getNumberOfRealPages(long mem) {
        // A non-positive budget yields zero pages rather than a negative count. Example: 1,000,000
        // bytes with a 100-byte tuple and a buffer size of 1000 gives 10 pages.
        if (mem <= 0) {
            return 0;
        } else {
            return (int) (mem / this.tupleSize / this.bufferSize);
        }
    }

    /**
     * Compute the number of real pages of 'mem' bytes of memory.
     * 
     * @param mem The number of bytes available for several buffers.
     * @param tSize
     * @return The number of real pages of the same size of memory pages.
     */
    public int getNumberOfRealPages(long mem, long tSize) {
        // A non-positive tuple size also gives zero, which avoids a division by zero.
        if (mem <= 0 || tSize <= 0) {
            return 0;
        } else {
            return (int) (mem / tSize / this.bufferSize);
        }
    }

    /**
     * Compute the memory size needed to store 'realPages' pages in memory.
     * 
     * @param realPages
     * @return The number of bytes.
     */
    public long getMemorySize(int realPages) {
        if (realPages <= 0) {
            return 0;
        } else {
            // The cast to long comes before the multiplication, so large page counts do not
            // overflow int.
            return realPages * (long) this.tupleSize * this.bufferSize;
        }
    }

    /**
     * Compute the size of a data.
     * 
     * @param type The type of the data.
     * @param size The size of a value in the memory space.
     * @return The number of bytes used by the value.
     */
    private int memorySize(int type, int size, int maxEstimatedSize)
            throws LeSelectException {
        // Declared sizes above the configured maximum are capped at that maximum, so the estimate
        // of a wide column stays bounded.
        if (size > maxEstimatedSize) {
            return LSJdbcHelper.wrapperTypeJavaMemorySize(type,
                    maxEstimatedSize);
        }
        return LSJdbcHelper.wrapperTypeJavaMemorySize(type, size);
    }

    /**
     * Compute the memory size of the tuple.
     * 
     * @param sizes
     * @throws LeSelectException
     */
    private void computeTupleSize(int[] sizes, int maxEstimatedSize)
            throws LeSelectException {
        // The estimate is the overhead, plus each column's capped size, plus one type-2 slot per
        // column for the null flag.
        this.tupleSize = EXTRA_SIZE;
        for (int i = 0; i < this.types.length; i++) {
            this.tupleSize += memorySize(this.types[i], sizes[i],
                    maxEstimatedSize);
        }
        this.tupleSize +=
                this.types.length
                        * LSJdbcHelper.wrapperTypeJavaMemorySize(
                                WrapperTypes.BOOLEAN,
                                -1);
    }

    /**
     * Mesure the size of a tuple.
     * 
     * @param vh Holders for a tuple of the table.
     * @param offset
     * @param length 
     * @return the measured size of the tuple.
     */
    public int mesureTupleSize(ValueHolder[] vh, int offset, int length)
            throws LeSelectException {
        // Should add a fixed size because of occupation...
        int tupleSize = EXTRA_SIZE;

        // TODO: this code should go into the ValueHolder classes

        for (int i = 0; i < length; i++) {

            // Types are taken from the schema, while holders are read from vh starting at offset;
            // both must describe the same columns.
            switch (this.types[i]) {
            case WrapperTypes.STRING:
                // Length of the string plus 4 byte prefix
                if (!vh[i + offset].isNull) {
                    StringHolder sh = (StringHolder) vh[i + offset];
                    int len = sh.value.length();
                    tupleSize +=
                            LSJdbcHelper.wrapperTypeJavaMemorySize(
                                    WrapperTypes.STRING,
                                    len);
                } else {
                    // A null value counts as 4 bytes.
                    tupleSize += 4; //TODO should be described somewhere
                }
                break;
            case WrapperTypes.INTEGER:
            case WrapperTypes.BOOLEAN:
            case WrapperTypes.DOUBLE:
                tupleSize +=
                        LSJdbcHelper.wrapperTypeJavaMemorySize(
                                this.types[i],
                                -1);
                break;
            
            case WrapperTypes.TIMESTAMP:
            case WrapperTypes.TIME:
            case WrapperTypes.DATE:
                if (!vh[i + offset].isNull) {
                    tupleSize +=
                            LSJdbcHelper.wrapperTypeJavaMemorySize(
                                    this.types[i],
                                    -1);
                } else {
                    tupleSize += 4; //TODO should be described somewhere
                }
                break;
            // Type 9 adds nothing beyond the per-column null flag counted below.
            case WrapperTypes.NULL:
                // no size added for this type
                break;

            case WrapperTypes.DECIMAL:
                if (!vh[i + offset].isNull) {
                    DecimalHolder bdh = (DecimalHolder) vh[i + offset];
                    // Decimal values are sized by the precision of the actual value, not by the
                    // declared column size.
                    int precision = bdh.value.precision();
                    tupleSize +=
                            LSJdbcHelper.wrapperTypeJavaMemorySize(
                                    WrapperTypes.DECIMAL,
                                    precision);
                } else {
                    tupleSize += 4; //TODO should be described somewhere
                }
                break;
            default:
                throw new LeSelectInternalException(
                        "Internal error: invalid type!");
            }

        }

        // + for the 'isNull' boolean, 1 by column
        tupleSize +=
                length
                        * LSJdbcHelper.wrapperTypeJavaMemorySize(
                                WrapperTypes.BOOLEAN,
                                -1);

        // Each measurement is added to the running totals that feed getMeasuredAverageTupleSize.
        this.sumOfMeasuredTupleSizes += tupleSize;
        this.numberOfMeasuredTuples++;

        return tupleSize;
    }

    /**
     * Returns the mean of the tupleSizes.
     * @return Average tuple size (-1 if no tuple has been measured)
     */
    public int getMeasuredAverageTupleSize() {
        // The mean is rounded up; for example, a total of 250 over 3 tuples gives 84.
        if (this.numberOfMeasuredTuples > 0) {
            long avgSize =
                    this.sumOfMeasuredTupleSizes / this.numberOfMeasuredTuples;
            long modulo =
                    this.sumOfMeasuredTupleSizes % this.numberOfMeasuredTuples;
            if (modulo != 0) {
                ++avgSize;
            }
            return (int) avgSize;
        } else {
            return -1;
        }

    }

    public long getNumberOfMeasuredTuples() {
        return this.numberOfMeasuredTuples;
    }

    public long getMeasuredMemorySize() {
        return this.sumOfMeasuredTupleSizes;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

}

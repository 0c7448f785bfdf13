/*
 * Adds the non-null values of one INTEGER, DOUBLE or DECIMAL column into a BigDecimal running
 * total, as the SUM aggregate. Values arrive either through increment(), which reads columnHolder,
 * or through increment(TupleAddress, int), which seeks the buffer file to the tuple and then back.
 * The total lives in holder, which getValueHolder() and getRunningInfo() return. Partial totals
 * are merged with updateRunningInfo(), and init() clears the total between groups.
 */
package com.torvevia.datafederator.server.engine.executor.aggregates;

import com.torvevia.datafederator.server.engine.executor.ExecutableAggregate;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.TupleAddress;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * SUM aggregate function.
 * 
 */
public class Sum extends ExecutableAggregate {

    /**
     * Holder whose current value increment() adds; updateRunningInfo swaps it out for the length
     * of one call.
     */
    private ValueHolder columnHolder = null;

    /**
     * Running total, always held as a decimal whatever the column type. isNull set to true means
     * no non-null value has been added yet.
     */
    private DecimalHolder holder = null;

    /**
     * Buffer-file position saved before reading a tuple and restored before each return.
     */
    private TupleAddress savePointer = null;

    private int type = -1;

    private ValueHolder[] vhs = null;

    /**
     * Sum constructor.
     * 
     * @param type
     *            column type
     * @throws LeSelectException
     */
    private Sum(int type) throws LeSelectException {
        this.type = type;
        // All three numeric types share one DecimalHolder, so adding doubles and integers to the
        // total uses BigDecimal arithmetic.
        switch (type) {
            case WrapperTypes.DOUBLE:
            case WrapperTypes.DECIMAL:
            case WrapperTypes.INTEGER:
                this.holder = new DecimalHolder();
                this.holder.isNull = true;
                break;

            default:
                // Non-numeric column types are rejected when the aggregate is built, not when the
                // first row arrives.
                throw ExecutorExceptionHelper.unsupportedAggregateArgumentType("SUM",
                        type);
        }
    }

    /**
     * Sum constructor.
     * 
     * @param columnHolder
     *            holder of the summed column
     * @throws LeSelectException
     */
    public Sum(ValueHolder columnHolder) throws LeSelectException {
        this(columnHolder.getType());
        this.columnHolder = columnHolder;
    }

    /**
     * @see ExecutableAggregate#duplicate()
     */
    public ExecutableAggregate duplicate() throws LeSelectException {
        // Returns a new aggregate on the same column with an empty total; the current sum is not
        // copied.
        return new Sum(this.columnHolder);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#getRunningInfo()
     */
    public ValueHolder[] getRunningInfo() {
        // Created lazily and cached. It holds the total's holder object itself, so it always
        // reflects the current sum.
        if (this.vhs == null) {
            this.vhs = new ValueHolder[1];
            this.vhs[0] = this.holder;
        }

        return (this.vhs);
    }

    /**
     * @see ExecutableAggregate#getValueHolder()
     */
    public ValueHolder getValueHolder() {
        return this.holder;
    }

    /**
     * @see ExecutableAggregate#increment()
     */
    public void increment() throws LeSelectConversionException, LeSelectException {
        // Nulls add nothing. Example with inputs 2, null, 3.5: the total goes 2, 2, 5.5. If every
        // input is null, the result stays null rather than 0.
        if (this.columnHolder.isNull) {
            return;
        }

        // The first non-null value is copied in, because there is no BigDecimal value to add to
        // yet.
        if (this.holder.isNull) {
            this.holder.setFrom(this.columnHolder);
            return;
        }
        this.holder.value = this.holder.value.add(this.columnHolder.decimalValue());
    }

    /**
     * @see ExecutableAggregate#increment(com.torvevia.datafederator.server.engine.executor.TupleAddress)
     */
    public void increment(TupleAddress tupleAddress) throws LeSelectConversionException,
            LeSelectException {
        increment(tupleAddress, 0);
    }

    /**
     * @see ExecutableAggregate#increment(com.torvevia.datafederator.server.engine.executor.TupleAddress,
     *      int)
     */
    public void increment(TupleAddress tupleAddress, int col)
            throws LeSelectConversionException, LeSelectException {
        // Saves the buffer file's current position so that each path below can seek back to it.
        this.savePointer = tupleAddress.getBufferFile().getCurrentTupleAddress(this.savePointer);
        tupleAddress.getBufferFile().seek(tupleAddress);

        if (tupleAddress.getBufferFile().isNull(col)) {
            tupleAddress.getBufferFile().seek(this.savePointer);
            return;
        }

        // the first non null value is in the holder
        if (this.holder.isNull) {
            // Reads the cell as a BigDecimal whatever the column type, which matches the decimal
            // type of the holder.
            this.holder.value = tupleAddress.getBufferFile().getBigDecimal(col);
            this.holder.isNull = false;
            tupleAddress.getBufferFile().seek(this.savePointer);
            return;
        }

        // make the sum
        this.holder.value = this.holder.value.add(tupleAddress.getBufferFile().getBigDecimal(col));
        tupleAddress.getBufferFile().seek(this.savePointer);
    }

    /**
     * @see ExecutableAggregate#init()
     */
    public void init() {
        this.holder.isNull = true;
    }

    /**
     * @see ExecutableAggregate#setRunningInfo(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[],
     *      int)
     */
    public void setRunningInfo(ValueHolder[] vhs, int offset)
            throws LeSelectException {
        // Replaces the running total with a stored partial value rather than adding it.
        this.holder.setFrom(vhs[offset]);
    }

    /**
     * @see ExecutableAggregate#updateRunningInfo(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[],
     *      int)
     */
    public void updateRunningInfo(ValueHolder[] vhs, int offset)
            throws LeSelectException {
        // Null partial totals are skipped. A non-null one is copied in when nothing has been
        // summed yet, and otherwise it is added by borrowing increment() with the partial holder
        // as input, after which the column holder is restored.
        if (!vhs[offset].isNull) {
            if (this.holder.isNull) {
                this.holder.setFrom(vhs[offset]);
            } else {
                ValueHolder savedColumnHolder = this.columnHolder;
                this.columnHolder = vhs[offset];
                increment();
                this.columnHolder = savedColumnHolder;
            }
        }
    }

}

/*
 * Keeps the smallest non-null value of one column across the rows fed to it, as the MIN aggregate.
 * Rows arrive by one of two paths: increment() reads the value held in columnHolder, and
 * increment(TupleAddress, int) reads a column directly from a buffer file, moving the file to that
 * tuple and then back to where it was. Both paths leave the running minimum in holder, which
 * getValueHolder() and getRunningInfo() expose as the same object. Partial results are merged
 * through updateRunningInfo(), which reuses increment() on a borrowed holder. init() must be
 * called between groups to forget the previous minimum.
 */
package com.torvevia.datafederator.server.engine.executor.aggregates;

import com.torvevia.datafederator.server.engine.executor.ExecutableAggregate;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.TupleAddress;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

/**
 * MIN aggregate function.
 * 
 */
public class Min extends ExecutableAggregate {

    /**
     * Source of the value compared by increment(); updateRunningInfo replaces it for the length of
     * one call and then puts it back.
     */
    private ValueHolder columnHolder = null;

    /**
     * Running minimum. isNull set to true means no non-null value has been seen yet, and the
     * comparison branches rely on that check having been made first.
     */
    private ValueHolder holder = null;

    /**
     * Buffer-file position saved before seeking to a tuple, so it can be restored afterwards; the
     * same object is handed back to getCurrentTupleAddress on each call.
     */
    private TupleAddress savePointer = null;

    /**
     * WrapperTypes code fixed at construction; it picks both the holder class and the comparison
     * branch used for every row.
     */
    private int type = -1;

    private ValueHolder[] vhs = null;

    /**
     * Used only for STRING values, so strings are ordered by this collation rather than by Java's
     * natural String order.
     */
    private Collation collation;

    /**
     * Creates a holder class matching the column type so that setFrom and the typed accessors line
     * up with the incoming values.
     */
    private Min(int type, Collation collation) throws LeSelectException {
        this.type = type;
        this.collation = collation;

        switch (type) {
            case WrapperTypes.BOOLEAN:
                this.holder = new BooleanHolder();
                break;

            case WrapperTypes.DOUBLE:
                this.holder = new DoubleHolder();
                break;

            case WrapperTypes.INTEGER:
                this.holder = new IntHolder();
                break;

            case WrapperTypes.STRING:
                this.holder = new StringHolder();
                break;

            case WrapperTypes.TIME:
                this.holder = new TimeHolder();
                break;

            case WrapperTypes.DATE:
                this.holder = new DateHolder();
                break;

            case WrapperTypes.TIMESTAMP:
                this.holder = new TimestampHolder();
                break;

            case WrapperTypes.DECIMAL:
                this.holder = new DecimalHolder();
                break;

            // Any other type fails here, so every Min instance has one of the eight types above
            // and the default branches further down are never reached.
            default:
                throw ExecutorExceptionHelper.unsupportedAggregateArgumentType("MIN",
                        type);
        }
        // Starts in the "nothing seen" state, so the first non-null row is copied in rather than
        // compared.
        this.holder.isNull = true;
    }

    public Min(ValueHolder columnHolder, Collation collation)
            throws LeSelectException {
        // The holder type is taken from the column itself, so the column's type decides which
        // types are accepted.
        this(columnHolder.getType(), collation);
        this.columnHolder = columnHolder;
    }

    /**
     * @see ExecutableAggregate#duplicate()
     */
    public ExecutableAggregate duplicate() throws LeSelectException {
        // The copy shares the column holder and collation but starts with an empty minimum; the
        // running value is not carried over.
        return new Min(columnHolder, collation);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#getRunningInfo()
     */
    public ValueHolder[] getRunningInfo() {
        // Built once and then reused; because the array stores the holder object itself, later
        // updates to the minimum show through the same array.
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
        // Null inputs are ignored, as MIN requires. Example with INTEGER inputs 5, null, 3, 7: the
        // holder goes 5, 5, 3, 3.
        if (this.columnHolder.isNull) {
            return;
        }

        boolean isSmaller = false;

        // The first non-null value becomes the minimum outright, because a null holder has no
        // value to compare against.
        if (this.holder.isNull) {
            this.holder.setFrom(this.columnHolder);
            return;
        }

        switch (type) {
            case WrapperTypes.BOOLEAN:
                // A false incoming value always counts as smaller; while the held value is true,
                // the test is true for any incoming value.
                isSmaller = !columnHolder.booleanValue() || holder.booleanValue();
                break;

            case WrapperTypes.DATE:
                isSmaller = columnHolder.dateValue().before(holder.dateValue());
                break;

            case WrapperTypes.DOUBLE:
                isSmaller = columnHolder.doubleValue() < holder.doubleValue();
                break;

            case WrapperTypes.INTEGER:
                isSmaller = columnHolder.intValue() < holder.intValue();
                break;

            case WrapperTypes.STRING:
                // A negative collation result means the incoming string sorts first.
                isSmaller = collation.compare(columnHolder.stringValue(), holder.stringValue()) < 0;
                break;

            case WrapperTypes.TIME:
                isSmaller = columnHolder.timeValue().before(holder.timeValue());
                break;

            case WrapperTypes.TIMESTAMP:
                isSmaller = columnHolder.timestampValue().before(
                        holder.timestampValue());
                break;
            case WrapperTypes.DECIMAL:
                // compareTo ignores scale, so 1.0 and 1.00 compare as equal and the first one seen
                // is kept.
                isSmaller = columnHolder.decimalValue().compareTo(
                        holder.decimalValue()) < 0;
                break;

            default:
                break;
        }

        // Only a strictly smaller value replaces the held one, so among equal values the first is
        // kept.
        if (isSmaller) {
            this.holder.setFrom(columnHolder);
        }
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
    public void increment(TupleAddress tupleAddress, int colIndex)
            throws LeSelectConversionException, LeSelectException {
        // Records where the buffer file currently points. Every return path below seeks back to
        // this point, so the caller's position in the file is left unchanged.
        this.savePointer = tupleAddress.getBufferFile().getCurrentTupleAddress(this.savePointer);
        tupleAddress.getBufferFile().seek(tupleAddress);

        // A null cell is skipped, just as increment() skips a null holder.
        if (tupleAddress.getBufferFile().isNull(colIndex)) {
            tupleAddress.getBufferFile().seek(this.savePointer);
            return;
        }

        boolean isSmaller = false;

        if (this.holder.isNull) {
            setValueFromTupleAddress(tupleAddress, colIndex);
            // isNull is cleared here rather than relying on setValueFromTupleAddress, because most
            // of that method's branches assign the value field directly.
            this.holder.isNull = false;
            tupleAddress.getBufferFile().seek(this.savePointer);
            return;
        }

        switch (type) {
            case WrapperTypes.BOOLEAN:
                isSmaller = !tupleAddress.getBufferFile().getBoolean(colIndex)
                        || holder.booleanValue();
                break;

            case WrapperTypes.DATE:
                isSmaller = tupleAddress.getBufferFile().getDate(colIndex).before(
                        holder.dateValue());
                break;

            case WrapperTypes.DOUBLE:
                isSmaller = tupleAddress.getBufferFile().getDouble(colIndex) < holder.doubleValue();
                break;

            case WrapperTypes.INTEGER:
                isSmaller = tupleAddress.getBufferFile().getInt(colIndex) < holder.intValue();
                break;

            case WrapperTypes.STRING:
                isSmaller = collation.compare(tupleAddress.getBufferFile().getString(colIndex),
                        holder.stringValue()) < 0;
                break;

            case WrapperTypes.TIME:
                isSmaller = tupleAddress.getBufferFile().getTime(colIndex).before(holder.timeValue());
                break;

            case WrapperTypes.TIMESTAMP:
                isSmaller = tupleAddress.getBufferFile().getTimestamp(colIndex).before(
                        holder.timestampValue());
                break;
            case WrapperTypes.DECIMAL:
                // Read once into a local variable so the buffer file is accessed a single time for
                // the comparison.
                BigDecimal bd = tupleAddress.getBufferFile().getBigDecimal(colIndex);
                isSmaller = bd.compareTo(holder.decimalValue()) < 0;
                break;

            default:
                break;
        }

        if (isSmaller) {
            setValueFromTupleAddress(tupleAddress, colIndex);
        }

        // Restores the saved position after a comparison, whether or not it changed the minimum.
        tupleAddress.getBufferFile().seek(this.savePointer);
    }

    /**
     * @see ExecutableAggregate#init()
     */
    public void init() {
        // Only the null flag is reset; the stale value stays in the holder but is never read,
        // because increment checks isNull first.
        this.holder.isNull = true;
    }

    /**
     * @see ExecutableAggregate#setRunningInfo(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[],
     *      int)
     */
    public void setRunningInfo(ValueHolder[] vhs, int offset)
            throws LeSelectException {
        // Overwrites the running minimum with a stored partial result instead of merging with it.
        this.holder.setFrom(vhs[offset]);
    }

    /**
     * Copies the cell at colIndex of the tuple the buffer file is positioned on into the holder,
     * using the holder subclass that the constructor created for this type.
     */
    private void setValueFromTupleAddress(TupleAddress tupleAddress, int colIndex)
            throws LeSelectException {
        switch (type) {
            case WrapperTypes.BOOLEAN:
                ((BooleanHolder) this.holder).value = tupleAddress.getBufferFile().getBoolean(colIndex);
                break;

            case WrapperTypes.DATE:
                ((DateHolder) this.holder).setValue(tupleAddress.getBufferFile().getDate(colIndex));
                break;

            case WrapperTypes.DECIMAL:
                ((DecimalHolder) this.holder).value = tupleAddress.getBufferFile().getBigDecimal(colIndex);
                break;
            case WrapperTypes.DOUBLE:
                ((DoubleHolder) this.holder).value = tupleAddress.getBufferFile().getDouble(colIndex);
                break;

            case WrapperTypes.INTEGER:
                ((IntHolder) this.holder).value = tupleAddress.getBufferFile().getInt(colIndex);
                break;

            case WrapperTypes.STRING:
                ((StringHolder) this.holder).value = tupleAddress.getBufferFile().getString(colIndex);
                break;

            case WrapperTypes.TIME:
                ((TimeHolder) this.holder).setValue(tupleAddress.getBufferFile().getTime(colIndex));
                break;

            case WrapperTypes.TIMESTAMP:
                ((TimestampHolder) this.holder).value = tupleAddress.getBufferFile().getTimestamp(colIndex);
                break;

            default:
                break;
        }
    }

    /**
     * @see ExecutableAggregate#updateRunningInfo(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[],
     *      int)
     */
    public void updateRunningInfo(ValueHolder[] vhs, int offset)
            throws LeSelectException {
        // Merges a partial minimum: vhs[offset] stands in as the input for one increment() call,
        // then the real column holder is restored so that later rows read the right source.
        if (!vhs[offset].isNull) {
            ValueHolder savedColumnHolder = this.columnHolder;
            this.columnHolder = vhs[offset];
            increment();
            this.columnHolder = savedColumnHolder;
        }
    }

}

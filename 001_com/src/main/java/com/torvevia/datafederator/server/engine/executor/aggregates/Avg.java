package com.torvevia.datafederator.server.engine.executor.aggregates;

import com.torvevia.datafederator.server.engine.executor.ExecutableAggregate;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.TupleAddress;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

/**
 * Avg implements the aggregate function AVG
 * 
 * 
 */
public class Avg extends ExecutableAggregate {
    
    // the increment value
    private ValueHolder columnHolder = null; 

    // internal count store
    private IntHolder countHolder = null;

    // if a TupleAddress is used, save the current address in order to set it
    // back later
    private TupleAddress savePointer = null; 
    
    // result store
    private DecimalHolder resultHolder = null;

    // internal sum store
    private DecimalHolder sumHolder = null;

    // for getRunningInfo - since the size will not change
    private ValueHolder[] vhs = null;

    /**
     * Creates a new instance of the <code>Avg</code> class. The external type
     * is checked for being supported.
     * 
     * @param type
     *            the value holder type.
     * @exception LeSelectException
     *                thrown if the external type is unknown or not supported.
     */
    private Avg(int type) throws LeSelectException {
        // AVG only supports types 1, 3 and 10
        if (type != WrapperTypes.INTEGER && type != WrapperTypes.DOUBLE && type != WrapperTypes.DECIMAL) { 
            // Rejected before any holder is built, so an unsupported type never yields a partly
            // initialised aggregate.
            throw ExecutorExceptionHelper.unsupportedAggregateArgumentType("AVG", type);
        }
        // initialize the internal counter which will count the number of 
        // values in order to calculate the average in finalStep()
        countHolder = new IntHolder();
        countHolder.value = 0;
        // the sum is always kept as a decimal
        sumHolder = createNewHolder(type);
        // A null sum marks "no value seen yet"; increment and updateRunningInfo branch on this
        // flag to start the sum instead of adding to it.
        sumHolder.isNull = true;
        // the result is always a decimal
        resultHolder = createNewHolder(WrapperTypes.DECIMAL);
        // The result stays null until a non-null value arrives, so AVG over only nulls or no rows
        // is null, not zero.
        resultHolder.isNull = true; 
    }

    /**
     * Creates a new instance of the <code>Avg</code> class. The external type
     * is checked for being supported.
     * 
     * @param colHolder
     *            the ValueHolder, used as operand for the AVG function (never null).
     * @exception LeSelectException
     *                if the external type is unknown or not supported
     */
    public Avg(ValueHolder colHolder) throws LeSelectException {
        // The type check runs in the delegated constructor before the column holder is stored.
        this(colHolder.getType());
        columnHolder = colHolder;
    }

    /**
     * Create a holder of the type required for the average function.
     * 
     * @param type
     *            value holder type.
     * @return the value holder.
     * @exception LeSelectException
     *                if the external type is unknown or not supported.
     */
    private DecimalHolder createNewHolder(int type) throws LeSelectException {
        switch (type) {
        case WrapperTypes.INTEGER:
        case WrapperTypes.DECIMAL:
        case WrapperTypes.DOUBLE:
            return new DecimalHolder();
        default:
            throw ExecutorExceptionHelper.unsupportedAggregateArgumentType("AVG", type);
        }
    }

    /**
     * Duplicate the executable aggregate.
     * 
     * @return the newly created executable aggregate as a duplicated instance
     *         of this instance
     * @exception LeSelectException
     *                thrown if the duplication cannot be executed successfully
     */
    public ExecutableAggregate duplicate() throws LeSelectException {
        // The copy shares the same column holder but starts with empty count and sum.
        return new Avg(columnHolder);
    }

    /**
     * Get the internal values for the running info.
     * 
     * @return the internal values in an array of value holders
     */
    public ValueHolder[] getRunningInfo() {
        if (vhs == null) {
            // there are two variables to store
            vhs = new ValueHolder[2];
            // Layout of the running info: index 0 is the count, index 1 the sum; setRunningInfo
            // and updateRunningInfo read vhs[offset] and vhs[offset + 1] in the same order.
            vhs[0] = countHolder;
            vhs[1] = sumHolder;
        }
        return vhs;
    }

    /**
     * Accesses the result value holder.
     * 
     * @return the result value holder
     */
    public ValueHolder getValueHolder() {
        return resultHolder;
    }

    /**
     * Increment a counter for every not null value and store it to its internal
     * sum. The concrete increment value is used as it was set in the
     * constructor.
     * 
     * @exception LeSelectException
     *                if the operation cannot be executed successfully
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#increment()
     */
    public void increment() throws LeSelectConversionException, LeSelectException {
        // don't notice null values
        // note that in case of using the TupleAddress version of increment
        // it is then also checked whether the value read in column colIndex
        // is null or not!!
        if(columnHolder.isNull) return;

        // initialize the holder
        if (sumHolder.isNull) {
            // The first non-null value starts the sum and the count is reset to 0 before the
            // increment below, so it ends at 1.
            sumHolder.setFrom(columnHolder);
            countHolder.value = 0;
            resultHolder.isNull = false;
        } else {
            // Later values are added as decimals whatever the column type, so int and double
            // inputs are summed as BigDecimal.
            sumHolder.value = sumHolder.value.add(columnHolder.decimalValue());
        }
        countHolder.value++;
    }

    /**
     * Increments using the value of column colIndex at the given tuple address
     * of the buffer.
     * 
     * @exception LeSelectException
     *                if the operation cannot be executed successfully
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#increment(com.torvevia.datafederator.server.engine.executor.TupleAddress,
     *      int)
     */
    public void increment(TupleAddress tupleAddress, int colIndex) throws LeSelectConversionException, LeSelectException {
        // we will change the current address on the buffer and we have no  
        // guarantee that an outside operator will use this address before 
        // reading the next row again (but it is guaranteed that he has not
        // to seek). Therefore we have to re-seek the current buffer to our 
        // current position!
        savePointer = tupleAddress.getBufferFile().getCurrentTupleAddress(savePointer);
        // The buffer's current position is saved first and restored on every exit path, so callers
        // reading the buffer are not moved.
        tupleAddress.getBufferFile().seek(tupleAddress); 
        // don't take null entries into account
        if (tupleAddress.getBufferFile().isNull(colIndex)) {
            // Restore the position before the early return for a null column.
            tupleAddress.getBufferFile().seek(savePointer);
            return;
        }
        // update sum and count
        if (sumHolder.isNull) {
            sumHolder.value = tupleAddress.getBufferFile().getBigDecimal(colIndex);
            // Unlike increment(), the value is read from the buffer, so the null flag has to be
            // cleared by hand.
            sumHolder.isNull = false;
            resultHolder.isNull = false;
            countHolder.value = 0;
        } else {
            sumHolder.value = sumHolder.value.add(tupleAddress.getBufferFile().getBigDecimal(colIndex));
        }
        countHolder.value++;
        tupleAddress.getBufferFile().seek(savePointer);
    }

    /**
     * Initiation
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#init()
     */
    public void init() {
        // clear the internal memory for further usage
        countHolder.value = 0;
        sumHolder.isNull = true;
        resultHolder.isNull = true;
    }
    
    /**
     * @see ExecutableAggregate#setRunningInfo
     */
    public void setRunningInfo(ValueHolder[] vhs, int offset) throws LeSelectException {
        // copy values from vhs
        countHolder.setFrom(vhs[offset]);
        // The sum's null flag decides whether a result exists, so a restored null sum also nulls
        // the result.
        sumHolder.setFrom(vhs[offset + 1]);
        // reset the result value
        if (!sumHolder.isNull) {
            resultHolder.isNull = false;
        } else {
            resultHolder.isNull = true;
        }
    }
    
    /**
     * Update running info of the aggregate function.
     * 
     * @param vhs
     *            array with value holders
     * @param offset 
     *            user offset for running info
     * @exception LeSelectException
     *                if the operation cannot be executed successfully
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#updateRunningInfo(ValueHolder[], int)
     */
    public void updateRunningInfo(ValueHolder[] vhs, int offset) throws LeSelectException {
        // no technical null constant
        if (vhs[offset + 1].isNull) return;
        // update sum and count
        if (sumHolder.isNull) {
            // When nothing was summed yet, the incoming count and sum are taken as they are rather
            // than added to zero-state values.
            countHolder.setFrom(vhs[offset]);
            sumHolder.setFrom(vhs[offset + 1]);
            resultHolder.isNull = false;
        } else {
            sumHolder.value = sumHolder.value.add(vhs[offset + 1].decimalValue());
            // Partial results merge by adding both counts and sums, e.g. (2, 10) and (3, 5) give
            // (5, 15) and an average of 3.
            countHolder.value += vhs[offset].intValue();
        }
    }

    /**
     * Calculates the average value
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#finalStep()
     */
    public void finalStep() throws LeSelectConversionException {
        if (!resultHolder.isNull) {
            BigDecimal value = sumHolder.decimalValue();
            // if there was no data fetched yet at all
            if (value != null) {
                // enforce the minimum decimal scale
                int scale = value.scale();
                if (scale < LSJdbcHelper.getMinDecimalScale()) {
                    // Raising the scale before dividing keeps at least the minimum fraction
                    // digits, since divide keeps the dividend's scale: 7 at scale 0 divided by 2
                    // would give 4 (half-even), not 3.5.
                    value = value.setScale(LSJdbcHelper.getMinDecimalScale());
                }
                // give a rounding mode so that the calculation works
                // even with result of divide with repeating decimals (e.g. 1/3)
                // use ROUND_HALF_EVEN
                resultHolder.value = value.divide(countHolder.decimalValue(), BigDecimal.ROUND_HALF_EVEN);
            }
        }
    }
       
}

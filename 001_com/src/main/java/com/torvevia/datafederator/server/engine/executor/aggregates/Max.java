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
 * Max implements the aggregate function MAX.
 * 
 */
public class Max extends ExecutableAggregate {
	private ValueHolder columnHolder = null;
    
    private ValueHolder holder = null;

	// save current address of TupleAddress if needed!
	private TupleAddress savePointer = null; 
	
    private int type = -1;

    // for getRunningInfo - since the size will not change
    private ValueHolder[] vhs = null;
    private Collation collation;
    
    /**
     * Max MAX function for supported types.
     * 
     * @param type
     *            the MAX function will be applied to this external type which
     *            must be supported
     * @exception LeSelectException
     *                a non-supported type throws the exception
     */
    private Max(int type, Collation collation) throws LeSelectException {
        // The type is kept to pick the comparison and the buffer getter in the increment methods;
        // both switches must list the same types as this one.
        this.type = type;
        this.collation = collation;
        switch (type) {
        case WrapperTypes.BOOLEAN:
            holder = new BooleanHolder();
            break;
        case WrapperTypes.STRING:
            holder = new StringHolder();
            break;
        case WrapperTypes.DOUBLE:
            holder = new DoubleHolder();
            break;
        case WrapperTypes.INTEGER:
            holder = new IntHolder();
            break;
        case WrapperTypes.DECIMAL:
            holder = new DecimalHolder();
            break;
        case WrapperTypes.TIMESTAMP:
            holder = new TimestampHolder();
            break;
        case WrapperTypes.DATE:
            holder = new DateHolder();
            break;
        case WrapperTypes.TIME:
            holder = new TimeHolder();
            break;      
        default:
            // Only the eight type codes above are accepted; any other fails at construction, so
            // the later switches never see an unknown type.
            throw ExecutorExceptionHelper.unsupportedAggregateArgumentType("MAX", type);
        }
        // initialize the result with null
        holder.isNull = true;
    }

    /**
     * Creates a MAX aggregate for the given column.
     * 
     * @param columnHolder
     *            the MAX function will be applied to this column which
     *            is of supported external type
     * @exception LeSelectException
     *                a non-supported type throws the exception
     */
    public Max(ValueHolder columnHolder, Collation collation) throws LeSelectException {
        this(columnHolder.getType(), collation);
        this.columnHolder = columnHolder;
    }

    /**
     * Duplicate the executable aggregate.
     * 
     * @return the newly created executable ExecutableAggregate as a duplicated
     *         instance of this instance
     * @exception LeSelectException
     *                thrown if the duplication cannot be executed successfully
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#duplicate()
     */
    public ExecutableAggregate duplicate() throws LeSelectException {
        // the constructor checks the type automatically
        return new Max(columnHolder, collation);
    }

    /**
     * Get the internal values for the running info.
     * 
     * @return the internal values in an array of value holders
     */
    public ValueHolder[] getRunningInfo() {
        if (vhs == null) {
            vhs = new ValueHolder[1];
            // The running info is the result holder itself, so the merged maximum and the exported
            // state are the same object.
            vhs[0] = holder;
        }
        return vhs;
    }
    
    /**
     * Accesses the result value holder.
     * 
     * @return the result value holder
     */
    public ValueHolder getValueHolder() {
        return holder;
    }

    /**
     * Calculate the maximum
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
    	
        boolean isGreater = false; 

        // initialize the holder
        if (holder.isNull) {
            // The first non-null value becomes the maximum with no comparison.
            holder.setFrom(columnHolder);
        } else {
            switch (type) {
            case WrapperTypes.BOOLEAN:
                // For booleans only true beats false, so the maximum turns true once any true
                // value is seen.
                isGreater = columnHolder.booleanValue() && !(holder.booleanValue()); 
                // there is only one true value
                break;
            case WrapperTypes.STRING:
                // Strings are ordered by the collation rather than by String.compareTo, so the
                // result depends on the collation's rules.
                isGreater = collation.compare(columnHolder.stringValue(), holder.stringValue()) > 0;
                break;
            case WrapperTypes.DOUBLE:
                isGreater = (columnHolder.doubleValue() > holder.doubleValue());
                break;
            case WrapperTypes.INTEGER:
                isGreater = (columnHolder.intValue() > holder.intValue());
                break;
            case WrapperTypes.DECIMAL:
                BigDecimal columnBD = columnHolder.decimalValue();
                BigDecimal holderBD = holder.decimalValue();
                isGreater = columnBD.compareTo(holderBD) > 0;
                break;
            case WrapperTypes.TIMESTAMP:
                isGreater = (columnHolder.timestampValue().after(holder.timestampValue()));
                break;
            case WrapperTypes.DATE:
                isGreater = (columnHolder.dateValue().after(holder.dateValue()));
                break;
            case WrapperTypes.TIME:
                isGreater = (columnHolder.timeValue().after(holder.timeValue()));
                break;
            }
            // copy the value to the result
            if(isGreater) holder.setFrom(columnHolder);
        }
    }

    /**
     * Increments using column 0 at the given tuple address of the buffer.
     * 
     * @param tupleAddress
     *            the TupleAddress to be incremented
     * @exception LeSelectException
     *                if the operation cannot be executed successfully
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#increment(TupleAddress)
     */
    public void increment(TupleAddress tupleAddress) throws LeSelectConversionException, LeSelectException {
    	// the aggregation is applied to column 0
    	increment(tupleAddress, 0);
    }
    
    /**
     * Increments using the value of column colIndex at the given tuple address
     * of the buffer.
     * 
     * @param tupleAddress
     *            the TupleAddress to be incremented
     * @param colIndex
     *            the column index of the column used for aggregation
     * @exception LeSelectException
     *                if the operation cannot be executed successfully
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#increment(TupleAddress, int)
     */
    public void increment(TupleAddress tupleAddress, int colIndex) throws LeSelectConversionException, LeSelectException {
		// we will change the current address on the buffer and we have no  
		// guarantee that an outside operator will use this address before 
		// reading the next row again (but it is guaranteed that he has not
		// to seek). Therefore we have to re-seek the current buffer to our 
		// current position!
		savePointer = tupleAddress.getBufferFile().getCurrentTupleAddress(savePointer);
		// Seek to the tuple being aggregated; every return path below restores savePointer so the
		// caller's buffer position is kept.
		tupleAddress.getBufferFile().seek(tupleAddress); 
		if(tupleAddress.getBufferFile().isNull(colIndex)) {
			tupleAddress.getBufferFile().seek(savePointer);
			return;
		}
		
        // Despite its name this flag is true when the buffer value is greater than the current
        // maximum.
        boolean isSmaller = false;          

        if (holder.isNull) {
   	    	setValueFromTupleAddress(tupleAddress, colIndex);
    		// setValueFromTupleAddress sets only the value field, so the null flag is cleared
    		// here.
    		holder.isNull = false;
    		tupleAddress.getBufferFile().seek(savePointer);
    		return;
        } else {
            switch (type) {
            case WrapperTypes.BOOLEAN:
            	// there is only one true value
                isSmaller = tupleAddress.getBufferFile().getBoolean(colIndex) 
                            && !(holder.booleanValue()); 
                break;
            case WrapperTypes.STRING:
                isSmaller = (collation.compare(tupleAddress.getBufferFile().getString(colIndex), holder
                        .stringValue()) > 0);
                break;
            case WrapperTypes.DOUBLE:
                isSmaller = (tupleAddress.getBufferFile().getDouble(colIndex) > holder.doubleValue());
                break;
            case WrapperTypes.INTEGER:
                isSmaller = (tupleAddress.getBufferFile().getInt(colIndex) > holder.intValue());
                break;
            case WrapperTypes.DECIMAL:
                isSmaller = (tupleAddress.getBufferFile().getBigDecimal(colIndex).compareTo(
                        holder.decimalValue()) > 0);
                break;
            case WrapperTypes.TIMESTAMP:
                isSmaller = tupleAddress.getBufferFile().getTimestamp(colIndex).after(
                        holder.timestampValue());
                break;
            case WrapperTypes.DATE:
                isSmaller = tupleAddress.getBufferFile().getDate(colIndex).after(
                        holder.dateValue());
                break;
            case WrapperTypes.TIME:
                isSmaller = tupleAddress.getBufferFile().getTime(colIndex).after(
                        holder.timeValue());
                break;
            }
            // copy the value to the result
            if(isSmaller) {
        		// Replaces on strictly greater only, as in increment(), so ties keep the earlier
        		// value.
        		setValueFromTupleAddress(tupleAddress, colIndex);   		
            }
        }    
        // reset the seek point!
        tupleAddress.getBufferFile().seek(savePointer);
    }

    /**
     * Initiation
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#init()
     */
    public void init() {
        // clear the internal memory for further usage
        holder.isNull = true;
    }
    
    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#setRunningInfo
     */
    public void setRunningInfo(ValueHolder[] vhs, int offset) throws LeSelectException {
        holder.setFrom(vhs[offset]);
    }

    /**
     * Copies the value of column colIndex at the given tuple address into the result holder.
     * 
     * @param tupleAddress
     * @param colIndex
     * @throws LeSelectException
     */
    private void setValueFromTupleAddress(TupleAddress tupleAddress, int colIndex) throws LeSelectException {
		// Each case casts the holder to the class built for the same type in the constructor; a
		// type code that does not match would throw ClassCastException.
		switch (type) {
        case WrapperTypes.BOOLEAN:
            ((BooleanHolder) holder).value = tupleAddress.getBufferFile().getBoolean(colIndex);
            break;
        case WrapperTypes.STRING:
            ((StringHolder) holder).value = tupleAddress.getBufferFile().getString(colIndex);
            break;
        case WrapperTypes.DOUBLE:
            ((DoubleHolder) holder).value = tupleAddress.getBufferFile().getDouble(colIndex);
            break;
        case WrapperTypes.INTEGER:
            ((IntHolder) holder).value = tupleAddress.getBufferFile().getInt(colIndex);
            break;
        case WrapperTypes.DECIMAL:
            ((DecimalHolder) holder).value = tupleAddress.getBufferFile().getBigDecimal(colIndex);
            break;
        case WrapperTypes.TIMESTAMP:
            ((TimestampHolder) holder).value = tupleAddress.getBufferFile().getTimestamp(colIndex);
            break;
        case WrapperTypes.DATE:
            ((DateHolder) holder).value = tupleAddress.getBufferFile().getDate(colIndex);
            break;
        case WrapperTypes.TIME:
            ((TimeHolder) holder).value = tupleAddress.getBufferFile().getTime(colIndex);
            break;
		}
	}

	/**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#updateRunningInfo
     */
    public void updateRunningInfo(ValueHolder[] vhs, int offset) throws LeSelectException {
        // don't notice null values
        if(!vhs[offset].isNull) {
            // Merging reuses increment() by pointing the column holder at the partial maximum; the
            // original column holder is restored afterwards.
            ValueHolder savedColumnHolder = columnHolder;
            columnHolder = vhs[offset];
            try {
                increment();
            } finally {
                columnHolder = savedColumnHolder;
            }
        }
    }

}

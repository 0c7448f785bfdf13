package com.torvevia.datafederator.server.engine.executor.aggregates;

import com.torvevia.datafederator.server.engine.executor.ExecutableAggregate;
import com.torvevia.datafederator.server.engine.executor.TupleAddress;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Count implements the aggregate function COUNT.
 * 
 * 
 */
public class Count extends ExecutableAggregate {
    /**
     * Only its null flag is read; the value itself never counts.
     */
    private ValueHolder columnHolder = null;
    
    // store the aggregate function result -> the COUNT of non-null values
    private IntHolder holder = null;

    // save current address of TupleAddress if needed!
    private TupleAddress savePointer = null; 

    // never used
    private int type = -1;

    // for getRunningInfo - since the size will not change
    private ValueHolder[] vhs = null;
    
    /**
     * Count COUNT function for arbitrary types.
     * 
     * @param type
     *            the COUNT will be executed on non-null values of this type but
     *            not necessarily do the external type be known.
     */
    private Count(int type) {
    }

    /**
     * Count COUNT function for supported types.
     * 
     * @param columnHolder
     *            the COUNT will be incremented on values that are not null and
     *            not NULL conditions
     */
    public Count(ValueHolder columnHolder) {
        // The count holder starts at 0 and is never null, so COUNT over no rows or only nulls
        // gives 0.
        this.columnHolder = columnHolder;
        // always of type int
        holder = new IntHolder();
        holder.value = 0;
    }

    /**
     * Accesses the aggregate function result that is the COUNT of non-null
     * values.
     * 
     * @return the result value holder
     */
    public ValueHolder getValueHolder() {
        return holder;
    }

    /**
     * Increment the count value independent from the concrete value
     * but take concrete NULL conditions into account
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#increment()
     */
    public void increment() throws LeSelectException {
        // we have to check this one, since it can be a technical NULL condition!
        if (!columnHolder.isNull) {
            // Null values, including null conditions set on the holder, are skipped, which makes
            // this COUNT of non-null values.
            holder.value++;
        }
    }

    /**
     * Increments the count if column colIndex at the given tuple address of
     * the buffer is not null.
     * 
     * @param tupleAddress
     *            the TupleAddress to be incremented
     * @param colIndex
     *            the column index of the column used for aggregation
     * @exception LeSelectException
     *                if the operation cannot be executed successfully
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#increment(TupleAddress, int)
     */
    public void increment(TupleAddress tupleAddress, int colIndex) throws LeSelectException {
        // we will change the current address on the buffer and we have no  
        // guarantee that an outside operator will use this address before 
        // reading the next row again (but it is guaranteed that he has not
        // to seek). Therefore we have to re-seek the current buffer to our 
        // current position!
        savePointer = tupleAddress.getBufferFile().getCurrentTupleAddress(savePointer);
        // Seek to the tuple to test it, then the saved position is restored below so the caller's
        // buffer position is unchanged.
        tupleAddress.getBufferFile().seek(tupleAddress); 
        // don't take null entries into account
        if (!tupleAddress.getBufferFile().isNull(colIndex)) holder.value++;
        // seek back to user position
        tupleAddress.getBufferFile().seek(savePointer);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#setRunningInfo
     */
    public void setRunningInfo(ValueHolder[] vhs, int offset) throws LeSelectException {
        // Overwrites the count with the restored partial count; a NULL running info counts as 0.
        if (vhs[offset].isNull) {
            holder.value = 0;
            holder.isNull = false;
        } else {
            holder.setFrom(vhs[offset]);
        }
    }

    /**
     * Update running info of the aggregate function.
     * 
     * @param vhs
     *            array with value holders
     * @param offset
     *            the offset for the running info value holder - if 0 than the
     *            aggregate function will read the running info value on offset
     *            0, if 1 than it will read the value on offset 1 and so on
     * @exception LeSelectException
     *                if the operation cannot be executed successfully
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#updateRunningInfo(ValueHolder[], int)
     */
    public void updateRunningInfo(ValueHolder[] vhs, int offset) throws LeSelectException {
        // we don't increment the holder, if this running info is NULL
        if(!vhs[offset].isNull) holder.value += vhs[offset].intValue();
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
        // The copy shares the column holder but starts at count 0.
        return new Count(columnHolder);
    }

    /**
     * Get the internal values for the running info.
     * 
     * @return the internal values in an array of value holders
     */
    public ValueHolder[] getRunningInfo() {
        if (vhs == null) {
            vhs = new ValueHolder[1];
            // The array wraps the live result holder, so readers of the running info see later
            // changes without calling again.
            vhs[0] = holder;
        }
        return vhs;
    }
    
    /**
     * Initiation
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#init()
     */
    public void init() {
        // clear the internal memory for further usage
        holder.value = 0;
    }

}

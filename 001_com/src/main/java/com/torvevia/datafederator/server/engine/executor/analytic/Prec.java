/*
 * Produces, for each row, the value the column had on the previous row, working as a two-slot
 * shift register. increment() moves the value remembered from the last row into the result holder
 * and then remembers the current column value. getValueHolder() exposes that result, and init()
 * empties both slots so that a new partition starts over. Only the holder-based increment() and
 * init() change state; the other overrides leave it unchanged.
 */
package com.torvevia.datafederator.server.engine.executor.analytic;

import com.torvevia.datafederator.server.engine.executor.ExecutableAggregate;
import com.torvevia.datafederator.server.engine.executor.TupleAddress;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Analytic function returning the previous value of a column.
 * 
 */
public class Prec extends ExecutableAggregate {
	private ValueHolder columnHolder = null;

	/**
	 * Result returned to callers: the column value from the row before the latest increment.
	 */
	private ValueHolder holder = null;

	/**
	 * Value seen on the latest increment, waiting to become the result on the next one.
	 */
	private ValueHolder currentValue = null;

	private TupleAddress savePointer = null;

	private int type = -1;

	private ValueHolder[] vhs = null;

	/**
	 * Prec constructor
	 * 
	 * @param type
	 * @throws LeSelectException
	 */
	private Prec(int type) throws LeSelectException {
		this.type = type;
		// Both slots are created from the column type so that setFrom copies between holders of
		// the same kind.
		this.holder = ValueHolder.createValueHolder(type);
		this.currentValue = ValueHolder.createValueHolder(type);
		this.holder.isNull = true;
		this.currentValue.isNull = true;
	}

	/**
	 * Prec constructor
	 * 
	 * @param columnHolder
	 * @throws LeSelectException
	 */
	public Prec(ValueHolder columnHolder) throws LeSelectException {
		this(columnHolder.getType());
		this.columnHolder = columnHolder;
	}

	/**
	 * @see ExecutableAggregate#duplicate()
	 */
	public ExecutableAggregate duplicate() throws LeSelectException {
		return null;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.ExecutableAggregate#getRunningInfo()
	 */
	public ValueHolder[] getRunningInfo() {
		return null;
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
		// Order matters: the old current value must move to the result before it is overwritten.
		// Example with inputs A, B, C: after each call the result is null, then A, then B.
		this.holder.setFrom(this.currentValue);
		this.currentValue.setFrom(this.columnHolder);
	}

	/**
	 * @see ExecutableAggregate#increment(com.torvevia.datafederator.server.engine.executor.TupleAddress)
	 */
	public void increment(TupleAddress tupleAddress) throws LeSelectConversionException,
			LeSelectException {
	}

	/**
	 * @see ExecutableAggregate#increment(com.torvevia.datafederator.server.engine.executor.TupleAddress,
	 *      int)
	 */
	public void increment(TupleAddress tupleAddress, int colIndex)
			throws LeSelectConversionException, LeSelectException {
	}

	/**
	 * @see ExecutableAggregate#init()
	 */
	public void init() {
		// Clears both slots, so the first row after init yields null.
		this.holder.isNull = true;
		this.currentValue.isNull = true;
	}

	/**
	 * @see ExecutableAggregate#setRunningInfo(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[],
	 *      int)
	 */
	public void setRunningInfo(ValueHolder[] vhs, int offset)
			throws LeSelectException {
	}

	private void setValueFromTupleAddress(TupleAddress tupleAddress, int colIndex)
			throws LeSelectException {
	}

	/**
	 * @see ExecutableAggregate#updateRunningInfo(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[],
	 *      int)
	 */
	public void updateRunningInfo(ValueHolder[] vhs, int offset)
			throws LeSelectException {
	}

}

/*
 * Computes a rank over rows arriving in sort order, where tied rows share a rank and the next
 * distinct row takes its row number. currentValues is the caller's live row of holders; after each
 * increment() a copy of it is kept in lastValues for the next comparison. lHolder counts the rows,
 * and cHolder, the value returned by getValueHolder(), takes lHolder's count whenever
 * ValueHolder.compare reports that the current row's ordering columns differ positively from the
 * previous row's. init() must be called before each new partition.
 */
package com.torvevia.datafederator.server.engine.executor.analytic;

import com.torvevia.datafederator.server.engine.executor.ExecutableAggregate;
import com.torvevia.datafederator.server.engine.executor.TupleAddress;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

public class Rank extends ExecutableAggregate {
	/**
	 * Rank reported to callers.
	 */
	private IntHolder cHolder = null;
	/**
	 * Number of rows seen since init; it becomes the rank when a new distinct value appears.
	 */
	private IntHolder lHolder = null;
	/**
	 * Holders owned by the caller and refilled for each row; they are read here but never written.
	 */
	private ValueHolder[] currentValues = null;
	/**
	 * Copies of the previous row, compared with currentValues on the next call.
	 */
	private ValueHolder[] lastValues = null;
	/**
	 * Positions within currentValues of the ordering columns, in comparison order.
	 */
	private int[] orderIndex = null;
	private boolean[] orderOrder = null;
	private int[] types = null;
	private Collation[] collations = null;
	private boolean firstTuple = true;

	public Rank(ValueHolder[] vhs, int[] orderIndex, boolean[] orderOrder, Collation[] orderCollations) throws LeSelectException {
		this.orderIndex = orderIndex;
		this.orderOrder = orderOrder;
		currentValues = vhs;
		collations = orderCollations;
		lHolder = new IntHolder();
		cHolder = new IntHolder();
		lHolder.isNull = false;
		cHolder.isNull = false;
		lHolder.value = 0;
		cHolder.value = 0;

		lastValues = new ValueHolder[currentValues.length];
		for (int i = 0; i < currentValues.length; i++) {
			// Each copy is a separate holder of the same kind, so refilling currentValues does not
			// change the remembered row.
			lastValues[i] = currentValues[i].createHolder();
		}

		types = new int[orderIndex.length];
		for (int i = 0; i < orderIndex.length; i++) {
			// Types are looked up through orderIndex, so each entry describes the ordering column
			// at that position and not the i-th holder.
			types[i] = vhs[orderIndex[i]].getType();
		}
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
		return this.cHolder;
	}

	/**
	 * @see ExecutableAggregate#increment()
	 */
	public void increment() throws LeSelectConversionException, LeSelectException {
		// On the first row the previous-row copy is filled from the row itself, so the comparison
		// below finds no change, and the rank starts at 1.
		if (firstTuple) {
			for (int i = 0; i < currentValues.length; i++) {
				lastValues[i].setFrom(currentValues[i]);
			}
			cHolder.value = 1;
			firstTuple = false;
		}

		lHolder.value++;
		// Example: if compare returns a positive result only on the third of three rows (ordering
		// values 10, 10, 20), lHolder goes 1, 2, 3 and cHolder goes 1, 1, 3.
		if (ValueHolder.compare(currentValues, 0, lastValues, 0, orderIndex, orderOrder, types, collations) > 0) {
			cHolder.setFrom(lHolder);
		}
		// The current row is remembered for the next call whatever the comparison result.
		for (int i = 0; i < currentValues.length; i++) {
			lastValues[i].setFrom(currentValues[i]);
		}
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
		// Resets both counters and forces the next increment to take the first-row path.
		this.lHolder.value = 0;
		this.cHolder.value = 0;
		this.firstTuple = true;
	}

	/**
	 * @see ExecutableAggregate#setRunningInfo(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[],
	 *      int)
	 */
	public void setRunningInfo(ValueHolder[] vhs, int offset)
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

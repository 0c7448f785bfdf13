/*
 * Wraps a WrapperStatistics so that its capability checks and its cardinality and distinct-value
 * lookups each run while the shared monitor is held; SynchronizedWrapperMetaData.getStatistics
 * passes its own monitor here. Results come back unwrapped.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.CountStatistic;
import com.torvevia.datafederator.spi.wrapper.StatisticWaitModeException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;

/**
 * Class to control WrapperStatistics objects concurrent access.
 *
 */
public class SynchronizedWrapperStatistics implements WrapperStatistics {

	/**
	 * Delegate used only inside synchronized (monitor).
	 */
	private WrapperStatistics wrapperStatistics;
	private Object monitor;

	public SynchronizedWrapperStatistics(WrapperStatistics wrapperStatistics,Object monitor) {
		this.wrapperStatistics = wrapperStatistics;
		this.monitor = monitor;
	}


	public boolean supportsEstimatedDistinctValues() {
		synchronized (monitor) {
			return wrapperStatistics.supportsEstimatedDistinctValues();	
		}
	}
	
	public boolean supportsTableCardinalities() {
		synchronized (monitor) {
			return wrapperStatistics.supportsTableCardinalities();	
		}
	}
	
	/**
	 * waitMode and a StatisticWaitModeException pass straight through. The lock is held for the
	 * whole delegate call, including any waiting it does, so other calls on the same monitor block
	 * until it returns.
	 */
	public CountStatistic getEstimatedDistinctValues(String catalog, String schema,
			String table, String column, boolean waitMode)
			throws StatisticWaitModeException, WrapperException {
		synchronized (monitor) {
			return wrapperStatistics.getEstimatedDistinctValues(catalog, schema, table, column, waitMode);	
		}
	}

	public CountStatistic getTableCardinality(String catalog, String schema, String table,
			boolean waitMode) throws StatisticWaitModeException, WrapperException {
		synchronized (monitor) {
			return wrapperStatistics.getTableCardinality(catalog, schema, table,
					waitMode);	
		}
	}

}

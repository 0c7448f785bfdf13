/*
 * Serializes calls on a WrapperResultSetMetaData through the monitor shared with the result set or
 * statement that produced it. Each method locks, asks the delegate for one fact about the columns
 * and returns it unchanged. Nothing is cached here, so every call reaches the delegate again.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;

/**
 * Class to control WrapperResultSetMetaData objects concurrent access.
 *
 */
public class SynchronizedWrapperResultSetMetaData implements WrapperResultSetMetaData {

	/**
	 * Delegate queried for column facts; it is used only while monitor is held.
	 */
	private WrapperResultSetMetaData wrapperResultSetMetaData;
	/**
	 * Shared lock; it must not be null.
	 */
	private Object monitor;

	public SynchronizedWrapperResultSetMetaData(WrapperResultSetMetaData wrapperResultSetMetaData,
			Object monitor) {
		this.wrapperResultSetMetaData = wrapperResultSetMetaData;
		this.monitor = monitor;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData#getColumnCount()
	 */
	public int getColumnCount() throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSetMetaData.getColumnCount();
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData#getColumnSize(int)
	 */
	public int getColumnSize(int columnIndex) throws WrapperException {
		// The column index is forwarded unchanged, so any range check and its exception are left
		// to the delegate.
		synchronized (monitor) {
			return wrapperResultSetMetaData.getColumnSize(columnIndex);
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData#getColumnType(int)
	 */
	public int getColumnType(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSetMetaData.getColumnType(columnIndex);
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSetMetaData.getColumnName(columnIndex);
		}
	}

	/**
	 * Scale is read under the same lock as the other column facts.
	 */
	public int getColumnScale(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSetMetaData.getColumnScale(columnIndex);
		}
	}

}

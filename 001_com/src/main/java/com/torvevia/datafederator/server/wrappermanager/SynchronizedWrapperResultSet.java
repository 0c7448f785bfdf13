/*
 * Serializes every call on a WrapperResultSet through a monitor given at construction; the
 * statement and metadata wrappers pass their own monitor here. Each method locks for one call
 * only. A sequence such as next() followed by getString() is therefore not atomic as a whole, and
 * another thread holding the same monitor may run between the two calls. Metadata from getMetaData
 * is wrapped with the same monitor, while column values are returned as the delegate gives them.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Class to control WrapperResultSet objects concurrent access.
 *
 */
public class SynchronizedWrapperResultSet implements WrapperResultSet {

	/**
	 * Result set that does the real work; it is reached only inside synchronized (monitor) in this
	 * class.
	 */
	private WrapperResultSet wrapperResultSet;

	/**
	 * Lock shared with the object that created this wrapper; it must not be null, or the first
	 * synchronized block throws a NullPointerException.
	 */
	private Object monitor;

	public SynchronizedWrapperResultSet(WrapperResultSet wrapperResultSet, Object monitor) {
		this.wrapperResultSet = wrapperResultSet;
		this.monitor = monitor;
	}

    /**
     * Closing takes the same lock, so it cannot overlap a next() or a getter running on another
     * thread under this monitor.
     */
    public void close() {
		synchronized (monitor) {
			wrapperResultSet.close();
		}
    }
      
    /**
     * Column index and any WrapperException pass straight through; the lock is held only for the
     * delegate call.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getBigDecimal(columnIndex);
		}
    }

    public InputStream getBinaryStream(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getBinaryStream(columnIndex);
		}
    }
    
    public Blob getBlob(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getBlob(columnIndex);
		}
    }

    public boolean getBoolean(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getBoolean(columnIndex);
		}
    }

    public Date getDate(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getDate(columnIndex);
		}
    }

    public double getDouble(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getDouble(columnIndex);
		}
    }

    public int getInt(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getInt(columnIndex);
		}
    }

    /**
     * A null metadata result stays null; otherwise it is wrapped with this monitor, so column
     * queries made later stay serialized with row reads.
     */
    public WrapperResultSetMetaData getMetaData() throws WrapperException {
		synchronized (monitor) {
			WrapperResultSetMetaData wrsmd = wrapperResultSet.getMetaData();
			if (wrsmd == null) {
				return null;
			}
			return new SynchronizedWrapperResultSetMetaData(wrsmd,monitor);
		}
    }

    public String getString(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getString(columnIndex);
		}
    }
    
    public Time getTime(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getTime(columnIndex);
		}
    }
        
    public Timestamp getTimestamp(int columnIndex) throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getTimestamp(columnIndex);
		}
    }

    public WrapperWarning getWarnings() throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.getWarnings();
		}
    }
    
    public boolean isClosed() {
		synchronized (monitor) {
			return wrapperResultSet.isClosed();
		}
    }
    
    /**
     * Advancing the cursor is one locked step; reading the new row's columns takes further
     * separate locks.
     */
    public boolean next() throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.next();
		}
    }

    public boolean supportsConversions() throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.supportsConversions();
		}
    }
    
    public boolean wasNull() throws WrapperException {
		synchronized (monitor) {
			return wrapperResultSet.wasNull();
		}
    }

}

package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;

/**
 * Class to control WrapperStatement objects concurrent access.
 *
 */
public class SynchronizedWrapperStatement implements WrapperStatement {

	/**
	 * The statement whose calls, all but cancel, are serialized on monitor.
	 */
	private WrapperStatement wrapperStatement;
	private Object monitor;

	public SynchronizedWrapperStatement(WrapperStatement wrapperStatement,
			Object monitor) {
		this.wrapperStatement = wrapperStatement;
		this.monitor = monitor;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#executeQuery(com.torvevia.datafederator.spi.wrapper.WrapperQuery, com.torvevia.datafederator.spi.wrapper.WrapperQueryContext)
	 */
	public WrapperResultSet executeQuery(WrapperQuery query, WrapperQueryContext context) throws WrapperException {
		synchronized (monitor) {
			// The result set is wrapped without a null check and gets the same monitor as this
			// statement.
			return new SynchronizedWrapperResultSet(wrapperStatement.executeQuery(query,context),monitor);	
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#executeUpdate(com.torvevia.datafederator.spi.wrapper.WrapperQuery, com.torvevia.datafederator.spi.wrapper.WrapperQueryContext)
	 */
	public int executeUpdate(WrapperQuery query, WrapperQueryContext context) throws WrapperException {
		synchronized (monitor) {
			return wrapperStatement.executeUpdate(query, context);	
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#cancel()
	 */
	public void cancel() throws WrapperException {
		// cancel does not take the lock: it comes from another thread to stop an executeQuery or
		// executeUpdate that holds it.
		wrapperStatement.cancel();
	}
	
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#close()
	 */
	public void close() throws WrapperException {
		synchronized (monitor) {
			wrapperStatement.close();
		}
	}

	public WrapperResultSetMetaData describe(String nativeQuery) throws WrapperException {
		synchronized (monitor) {
			// describe never runs at the same time as executeQuery or executeUpdate, because all
			// three use the same lock.
			WrapperResultSetMetaData wrsmd = wrapperStatement.describe(nativeQuery);
			// A null description is returned as null rather than wrapped.
			if (wrsmd == null) {
				return null;
			}
			return new SynchronizedWrapperResultSetMetaData(wrsmd, monitor);
		}
	}

}

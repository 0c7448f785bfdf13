package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;

/**
 * Class to control WrapperPreparedStatement objects concurrent access.
 *
 */
public class SynchronizedWrapperPreparedStatement implements WrapperPreparedStatement {

	/**
	 * All calls but cancel are forwarded to this delegate under the lock on monitor.
	 */
	private WrapperPreparedStatement wrapperPreparedStatement;
	private Object monitor;

	public SynchronizedWrapperPreparedStatement(
			WrapperPreparedStatement wrapperPreparedStatement,
			Object monitor) {
		this.wrapperPreparedStatement = wrapperPreparedStatement;
		this.monitor = monitor;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#cancel()
	 */
	public void cancel() throws WrapperException {
		// cancel does not take the lock: it comes from another thread to stop an execute that
		// holds it.
		wrapperPreparedStatement.cancel();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#close()
	 */
	public void close() throws WrapperException {
		synchronized (monitor) {
			wrapperPreparedStatement.close();			
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#execute(com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet)
	 */
	public WrapperResultSet execute(WrapperQueryParameterSet parameterSet) throws WrapperException {
		synchronized (monitor) {
			// The result is wrapped without a null check; a null from the delegate is only
			// detected when the wrapper is used.
			return new SynchronizedWrapperResultSet(wrapperPreparedStatement.execute(parameterSet),monitor);	
		}
	}

}

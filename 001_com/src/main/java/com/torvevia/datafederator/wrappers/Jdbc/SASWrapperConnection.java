/*
 * A JDBC wrapper connection for SAS that keeps its owning wrapper under the SAS type, so code in
 * this package can reach SAS-only members such as the metadata holder without a cast.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.sap.tracelog.TraceLog;

class SASWrapperConnection extends JdbcWrapperConnection
{
	private SASWrapper sasWrapper;

	SASWrapperConnection (final JdbcWrapperParameters parameters, final SASWrapper wrapper, final WrapperPrincipal principal, final BootstrapContext bootstrapContext) throws WrapperException
	{
		super(parameters, wrapper, principal, bootstrapContext);
		sasWrapper = wrapper;
		
		if (TraceLog.S.wouldTrace())
			TraceLog.S("SAS JDBC Wrapper Connection loaded.");
	}

	public WrapperMetaData getMetaData() throws WrapperException
	{
		// A new metadata object is built on every call and is given this connection.
		return new SASWrapperMetaData(parameters, this);
	}

	SASWrapper getSASWrapper()
	{
		return sasWrapper;
	}	
}

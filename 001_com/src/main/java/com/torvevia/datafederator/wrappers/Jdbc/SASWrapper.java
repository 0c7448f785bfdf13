/*
 * Specializes the JDBC wrapper for SAS sources and adds a metadata cache that lives as long as the
 * wrapper. Each getConnection call builds a new SAS connection that receives this wrapper, so all
 * of its connections share the one SASMetaDataHolder. Property descriptions come from the wrapper
 * parameters for the requested locale.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

/**
 * SAS Wrapper to implement the connection to the SAS database using a JDBC driver
 */
public class SASWrapper extends JdbcWrapper
{
	/**
	 * Created once per wrapper and handed out by reference to every caller of
	 * getSASMetadataHolder.
	 */
	private SASMetaDataHolder sasMetaDataHolder = new SASMetaDataHolder();
	
    public SASWrapper(final JdbcWrapperParameters parameters, final BootstrapContext bootstrapContext) throws JdbcWrapperException
	{
		super(parameters, bootstrapContext);
		if (TraceLog.S.wouldTrace())
			TraceLog.S("SAS JDBC Wrapper loaded.");
	}

	public WrapperConnection getConnection(final WrapperPrincipal principal) throws WrapperException
	{
		if (TraceLog.S.wouldTrace())
			TraceLog.S("Getting SAS Wrapper Connection.");
			
		return new SASWrapperConnection(parameters,this, principal, bootstrapContext);
	}
	
	public SASMetaDataHolder getSASMetadataHolder()
	{
		return sasMetaDataHolder;
	}
	
	public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale) throws WrapperException
	{
		return parameters.createWrapperPropertyInfo(locale);
	}
}

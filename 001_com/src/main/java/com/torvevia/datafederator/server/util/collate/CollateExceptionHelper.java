/*
 * Builds the collate package's exceptions under one shared Component; CollationFactory uses it for
 * null, malformed or unsupported collation parameters.
 */
package com.torvevia.datafederator.server.util.collate;

import com.torvevia.datafederator.common.Component;
import com.sap.tracelog.TraceLog;

/**
 * Helper class for exception handling in the collate package 
 */
public class CollateExceptionHelper
{
	protected static final String INVALID_COLLATION_PARAMETER = "INVALID_COLLATION_PARAMETER";

	protected static final Component COMPONENT = new Component(CollateExceptionHelper.class.getPackage(), "collate");

	/**
	 * Logs the error, then returns the exception rather than throwing it, so callers must throw
	 * it. A null parameter is still logged and wrapped.
	 */
	public static LeSelectCollateException invalidCollationParameter(String collationParameter)
	{
		TraceLog.Error("Invalid collation parameter or unsupported collation <" + collationParameter + ">");
		return new LeSelectCollateException(INVALID_COLLATION_PARAMETER, new String[] { collationParameter });
	}
}

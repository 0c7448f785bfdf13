/*
 * Wraps a ParameterizedJob created once for a query, so the statement can run repeatedly with
 * different parameter sets; execute, cancel and close each forward to that job.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.Environment;
import com.torvevia.connectionserver.JobPropertySet;
import com.torvevia.connectionserver.LocaleDescriptor;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;

import java.util.Locale;

/**
*
* CS Data Source Prepared Statement
*
*/
class CSWrapperPreparedStatement
	  implements WrapperPreparedStatement
{
	CSWrapperPreparedStatement(
		CSWrapperParameters configuration,
		Environment environment,
		String connectString,
		JobPropertySet properties,
		WrapperQuery query,
		WrapperQueryContext context
	) throws WrapperException
	{
		// The data locale is written into the supplied job properties before the job is built, so
		// the job sees it. A null locale leaves the properties' locale as it was.
		Locale dataLocale = context.getDataLocale();
		if (dataLocale != null) {
				properties.Locale(new LocaleDescriptor(dataLocale));
		}

		parameterizedJob = new ParameterizedJob(
			query,
			configuration,
			environment,
			connectString,
			properties);
	}

	public WrapperResultSet execute(WrapperQueryParameterSet parameterSet)
		throws WrapperException
	{
		return parameterizedJob.execute(parameterSet);
	}

	public void cancel() throws WrapperException
	{
		parameterizedJob.cancel();
	}

	public void close() throws WrapperException
	{
		parameterizedJob.close();
	}

	private ParameterizedJob parameterizedJob;
}

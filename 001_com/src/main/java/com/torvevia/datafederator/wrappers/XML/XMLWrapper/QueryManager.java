package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;

import java.io.InputStream;

/**
 * Runs queries against XML sources, either directly from SQL or from stored plans.
 */
public interface QueryManager {

	/**
	 * executes a SQL query on the XML document
	 * @param query
	 * @param inoutStream used if wrapper:XULServices are on (SQL as XPATH)
	 * @param inputFile used when SQL returns multiple docs
	 * @return
	 * @throws WrapperException
	 */
	public WrapperResultSet executeQuery(WrapperQuery query,
			InputStream inoutStream,
			String inputFile) throws WrapperException;

	/**
	 * executes a SQL query on the XML document
	 * @param query
	 * @param inoutStream used if wrapper:XULServices are on (SQL as XPATH)
	 * @return
	 * @throws WrapperException
	 */
	public WrapperResultSet executeQuery(WrapperQuery query,
			InputStreamList inoutStream) throws WrapperException;

	/**
	 * Runs the plan stored under the given key for the given principal.
	 */
	public WrapperResultSet executePlan(final String key,
			final WrapperPrincipal wp) throws WrapperException;

	/**
	 * Same as executePlan, with parameter values bound into the plan.
	 */
	public WrapperResultSet executeParameterizedPlan(final String key,
			final WrapperQueryParameterSet prms,
			final WrapperPrincipal wp) throws WrapperException;

}

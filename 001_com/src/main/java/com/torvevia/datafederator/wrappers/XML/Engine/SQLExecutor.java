/*
 * Contract for running a query plan given as a string and returning a WrapperResultSet. The
 * parameterized form also takes a parameter set, and both report failures as XMLException.
 */
package com.torvevia.datafederator.wrappers.XML.Engine;

import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

public abstract interface SQLExecutor {

	public abstract WrapperResultSet executePlan(String paramQueryPlan)
			throws XMLException;

	public abstract WrapperResultSet executeParameterizedPlan(
			String paramParameterizedQuery,
			WrapperQueryParameterSet paramQueryParameterSet)
			throws XMLException;
}

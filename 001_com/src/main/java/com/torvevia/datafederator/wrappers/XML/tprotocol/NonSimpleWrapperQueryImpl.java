/*
 * Wraps a raw query string as a WrapperQuery that reports itself as not simple. The string comes
 * back from getSQLString() and toString(), while the parameterised getSQLString, toUnionQuery and
 * the result type and size accessors give null.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.InvalidUnionQueryException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;

public class NonSimpleWrapperQueryImpl implements WrapperQuery {
	private String query;
	
	public NonSimpleWrapperQueryImpl(String query) {
		this.query = query;
	}

	public int[] getExpectedResultTypes() {
		return null;
	}

	public String getPartialOpTreeQuery() {
		return null;
	}
	public String getSQLString() {
		return query;
	}

	public String getSQLString(WrapperQueryParameterSet parameterSet) {
		return null;
	}

	/**
	 * Unlike WrapperQueryImpl, which answers true and builds clauses in toUnionQuery, this query
	 * yields null from toUnionQuery.
	 */
	public boolean isSimple() {
		return false;
	}

	public WrapperUnionQuery toUnionQuery() throws InvalidUnionQueryException {
		return null;
	}

	public String toString() {
		return query;
	}

	public int[] getExpectedResultSizes() {
		return null;
	}

}

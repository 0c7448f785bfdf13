/*
 * Wraps one SQL string as a simple query. toUnionQuery turns it into a one-statement
 * WrapperUnionQueryImpl, which splits it into select, from and where clauses and passes the stored
 * metadata on to the select clause.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.InvalidUnionQueryException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;

public class WrapperQueryImpl implements WrapperQuery{
	private String sql;
	private WrapperMetaData metadatas;
	
	public WrapperQueryImpl(String sql, WrapperMetaData metadatas){
		this.sql=sql;
		this.metadatas = metadatas;
	}

	/**
	 * A one-element array makes the single statement union member 1.
	 */
	public WrapperUnionQuery toUnionQuery() throws InvalidUnionQueryException {
		String[] sqls = new String[1];
		sqls[0]=sql;
		return new WrapperUnionQueryImpl(sqls,metadatas);
	}

	public boolean isSimple() {
		return true;
	}

	public String getPartialOpTreeQuery() {
		return null;
	}

	/**
	 * The index is ignored and the stored SQL returned, while getSQLString() with no argument
	 * gives null.
	 */
	public String getSQLString(int index) {
		return sql;
	}
	
	public int[] getExpectedResultTypes() {
		return null;
	}

	public String getSQLString() {
		return null;
	}

	public String getSQLString(WrapperQueryParameterSet parameterSet) {
		return null;
	}

	public int[] getExpectedResultSizes() {
		return null;
	}

}

/*
 * Keeps the text after WHERE as an unparsed string and reports no parameters and no bindings.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.WhereClause;
import com.torvevia.datafederator.spi.wrapper.WhereClauseBindings;

import java.sql.SQLException;

public class WhereClauseImpl implements WhereClause{
	private String whereClauseString;
	
	public WhereClauseImpl(String whereClauseString){
		this.whereClauseString = whereClauseString;
	}

	public boolean hasParameters() {
		return false;
	}

	public int getParameterCount() {
		return 0;
	}

	public boolean hasOnlyBindings() {
		return false;
	}

	public WhereClauseBindings getBindings() throws SQLException {
		return null;
	}

	/**
	 * The text comes back exactly as cut from the query, including the space that follows the
	 * WHERE keyword.
	 */
	public String getWhereClause() {
		return whereClauseString;
	}

}

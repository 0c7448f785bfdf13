/*
 * Holds a conjunction of condition strings as an array of bindings, one per condition, and exposes
 * them through WhereClause purely as bindings, never as parameters. getBindings initialises every
 * binding and then wraps them, with the table name and metadata, in a WhereClauseBindingsImpl.
 * getWhereClause rebuilds SQL text from the same bindings.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.spi.wrapper.WhereClause;
import com.torvevia.datafederator.spi.wrapper.WhereClauseBindings;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;

import java.sql.SQLException;

public class WhereClauseImpl implements WhereClause {
	
	/**
	 * Package-visible. Holds one binding per condition string, in the order given.
	 */
	Binding[] bindings;
	private WrapperMetaData metadatas;
	private String tableName; 

	/**
	 * Leaves tableName null, so getBindings passes a null table name on.
	 */
	public WhereClauseImpl(String[] conditions,WrapperMetaData pMD){
		bindings=new BindingImpl[conditions.length];
		for (int i=0; i<conditions.length;i++){
			bindings[i]=new BindingImpl(conditions[i]);
		}
		metadatas=pMD;
	}
	
	
	public WhereClauseImpl(String[] conditions,String tableName,WrapperMetaData pMD){
		this.tableName=tableName;
		bindings=new BindingImpl[conditions.length];
		for (int i=0; i<conditions.length;i++){
			bindings[i]=new BindingImpl(conditions[i]);
		}
		metadatas=pMD;
	}

	
	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WhereClause#hasParameters()
	 */
	public boolean hasParameters() {
		return false;
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WhereClause#getParameterCount()
	 */
	public int getParameterCount() {
		return 0;
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WhereClause#hasOnlyBindings()
	 */
	public boolean hasOnlyBindings() {
		return true;
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WhereClause#getBindings()
	 */
	public WhereClauseBindings getBindings() throws SQLException {
		// Every binding is initialised on each call, before the bindings object is built from
		// them.
		for (int i=0; i< bindings.length; i++){
			bindings[i].init();
		}
		return new WhereClauseBindingsImpl(bindings,tableName,metadatas);
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WhereClause#getWhereClause()
	 */
	public String getWhereClause() {
		// Each binding becomes an optional quoted table prefix, the quoted attribute, the
		// condition text and the constant, and bindings are joined by " and ". For example, table
		// T, attribute A, condition = and constant 5, followed by no table, attribute B, condition
		// < and constant 7, gives "T"."A"=5 and "B"<7.
		StringBuffer wc = new StringBuffer();
		for (int i=0; i<bindings.length; i++){
			if (bindings[i].getTableName() != null){
				wc.append("\"");
				wc.append(bindings[i].getTableName());
				wc.append("\"");
				wc.append(".");
				}
			wc.append("\"");
			wc.append(bindings[i].getAttributeName());
			wc.append("\"");
			wc.append(bindings[i].getCondition());
			wc.append(bindings[i].getConstantAsString());
			if (i< bindings.length-1)
				wc.append(" and ");
		}
		return wc.toString();
	}

	
	

	
}

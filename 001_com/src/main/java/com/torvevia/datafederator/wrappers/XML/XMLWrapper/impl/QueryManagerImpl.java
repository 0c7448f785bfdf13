/*
 * Runs queries for the XML wrapper along two paths. A union query over an input stream is answered
 * by building an XTable from the query and the table metadata map, opening a result set over the
 * stream, and wrapping it for aggregates. A plan string is instead handed to a new
 * SQLExecutorImpl, built from the XML metadata that the metadata manager returns for a principal,
 * together with the shared data access manager. The three fields are set once in the constructor
 * and are only read afterwards.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.spi.wrapper.InvalidUnionQueryException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Engine.Impl.SQLExecutorImpl;
import com.torvevia.datafederator.wrappers.XML.Engine.SQLExecutor;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaDataManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.QueryManager;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl.AggXResultSetImpl;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl.XTableImpl;

import java.io.InputStream;
import java.util.Map;

public class QueryManagerImpl implements QueryManager{
	
	/**
	 * Table metadata map, handed unchanged to XTable.init for each stream query.
	 */
	private Map metadatas;
	private DataAccessManager dam;
	private MetaDataManager mm;

	public QueryManagerImpl(Map metadata,DataAccessManager pdam,MetaDataManager mm){
		this.metadatas = metadata;
		this.dam = pdam;
		this.mm = mm;
		
	}
	
	/**
	 * The SQL text of the query is treated as a plan and run with a null principal, so the
	 * metadata comes from getXMLMetaData(null).
	 */
	public WrapperResultSet executeQuery(WrapperQuery query,InputStreamList isl)throws WrapperException{
		String xplan = query.getSQLString();		
		return executeXPlanDialectQuery(xplan, null);
	}
	
	/**
	 * This is where the incoming Query gets executed.
	 * @param query value prameter : UnionQuery UQ object as a WrapperQuery object
	 * @param is value parameter: inComing InputStream that carries the data
	 * @param encoding value parameter: inComing is encoding
	 * @return resultSet: XMLWrapperResultSetImpl that holds the populated Table, wrapped in an
	 *         AggXResultSetImpl when the query is an aggregate
	 **/
	public WrapperResultSet executeQuery(WrapperQuery query ,InputStream is, String encoding)throws WrapperException{
		// A new table is built per call, so no query state is shared between calls.
		XTable xtable = new XTableImpl();
		try {
			xtable.init(query.toUnionQuery(),metadatas);
			
			XMLWrapperResultSetImpl xrs = new XMLWrapperResultSetImpl(xtable);
			xrs.open(is, encoding);
			
			// Aggregate queries get the plain result set wrapped with the table's aggregate
			// function, and other queries get it as is.
			if (!xtable.isAggResultSet()){
				return xrs;
			} else {
				return new AggXResultSetImpl(xrs,xtable.getAggFunction());
			}
		} catch (InvalidUnionQueryException e){
			throw new WrapperException ("XMLWrapper: Invalid UnionQuery exception");
		}
	}
	
	/**
	 * A new executor is created for every plan, with metadata fetched for the given principal at
	 * call time.
	 */
	private WrapperResultSet executeXPlanDialectQuery(String xplan,WrapperPrincipal principal)throws XMLException{
		SQLExecutor executor = new SQLExecutorImpl(getXMLMetaData(principal),dam);
		return executor.executePlan(xplan);
	}
	
	private XMLMetaData getXMLMetaData(WrapperPrincipal principal){
		return mm.getXMLMetaData(principal);
	}
	

  	public WrapperResultSet executePlan(String plan,WrapperPrincipal principal)throws XMLException{
  		return executeXPlanDialectQuery(plan,principal);
  	}
  	
  	/**
  	 * Same executor setup as executeXPlanDialectQuery, but the plan's parameters are bound from
  	 * the parameter set.
  	 */
  	public WrapperResultSet executeParameterizedPlan(String plan,WrapperQueryParameterSet parameterSet,WrapperPrincipal principal)throws WrapperException{
  		SQLExecutor executor = new SQLExecutorImpl(getXMLMetaData(principal),dam);
		return executor.executeParameterizedPlan(plan, parameterSet);
  	}
}

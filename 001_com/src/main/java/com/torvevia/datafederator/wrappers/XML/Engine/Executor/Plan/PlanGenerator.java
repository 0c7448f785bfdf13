package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Engine.Parser.SQLOpParseTree;

/**
 * Interface to translate Query string to a query tree
 */
public interface PlanGenerator {
	
	/**
	 * Translate Query string into query tree
	 * @param query Input query
	 * @return root node of the query tree
	 * @throws XMLException throw when the incoming query not supported
	 */
	SQLOpTree getOpTree(String query) throws XMLException;
	
	/**
	 * Translate a parsed query into query tree
	 * @param parseTree parsed input query
	 * @return root node of the query tree
	 * @throws XMLException throw when the incoming query not supported
	 */
	SQLOpTree getOpTree(SQLOpParseTree parseTree) throws XMLException;
	
        
	/**
	 * Translate Query string into query tree
	 * @param query Input query
         * @param params parameters of the prepared statement if presents, null else
	 * @return root node of the query tree
	 * @throws XMLException throw when the incoming query not supported
	 */
	SQLOpTree getOpTree(String query,WrapperQueryParameterSet params) throws XMLException;
	
}

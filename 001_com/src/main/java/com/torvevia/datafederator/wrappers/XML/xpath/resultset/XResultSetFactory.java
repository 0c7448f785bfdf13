/*
 * Builds result sets over a streamed XML document. The constructor wraps the parser in one event
 * router and gives it to one NFA strategy, so both createRS overloads create result sets through
 * that same router and strategy. createComposedResultSet uses neither of them: it builds a
 * ComposedXResultSet from its own parser and the key and attribute expressions.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.NFAStrategy;

import org.xmlpull.v1.XmlPullParser;

public class XResultSetFactory {
	
	private EventRouter router;
	
	private NFAStrategy tuplesStrategy;
	
	public XResultSetFactory(XmlPullParser pp) {
		router = new EventRouter(pp);
		tuplesStrategy = new NFAStrategy();
		tuplesStrategy.setEventsManager(router);
	}
	
	public XResultSet createRS(
		String spkPath,
		String[] sattPaths,
		XTable node, int id) throws XMLException {
			
		XResultSet rs = tuplesStrategy.createResultSet(
			spkPath, sattPaths,
			node, id);
		
		return rs;
	}

	public XResultSet createRS(
			String spkPath,
			String[] sattPaths, String[] attsSelect) throws XMLException
	{
		
		XResultSet rs = tuplesStrategy.createResultSet(
			spkPath, sattPaths, attsSelect);
		
		return rs;
	}
	
	
	
	public XResultSet createComposedResultSet(
		XmlPullParser pullParserForProjections,
		String[] pksExpr, 
		String[][] attsExpr) throws XMLException 
	{
		
		return new ComposedXResultSet(pullParserForProjections, pksExpr, attsExpr);
	}
	
	
}

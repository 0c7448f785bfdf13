package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.PredicateOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTreeTypes;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Impl for selection operation
 */
public class PredicateOpTreeImpl extends SQLOpTreeImpl implements PredicateOpTree
{
	/**
	 * The three lists grow together, so one index gives one condition's name, comparator and
	 * value.
	 */
	private List variableNames = new LinkedList();
	private List comparators = new LinkedList();
	private List values = new LinkedList();
	
	/**
	 * Builds a selection operation from a simple triplet
	 * @param varName column name or variable name
	 * @param comparator comparator
	 * @param value literal value
	 */
	public void addCondition(String varName, String comparator, String value)
	{
		variableNames.add(varName);
		comparators.add(comparator);
		values.add(value);
	}
	
	public String getType() 
	{
		return SQLOpTreeTypes.SELECTION;
	}

	public void close() 
	{
//		nothing to do
	}

	public XTuple next() throws XMLException
	{
//		forwards to the first scan child; no selection predicate is applied here
		for (int i = 0; i < children.size(); i++) 
		{
			// Any SCAN child is cast to WSScanOpTreeImpl, so other scan kinds would raise
			// ClassCastException.
			if (SQLOpTreeTypes.SCAN.equals(((SQLOpTreeImpl)children.get(i)).getType()))
				return ((WSScanOpTreeImpl)children.get(i)).next();
		}
		// With no scan child the node returns null at once, meaning no rows.
		return null;
	}

	public void open()throws XMLException
	{
//		opens only the first scan child
		for (int i = 0; i < children.size(); i++) 
		{
			if (SQLOpTreeTypes.SCAN.equals(((SQLOpTreeImpl)children.get(i)).getType()))
			{
				((WSScanOpTreeImpl)children.get(i)).open();
				// Stops at the first scan child; later children are never opened.
				return;
			}
		}
	}
	
	public Map getBindVariables()
	{
		// A later equality on the same variable replaces the earlier value.
		Map m = new HashMap();
		
		for (int i = 0; i < comparators.size(); i++)
		{
			// map variable with bind value
			if (PredicateOpTree.EQUALS.equals(comparators.get(i)))
			{
				m.put(variableNames.get(i), values.get(i));
			}
		}
		
		return m;
	}
}

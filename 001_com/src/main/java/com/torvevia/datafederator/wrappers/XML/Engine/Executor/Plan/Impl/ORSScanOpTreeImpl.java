/*
 * Scan that draws its rows from a shared result set, asking only for tuples under this node's id.
 * next asks the set for a tuple, moves to its next stream when the current one gives none, and
 * ends with null when no stream remains. On an error it closes the set before rethrowing, and
 * parser errors become XML parse errors. Only the comparator list is exposed through
 * getTupleValuePredicate; the table path and text paths are null.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.SharedXResultSet;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTreeTypes;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class ORSScanOpTreeImpl extends SQLOpTreeImpl implements ScanOpTree
{

    private int []orIndices;
    private String tableName;
    private SharedXResultSet sharedRS;
    /**
     * Key passed to sharedRS.next to select the tuples that belong to this node.
     */
    private int id;
    private List<TupleValueComparator> fkIDs;
    
    public ORSScanOpTreeImpl (int id,String tableName, SharedXResultSet sharedRS, int [] orIndices, List<TupleValueComparator> fkIDs)
    {
        this.orIndices = orIndices;
        this.tableName = tableName;
        this.sharedRS = sharedRS;
        this.id = id;
        this.fkIDs = fkIDs;
    }
    
    public Map getTextPaths()
    {
    	return null;
    }
    public String getTablePath()
    {
    	return null;
    }
    
    public String getType ()
    {
        return SQLOpTreeTypes.SCAN;
    }

    public String getTable ()
    {
        return tableName;
    }
    
    public void open () throws XMLException 
    {
        sharedRS.open ();
    }

    /**
     * For example, with two streams where the first gives nothing for this id: null, then
     * nextStream returns true, then the second stream's tuple is returned. When nextStream returns
     * false, the loop breaks.
     */
    public XTuple next ()  throws  XMLException {
        XTuple next = null;
        try
        {
			while (true)
            {
                if ((next = sharedRS.next (id)) == null)
                {
                    if (! sharedRS.nextStream ()) break;
                }
                else
                {
                    return next;
                }
            }
		}
		catch (XMLException e)
		{
			// Closes the result set given at construction before the error propagates, so its
			// stream is not left open.
			close();
			throw e;
		}
		catch (XmlPullParserException e)
		{
			close();
			throw XMLExceptionFactory.errorXMLParse(e.getMessage());
		}
            // Reached only after the loop breaks, so the value is always null.
            return next;
    }

    public void close () 
    {
        sharedRS.close ();
    }
    
    public List<TupleValueComparator> getTupleValuePredicate ()
    {
    	return fkIDs;
    }

}

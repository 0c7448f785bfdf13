/*
 * Predicate over raw tuple arrays. A tuple passes when the number in slot 0 equals the number in
 * one of the listed OR columns and every comparator in the list accepts it.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.BasicPredicate;

import java.util.List;

public class ORScanBasicPredicate implements BasicPredicate 
{
    private List<TupleValueComparator> fkIDs;
    private int [] orIndices;
    
    public ORScanBasicPredicate (int [] pORIndices, List<TupleValueComparator> pFkIDs)
    {
        orIndices = pORIndices;
        fkIDs = pFkIDs;
    }
    
    /**
     * The comparator check runs only when the OR check has passed.
     */
    public boolean isTrue(Object[] tuple)throws XMLException 
    {
        if (isORValid (tuple) && isFKValid (tuple))
        	return true;
        return false;
    }
    
    /**
     * Slot 0 must parse as an int, otherwise a number format error is thrown, including when it is
     * null. For example, next[0]="3" with orIndices={0,2} reads next[1] and next[3]; if next[3] is
     * "3", the check passes. Null entries are skipped.
     */
    private boolean isORValid(Object[] next) throws XMLException
	{
        int id=-1;
		String strValue=null;
        try 
        {
            strValue = (String)next[0];
            id = Integer.parseInt(strValue);
        } 
        catch (NumberFormatException e) 
        {
            throw XMLExceptionFactory.errorNumberFormat(strValue);
        }
		for( int i=0; i<orIndices.length;i++)
		{	
            strValue = (String)next[orIndices[i]+1];
            if (strValue!=null)
            {
                int value = Integer.parseInt(strValue);
                if (id==value)
                    return true;
            }
		}
		return false;
	}
    
    /**
     * A null list means there is no comparator filter. The first comparator that rejects the tuple
     * ends the check with false, and wrapper exceptions are converted to XML exceptions.
     */
    private boolean isFKValid(Object[] next) throws XMLException
    {
        if (fkIDs != null)
            for (int i=0; i<fkIDs.size(); i++)
                try {
                    if (!fkIDs.get(i).accept(next)) return false;
                } catch (WrapperException e) {
                    throw XMLExceptionFactory.errorWrapperException(e.getLocalizedMessage());
                }
        return true;
    }

}

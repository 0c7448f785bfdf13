package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.BasicPredicate;

import java.util.List;

/**
 * Basic predicate checking tuples against a list of tuple value comparators.
 * If isTrue(Object[] tuple) returns true, the tuple is accepted, else it is
 * rejected.
 */

public class SScanBasicPredicate       
    implements BasicPredicate
{
    /**
     * Every comparator must accept the tuple; a null list accepts every tuple.
     */
    private List<TupleValueComparator> fkIDs;

  
    public SScanBasicPredicate(List<TupleValueComparator> pFkIDs) {
        this.fkIDs = pFkIDs;        
    }
    
    
    public boolean isTrue(Object[] tuple) throws XMLException {
        return isValid(tuple);
    }    
    
    
    /**
     * Checks if a tuple is valid or not using the tuple value comparators.
     * This function calls isFKValid(Object[] next) to perform the checking.
     * @param  next the tuple will be checked.
     * @return a boolean that indicates if this tuple is valid or not.
     */
    private boolean isValid(Object[] next) throws XMLException {
      try
      {
        // WrapperException from a comparator is rethrown as XMLException with only the localized
        // message.
        return isFKValid(next);      
      }
      catch (WrapperException e)
      {
          throw XMLExceptionFactory.errorWrapperException(e.getLocalizedMessage());          
      }
    }
    
    
    /**
     * Checks if a tuple respects the set of foreign keys.
     * @param  next tuple that will be checked.
     * @return a boolean that indicates if this tuple is valid or not.
     */
    private boolean isFKValid(Object[] next) throws WrapperException {
        
      // Stops at the first comparator that rejects the tuple; an empty list returns true.
      if ( fkIDs != null) {
         for (int i =0; i < fkIDs.size(); i++) {
             if (!fkIDs.get(i).accept(next))
                   return false;
          }
      }
      return true;
    }
    
    
}

/*
 * Merges a filter node with a lower filter node at the same localization, even when evaluation
 * nodes at that localization sit between them. doesFilter walks down the first-subnode chain,
 * skipping such evaluation nodes, and returns a marker cookie only if it reaches a filter on the
 * same site. activate repeats that walk on a clone and appends the lower filter's disjunctions to
 * the clone. It then splices the lower filter out of the chain, so both conditions end up on one
 * node.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Group filter nodes on same site. 
 */

public class SimpleGroupFilters implements InferencePlanRule 
{

  /**
   * Empty marker cookie: returning it, rather than null, is what signals that the rule applies.
   */
  private static class SimpleGroupFiltersCookie implements InferenceCookie 
  {
  }


  public final String getName()
  {
     return "SimpleGroupFilters";
  }


  public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
  {
     InferenceCookie theResult = null;
     if (aPlanNode instanceof FilterNode)
     {
        Localization locale = aPlanNode.getLocalization();
        
        PlanNode node = aPlanNode.getSubnodes()[0];
        Localization subLocale = null;
        if (node != null) subLocale = node.getLocalization();

        // filter nodes may be separated by other nodes for a better result 
        while (node != null && node instanceof EvaluationNode && locale.equals(subLocale))
        {
        	// An evaluation node with no subnodes ends the chain, so there is no lower filter to
        	// group.
        	if (node.getSubnodes().length==0) return null;
        	node = node.getSubnodes()[0];
            if (node != null) subLocale = node.getLocalization();
        }

        if (node == null) return null;
        // For example, Filter(A) over Eval(A) over Filter(A) qualifies, but Filter(A) over Eval(B)
        // stops the walk at Eval(B) and yields null.
        if (node instanceof FilterNode && locale.equals(subLocale)) 
           theResult = new SimpleGroupFiltersCookie();
     }
     return theResult;
  }
  

  public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException
  {
      FilterNode theFilterNode = (FilterNode) aPlanNode.clone();

      Localization filterLocale = theFilterNode.getLocalization();

      PlanNode node = theFilterNode.getSubnode();
      Localization locale = null;
      if (node != null) locale = node.getLocalization();
      
      // Tracks the node directly above the lower filter, which is the node relinked once the lower
      // filter is removed.
      PlanNode parentNode = theFilterNode;
      
      // filter nodes may be separated by other nodes for a better result 
      while (node != null && node instanceof EvaluationNode && locale.equals(filterLocale))
      {
    	 parentNode = node;
    	 node = node.getSubnodes()[0];
         if (node != null) locale = node.getLocalization();
      }

      // Repeats the check doesFilter made, because the walk is done again on the clone and its
      // result decides whether anything is merged.
      if (node instanceof FilterNode && locale.equals(filterLocale))
      {
         FilterNode filterToGroup = (FilterNode) node;
         for (int i = 0; i < filterToGroup.countDisjunctions(); i++)
            theFilterNode.addDisjunction(filterToGroup.getDisjunction(i));
         // Removes the lower filter from the chain by making its child the first subnode of the
         // node above it.
         parentNode.setIthSubnode(filterToGroup.getSubnode(), 0);
      }

      return new PlanNode[] {theFilterNode};
  }


}

/*
 * Merges filters that lie below a filter at the same localization into that filter. doesFilter
 * skips the evaluation nodes directly below the filter. It fires only if it then reaches a filter,
 * a bind join or a nested-loop join at the same localization. activate clones the filter and calls
 * groupFilters, which walks down through evaluation nodes. On the way, it copies the disjunctions
 * of each filter it meets into the top filter and unlinks that filter from its parent. It descends
 * into the first input of a bind join and into every input of a nested-loop join, and any node at
 * another localization ends the walk on its path.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class GroupFilters
extends Object
  implements InferencePlanRule
{
  private static class GroupFiltersCookie
    implements InferenceCookie
  {}
  
  public final String getName()
  {
    return "GroupFilters";
  }
  
  public InferenceCookie doesFilter(PlanNode aPlanNode)
    throws LeSelectException
  {
    InferenceCookie theResult = null;
    if ((aPlanNode instanceof FilterNode))
    {
      FilterNode theFilterNode = (FilterNode)aPlanNode;

      Localization locale = theFilterNode.getLocalization();

      // Only the first subnode is read, and evaluation nodes are followed through their first
      // input only.
      PlanNode node = theFilterNode.getSubnodes()[0];


      Localization subLocale = null;
      if (node != null) {
        subLocale = node.getLocalization();
      }
      while ((node != null) && ((node instanceof EvaluationNode)) && (locale.equals(subLocale)))
      {
        PlanNode[] subnodes = node.getSubnodes();
        // An evaluation node with no inputs ends the search, and the rule does not fire.
        if (subnodes.length == 0)
        {
          node = null;

          break;
        }
        PlanNode[] nextSubnodes = node.getSubnodes();
        node = nextSubnodes[0];
        if (node != null) {
          subLocale = node.getLocalization();
        }
      }
      if (node == null) {
        return null;
      }
      // These are the three node kinds that groupFilters merges or descends into.
      if ((((node instanceof FilterNode)) || ((node instanceof BindJoinNode)) || ((node instanceof NLJoinNode))) && (locale.equals(subLocale)))
      {
        theResult = new GroupFiltersCookie();

        return theResult;
      }
    }
    return theResult;
  }
  
  public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
    throws LeSelectException
  {
    FilterNode theFilterNode = (FilterNode)aPlanNode.clone();

    PlanNode node = theFilterNode.getSubnode();

    groupFilters(theFilterNode, theFilterNode, node, 0);

    theFilterNode.markApplied(this);

    return new PlanNode[] { theFilterNode };
  }
  
  /**
   * parentPushNode is the node whose subnode at childPos is pushNode. Splicing a filter out
   * rewrites that link.
   */
  private void groupFilters(FilterNode theFilterNode, PlanNode parentPushNode, PlanNode pushNode, int childPos)
    throws LeSelectException
  {
    Localization filterLocale = theFilterNode.getLocalization();
    PlanNode parentNode = parentPushNode;
    PlanNode node = pushNode;
    Localization locale = null;
    if (node != null) {
      locale = node.getLocalization();
    }
    if (!locale.equals(filterLocale)) {
      return;
    }
    if ((node != null) && ((node instanceof EvaluationNode)))
    {
      // parentNode tracks the last evaluation node passed, so a filter found below it is unlinked
      // from that node.
      while ((node != null) && ((node instanceof EvaluationNode)) && (locale.equals(filterLocale)))
      {
        parentNode = node;
        if (node.getSubnodes().length == 0) {
          return;
        }
        node = node.getSubnodes()[0];
        if (node != null) {
          locale = node.getLocalization();
        }
      }
      groupFilters(theFilterNode, parentNode, node, 0);
      return;
    }
    if ((node != null) && ((node instanceof FilterNode)))
    {
      int i;
      // Each merged filter is replaced in its parent by its own subnode. For example, F over G1
      // over G2 over T leaves F over T, with F holding the disjunctions of all three.
      while ((node != null) && ((node instanceof FilterNode)) && (locale.equals(filterLocale)))
      {
        FilterNode filterToGroup = (FilterNode)node;
        for (i = 0; i < filterToGroup.countDisjunctions(); i++)
        {
          Disjunction d = filterToGroup.getDisjunction(i);

          theFilterNode.addDisjunction(d);
        }
        node = filterToGroup.getSubnode();
        locale = node.getLocalization();
        parentNode.setIthSubnode(node, childPos);
      }
      // Continues below the merged chain with the same parent and position. The node found there
      // may be a join, an evaluation node or something else.
      groupFilters(theFilterNode, parentNode, node, childPos);
      
      return;
    }
    if ((node != null) && ((node instanceof BindJoinNode)) && (locale.equals(filterLocale)))
    {
      PlanNode[] subnodes = node.getSubnodes();

      // For a bind join, only the first input is searched.
      groupFilters(theFilterNode, node, subnodes[0], 0);
      return;
    }
    if ((node != null) && ((node instanceof NLJoinNode)) && (locale.equals(filterLocale)))
    {
      PlanNode[] subnodes = node.getSubnodes();
      // Each input of a nested-loop join is searched with its own position, so the correct link is
      // rewritten.
      for (int i = 0; i < subnodes.length; i++) {
        groupFilters(theFilterNode, node, subnodes[i], i);
      }
    }
  }
}

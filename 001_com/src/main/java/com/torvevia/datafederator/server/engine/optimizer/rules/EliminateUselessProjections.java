/*
 * Removes a projection node from the plan by putting its input in its place. The rule fires for
 * any ProjectionNode that is neither the plan root nor a child of a set node, and its cookie
 * carries no data. activate then returns the projection's subnode as the only replacement node.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public class EliminateUselessProjections
extends Object
  implements InferencePlanRule
{
  private static class EliminateUselessProjectionsCookie
    implements InferenceCookie
  {}
  
  public final String getName()
  {
    return "EliminateUselessProjections";
  }
  
  public InferenceCookie doesFilter(PlanNode aPlanNode)
    throws LeSelectException
  {
    InferenceCookie theResult = null;
    if ((aPlanNode instanceof ProjectionNode))
    {
      ProjectionNode theProjectionNode = (ProjectionNode)aPlanNode;
      // A projection at the root, or directly under a set node, is never removed; the caller gets
      // null, which means no match.
      if (theProjectionNode.isRoot()) {
        return null;
      }
      if (theProjectionNode.isChildOfSetNode()) {
        return null;
      }
      theResult = new EliminateUselessProjections.EliminateUselessProjectionsCookie();
    }
    return theResult;
  }
  
  public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
    throws LeSelectException
  {
    return new PlanNode[] { ((ProjectionNode)aPlanNode).getSubnode() };
  }
}

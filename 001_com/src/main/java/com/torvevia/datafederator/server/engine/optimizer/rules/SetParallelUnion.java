package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This rule sets a union node whose subnodes are projection nodes to run in
 * parallel, and sets the localization of each projection node to be the same
 * as that of its subnode
 */
public class SetParallelUnion implements InferencePlanRule {

  private static class SetParallelUnionCookie implements InferenceCookie {
    /**
     * Constructor
     */
    SetParallelUnionCookie() {
    }
  }

  /**
   * Return the name of this technique
   * 
   * @return the name of this technique
   */
  @Override
  public final String getName() {
    return "SetParallelUnion";
  }

  /**
   * Verifies if the input node is a plan node of the correct type
   * 
   * @param aPlanNode the node to verify
   * @return the InferenceCookie (or null)
   * @throws LeSelectException when verification can not be perform
   */
  @Override
  public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
    // This applies only when multi-threaded union is enabled in the optimizer parameters.
    if (!aPlanNode.getPlanTree().getOptimizerParameters().isMultiThreadedUnion()) {
      return null;
    }

    if (aPlanNode instanceof UnionNode == false) {
      return null;
    }

    Localization locale = aPlanNode.getLocalization();

    PlanNode[] subnodes = aPlanNode.getSubnodes();
    int nbSameLocale = 0;
    // Every branch must be a projection with exactly one subnode, or the union is left alone.
    for (int i = 0; i < subnodes.length; i++) {
      PlanNode projectNode = subnodes[i];
      if (!(projectNode instanceof ProjectionNode) || projectNode.getSubnodes() == null
          || projectNode.getSubnodes().length != 1) {
        return null;
      }
      PlanNode subNode = projectNode.getSubnodes()[0];
      Localization subLocale = subNode.getLocalization();
      // At most one branch may share the localization of the union itself; a second one makes the
      // rule decline.
      if (subLocale.equals(locale) && ++nbSameLocale > 1) {
        return null;
      }

      if (!subLocale.isLocal()) {
        // a distant source must be able to do the projection itself
        CapabilitiesChecker checker =
            new CapabilitiesChecker(subLocale.getWrapperCapabilities(),
                projectNode.getPlanTree().getCompCollation(), projectNode.getPlanTree().getSortCollation());
        if (!checker.canDoProject()) {
          return null;
        }
      }
    }

    return new SetParallelUnionCookie();
  }

  /**
   * @param aPlanNode
   * @param aCookie
   * @param inferenceEngine
   * @param inferenceStrategy
   * @return a set of nodes that are logically equivalent to the input node and whose capabilities
   *         can be checked
   */
  @Override
  public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine,
      InferenceStrategy inferenceStrategy) {

    UnionNode unionNode = (UnionNode) aPlanNode;
    unionNode.setIsParallel(true);

    for (PlanNode projectNode : aPlanNode.getSubnodes()) {
      // Each projection takes the localization of its subnode, so it is pushed into the source and
      // the branches can run independently.
      projectNode.setLocalization(projectNode.getSubnodes()[0].getLocalization());
    }
    return new PlanNode[] {unionNode};
  }
}

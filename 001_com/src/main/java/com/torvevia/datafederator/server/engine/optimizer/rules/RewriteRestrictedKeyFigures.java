/*
 * Rewrites local group-by nodes of a query graph whose SUM, MAX or MIN aggregates take their input
 * from an if-else expression that yields a variable when a condition holds and null otherwise.
 * activate hands the root's CQG to processNodes, which calls verifyGbNode on each local group-by
 * to collect RestrictedKeyFigure records, then calls rewrite. rewrite has createPreAggGbNode build
 * a lower group-by that aggregates the branch variables, grouped also by the condition variables,
 * and store a rewritten eval variable on each record. It then builds a new top group-by and a
 * simple AQG that re-evaluates the if-else on the pre-aggregated values, and relinks the graph.
 * The records carry state between these steps, so createPreAggGbNode must run before any rewritten
 * eval variable is read.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.analyser.Function;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExpressionImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Rewrites local group-by nodes whose aggregates are computed on if-else
 * expressions (restricted key figures). A pre-aggregation node is inserted
 * that aggregates the variables returned by the if-else branches, grouped by
 * the original group-by variables and the variables used in the conditions.
 * The if-else expression is then re-evaluated on the pre-aggregated variables
 * and aggregated again by the rewritten top group-by node.
 */
public class RewriteRestrictedKeyFigures implements InferencePlanRule {

  /**
   * Cookie class
   */
  private static class RewriteSAPKeyFiguresCookie implements InferenceCookie {

    /**
     * Constructor
     * 
     */
    RewriteSAPKeyFiguresCookie() {

    }
  }

  /**
   * Return the name of this technique
   * 
   * @return the name of this technique
   */
  @Override
  public final String getName() {
    // Rule name as reported; it is returned as written and does not match the class name.
    return "RewriteSAPKeyFigures";
  }

  /**
   * Verifies if the input node is a plan node of the correct type
   * 
   * @param aPlanNode the node to verify
   * @return the InferenceCookie (or null)
   * @throws LeSelectException when verification can not be perform
   */
  @Override
  public InferenceCookie doesFilter(PlanNode aPlanNode)
      throws LeSelectException {
    // Only the root fires, because activate processes every group-by of the whole CQG in one pass.
    if (aPlanNode.isRoot()) {
      // The cookie carries no data; it only signals a match.
      return new RewriteSAPKeyFiguresCookie();
    }
    return null;
  }

  /**
   * @param aPlanNode
   * @param aCookie
   * @param inferenceEngine
   * @param inferenceStrategy
   * @return a set of nodes that are logically equivalent to the input node and
   *         whose capabilities can be checked
   * @throws LeSelectException
   */
  @Override
  public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
      InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
      throws LeSelectException {

    // Assumes the root plan node is a CQGPlanNodeImpl; the CQG is changed in place before a new
    // plan node is built from it.
    CQG cqg = ((CQGPlanNodeImpl) aPlanNode).getCQG();
    processNodes(cqg);
    PlanNode result =
        aPlanNode.getPlanTree().createCQGNode(cqg);
    return new PlanNode[] {result};
  }

  /**
   *
   * @param cqg
   * @throws LeSelectException
   */
  private void processNodes(CQG cqg) throws LeSelectException {

    // Nodes are taken from index 0, the bottom of the Stack, so they are visited in the order
    // toStack placed them rather than last-in-first-out.
    Stack<CQGNode> nodeToProcess = cqg.toStack();
    while (!nodeToProcess.isEmpty()) {
      CQGNode currNode = nodeToProcess.remove(0);
      CQGNodeType type = CQGNodeType.getType(currNode);
      if (currNode.getLocalization().isLocal()
          && type == CQGNodeType.GROUP_BY) {
        PlanNodeCQGNodeImpl pNode = (PlanNodeCQGNodeImpl) currNode;
        List<RestrictedKeyFigure> resKeyFigures = this.verifyGbNode(pNode);
        // A group-by with no rewritable key figure is left untouched.
        if (resKeyFigures.isEmpty()) {
          continue;
        }
        rewrite((CQGImpl) cqg, pNode, resKeyFigures);
      }
    }

  }

  /**
   * @param cqg
   * @param pNode
   * @param resKeyFigures
   * @throws LeSelectException
   */
  private void rewrite(CQGImpl cqg, PlanNodeCQGNodeImpl pNode,
      List<RestrictedKeyFigure> resKeyFigures) throws LeSelectException {

    GroupByAggregateNode gbNode = (GroupByAggregateNode) pNode.getPlanNode();
    PlanTree planTree = gbNode.getPlanTree();

    //create aggVars to preAggVars without restriction

    List<PlanAggregatVariable> nonRestrictedAggVars =
        getNonRestrictedAggVars(gbNode, resKeyFigures);
    List<PlanAggregatVariable> newPreAggVars =
        new ArrayList<PlanAggregatVariable>();

    // Each unrestricted aggregate gets a copy over the same input for the pre-aggregation node;
    // newPreAggVars stays index-aligned with nonRestrictedAggVars, which the second loop below
    // relies on.
    for (PlanAggregatVariable aggVarWR : nonRestrictedAggVars) {
      PlanAggregatVariable pgv =
          planTree.createArtificialAggregatVariable(aggVarWR
              .getAggregateFunction(), aggVarWR.getDistinctClause(),
              aggVarWR.getInputVariable(), aggVarWR.hasEvalInputVar());
      newPreAggVars.add(pgv);
    }
    Vector<PlanAggregatVariable> simplePreAggVars =
        new Vector<PlanAggregatVariable>();
    simplePreAggVars.addAll(newPreAggVars);
    // createPreAggGbNode also sets the rewritten eval variable on every key figure, which the loop
    // below reads.
    AggregateNode preAggGbNode =
        this.createPreAggGbNode(gbNode, resKeyFigures, simplePreAggVars);
    CQGNode preAggGbCQGNode = cqg.createCQGNode(preAggGbNode);

    // now create aggVars for GB after pre-agg

    Vector topGbVars = new Vector();
    Vector topAggVars = new Vector();
    topGbVars.addAll(gbNode.getGroupByVariables());
    // Each restricted aggregate is rebuilt with the same function over the re-evaluated if-else.
    // For example, SUM(if-else(region = 'EU', amount, null)) grouped by country becomes
    // SUM(amount) grouped by country and region, then if-else(region = 'EU', that sum, null), then
    // SUM of that grouped by country.
    for (RestrictedKeyFigure rkf : resKeyFigures) {
      PlanAggregatVariable old = rkf.getInitialAggVar();
      PlanAggregatVariable newAgg =
          planTree.createArtificialAggregatVariable(old
              .getAggregateFunction(), old.getDistinctClause(), rkf
              .getRewrittenEvalVar(), old.hasEvalInputVar());
      topAggVars.add(newAgg);
      // The equivalency lets consumers of the old aggregate variable be mapped to the new one.
      planTree.addEquivalency(newAgg, old);
    }
    for (PlanAggregatVariable aggVar : nonRestrictedAggVars) {
      PlanAggregatVariable newVar =
          planTree.createArtificialAggregatVariable(aggVar
              .getAggregateFunction(), aggVar.getDistinctClause(),
              newPreAggVars.get(nonRestrictedAggVars.indexOf(aggVar)), aggVar
                  .hasEvalInputVar());
      topAggVars.add(newVar);
      planTree.addEquivalency(newVar, aggVar);
    }
    AggregateNode rewrittenTopGbNode =
        planTree.createGroupByAggregateNode(topAggVars, topGbVars);
    // pNode keeps its place in the CQG but now holds the rewritten top group-by.
    pNode.setPlanNode(rewrittenTopGbNode);

    // create evalNodes which will be used to create simpleAQGCQGNode
    CQGNode subNode = pNode.getSubNodes().get(0);
    // The cast holds because verifyGbNode returned a non-empty list only when this sub node is of
    // the AQG type.
    AQGCQGNodeImpl aqgNode = (AQGCQGNodeImpl) subNode;
    AQG aqg = aqgNode.getAQG();
    // The eval nodes of the original if-else expressions, which may be removed from the old AQG if
    // nothing else uses them.
    EVDGNode[] evals =
        findRestrictedFigure(aqg, resKeyFigures).toArray(new EVDGNode[0]);

    // prepare the list of variables for simple AQG creation

    List<PlanVariable> parentUsedVars = new ArrayList<PlanVariable>();
    parentUsedVars.addAll(gbNode.getGroupByVariables());
    parentUsedVars.addAll(simplePreAggVars);
    List<PlanEvalVariable> newEvals = new ArrayList<PlanEvalVariable>();
    for (RestrictedKeyFigure rkf : resKeyFigures) {
      newEvals.add(rkf.getRewrittenEvalVar());
      parentUsedVars.addAll(rkf.getRewrittenEvalVar().getExpression()
          .getVariables());
    }
    CQGNode simpleAQG =
        this.createSimpleAQGWithAllEvals(newEvals, evals, cqg,
            preAggGbCQGNode, aqg, parentUsedVars);

    // The pre-aggregation node takes over the destination of the group-by's first outgoing link,
    // and the chain becomes group-by, simple AQG, pre-aggregation node, original destination.
    CQGLink link = pNode.getOutgoingLinks()[0];
    cqg.addLink(preAggGbCQGNode, link.getDestination());
    cqg.removeLink(pNode, link.getDestination(), link);
    cqg.addLink(simpleAQG, preAggGbCQGNode);
    cqg.addLink(pNode, simpleAQG);
  }

  /**
   * This will do pre-grouping operations.
   * 
   * @param gbNode
   * @param resKeyFigures
   * @param simplePreAggVars
   * @return
   * @throws LeSelectException
   */
  private AggregateNode createPreAggGbNode(GroupByAggregateNode gbNode,
      List<RestrictedKeyFigure> resKeyFigures,
      Vector<PlanAggregatVariable> simplePreAggVars) throws LeSelectException {

    // Aggregates are ordered with the restricted pre-aggregates first, followed by the
    // unrestricted ones.
    Vector newPreAggVarsR = new Vector();
    PlanTree planTree = gbNode.getPlanTree();
    List<PlanAggregatVariable> aggVarsWithRestriction =
        new ArrayList<PlanAggregatVariable>();

    for (RestrictedKeyFigure rkf : resKeyFigures) {

      PlanAggregatVariable initialAggVar = rkf.getInitialAggVar();
      List<PlanVariable> varsToAgg = rkf.getVarsToAgg();
      PlanEvalVariable planEvalVar = rkf.getInitialEvalVar();
      Expression expr = planEvalVar.getExpression();
      // The expression is duplicated so the original eval variable stays intact; only the copy has
      // its branch variables replaced.
      Expression newExp = expr.duplicateForEval();
      List<PlanVariable> oldVarsToAgg = new ArrayList<PlanVariable>();
      oldVarsToAgg.addAll(varsToAgg);
      List<PlanVariable> newVars = new ArrayList<PlanVariable>();
      // Each branch variable is aggregated with the key figure's own function, which gives the
      // right total because SUM, MAX and MIN of partial results equal the function over all rows:
      // SUM of {1,2} and {3} is 3 and 3, then 6.
      for (PlanVariable oldVar : oldVarsToAgg) {
        PlanAggregatVariable newVar =
            planTree
                .createArtificialAggregatVariable(initialAggVar
                    .getAggregateFunction(), initialAggVar
                    .getDistinctClause(), oldVar, initialAggVar
                    .hasEvalInputVar());
        newVars.add(newVar);
        aggVarsWithRestriction.add(newVar);
      }
      // Swaps each branch variable in the copy for its pre-aggregate, position by position, since
      // oldVarsToAgg and newVars are built in the same order.
      newExp.replaceVariables(oldVarsToAgg, newVars);
      PlanEvalVariable newEvalVal = planTree.createEvalVariable(newExp);
      rkf.setRewrittenEvalVar(newEvalVal);
    }

    newPreAggVarsR.addAll(aggVarsWithRestriction);
    Vector newAggVars = new Vector();
    newAggVars.addAll(newPreAggVarsR);
    newAggVars.addAll(simplePreAggVars);

    Vector newGbVars = new Vector();
    Vector gbVars = (Vector) gbNode.getGroupByVariables();
    List<PlanVariable> varsInRestrictedCondition =
        new ArrayList<PlanVariable>();
    for (RestrictedKeyFigure rkf : resKeyFigures) {
      varsInRestrictedCondition.addAll(rkf.getVarsInCondition());
    }
    // Condition variables are added to the grouping so each partial aggregate stays within one
    // value of the condition and the if-else can be evaluated on it later.
    newGbVars.addAll(gbVars);
    newGbVars.addAll(varsInRestrictedCondition);
    AggregateNode newGbNode =
        planTree.createGroupByAggregateNode(newAggVars, newGbVars);
    return newGbNode;
  }

  /**
   * verify gbnode for presence of restrictedKeyFigures
   * 
   * @param pNode
   * @return the restricted key figures found, or an empty list if the node
   *         cannot be rewritten
   * @throws LeSelectException
   */
  private List<RestrictedKeyFigure> verifyGbNode(PlanNodeCQGNodeImpl pNode)
      throws LeSelectException {

    List<RestrictedKeyFigure> resKeyFigures =
        new ArrayList<RestrictedKeyFigure>();

    GroupByAggregateNode gbNode = (GroupByAggregateNode) pNode.getPlanNode();
    List<PlanAggregatVariable> initialAggVars = gbNode.getAggregateVariables();
    CQGNode subNode = pNode.getSubNodes().get(0);
    // only an AQG sub node (type 0) is handled
    if (subNode.getType() != CQGNode.AQG) {
      return new ArrayList<RestrictedKeyFigure>();
    }
    List<CQGNode> subNodes = subNode.getSubNodes();

    List<CQGNode> nodesToProcess = new ArrayList<CQGNode>();

    // Fast exit unless all nodes under the AQG node are local or NWBI
    nodesToProcess.addAll(subNodes);
    while (!nodesToProcess.isEmpty()) {
      CQGNode currNode = nodesToProcess.remove(0);
      Localization currLoc = currNode.getLocalization();

      if (currLoc.isLocal()) {
        nodesToProcess.addAll(currNode.getSubNodes());
        continue;
      }
      if (currLoc.isNWBI()) {
        continue;
      } else {
        return new ArrayList<RestrictedKeyFigure>();
      }
    }

    AQGCQGNodeImpl aqgNode = (AQGCQGNodeImpl) subNode;
    AQG aqg = aqgNode.getAQG();
    VDG vdg = aqg.getVDG();

    BlockExpression rootBE = aqg.getRootBlock();
    List<EVDGNode> evals = vdg.getEvalsAsList(rootBE);
    // Find restricted  Key Figures and mark them for
    // further processing
    for (PlanAggregatVariable planAggVar : initialAggVars) {
      // A single distinct or unsupported aggregate stops the rewrite of the whole node, not just
      // that aggregate.
      if (!isSupportedAggregation(planAggVar)) {
        return new ArrayList<RestrictedKeyFigure>();
      }

      PlanVariable inputVar = planAggVar.getInputVariable();
      VariableVDGNode vNode = vdg.getVariable(inputVar);
      // type 3: eval node
      if (vNode.getType() == VDGNodeTypes.E) {
        EVDGNode eNode = (EVDGNode) vNode;
        if (evals.contains(eNode)) {
          Expression expr = eNode.getExpression();
          Node exprNode = (Node) expr.getAnalysedExpressionNode();

          if (this.checkExprForIfElse(exprNode)) {
            List<PlanVariable> varsInRestrictedCondition =
                new ArrayList<PlanVariable>();
            List<PlanVariable> varsToPreAgg = new ArrayList<PlanVariable>();
            this.extractVariablesFromExpr(expr, varsToPreAgg,
                varsInRestrictedCondition);

            // Empty lists mean the expression did not have the accepted shape, as
            // extractVariablesFromExpr clears both lists on failure.
            if (varsInRestrictedCondition.isEmpty()
                || varsToPreAgg.isEmpty()) {
              continue;
            }
            RestrictedKeyFigure resKF = new RestrictedKeyFigure();
            resKF.setInitialAggVar(planAggVar);
            resKF.setVarsToAgg(varsToPreAgg);
            // The records are filled here and completed later by createPreAggGbNode with the
            // rewritten eval variable.
            resKF.setInitialEvalVar(eNode.getPlanEvalVariable());
            resKF.setVarsInCondition(varsInRestrictedCondition);
            resKeyFigures.add(resKF);
          }
        }
      }
    }
    return resKeyFigures;
  }

  /**
   * @param planAggVar
   * @return true if the aggregate is non-distinct and uses one of the
   *         supported aggregate function codes
   */
  private boolean isSupportedAggregation(PlanAggregatVariable planAggVar) {

    int aggFunc = planAggVar.getAggregateFunction();
    boolean isDistinct = planAggVar.getDistinctClause();
    // Distinct aggregates are rejected, because a distinct aggregate over partial results can
    // count a value more than once.
    if (isDistinct) {
      return false;
    }
    // Only these three functions pass; any other function code returns false.
    if (aggFunc != AggregateFunction.SUM
        && aggFunc != AggregateFunction.MAX
        && aggFunc != AggregateFunction.MIN) {
      return false;
    }
    return true;
  }

  /**
   * @param exprNode
   * @return true if the node is a call to the if-else function
   */
  private boolean checkExprForIfElse(Node exprNode) {

    Function function = null;

    // type 100: function node
    if (exprNode.getType() == Node.FUNCTION) {
      function = exprNode.getFunction();
      String ifElse =
          FunctionRepository.getFunctionName(FunctionRepository.IF_ELSE);
      // The function name is compared case-insensitively with the name the repository gives for
      // IF_ELSE.
      if (function != null && function.getName().equalsIgnoreCase(ifElse)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * @param aqg
   * @param rkfs
   * @return the eval nodes of the initial eval variables of the key figures
   */
  private List<EVDGNode> findRestrictedFigure(AQG aqg,
      List<RestrictedKeyFigure> rkfs) {

    VDG vdg = aqg.getVDG();
    List<EVDGNode> evalsWithRF = new ArrayList<EVDGNode>();
    for (RestrictedKeyFigure rkf : rkfs) {
      // Looks up the node for each key figure's original eval variable; nodes of other types are
      // skipped.
      VariableVDGNode vNode = vdg.getVariable(rkf.getInitialEvalVar());
      if (vNode.getType() == VDGNodeTypes.E) {
        EVDGNode eNode = (EVDGNode) vNode;
        evalsWithRF.add(eNode);
      }
    }
    return evalsWithRF;
  }

  /**
   * Create a new AQGCQGNode with all evals used for rewriting, and update the
   * old AQG to remove the evals that are not used there any more
   * @param newEvals
   * @param evals
   * @param cqg
   * @param subNode
   * @param aqg
   * @param parentUsedVars
   * @return
   * @throws LeSelectException 
   */
  private CQGNode createSimpleAQGWithAllEvals(List<PlanEvalVariable> newEvals,
      EVDGNode[] evals, CQGImpl cqg, CQGNode subNode, AQG aqg,
      List<PlanVariable> parentUsedVars) throws LeSelectException {

    SimpleAQG newSimpleAqg = new SimpleAQG();
    VDGImpl vdg = newSimpleAqg.createVariableDependencyGraph();
    BlockExpressionImpl rootBE = newSimpleAqg.createBlockExpression();
    rootBE.addLeaf(subNode);
    for (PlanVariable planVar : parentUsedVars) {
      // Skips variables already registered, since a condition variable may also be a group-by
      // variable or shared between key figures.
      if (vdg.getVariable(planVar) == null) {
        VVDGNode vdgNode =
            vdg.createVVDGNode(planVar, newSimpleAqg.getRootBlock(), subNode);
        vdg.createWVDGNode(vdgNode);
      }
    }

    VDG oldVDG = aqg.getVDG();
    // An old eval is dropped only if no eval, F or LOF node still depends on it; its W-type
    // destinations are removed with it.
    for (EVDGNode eval : evals) {
      if (!this.isEvalUsedInAQG(eval, oldVDG)) {
        for (VDGLink link : eval.getOutgoingLinks()) {
          if (link.getDestination().getType() == VDGNodeTypes.W) {
            oldVDG.removeVDGNode(link.getDestination());
          }
        }
        oldVDG.removeVDGNode(eval);
      }
    }

    // The new AQG is registered in the CQG before its eval nodes are added; the caller links it
    // into the graph.
    CQGNode aqgCQGNode = cqg.createCQGNode(newSimpleAqg);
    for (PlanEvalVariable eval : newEvals) {
      List<PlanVariable> inputs = eval.getExpression().getVariables();
      EVDGNode eNode = vdg.createEVDGNode(eval, rootBE);
      for (PlanVariable input : inputs) {
        VariableVDGNode node = vdg.getVariable(input);
        // Every input resolves to a node here because parentUsedVars included the variables of
        // each rewritten expression.
        vdg.addLink(node, eNode, VDGLinkTypes.D);
      }
    }
    return aqgCQGNode;
  }

  /**
   * @param eval
   * @param vdg
   * @return true if an outgoing link of the eval leads to a node of type 3, 4
   *         or 5
   */
  private boolean isEvalUsedInAQG(EVDGNode eval, VDG vdg) {

    VDGLink[] outLinks = eval.getOutgoingLinks();

    // Returns on the first outgoing link whose destination has one of these three types.
    for (VDGLink link : outLinks) {
      VDGNode vNode = link.getDestination();
      if (vNode.getType() == VDGNodeTypes.E
          || vNode.getType() == VDGNodeTypes.F
          || vNode.getType() == VDGNodeTypes.LOF) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param gbNode
   * @param reFigures
   * @return the aggregate variables that are not restricted key figures
   */
  private List<PlanAggregatVariable> getNonRestrictedAggVars(
      GroupByAggregateNode gbNode, List<RestrictedKeyFigure> reFigures) {

    List<PlanAggregatVariable> aggVarsWithoutRestriction =
        new ArrayList<PlanAggregatVariable>();
    
    List<PlanAggregatVariable> aggVars = gbNode.getAggregateVariables();
    for (PlanAggregatVariable aggVar : aggVars) {
      boolean found = false;
      for (RestrictedKeyFigure rkf : reFigures) {

        // Restricted aggregates are matched by equals, so an aggregate is excluded only if it is
        // the one a key figure was built from.
        if (rkf.getInitialAggVar().equals(aggVar)) {
          found = true;
          break;
        }
      }
      if (!found) {
        aggVarsWithoutRestriction.add(aggVar);
      }
    }

    return aggVarsWithoutRestriction;
  }

  /**
   * 
   * @param expr
   * @param varsToPreAgg
   * @param varsInRestrictedCondition
   */
  private void extractVariablesFromExpr(Expression expr,
      List<PlanVariable> varsToPreAgg, List<PlanVariable> varsInRestrictedCondition) {

    Node exprNode = (Node) expr.getAnalysedExpressionNode();
    boolean result =
        this.getVarsFromExpr(expr, exprNode, varsToPreAgg,
            varsInRestrictedCondition);
    // On failure both lists are cleared so the caller treats the expression as not rewritable,
    // even if nested calls had already added variables.
    if (!result) {
      varsInRestrictedCondition.clear();
      varsToPreAgg.clear();
      return;
    }
  }

  /**
   * @param expr
   * @param node
   * @param varsToAgg
   * @param varsInRestrictedCondition
   * @return true if all the variables are extracted, otherwise return false
   */
  private boolean getVarsFromExpr(Expression expr, Node node,
      List<PlanVariable> varsToAgg, List<PlanVariable> varsInRestrictedCondition) {

    // Assumes the if-else node has condition, then and else children at positions 0, 1 and 2.
    Node firstArgument = node.getChild(0);
    Node secondArgument = node.getChild(1);
    Node thirdArgument = node.getChild(2);

    // A condition that is itself an if-else is rejected.
    if (checkExprForIfElse(firstArgument)) {
      return false;
    }
    // type 2: variable node
    if (secondArgument.getType() != Node.VARIABLE) {
      return false;
    }
    // A nested if-else in the else branch is handled by recursion, so if-else(c1, a, if-else(c2,
    // b, null)) yields branch variables b then a, and condition variables from c2 then c1.
    if (this.checkExprForIfElse(thirdArgument)) {
      if (!getVarsFromExpr(expr, thirdArgument, varsToAgg,
          varsInRestrictedCondition)) {
        return false;
      }
    } else {
      // type 1: constant node, which must be null
      if (thirdArgument.getType() != Node.CONSTANT
          || !thirdArgument.getConstant().isNull()) {
        return false;
      }
    }

    // Each variable of the condition is found in the analysed expression's variable list, and its
    // position selects the matching plan variable of the expression, added once.
    VariableNodeList varsIntheSubExpression = firstArgument.getVariables();
    VariableNodeList varsInTheExpression =
        expr.getAnalysedExpressionNode().getVariables();
    for (int i = 0; i < varsIntheSubExpression.getVariablesCount(); i++) {
      int dIndex = 0;
      Variable varInSubExpr = varsIntheSubExpression.getVariable(i);
      for (int j = 0; j < varsInTheExpression.getVariablesCount(); j++) {
        Variable varInExpr = varsInTheExpression.getVariable(j);
        if (varInSubExpr.equals(varInExpr)) {
          dIndex = varInExpr.getPosition();
          break;
        }
      }
      if (!varsInRestrictedCondition.contains(expr.getVariable(dIndex))) {
        varsInRestrictedCondition.add(expr.getVariable(dIndex));
      }
    }

    // The then-branch variable maps to a plan variable the same way, by its position in the
    // expression.
    int mIndex = secondArgument.getVariable().getPosition();
    varsToAgg.add(expr.getVariable(mIndex));
    return true;
  }

  /**
   * Holds the state for one restricted key figure between detection in verifyGbNode, the
   * pre-aggregation step and the final rewrite.
   */
  private class RestrictedKeyFigure {

    private List<PlanVariable> varsToAgg = new ArrayList<PlanVariable>();
    private List<PlanVariable> varsInCondition = new ArrayList<PlanVariable>();
    private PlanAggregatVariable initialAggVar = null;
    private PlanEvalVariable initialEvalVar = null;
    /**
     * Stays null until createPreAggGbNode sets it; rewrite reads it only after that call.
     */
    private PlanEvalVariable rewrittenEvalVar = null;

    public RestrictedKeyFigure() {

    }

    public void setInitialAggVar(PlanAggregatVariable initialAggVar) {

      this.initialAggVar = initialAggVar;
    }

    public PlanAggregatVariable getInitialAggVar() {

      return this.initialAggVar;
    }

    public void setInitialEvalVar(PlanEvalVariable initialEvalVar) {

      this.initialEvalVar = initialEvalVar;
    }

    public PlanEvalVariable getInitialEvalVar() {

      return this.initialEvalVar;
    }

    public void setVarsToAgg(List<PlanVariable> varsToAgg) {

      // Stores the given list itself, so later changes to that list are seen here.
      this.varsToAgg = varsToAgg;
    }

    public List<PlanVariable> getVarsToAgg() {

      return this.varsToAgg;
    }

    public void setVarsInCondition(List<PlanVariable> varsInCondition) {

      // Copies into this record's own list, unlike setVarsToAgg, which keeps the caller's list.
      this.varsInCondition.addAll(varsInCondition);
    }

    public List<PlanVariable> getVarsInCondition() {

      return this.varsInCondition;
    }

    public void setRewrittenEvalVar(PlanEvalVariable rewrittenEvalVar) {

      this.rewrittenEvalVar = rewrittenEvalVar;
    }

    public PlanEvalVariable getRewrittenEvalVar() {

      return this.rewrittenEvalVar;
    }
  }
}

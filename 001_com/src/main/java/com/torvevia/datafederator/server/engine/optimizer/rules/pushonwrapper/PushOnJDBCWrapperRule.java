package com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper;

import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionImpl;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.BindQueryNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGObjectMarkImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.ForeignKeysUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.DevTrace;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the push of filters, evaluations and joins to a wrapper.
 * 
 */
public class PushOnJDBCWrapperRule
{

   /**
    * Performs the translation of a chosen block to a BindQueryNode. Binding, Evaluation and Joins can occur between
    * blocks located on the same connector.
    * 
    * @param cqg
    * @param aqgNode
    *           AQGNode which will be localized/pushed to the connector
    * @param locLeaves
    * @param loc
    *           new Localization of the AQGNode
    * @param acceptPartialAQG
    *           tells if only part of the AQG can/will be pushed
    * @throws LeSelectException
    */
   @SuppressWarnings("unchecked")
   public static List<CQGNode> pushOnJDBCWrapper(CQGImpl cqg, AQGCQGNodeImpl aqgNode, List<CQGNode> locLeaves, Localization loc, boolean acceptPartialAQG)
      throws LeSelectException
   {
      Capabilities cap = loc.getWrapperCapabilities();
      List<AccessRestrictionNode> arNodes = new ArrayList<AccessRestrictionNode>(locLeaves.size());
      for (CQGNode leaf : locLeaves)
      {
         if (leaf.getAccessRestriction() != null)
         {
            arNodes.add(leaf.getAccessRestriction());
         }
      }

      CapabilitiesChecker checker = new CapabilitiesChecker(arNodes, cap,
         cqg.getQueryContext().getConnectionContext().getCompCollation(),
         cqg.getQueryContext().getConnectionContext().getSortCollation());

      AQG aqg = aqgNode.getAQG();
      VDGImpl vdg = (VDGImpl) aqg.getVDG();
      ForeignKeysUtil fkMetadata = new ForeignKeysUtil(aqg, loc);
      ArrayList<Color> allColors = new ArrayList<Color>();
      boolean hasUncoloredLeaf = false;

      // First step compact constant in order to catch all of they
      // as the extend
      // may create new constant views
      AQGUtil.compactConstants(aqg);
      AQGUtil.compactBooleanEvaluations(aqg);
      AQGUtil.simplifyEvaluations(aqg, cqg.getPlanTree());
      AQGUtil.simplifyFilters(aqg, cqg.getPlanTree());

      EquivalenceManager<VariableVDGNode> equivVars = vdg.buildEquivalenceManager();
      List<EVDGNode> evals = vdg.getEvalAsList();
      List<FVDGNode> filters = vdg.getFiltersAsList();
      List<BlockExtension> lojs = aqg.getBlockExtensionsAsList();

      // TODO remove this when color will be anchor to a BlockExpression and not to an
      // integer
      vdg.removeAllMarks();

      // Mark all leaves by assigning the same color to their VVDGNode
      CQGNode leaf;
      List<VVDGNode> vNodes;
      for (BlockExpression be : aqg.getBlockExpressions())
      {
         Color color = null;

         for (Iterator<CQGNode> itLeaf = Arrays.asList(be.getLeaves()).iterator(); itLeaf.hasNext();)
         {
            leaf = itLeaf.next();
            vNodes = vdg.getVDGLeavesAsList(leaf);
            // A leaf is colored only when it belongs to this localization, is not already a bind
            // query node and has variables. Any other leaf marks the AQG as impossible to push
            // whole.
            if (locLeaves.contains(leaf) && CQGNodeType.getType(leaf) != CQGNodeType.BIND_QUERY
               && vdg.getLeafVariables(leaf).length != 0)
            {
               // Each pushable leaf gets its own color. Colors are merged later when joins,
               // filters or outer joins connect them.
               color = new Color(be, leaf.getID());
               allColors.add(color);
               colorVariables(vNodes, color);
            }
            else
            {
               hasUncoloredLeaf = true;
            }
         }
      }
      // Mark all constant be can be push safely
      extendByConstantFilters(vdg, filters, allColors, checker);
      extendByConstantEvaluations(vdg, evals, allColors, checker);

      boolean hasColored;

      // Grow colors to a fixed point. Each pass tries the cheapest extension first and restarts
      // from evals whenever anything was colored, because a newly colored eval, filter or join can
      // make further nodes pushable. The loop ends when all lists are empty or a full pass colors
      // nothing.
      while (!evals.isEmpty() || !filters.isEmpty() || !lojs.isEmpty())
      {
         hasColored = false;

         hasColored = extendByEvals(evals, equivVars, vdg, checker);

         if (hasColored)
         {
            continue;
         }

         hasColored = extendByPKFKJoins(filters, allColors, checker, aqg, vdg, fkMetadata);

         if (hasColored)
         {
            continue;
         }

         hasColored = extendByFilters(filters, allColors, checker);

         if (hasColored)
         {
            continue;
         }

         hasColored = extendByEquivFilters(equivVars, aqg, vdg, filters, allColors, checker);

         if (hasColored)
         {
            continue;
         }

         hasColored = extendByLoj(lojs, aqg, vdg, allColors, checker);

         if (!hasColored)
         {
            break;
         }
      }

      // Constant colors and colors already merged into another one (equal by id) are dropped, so
      // each entry is one group of leaves that can be pushed together.
      List<Color> distinctColor = new ArrayList<Color>();
      for (Color aColor : allColors)
      {
         if (!aColor.isConstant() && !distinctColor.contains(aColor))
         {
            distinctColor.add(aColor);
         }
      }

      List<CQGNode> result = new ArrayList<CQGNode>();
      // The whole AQG is localized in place only when one color covers everything and no leaf was
      // left uncolored. Otherwise the AQG is split into one detached AQG per color, but only if
      // the caller accepts a partial push.
      if (distinctColor.size() == 1 && !hasUncoloredLeaf && AQGUtil.isComplete(aqg, distinctColor.get(0)))
      {
         aqg.setLocalization(loc);
         result.add(aqgNode);
      }
      else if (acceptPartialAQG)
      {
         // Constant filters and constant evals are copied per color before detaching, so that
         // every detached AQG carries the constants it uses.
         duplicateConstantFilters(vdg, distinctColor, checker);
         duplicateConstant(vdg);

         for (Color color : distinctColor)
         {
            if (!AQGUtil.isEmpty(aqg, color))
            {
               AQGCQGNodeImpl localizedAQG = AQGUtil.dettachAQG(cqg, aqgNode, color);
               localizedAQG.getAQG().setLocalization(loc);

               // insert a BIND_QUERY node above the localized AQG when it has access_restriction
               // variables
               result.add(insertBindQueryNode(cqg, aqgNode, localizedAQG));
            }
         }
      }

      // The original leaves of this localization are also returned, in addition to any pushed
      // nodes.
      for (Iterator<CQGNode> itLeaves = Arrays.asList(aqg.getLeaves()).iterator(); itLeaves.hasNext();)
      {
         leaf = itLeaves.next();
         if (locLeaves.contains(leaf))
         {
            result.add(leaf);
         }
      }

      return result;
   }

   /**
    * Insert a bind query node above the localized AQG. In case the AQG has no AR variables, the AQG
    * is returned without modification.
    * 
    * @param cqg
    * @param parent
    * @param child
    *           the localized AQG
    * @return the inserted node, i.e., the BindQueryNode.
    * @throws LeSelectException
    */
   @SuppressWarnings("unchecked")
   private static CQGNode insertBindQueryNode(CQGImpl cqg, AQGCQGNodeImpl parent, AQGCQGNodeImpl child)
      throws LeSelectException
   {
      // A local localization needs no bind query node, so the child is returned unchanged.
      if (child.getAQG().getLocalization().isLocal())
      {
         return child;
      }

      VDG childVDG = child.getAQG().getVDG();
      List rVars = new ArrayList();
      List optionalVars = new ArrayList();
      List<AccessRestrictionNode> arNodes = new ArrayList<AccessRestrictionNode>();

      for (CQGNode leaf : child.getAQG().getLeaves())
      {
         AccessRestrictionNode leafARNode = leaf.getAccessRestriction();
         if (leafARNode != null && leafARNode.hasRestrictedVariables())
         {
            arNodes.add(leafARNode);
            rVars.addAll(leafARNode.getRestrictedVariables());
            optionalVars.addAll(leafARNode.getOptionalVariables());
         }
      }

      // Without restricted variables no binding is needed, and the child is returned as is.
      if (rVars.size() == 0)
      {
         return child;
      }

      // collect equivalence bound variables
      List<List<PlanVariable>> eqBoundVars = new ArrayList<List<PlanVariable>>();
      EquivalenceManager<VariableVDGNode> equivManager = childVDG.buildEquivalenceManager();
      // Restricted variables that are equivalent in the child's VDG are grouped, and each group is
      // bound through its first variable only. For example, if a and b are equivalent and both
      // restricted, the groups are [[a, b]] and only a becomes a bind variable.
      while (!rVars.isEmpty())
      {
         PlanVariable pVar = (PlanVariable) rVars.remove(0);
         List<PlanVariable> boundVars = new ArrayList<PlanVariable>();
         boundVars.add(pVar);
         VariableVDGNode vdgVar = childVDG.getVariable(pVar);
         if (vdgVar == null)
         {
            if (DevTrace.DEBUG.wouldTrace())
            {
               DevTrace.Debug("Variable " + pVar.toSQLString() + " cannot be found in the VDG of the localized AQG.");
            }
         }
         else if (equivManager.hasEquivalenceClass(vdgVar))
         {
            EquivalenceClass<VariableVDGNode> eqClass = equivManager.getEquivalenceClass(vdgVar);
            for (VariableVDGNode equiV : eqClass.getElements())
            {
               PlanVariable pEqVar = equiV.getPlanVariable();
               if (!pEqVar.equals(pVar) && rVars.contains(pEqVar))
               {
                  boundVars.add(pEqVar);
                  rVars.remove(pEqVar);
               }
            }
         }
         eqBoundVars.add(boundVars);
      }

      // collect equivalence optional variables
      List<List<PlanVariable>> eqOptVars = new ArrayList<List<PlanVariable>>();
      while (!optionalVars.isEmpty())
      {
         PlanVariable pVar = (PlanVariable) optionalVars.remove(0);
         List<PlanVariable> opVars = new ArrayList<PlanVariable>();
         opVars.add(pVar);

         VariableVDGNode vdgVar = childVDG.getVariable(pVar);
         if (vdgVar == null)
         {
            if (DevTrace.DEBUG.wouldTrace())
            {
               DevTrace.Debug("Variable " + pVar.toSQLString() + " cannot be found in the VDG of the localized AQG.");
            }
         }
         else if (equivManager.hasEquivalenceClass(vdgVar))
         {
            EquivalenceClass<VariableVDGNode> eqClass = equivManager.getEquivalenceClass(vdgVar);
            for (VariableVDGNode equiV : eqClass.getElements())
            {
               PlanVariable pEqVar = equiV.getPlanVariable();
               if (!pEqVar.equals(pVar) && optionalVars.contains(pEqVar))
               {
                  opVars.add(pEqVar);
                  optionalVars.remove(pEqVar);
               }
            }
         }
         eqOptVars.add(opVars);
      }

      AQG parentAQG = parent.getAQG();
      VDGImpl parentVDG = (VDGImpl) parentAQG.getVDG();
      // eqBoundVars is not empty at this point, because rVars was not empty, so index 0 always
      // exists.
      PlanTree pTree = eqBoundVars.get(0).get(0).getPlanTree();
      PlanVariable[] bVars = new PlanVariable[eqBoundVars.size()];

      for (int i = 0; i < bVars.length; i++)
      {
         bVars[i] = eqBoundVars.get(i).get(0);
      }

      PlanVariable[] opVars = new PlanVariable[eqOptVars.size()];

      for (int i = 0; i < opVars.length; i++)
      {
         opVars[i] = eqOptVars.get(i).get(0);
      }

      // Create the BindQueryNode and insert it between the parent and the localized AQG
      BindQueryNode planNode = pTree.createBindQueryNode(new AccessRestrictionImpl("BIND_QUERY_ARNODE", Arrays
         .asList(bVars), new ArrayList(), Arrays.asList(opVars)));

      planNode.setLocalization(child.getLocalization());
      CQGNode toInsert = cqg.createCQGNode(planNode);

      // The bind query node is spliced between the parent and the child. The parent's block
      // expression leaf and the VDG leaf variables are redirected to it, so the parent no longer
      // refers to the child directly.
      for (CQGLink link : child.getIncomingLinks())
      {
         if (link.getSource() == parent)
         {
            cqg.removeLink(parent, child, link);
            cqg.addLink(parent, toInsert);
            cqg.addLink(toInsert, child);

            BlockExpression be = parentAQG.removeLeaf(child);
            be.addLeaf(toInsert);
            VVDGNode vNode;
            for (VVDGNode element : parentVDG.getLeafVariables(child))
            {
               vNode = element;
               vNode.setAQGLeaf(toInsert);
            }
         }
      }

      // Set the AR nodes solved
      for (AccessRestrictionNode arNode : arNodes)
      {
         PlanVariable v;

         // Constant-resolved bindings move from each access restriction node to the bind query
         // node. Each call removes v from the resolved list, which is what ends the loop.
         while (arNode.getResolvedVariablesWithConstants().size() > 0)
         {
            v = arNode.getResolvedVariablesWithConstants().get(0);
            List<PlanEvalVariable> solutions = arNode.getSolutionWithConstants(v);
            arNode.setBindingSolvedWithPushedSelection(v);
            planNode.setBindingSolvedWithConstants(v, solutions);
         }

         if (arNode.getCacheNode() != null)
         {
            List<PlanVariable> cVars = new ArrayList<PlanVariable>();
            List<PlanVariable> rcVars = new ArrayList<PlanVariable>();

            // Cache variables accumulate across all access restriction nodes. The cache variables
            // already on the plan node are kept, and the variables of this node are appended.
            if (planNode.getCacheNode() != null)
            {
               rcVars.addAll(planNode.getResolvedVariablesWithCache());
               cVars.addAll(planNode.getCacheNodeVariables());
            }

            rcVars.addAll(arNode.getResolvedVariablesWithCache());
            cVars.addAll(arNode.getCacheNodeVariables());

            planNode.setBindingSolvedWithCache(arNode.getCacheNode(), cVars, rcVars);
         }
      }

      for (AccessRestrictionNode arNode : arNodes)
      {
         // declare all per level and parameters variables solved.
         while (arNode.hasUnsolvedVariables())
         {
            arNode.setBindingSolved(arNode.getUnsolvedVariables().get(0));
         }
      }

      return toInsert;
   }

   /**
    * This method make a copy of all constants Eval, one per color of their successors.
    * 
    * After this transformation, each constant can be push to the wrapper on the same AQGNode on which it will be used
    * 
    * Note that we consider here that all constant node have a color (assume call after extendByConstantEvaluations and
    * extendByConstantFilters)
    * 
    * 
    * @param vdg
    * @throws LeSelectException
    */
   private static void duplicateConstant(VDG vdg) throws LeSelectException
   {
      List<EVDGNode> constants = vdg.getConstantEvalsAsList();
      EVDGNode constant;

      // Each constant that still has a constant color is either given the single color of its
      // successors, or duplicated once per distinct successor color. A constant with no colored
      // successor loses its mark.
      while (!constants.isEmpty())
      {
         constant = constants.remove(0);

         Color constantColor = getColor(constant);
         if (constantColor != null && constantColor.isConstant())
         {
            VDGLink[] linksOut = constant.getOutgoingLinks();
            VDGNode nodeDest;
            Color color;
            boolean hasUncoloredSuccessor = false;
            List<Color> distinctColor = new ArrayList<Color>();

            for (VDGLink succ : linksOut)
            {
               nodeDest = succ.getDestination();

               color = getColor(nodeDest);
               if (color == null)
               {
                  hasUncoloredSuccessor = true;
               }
               else if (!color.isConstant() && !distinctColor.contains(color))
               {
                  distinctColor.add(color);
               }
            }

            if (distinctColor.size() == 0)
            {
               constant.removeAllMarks();
               continue;
            }

            // A constant is recolored in place only when exactly one color uses it and no
            // successor is uncolored. If any successor is uncolored, the original constant stays
            // behind, without a mark, for that successor.
            if (!hasUncoloredSuccessor && distinctColor.size() == 1)
            {
               setColor(constant, distinctColor.get(0));
            }
            else
            {

               // create a copy of the Eval per color found
               // create the link to this copy and move the link between
               // the constant and other colored successors to the new
               // constant
               // update the constant expression
               // remove color on the old constant

               for (Color element : distinctColor)
               {
                  color = element;

                  {
                     PlanEvalVariable oldVar = constant.getPlanEvalVariable();
                     Expression newExp = constant.getExpression().duplicateForEval();
                     newExp.setAdditional(constant.isAdditional());
                     // The copy gets a fresh eval variable, and successors of this color are
                     // rewritten to the new variable. The copy can then be pushed on that color's
                     // AQG without sharing the old variable.
                     PlanEvalVariable newVar = oldVar.getPlanTree().createEvalVariable(new Object(), newExp);

                     EVDGNode newConstant = ((VDGImpl) vdg).createEVDGNode(newVar, constant.getBlockExpression());
                     setColor(newConstant, color);

                     List<PlanVariable> oldVars = new ArrayList<PlanVariable>();
                     oldVars.add(oldVar);

                     List<PlanVariable> newVars = new ArrayList<PlanVariable>();
                     newVars.add(newVar);

                     for (VDGLink succ : linksOut)
                     {
                        VDGNode node = succ.getDestination();

                        if (color.equals(getColor(node)))
                        {
                           // Node type 3 is an eval, 4 a filter and 5 an outer-join filter, going
                           // by the casts. Successors of any other type keep their link to the
                           // original constant.
                           switch (node.getType())
                           {
                           case VDGNodeTypes.E:
                              ((EVDGNode) node).getExpression().replaceVariables(oldVars, newVars);
                              succ.setSource(newConstant);
                              constant.removeOutgoing(succ);
                              newConstant.addOutgoing(succ);
                              break;

                           case VDGNodeTypes.F:
                              ((FVDGNode) node).getDisjunction().replaceVariables(oldVars, newVars);
                              succ.setSource(newConstant);
                              constant.removeOutgoing(succ);
                              newConstant.addOutgoing(succ);
                              break;

                           case VDGNodeTypes.LOF:
                              ((LOFVDGNode) node).getDisjunction().replaceVariables(oldVars, newVars);
                              succ.setSource(newConstant);
                              constant.removeOutgoing(succ);
                              newConstant.addOutgoing(succ);
                              break;

                           default:
                           }
                        }
                     }
                  }
               }

               constant.removeAllMarks();
            }
         }
      }
   }

   /**
    * Attach a lasting 'Color' mark to a VDGNode (same as the one use to assign a color to a VDGNode)
    * 
    * @param node
    * @param color
    *           - color
    */
   protected static void setColor(VDGNode node, Color color)
   {
      // A new mark is attached on every call. getColor reads only the single OBJECT mark, so this
      // is assumed to replace any earlier color mark.
      VDGObjectMarkImpl<Color> mark = new VDGObjectMarkImpl<Color>(color);
      node.attachMark(mark);
   }

   /**
    * Get the node 'Color'
    * 
    * @return Color - if none, null is returned
    */
   private static Color getColor(VDGNode node)
   {
      VDGObjectMarkImpl<Color> color = (VDGObjectMarkImpl<Color>) node.getMark(VDGMarkType.OBJECT);
      if (color != null)
      {
         return color.getObject();
      }

      return null;
   }

   /**
    * Extends a color to a 'Color' representing the same column. A new join predicate from a future VDG has been
    * discover; if possible, this join predicate must be anchor to the join graph.
    * 
    * @param equivVars
    * @param aqg
    * @param vdg
    * @param filters
    * @param allColors
    * @param checker
    * @return boolean - true if at least one color has been extended
    * @throws LeSelectException
    */
   private static boolean extendByEquivFilters(EquivalenceManager<VariableVDGNode> equivVars, AQG aqg, VDG vdg,
      List<FVDGNode> filters, List<Color> allColors, CapabilitiesChecker checker) throws LeSelectException
   {
      // Merging colors through equivalence needs both equality predicates and joins on the
      // wrapper.
      if (!checker.canDoEqualityPredicate() || !checker.canDoJoin())
      {
         return false;
      }

      VariableVDGNode equi;
      FVDGNode filter;
      Color color;
      Color equiColor;
      boolean hasColored = false;
      VariableVDGNode pivot;
      int colorToUpdate;

      // For each equivalence class, the first element with a non-constant color becomes the pivot.
      // Every element with a different color under the same root block is joined to the pivot by
      // an equality filter, and that filter merges the two colors.
      for (EquivalenceClass<VariableVDGNode> equivClass : equivVars.getEquivalentClasses())
      {
         color = null;
         pivot = null;

         for (VariableVDGNode equiv : equivClass.getElements())
         {
            equi = equiv;
            equiColor = getColor(equi);

            if (color == null)
            {
               if (equiColor == null || equiColor.isConstant())
               {
                  continue;
               }

               // Anchor pivot and set color
               pivot = equi;
               color = getColor(equi);
               continue;
            }

            else if (equiColor == null || color.equals(equiColor))
            {
               continue;
            }
            else
            {
               // Colors can be merged only within the same block expression. Equivalences that
               // cross blocks are not pushed here.
               if (!(color.root == equiColor.root))
               {
                  continue;
               }

               if (!checker.canDoEqualityPredicate(pivot.getPlanVariable(), equi.getPlanVariable())
                  || !canMergeRestrictedLeaves(aqg, pivot.getPlanVariable(), equi.getPlanVariable()))
               {
                  continue;
               }

               filter = vdg.getEquiF(pivot, equi);

               if (filter == null)
               {
                  filter = vdg.createEquivFilter(pivot, equi);
               }
               else
               {
                  // An existing equality filter is taken out of the pending list because it is now
                  // colored by this step.
                  filters.remove(filter);
               }

               if (filter == null)
               {
                  continue;
               }

               // Merging is done by renumbering. Every color that carries the merged id takes the
               // pivot's id, so all colors that were already merged into it follow along.
               colorToUpdate = equiColor.colorId;
               for (Iterator<Color> itColor = allColors.iterator(); itColor.hasNext();)
               {
                  Color aColor;
                  if ((aColor = itColor.next()).colorId == colorToUpdate)
                  {
                     aColor.update(color.colorId);
                  }
               }

               hasColored = true;
               setColor(filter, color);
            }
         }
      }

      return hasColored;
   }

   /**
    * Assign the given VDGNode's list a color
    * 
    * @param vNodes
    *           - list of VDG variables that we want to change color
    * @param color
    * @throws LeSelectException
    */
   private static void colorVariables(List<VVDGNode> vNodes, Color color) throws LeSelectException
   {
      for (VVDGNode vNode : vNodes)
      {
         setColor(vNode, color);
      }
   }

   /**
    * Extends the color to the constant VDGNodes. This will add a color to quasi all constant VDGNodes.
    * 
    * @param vdg
    * @param checker
    * @throws LeSelectException
    */
   private static void extendByConstantEvaluations(VDGImpl vdg, List<EVDGNode> uncoloredEvals, List<Color> allColors,
      CapabilitiesChecker checker) throws LeSelectException
   {
      for (BlockExpression be : vdg.getAQG().getBlockExpressions())
      {
         EVDGNode[] allCst = vdg.getConstantEvals(be);

         if (allCst.length == 0)
         {
            continue;
         }

         // The -1 leaf id marks a constant color, one for each block that has constant evals.
         Color cstColor = new Color(be, -1);
         allColors.add(cstColor);

         for (EVDGNode cst : allCst)
         {
            // Color constant node
            if (checker.canDoEvaluation(cst.getPlanEvalVariable()))
            {
               // Native wrapper expressions take the first non-constant color of their block

               if (cst.getExpression().containsNativeExpression())
               {
                  for (Iterator<Color> it = allColors.iterator(); it.hasNext();)
                  {
                     Color aColor;
                     if ((aColor = it.next()).getBeRoot().equals(be) && !aColor.isConstant())
                     {
                        setColor(cst, aColor);
                        uncoloredEvals.remove(cst);
                        break;
                     }
                  }
               }
               else
               {
                  setColor(cst, cstColor);
                  uncoloredEvals.remove(cst);
               }
            }
         }
      }
   }

   /**
    * Colors the constant filters that the wrapper can do with the first non-constant color of their block.
    * 
    * @param vdg
    * @param uncoloredFilters
    *           list of uncolored filter nodes - colored filters are removed from it
    * @param allColors
    *           list of all colors available for pushing
    * @param checker
    * @throws LeSelectException
    */
   private static void extendByConstantFilters(VDGImpl vdg, List<FVDGNode> uncoloredFilters, List<Color> allColors,
      CapabilitiesChecker checker) throws LeSelectException
   {
      for (BlockExpression be : vdg.getAQG().getBlockExpressions())
      {
         for (FVDGNode constantFiler : vdg.getConstantFilters(be))
         {
            Color color = getColor(constantFiler);
            Disjunction disj = constantFiler.getDisjunction();

            if (color == null && checker.canDoPredicate(disj))
            {
               // Get the first color available
               for (Iterator<Color> it = allColors.iterator(); it.hasNext();)
               {
                  Color aColor;
                  if ((aColor = it.next()).getBeRoot().equals(be) && !aColor.isConstant())
                  {
                     setColor(constantFiler, aColor);
                     uncoloredFilters.remove(constantFiler);
                     color = aColor;
                     break;
                  }
               }
            }

            // A filter that was already colored, or has just been colored here, is no longer
            // pending.
            if (color != null)
            {
               uncoloredFilters.remove(constantFiler);
            }
         }
      }
   }

   /**
    * Returns 0 when the variable is not an input of the node, 1 when it is restricted and 2 when
    * it is optional. Optional is checked first, so a variable that is in both lists counts as
    * optional.
    */
   private static int getInputStatus(AccessRestrictionNode arNode, PlanVariable v)
   {
      if (arNode == null)
      {
         return 0 /*not in arNode*/;
      }

      if (arNode.getOptionalVariables().contains(v))
      {
         return 2;
      }
      else if (arNode.getRestrictedVariables().contains(v))
      {
         return 1;
      }

      return 0;
   }

   /**
    * Check that the two given VAriable bind to joined or mergeable leaves
    * 
    * @param aqg
    * @param v1
    * @param v2
    * @return boolean
    */
   private static boolean canMergeRestrictedLeaves(AQG aqg, PlanVariable v1, PlanVariable v2)
   {
      // Both variables must be colored leaf variables with the same input status
      // (optional, restricted or none) in their access restriction.
      // The leaves of both colors must not be restricted by different cache
      // nodes.

      CacheNode cacheNode = null;
      VDG vdg = aqg.getVDG();
      Color c1 = getColor(vdg.getVDGNode(v1));
      Color c2 = getColor(vdg.getVDGNode(v2));

      // Both variables must be colored leaf variables. Otherwise they cannot be merged.
      if (c1 == null || c2 == null || vdg.getLeafVariable((v1)) == null || vdg.getLeafVariable(v2) == null)
      {
         return false;
      }

      if (getInputStatus(vdg.getLeafVariable(v1).getAQGLeaf().getAccessRestriction(), v1) != getInputStatus(vdg
         .getLeafVariable(v2).getAQGLeaf().getAccessRestriction(), v2))
      {
         return false;
      }

      // A leaf's color is read from its first variable. All variables of a leaf get the same color
      // when the leaves are colored.
      for (CQGNode leaf : aqg.getLeaves())
      {
         VVDGNode[] vNodes = aqg.getVDG().getLeafVariables(leaf);
         if (vNodes.length > 0)
         {
            Color color = getColor(vNodes[0]);
            if (c1.equals(color) || c2.equals(color))
            {
               AccessRestrictionNode arNode = leaf.getAccessRestriction();
               if (arNode != null && arNode.getCacheNode() != null)
               {
                  if (cacheNode == null)
                  {
                     cacheNode = arNode.getCacheNode();
                  }
                  else
                  {
                     // Leaves with the same cache node can still be merged
                     if (!cacheNode.equals(arNode.getCacheNode()))
                     {
                        return false;
                     }
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * This is a duplication of the colored filters. We need this in case one color cannot be push but a subset of,
    * 
    * @param vdg
    * @param allColors
    * @param checker
    * @throws LeSelectException
    */
   private static void duplicateConstantFilters(VDGImpl vdg, List<Color> allColors, CapabilitiesChecker checker)
      throws LeSelectException
   {
      for (BlockExpression be : vdg.getAQG().getBlockExpressions())
      {
         // A pushable constant filter is copied, as an additional filter, onto every other
         // non-constant color of its block. This lets each split part still apply it.
         for (FVDGNode constantFiler : vdg.getConstantFilters(be))
         {
            Color filterColor = getColor(constantFiler);
            Disjunction disj = constantFiler.getDisjunction();
            if (checker.canDoPredicate(disj))
            {
               for (Iterator<Color> it = allColors.iterator(); it.hasNext();)
               {
                  Color color;
                  // Filters that are already additional are not copied again, so repeated copies
                  // cannot pile up.
                  if ((color = it.next()).getBeRoot().equals(be) && !color.isConstant()
                     && !color.equals(filterColor) && !constantFiler.isAdditional())
                  {
                     // Clone only when switching from the where clause to the
                     // SELECT
                     // clause
                     Disjunction duplicateDisj = disj.duplicate();
                     duplicateDisj.setAdditional(true);
                     FVDGNode duplicateFilter = vdg.createFVDGNode(duplicateDisj, be, false);
                     setColor(duplicateFilter, color);
                  }
               }
            }
         }
      }
   }

   /**
    * Check if an Eval can be push to a connector. The different conditions to verify are:
    * <ul>
    * <li>the wrapper can do the evaluation
    * <li>one of its inputs has a non-constant color rooted on the Eval's BlockExpression
    * <li>all its inputs have that same color
    * </ul>
    * 
    * @param eNode
    *           EVDGNode
    * @param checker
    *           Database Capability check tool
    * @return Color an already exist Color that support both capability check and color assignment conditions.
    * @throws LeSelectException
    */
   private static Color canExtendByEval(EVDGNode eNode, CapabilitiesChecker checker) throws LeSelectException
   {
      if (!checker.canDoEvaluation(eNode.getPlanEvalVariable()))
      {
         return null;
      }

      BlockExpression be = eNode.getBlockExpression();
      VDGNode successor;
      Color color = null;

      // Take the first non-constant color among the inputs of the evaluation
      for (VDGLink link : eNode.getIncomingLinks())
      {
         successor = link.getSource();
         color = getColor(successor);
         if (color != null && !color.isConstant())
         {
            break;
         }
         else
         {
            color = null;
         }
      }

      if (color == null)
      {
         return null;
      }

      // The color must be rooted on the BlockExpression of the evaluation
      if (color.getBeRoot() != be)
      {
         return null;
      }

      // All inputs must have the same color
      for (VDGLink link : eNode.getIncomingLinks())
      {
         if (!color.equals(getColor(link.getSource())))
         {
            // color different, failed.
            return null;
         }
      }
      return color;
   }

   /**
    * Check if the Eval can be pushed to the connection. For this, each VVDGNode of that Eval must have the same color
    * and, this color must be the same one as the Eval color.
    * 
    * @param evals
    * @param equivVars
    * @param vdg
    * @param checker
    * @return a boolean, true if the evaluation can be pushed, false otherwise
    * @throws LeSelectException
    */
   private static boolean extendByEvals(List<EVDGNode> evals, EquivalenceManager<VariableVDGNode> equivVars, VDG vdg,
      CapabilitiesChecker checker) throws LeSelectException
   {
      EVDGNode eNode;
      Color color;
      List<VariableVDGNode> coloredEvals = new ArrayList<VariableVDGNode>();

      for (Iterator<EVDGNode> it = evals.iterator(); it.hasNext();)
      {
         eNode = it.next();
         color = canExtendByEval(eNode, checker);

         if (color != null)
         {
            if (TraceLog.S.wouldTrace())
            {
               TraceLog.S("Color E:" + printNode(eNode));
            }
            setColor(eNode, color);
            coloredEvals.add(eNode);
         }
      }

      if (!coloredEvals.isEmpty())
      {
         evals.removeAll(coloredEvals);
         return true;
      }

      return false;
   }

   /**
    * Check if the Filter (FVDGNode) can be pushed to the connection. This check includes some validations: connection
    * capabilities support to the filter content (operator and data types) and its correctness (the filter get its
    * variables from the same color). In case it's not possible (null returned), the filter is not pushed.
    * 
    * @param fNode
    *           - filter node to check
    * @param checker
    *           - check end user capabilities
    * @return Color - null if can't be push or the given color (color root must the same as the node)
    * @throws LeSelectException
    */
   private static Color canExtendByFilter(FVDGNode fNode, CapabilitiesChecker checker) throws LeSelectException
   {
      // Is the connection able to execute a filter with some predefined condition like :
      // abs(x)>2 or x+1
      //
      if (!checker.canDoPredicate(fNode.getDisjunction()))
      {
         return null;
      }

      VDGLink[] links = fNode.getIncomingLinks();
      BlockExpression be = fNode.getBlockExpression();
      Color inputColor;
      VDGNode source;
      be.getAQG().getVDG();

      // Use the first color available as the target color
      Color color = null;
      for (VDGLink link : fNode.getIncomingLinks())
      {
         source = link.getSource();
         color = getColor(source);
         if (color != null && !color.isConstant())
         {
            break;
         }
         else
         {
            color = null;
         }
      }

      if (color == null)
      {
         return null;
      }

      // A filter must be defined in a block and stay on the same block. This block is also mark as root
      // (color rooted by a blockexpression)
      if (color.getBeRoot() != be)
      {
         return null;
      }

      // Check if all VDGNodes'color fit the filter's color

      for (VDGLink link : links)
      {
         inputColor = getColor(link.getSource());

         if (inputColor == null)
         {
            return null;
         }

         // Mixed input colors are allowed only for native expressions, or for a plain variable
         // equality that the wrapper can run as a join with mergeable leaves. In that case the
         // caller merges the colors.
         if (!fNode.getDisjunction().containsNativeExpression() && !color.equals(inputColor))
         {

            // getVariables() is assumed to hold exactly two entries when
            // isSimpleVariableEquality() is true.
            if (fNode.isSimpleVariableEquality() && checker.canDoJoin()
               && canMergeRestrictedLeaves(be.getAQG(), fNode.getDisjunction().getVariables().get(0),
                  fNode.getDisjunction().getVariables().get(1)))
            {
               continue;
            }

            // TODO - check if we need to color the input
            return null;
         }
      }

      return color;
   }

   /**
    * Check if the join between the primary key attributes and the foreign key attributes can be colored.
    * 
    * @param aqg
    * @param pkAttrs
    * @param fkAttrs
    * @return the color of the primary key side, or null if the join cannot be colored
    * @throws LeSelectException
    */
   private static Color canExtendByPKFKJoin(AQG aqg, List<VVDGNode> pkAttrs, List<VVDGNode> fkAttrs)
      throws LeSelectException
   {
      Color pkColor = null;
      Color fkColor = null;
      Color c;
      BlockExpression be = null;
      boolean wrongColor = false;
      boolean wrongBe = false;

      // checking the pk side. All its attributes must be colored.
      for (VVDGNode attr : pkAttrs)
      {
         c = getColor(attr);
         BlockExpression pkBe = attr.getBlockExpression();
         if (c == null || c.isConstant())
         {
            wrongColor = true;
         }
         else if (pkColor == null)
         {
            pkColor = c;
         }
         else if (!c.equals(pkColor))
         {
            wrongColor = true;
         }
         if (be == null)
         {
            be = pkBe;
         }
         else if (!pkBe.equals(be))
         {
            wrongBe = true;
         }
      }
      if (wrongColor || wrongBe)
      {
         return null;
      }

      // Same stuff for the fk side
      for (VVDGNode attr : fkAttrs)
      {
         c = getColor(attr);
         BlockExpression fkBe = attr.getBlockExpression();
         if (c == null || c.isConstant())
         {
            wrongColor = true;
         }
         else if (fkColor == null)
         {
            fkColor = c;
         }
         else if (!c.equals(fkColor))
         {
            wrongColor = true;
         }

         if (!fkBe.equals(be))
         {
            wrongBe = true;
         }
      }
      if (wrongColor || wrongBe)
      {
         return null;
      }

      // Now for security, re-check that all varibles are pair-wise joinable.
      for (int i = 0; i < pkAttrs.size(); i++)
      {
         // Key lists of different lengths cannot be paired attribute by attribute, so the join is
         // rejected.
         if (pkAttrs.size() != fkAttrs.size())
         {
            return null;
         }

         if (!canMergeRestrictedLeaves(aqg, pkAttrs.get(i).getPlanVariable(), fkAttrs.get(i).getPlanVariable()))
         {
            return null;
         }
      }

      // If both sides already have the same color, nothing is left to extend, and null is
      // returned.
      if (pkColor.equals(fkColor))
      {
         return null;
      }

      if (pkColor.getBeRoot() == be && fkColor.getBeRoot() == be)
      {
         return pkColor;
      }

      return null;
   }

   private static boolean extendByPKFKJoins(List<FVDGNode> filters, List<Color> allColors, CapabilitiesChecker checker,
      AQG aqg, VDG vdg, ForeignKeysUtil fkUtil) throws LeSelectException
   {
      // update the filter status by setting the filter color
      //
      if (!checker.canDoForeignKeyJoin())
      {
         return false;
      }

      CQGNode fkTable, pkTable;
      List<VVDGNode> fkAttrs, pkAttrs;
      Color color;
      String fkId;
      boolean status = false;
      EquivalenceManager<VariableVDGNode> equivManager;
      List<AccessRestrictionNode> arNodes = new ArrayList<AccessRestrictionNode>();

      equivManager = vdg.buildEquivalenceManager();

      for (CQGNode fkTable2 : fkUtil.getFKTables())
      {
         fkTable = fkTable2;
         for (Iterator<String> itFK = fkUtil.getForeignKeyIds(fkTable).iterator(); itFK.hasNext();)
         {
            fkId = itFK.next();
            pkTable = fkUtil.getPrimaryKeyTable(fkId);

            fkAttrs = fkUtil.getForeignKeyAttributes(fkId);
            pkAttrs = fkUtil.getPrimaryKeyAttributes(pkTable);

            color = canExtendByPKFKJoin(aqg, pkAttrs, fkAttrs);

            if (color != null)
            {
               if (fkTable.getAccessRestriction() != null && !arNodes.contains(fkTable.getAccessRestriction()))
               {
                  arNodes.add(fkTable.getAccessRestriction());
               }

               if (pkTable.getAccessRestriction() != null && !arNodes.contains(pkTable.getAccessRestriction()))
               {
                  arNodes.add(pkTable.getAccessRestriction());
               }

               FVDGNode filter;

               // For each attribute pair, the equality filter is found or created, colored with
               // the primary key color, and every differing input color is renumbered to it. This
               // is how the foreign key side gets merged.
               for (int i = 0; i < fkAttrs.size(); i++)
               {
                  filter = vdg.getEquiF(fkAttrs.get(i), pkAttrs.get(i));

                  if (filter == null)
                  {
                     filter = vdg.createEquivFilter(fkAttrs.get(i), pkAttrs.get(i));
                  }

                  if (TraceLog.S.wouldTrace())
                  {
                     TraceLog.S("Color F:" + printNode(filter));
                  }
                  setColor(filter, color);

                  Color aColor;
                  List<Integer> colorsToUpdate = new ArrayList<Integer>();
                  for (VDGLink link : filter.getIncomingLinks())
                  {
                     // aColor cannot be null here, because canExtendByPKFKJoin required every
                     // attribute to be colored.
                     if (!color.equals(aColor = getColor(link.getSource())))
                     {
                        colorsToUpdate.add(Integer.valueOf(aColor.colorId));
                     }
                  }

                  for (Iterator<Color> itColor = allColors.iterator(); itColor.hasNext();)
                  {
                     Color aColor2;
                     if (colorsToUpdate.contains(Integer.valueOf((aColor2 = itColor.next()).colorId)))
                     {
                        aColor2.update(color.colorId);
                     }
                  }

                  filters.remove(filter);
                  status = true;
               }
            }
         }
      }

      // After a key join, restricted variables that are still unsolved are given equality filters
      // to their equivalent variables that are not accessible. The equivalence manager is rebuilt
      // so it sees the new join filters.
      if (status)
      {
         // Recheck for the variable to solve and set them equivalent to their
         // join variable.
         equivManager = vdg.buildEquivalenceManager();

         VariableVDGNode vdgVar;

         List<PlanVariable> rVars = new ArrayList<PlanVariable>();

         for (AccessRestrictionNode arNode : arNodes)
         {
            rVars.addAll(arNode.getUnsolvedVariables());
         }

         while (!rVars.isEmpty())
         {
            PlanVariable pVar = rVars.remove(0);

            vdgVar = vdg.getVariable(pVar);

            if (vdgVar == null)
            {
               if (DevTrace.DEBUG.wouldTrace())
               {
                  DevTrace.Debug("Variable " + pVar.toSQLString() + " cannot be found in the VDG.");
               }
            }
            else if (equivManager.hasEquivalenceClass(vdgVar))
            {
               EquivalenceClass<VariableVDGNode> eqClass = equivManager.getEquivalenceClass(vdgVar);
               for (VariableVDGNode equiV : eqClass.getElements())
               {
                  if (!equiV.equals(vdgVar) && !AQGUtil.isAccessible(equiV))
                  {
                     vdg.createEquivFilter(vdgVar, equiV);
                     rVars.remove(equiV.getPlanVariable());
                  }
               }
            }
         }
      }

      return status;
   }

   /**
    * Extends the color to the FVDGNode linked to it where it is possible. These expressions can return NULL, so we must
    * treat them differently from the equality.
    * 
    * @param filters
    * @param allColors
    * @param checker
    * @return true if at least one was colored, false otherwise
    * @throws LeSelectException
    */
   private static boolean extendByFilters(List<FVDGNode> filters, List<Color> allColors, CapabilitiesChecker checker)
      throws LeSelectException
   {
      List<FVDGNode> coloredFilters = new ArrayList<FVDGNode>();
      Color color, aColor;
      List<Integer> colorsToUpdate;

      for (Iterator<FVDGNode> it = filters.iterator(); it.hasNext();)
      {
         FVDGNode fNode = it.next();
         color = canExtendByFilter(fNode, checker);

         if (color != null)
         {
            if (TraceLog.S.wouldTrace())
            {
               TraceLog.S("Color F:" + printNode(fNode));
            }

            setColor(fNode, color);

            colorsToUpdate = new ArrayList<Integer>();
            for (VDGLink link : fNode.getIncomingLinks())
            {
               // Every input color that differs from the filter color is renumbered to the filter
               // color. This merges the groups that the filter joins.
               if (!color.equals(aColor = getColor(link.getSource())))
               {
                  colorsToUpdate.add(Integer.valueOf(aColor.colorId));
               }
            }

            for (Iterator<Color> itColor = allColors.iterator(); itColor.hasNext();)
            {
               Color aColor2;
               if (colorsToUpdate.contains(Integer.valueOf((aColor2 = itColor.next()).colorId)))
               {
                  aColor2.update(color.colorId);
               }
            }

            coloredFilters.add(fNode);
         }
      }

      if (!coloredFilters.isEmpty())
      {
         filters.removeAll(coloredFilters);
         return true;
      }

      return false;
   }

   /**
    * Extends the color over the left outer joins that the wrapper can do, which hold an equality predicate between a
    * preserved and a nullable input and whose preserved and nullable sides are colored.
    * 
    * @param lojs
    * @param aqg
    * @param vdg
    * @param allColors
    * @param checker
    * @return true if at least one forest associated to a {@link BlockExtension} is colored, false otherwise
    * @throws LeSelectException
    */
   private static boolean extendByLoj(List<BlockExtension> lojs, AQG aqg, VDG vdg, List<Color> allColors,
      CapabilitiesChecker checker) throws LeSelectException
   {
      List<BlockExtension> coloredLojs = new ArrayList<BlockExtension>();
      boolean isEqualityPredicate;
      Color nullableColor, preservedColor;
      LOFVDGNode[] lofs;
      List<Disjunction> allDisj;
      int colorToUpdate;
      BlockExpression nullableBE;
      VDGNode[] preservedVar;

      for (Iterator<BlockExtension> it = lojs.iterator(); it.hasNext();)
      {
         BlockExtension loj = it.next();

         if (!canDoLOJ(checker, loj, vdg))
         {
            continue;
         }

         lofs = vdg.getLof(loj);

         // Null-accepting outer joins, and outer joins without predicate nodes, are not pushed.
         if (loj.isNullAccepting() || lofs.length == 0)
         {
            continue;
         }

         // The simplication result in a free cross product. This cross
         // product
         // is not supported.
         isEqualityPredicate = false;

         for (LOFVDGNode lof : lofs)
         {
            {
               // If at least one equality predicate contains one preserved
               // input
               // and one null_rejecting input, the lojFed can be added to
               // the
               // join line.
               if (!lof.getDisjunction().isEquality())
               {
                  continue;
               }
               boolean hasPreserved = false;
               boolean hasNullable = false;
               for (VDGLink link : lof.getIncomingLinks())
               {
                  // Link type 1 is read as a preserved input and type 2 as a nullable input. At
                  // least one equality needs one of each; otherwise the join would be a cross
                  // product.
                  if (link.getType() == VDGLinkTypes.P)
                  {
                     hasPreserved = true;
                  }

                  else if (link.getType() == VDGLinkTypes.N)
                  {
                     hasNullable = true;
                  }
               }

               if (!hasPreserved || !hasNullable)
               {
                  continue;
               }

               isEqualityPredicate = true;
               break;
            }
         }

         if (!isEqualityPredicate)
         {
            continue;
         }

         // Everything has been checked but the completion of the
         // Nullable
         // BlockExpression
         nullableBE = aqg.getNullableBlock(loj);
         nullableColor = null;
         preservedColor = null;

         for (Color aColor : allColors)
         {
            if (!aColor.isConstant() && aColor.getBeRoot() == nullableBE)
            {
               nullableColor = aColor;
               break;
            }
         }

         if (nullableColor == null)
         {
            continue;
         }

         preservedVar = vdg.getPreservedNodes(loj);

         // When the preserved side has no usable nodes, its color is taken from the block the
         // outer join hangs on.
         if (vdg.isNullAccepting(loj) || preservedVar.length == 0)
         {
            BlockExpression preservedBE = getPreservedBE(loj);

            for (Color aColor : allColors)
            {
               if (!aColor.isConstant() && aColor.getBeRoot() == preservedBE)
               {
                  preservedColor = aColor;
                  break;
               }
            }
         }
         else
         {

            // Take the first non-constant color among the preserved nodes.
            for (VDGNode preservedVar2 : preservedVar)
            {
               preservedColor = getColor(preservedVar2);

               if (preservedColor == null || preservedColor.isConstant())
               {
                  preservedColor = null;
                  continue;
               }
               break;
            }
         }

         if (preservedColor != null && AQGUtil.isComplete(loj, preservedColor, nullableColor))
         {
            if (TraceLog.S.wouldTrace())
            {
               TraceLog.S("Create LOJ:" + loj.getID() + " from nullBE#" + nullableBE.getID());
            }
            allDisj = new ArrayList<Disjunction>();
            for (LOFVDGNode lof : vdg.getLof(loj))
            {
               allDisj.add(lof.getDisjunction());
            }

            // The nullable block's color, and its constant colors, are re-rooted onto the
            // preserved color. After that the whole outer join counts as one pushable group.
            colorToUpdate = nullableColor.colorId;
            for (Color aColor : allColors)
            {
               if (aColor.colorId == colorToUpdate)
               {
                  aColor.update(preservedColor.getBeRoot(), preservedColor.colorId);
               }

               else if (aColor.isConstant() && aColor.getBeRoot() == nullableBE)
               {
                  aColor.update(preservedColor.getBeRoot(), preservedColor.colorId);
               }
            }

            AQGUtil.cleanUpAdditionalNodes(nullableBE);

            for (LOFVDGNode lofNode : vdg.getLof(loj))
            {
               setColor(lofNode, preservedColor);
            }

            for (LOEVDGNode loeNode : vdg.getLoe(loj))
            {
               setColor(loeNode, preservedColor);
            }

            coloredLojs.add(loj);
         }
      }

      if (!coloredLojs.isEmpty())
      {
         lojs.removeAll(coloredLojs);
         return true;
      }
      return false;
   }

   /**
    * Check if the wrapper can do the left outer join with the predicates of the given {@link BlockExtension}.
    * 
    * @param checker
    * @param loj
    * @param vdg
    * @return true if the BlockExtension can be pushed, false otherwise
    * @throws LeSelectException
    */
   private static boolean canDoLOJ(CapabilitiesChecker checker, BlockExtension loj, VDG vdg) throws LeSelectException
   {
      List<Disjunction> disjs = new ArrayList<Disjunction>();

      for (LOFVDGNode lof : vdg.getLof(loj))
      {
         disjs.add(lof.getDisjunction());
      }

      if (!checker.canDoLeftOuterJoin(disjs))
      {
         return false;
      }

      return true;
   }

   /**
    * Give the preserved BlockExpression of a given {@link BlockExtension}.
    * 
    * @param loj
    * @return preserved BlockExpression
    * @throws LeSelectException
    */
   protected static BlockExpression getPreservedBE(BlockExtension loj) throws LeSelectException
   {
      VDG vdg = loj.getAQG().getVDG();
      VDGNode[] preservedVar = vdg.getPreservedNodes(loj);

      if (vdg.isNullAccepting(loj) || preservedVar.length == 0)
      {
         AQG aqg = loj.getAQG();
         BlockExpression[] bes = aqg.getBlockExpressions();

         for (int i = 0; i < bes.length; i++)
         {
            BlockExtension[] lojs = aqg.getLinkedLOJ(bes[i]);

            for (int j = 0; j < lojs.length; j++)
            {
               if (lojs[j] == loj)
               {
                  return bes[i];
               }
            }
         }
      }
      else
      {
         // Node type 6 is an outer-join eval node, going by the cast. Its block comes from its
         // incoming variable.
         if (preservedVar[0].getType() == VDGNodeTypes.LOE)
         {
            return ((LOEVDGNode) preservedVar[0]).getIncomingVariableVDGNode().getBlockExpression();
         }
         else
         {
            return ((VariableVDGNode) preservedVar[0]).getBlockExpression();
         }
      }

      // This is reached only when no block links to this outer join.
      throw new LeSelectInternalException("No preserved BE has been found");
   }

   /**
    * Print node information, for Debug purpose
    * 
    * @param vdgNode
    *           - node
    * @return String
    */
   private static String printNode(VDGNode vdgNode)
   {
      String s = "node:" + vdgNode.getID() + "[";
      VDGNode succ;

      if (AQGUtil.getColor(vdgNode) != null)
      {
         s += AQGUtil.getColor(vdgNode) + ",";
      }

      s += "] --- (";

      VDGLink[] links = vdgNode.getIncomingLinks();
      for (int i = 0; i < links.length; i++)
      {
         succ = links[i].getSource();

         s += succ.getID() + "[";
         if (AQGUtil.getColor(succ) != null)
         {
            s += AQGUtil.getColor(succ) + ",";
         }

         s += "], ";
      }

      s += ")";

      return s;
   }
}

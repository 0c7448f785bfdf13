package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.OptimizerParameters;
import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.StarSemiJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsUtility;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.DefaultInferenceRuleCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper.PushOnJDBCWrapperRule;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.DevTrace;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ComputeSemiJoinRule implements InferencePlanRule {

   // -- Inner Classes
   // ----------------------------------------------------

   static final class PushCacheNodesContext {
      /**
       * A null list means no cache node is pushed on cqgNode. This differs from an empty list,
       * which toString prints as nothing instead of "NONE".
       */
      List<CacheNodeContext> cacheNodes = null;
      CQGNode cqgNode = null;

      PushCacheNodesContext(CQGNode cqgNode, List<CacheNodeContext> cacheNodes) {
         this.cqgNode = cqgNode;
         this.cacheNodes = cacheNodes;
      }

      public String toString() {
         StringBuffer sb = new StringBuffer("");

         if (cacheNodes != null) {
            for (CacheNodeContext cacheContext : cacheNodes) {
               sb.append(cacheContext.getCacheNode().getId());
               sb.append(" ");
            }
         }
         else {
            sb.append("NONE ");
         }
         return sb.toString();
      }
   }

   static final class CacheNodeContext {
      CacheNode cacheNode = null;
      /** list of the cache solved variables */
      List<PlanVariable> cacheVariables = null;
      /** list of variables that are reduced by the cache */
      List<PlanVariable> nodeVariables = null;
      /**
       * Kept index-aligned with cacheVariables, one cardinality per cache variable.
       */
      List<Long> cards = new ArrayList<Long>();

      CacheNodeContext(CacheNode cacheNode, List<PlanVariable> cacheVariables, List<PlanVariable> nodeVariables,
            List<Long> cards) {
         this.cacheNode = cacheNode;
         this.cacheVariables = cacheVariables;
         this.nodeVariables = nodeVariables;
         this.cards = cards;
      }

      public CacheNode getCacheNode() {
         return cacheNode;
      }

      public Long getCardinality(PlanVariable cacheVar) {
         // The cardinality list runs parallel to cacheVariables. An unknown variable gives indexOf
         // -1, and get(-1) throws IndexOutOfBoundsException.
         return cards.get(cacheVariables.indexOf(cacheVar));
      }
   }

   /**
    * A leaf of an AQG together with the need-reduction variables that are still worth reducing
    * there. Its natural ordering puts the largest overall transfer cost gain first.
    */
   final static class RequestReductionLeaf implements Comparable<RequestReductionLeaf> {
      CQGNode leaf;
      /** set of NeedReductionVariable (NRV) */
      Set<NeedReductionVariable> reducibles = new TinySet<NeedReductionVariable>();

      public RequestReductionLeaf(CQGNode leaf) {
         this.leaf = leaf;
      }

      public void updateLeaf(CQGNode leaf) {
         this.leaf = leaf;
      }

      /**
       * Returns the overal transfer cost gain :
       * <ul>
       * <li> avg(NRV(1).tcg, ..., NRV(n).tcg) * n with n = number reducibles
       * NRV </li>
       * </ul>
       */
      long computeOveralTcg() {
         // Sums the gains of all reducible variables. This equals the documented avg(tcg) * n,
         // e.g. gains 10, 20 and 30 give 60.
         long res = 0;
         for (NeedReductionVariable rrv : reducibles) {
            res += rrv.getTransferCostGain();
         }
         return res;
      }

      public int compareTo(RequestReductionLeaf arg0) {
         // Sorts leaves by descending overall transfer cost gain, so the highest-gain requester
         // comes first after Arrays.sort. The subtraction of two long sums can overflow when the
         // gains are extreme, which would flip the sign of the result.
         long res = this.computeOveralTcg() - (arg0).computeOveralTcg();
         if (res > 0) {
            return -1;
         }
         else if (res < 0) {
            return 1;
         }
         else {
            return 0;
         }
      }
   }

   /**
    * Represent a solution for a given node. IT has a pivot node and a SJLeaf
    * that represent the leaf that solved reducible variable.
    */
   final static class SolutionForNode {

      List<VariableVDGNode> providerVariables = new ArrayList<VariableVDGNode>();
      List<VariableVDGNode> reducedVariables = new ArrayList<VariableVDGNode>();
      List<PlanVariable> factVars = new ArrayList<PlanVariable>();
      List<Long> cardinalities = new ArrayList<Long>();

      SJNode provider = null;

      SJNode target = null;

      int id = 0;

      SolutionForNode(SJNode provider, SJNode target) {
         this.provider = provider;
         this.target = target;
      }

      int getLinkCount() {
         return providerVariables.size();
      }
   }

   /**
    * Represents a solution for the complete query graph.
    */
   private static class Solution {
      List<CQGNode> solvedRequesters = new ArrayList<CQGNode>();
      /**
       * list of cached leaf that must be inserted onto the tree. It corresponds
       * to the root of the leaves subtree (in case of join or union).
       */
      List<CQGNode> caches = new ArrayList<CQGNode>();
      /** list of variables that must be cached in the cache nodes */
      List<Set<VariableVDGNode>> cacheVars = new ArrayList<Set<VariableVDGNode>>();

      /**
       * Keyed by the reduced (target) leaf, so CQGNode must be comparable in a TreeMap. Each entry
       * lists every provider feeding that leaf.
       */
      Map<CQGNode, List<SolutionForNode>> links = new TreeMap<CQGNode, List<SolutionForNode>>();

      public String toString() {
         StringBuffer sb = new StringBuffer("Solution\n");
         sb.append("Caches:");
         for (CQGNode cache : caches) {
            sb.append(cache.getID()).append(" ");
         }
         sb.append("\nLinks: \n");
         for (CQGNode node : links.keySet()) {
            sb.append("    ");
            sb.append(node.getID()).append("<- ");
            for (SolutionForNode sol : links.get(node)) {
               sb.append(sol.provider.getLeaf().getID()).append("(");
               for (VDGNode var : sol.providerVariables) {
                  sb.append(var.getID()).append(" ");
               }
               sb.append("),");
            }
            sb.append("\n");

         }
         return sb.toString();
      }
   }

   private static StatisticsAnnotation getStatisticsAnnotation(CQGNode node) {
      return (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
   }

   private static NeedReductionAnnotation getNeedReductionAnnotation(CQGNode node) {
      return (NeedReductionAnnotation) node.getAnnotation(CQGAnnotationType.SJ_NEEDREDUCVARS);
   }

   // -- Public Methods
   // -------------------------------------------------------------

   public PlanNode[] activate(PlanNode planNode, InferenceCookie cookie, InferenceEngine inferenceEngine,
         InferenceStrategy inferenceStrategy) throws LeSelectException {

      // Only root nodes reach here, because doesFilter filters on isRoot, and they are assumed to
      // be CQG plan nodes.
      CQG cqg = ((CQGPlanNodeImpl) planNode).getCQG();
      // processNodes always returns true, so the rule always yields a rebuilt CQG node.
      if (processNodes(cqg)) {
         return new PlanNode[] { planNode.getPlanTree().createCQGNode(cqg) };
      }

      return null;
   }

   public InferenceCookie doesFilter(PlanNode planNode) throws LeSelectException {
      // The rule fires once per plan, at the root, and only when semijoins are enabled in the
      // optimizer parameters.
      if (planNode.isRoot() && (planNode.getPlanTree().getOptimizerParameters().isActivateSemiJoin())) {
         return new DefaultInferenceRuleCookie();
      }
      return null;
   }

   public String getName() {
      return this.getClass().getSimpleName();
   }

   // -- Private Methods
   // ----------------------------------------------------------

   private boolean processNodes(CQG cqg) throws LeSelectException {

      // Computes the reducibles variables (joinvariables)
      TopDownAnnotationBuilder<ReducibleAnnotation> builderTopDown = new TopDownAnnotationBuilder<ReducibleAnnotation>(
            new JoinVariablesComputer());
      // The order matters. Join variables must be annotated top-down before useless ones are
      // pruned bottom-up, and the maximal reduction and need-reduction annotations read the
      // results of those passes.
      builderTopDown.buildAnnotationFrom(cqg.getRoot(), (List) null);

      // Eliminates the 'useless' reducible variables
      BottomUpAnnotationBuilder<ReducibleAnnotation> builderBottomUp = new BottomUpAnnotationBuilder<ReducibleAnnotation>(
            new EliminateUselessReducibleComputer());
      builderBottomUp.buildAnnotationFor(cqg.getRoot());

      builderTopDown = new TopDownAnnotationBuilder<ReducibleAnnotation>(new ComputeMaximalReduction());
      builderTopDown.buildAnnotationFrom(cqg.getRoot(), (List) null);

      List<CQGNode> localizedSubplans = CQGUtil.getLocalizedSubplans(cqg);
      Map<Localization, SemiJoinParameters> semiJoinParams = new HashMap<Localization, SemiJoinParameters>();

      OptimizerParameters params = cqg.getPlanTree().getOptimizerParameters();

      // One SemiJoinParameters per localization. Every localized subplan currently gets the same
      // global minimum cardinality and reduction factor, and a later subplan with the same
      // localization overwrites the earlier entry.
      for (CQGNode node : localizedSubplans) {
         semiJoinParams.put(node.getLocalization(), new SemiJoinParameters(params.getSjMinCard(), params
               .getSjReductionFactor()));
      }

      BottomUpAnnotationBuilder<NeedReductionAnnotation> nrBuilderBottomUp = new BottomUpAnnotationBuilder<NeedReductionAnnotation>(
            new ComputeNeedReduction(semiJoinParams));
      nrBuilderBottomUp.buildAnnotationFor(cqg.getRoot());

      List<PushCacheNodesContext> rootContext = new ArrayList<PushCacheNodesContext>();

      // The root starts with no cache nodes to push. A null list is the "nothing pushed" marker.
      rootContext.add(new PushCacheNodesContext(cqg.getRoot(), null));

      pushCacheNodes(cqg, rootContext);

      return true;
   }

   private static void pushCacheNodes(CQG cqg, List<PushCacheNodesContext> contexts) throws LeSelectException {

      // Breadth-first worklist. Children found below are appended and processed in later
      // iterations of this same loop.
      while (!contexts.isEmpty()) {

         PushCacheNodesContext context = contexts.remove(0);

         /**
          * Saves cqgNode for further usage
          */
         CQGNode node = context.cqgNode;
         List<CacheNodeContext> cacheNodes = context.cacheNodes;
         if (TraceLog.S.wouldTrace()) {
            TraceLog.S("PushCacheNode(s) " + context.toString() + "under the cqggode #" + node.getID() + " of type "
                  + CQGNodeType.getType(node) + " on localization " + node.getLocalization());
         }

         /* CQG node already optimized */
         if (node.isOptimized()) {
            if (TraceLog.S.wouldTrace()) {
               TraceLog.S("Skip optimized: " + node.getID());
            }
            continue;
         }

         /* if cqgNode is non local add a semijoin on the star semijoin node */
         if (!node.getLocalization().isLocal()) {
            if (cacheNodes != null) {
               StarSemiJoinNode starSJNode = createStarSemiJoin(cqg, node);
               StatisticsAnnotation statistics = getStatisticsAnnotation(node);
               long reductionFactor = (long) cqg.getPlanTree().getOptimizerParameters().getSjReductionFactor();
               /**
                * adds a semi join predicate for each cache node
                */
               {
                  PlanTree planTree = cqg.getPlanTree();
                  for (CacheNodeContext cc : cacheNodes) {
                     List<PlanCacheReferenceVariable> refVars = new ArrayList<PlanCacheReferenceVariable>();
                     List<Long> distincts = new ArrayList<Long>(cc.nodeVariables.size());
                     // nodeVariables and cacheVariables are parallel, so index i pairs a reduced
                     // column with the cache column that reduces it.
                     for (int i = 0; i < cc.nodeVariables.size(); i++) {
                        PlanVariable var = cc.nodeVariables.get(i);
                        PlanVariable cacheVar = cc.cacheVariables.get(i);
                        // Distinct counts come from the node's statistics before the semijoin.
                        // They bound the dimensional distinct values allowed through the semijoin.
                        distincts.add(Long.valueOf(statistics.getNbOfDistinctValues(var)));
                        PlanCacheReferenceVariable refVar = planTree.createCacheReferenceVariable(cacheVar);
                        refVars.add(refVar);
                     }
                     CacheReferenceNodeImpl refCacheNode = new CacheReferenceNodeImpl(cc.getCacheNode(), refVars);
                     List<PlanCacheReferenceVariable> dimVars = new ArrayList<PlanCacheReferenceVariable>();
                     dimVars.addAll(refVars);
                     long maxDimDistValues = StatisticsUtility.getMaxDimensionalDistinctValues(reductionFactor,
                           distincts);
                     // addSemiJoin takes an int bound, so a larger long estimate is clamped to
                     // Integer.MAX_VALUE instead of being truncated.
                     starSJNode
                           .addSemiJoin(refCacheNode, cc.nodeVariables, dimVars, maxDimDistValues > Integer.MAX_VALUE ? Integer.MAX_VALUE
                              : (int) maxDimDistValues);
                  }

               }
            }
         }
         else {
            // type 0 is an AQG node
            if (node.getType() == CQGNode.AQG) {

               Map<CQGNode, List<CacheNodeContext>> aqgCaches = generateSJOnAQG((CQGImpl) cqg, (AQGCQGNodeImpl) node,
                     context);
               for (CQGNode child : aqgCaches.keySet()) {
                  contexts.add(new PushCacheNodesContext(child, aqgCaches.get(child)));
               }

            }
            else {
               contexts.addAll(pushOnChildren(node, context));
            }
         }
      }
   }

   /**
    * given a non local fact table, create a star semi join on it
    * 
    * <pre>
    *  insert a semijoin below the reducible cqg node (e.g. the top of
    *    the first cqg tree under the reducible cqg node).
    * </pre>
    * 
    * @param fact
    */
   private static StarSemiJoinNode createStarSemiJoin(CQG cqg, CQGNode fact) throws LeSelectException {
      // The star semijoin is inserted directly above the fact node, so every cache semijoin later
      // added to it filters that node's output.
      StarSemiJoinNode starSemiJoin = cqg.getPlanTree().createStarSemiJoinNode();
      CQGNode newNode = ((CQGImpl) cqg).createCQGNode(starSemiJoin);
      CQGUtil.insertUpon(fact, newNode);
      return starSemiJoin;
   }

   /**
    * Pushes cache Nodes on child.
    */
   private static List<PushCacheNodesContext> pushOnChildren(CQGNode node, PushCacheNodesContext nodeContext) {
      List<PushCacheNodesContext> result = new ArrayList<PushCacheNodesContext>();
      List<CQGNode> children = node.getSubNodes();

      // Across a union, a cache can reach child i only through the i-th column of the union's set
      // variable that matches each reduced variable.
      if (CQGNodeType.getType(node) == CQGNodeType.UNION) {
         /*
          * for the union nose, for each child we must create the list of cache
          * nodes that can be pushed (list of variables)
          */
         UnionNode unionNode = (UnionNode) ((PlanNodeCQGNodeImpl) node).getPlanNode();
         for (int i = 0; i < children.size(); i++) {
            CQGNode child = children.get(i);
            List<CacheNodeContext> pushedCacheNodes = new ArrayList<CacheNodeContext>();
            NeedReductionAnnotation annotation = (NeedReductionAnnotation) child
                  .getAnnotation(CQGAnnotationType.SJ_NEEDREDUCVARS);
            /*
             * A child node could be pushed only when its reduction variables
             * list is not empty
             */
            if (!annotation.getVariables().isEmpty() && (nodeContext.cacheNodes != null)) {
               for (CacheNodeContext context : nodeContext.cacheNodes) {
                  List<PlanVariable> nodeVars = context.nodeVariables;
                  List<PlanVariable> childReducedVars = new ArrayList<PlanVariable>();
                  List<Long> cardinalities = new ArrayList<Long>();

                  for (PlanVariable nodeVar : nodeVars) {
                     // Get the associated columns for this cache node
                     PlanSetVariable setVar = unionNode.getEqualVariable(nodeVar);
                     if (setVar != null) {
                        // getVariables()[i] assumes the set variable lists its columns in the same
                        // order as the union's children.
                        childReducedVars.add(setVar.getVariables()[i]);
                        // The cardinality is looked up through the cache variable paired with
                        // nodeVar, keeping the per-child lists aligned.
                        cardinalities.add(context.getCardinality(context.cacheVariables.get(nodeVars.indexOf(nodeVar))));
                     }
                     else {
                        if (DevTrace.DEBUG.wouldTrace()) {
                           DevTrace.Debug("Unable to find a equivalence of " + nodeVar
                                 + " in the list of set variables of the union " + unionNode);
                        }
                     }
                  }

                  /*
                   * The cache node will be pushed only if its corresponding
                   * columns for this child are also reduced by the semijoin
                   * (if their is no goal)
                   * 
                   * But in the case of AQG child an extended version of ACG is
                   * build and the pushability of cache nodes is handled in a
                   * different way.
                   */
                  Set<PlanVariable> nrVars = annotation.getPlanVariables();
                  // The cache is pushed only if every mapped column is also a need-reduction
                  // variable of the child. Otherwise it is dropped for that child. An empty
                  // mapping passes trivially and pushes a cache with no columns.
                  if (nrVars.containsAll(childReducedVars)) {
                     pushedCacheNodes.add(new CacheNodeContext(context.cacheNode, context.cacheVariables,
                           childReducedVars, cardinalities));
                  }
                  else {
                     if (nrVars.size() > 0) {
                        // TODO must implement the case when some needreducvars
                        // could be pushed variables
                     }
                  }
               }
               // An empty list here means no cache qualified. It is still passed down as non-null,
               // unlike the null case below.
               result.add(new PushCacheNodesContext(child, pushedCacheNodes));
            }
            else {
               result.add(new PushCacheNodesContext(child, null));
            }
         }
      }
      else {
         /** Push-on the child for them */
         for (CQGNode child : children) {
            // Non-union nodes share the parent's cache list unchanged across all children.
            result.add(new PushCacheNodesContext(child, nodeContext.cacheNodes));
         }
      }
      return result;
   }

   private static Map<CQGNode, List<CacheNodeContext>> generateSJOnAQG(CQGImpl cqg, AQGCQGNodeImpl aqgNode,
         PushCacheNodesContext nodeContext) throws LeSelectException {

      AQG aqg = aqgNode.getAQG();
      CQGNode[] children = aqg.getLeaves();
      // Every leaf starts mapped to null, meaning no cache. The returned map has one entry per AQG
      // leaf.
      Map<CQGNode, List<CacheNodeContext>> childrenSolutions = new TreeMap<CQGNode, List<CacheNodeContext>>();

      for (CQGNode leaf : aqg.getLeaves()) {
         childrenSolutions.put(leaf, null);
      }
      EquivalenceManager<VariableVDGNode> eqManager = aqg.getVDG().buildEquivalenceManager();

      // get Statistics
      Map<CQGNode, StatisticsAnnotation> childrenStat = new TreeMap<CQGNode, StatisticsAnnotation>();
      List<PlanVariable> askStatVars = new ArrayList<PlanVariable>();
      for (CQGNode child : children) {
         // Statistics are copied so the semijoin updates made below never alter the leaves' own
         // annotations.
         childrenStat.put(child, new StatisticsAnnotation(getStatisticsAnnotation(child)));
         for (NeedReductionVariable nrv : getNeedReductionAnnotation(child).getVariables()) {
            askStatVars.add(nrv.getReducibleVariable().getOutputVar());
         }
      }

      // Get statistics for filter and lof in order to have a better estimation
      for (FVDGNode fNode : aqg.getVDG().getFilters()) {
         if (fNode.isSimpleVariableEquality()) {
            askStatVars.addAll(fNode.getDisjunction().getVariables());
         }
      }

      for (LOFVDGNode lofNode : aqg.getVDG().getLof()) {
         if (lofNode.isSimpleVariableEqualityOnBothSides()) {
            askStatVars.addAll(lofNode.getDisjunction().getVariables());
         }
      }

      List<PlanVariable> solvedRRV = new ArrayList<PlanVariable>();
      /* 
       * Generates the 'cache' nodes
       */
      if (nodeContext.cacheNodes != null) {
         for (CacheNodeContext cacheContext : nodeContext.cacheNodes) {
            List<PlanVariable> aqgVars = cacheContext.nodeVariables;

            Map<CQGNode, Map<VariableVDGNode, PlanVariable>> childCacheInfo = new TreeMap<CQGNode, Map<VariableVDGNode, PlanVariable>>();

            for (PlanVariable var : aqgVars) {

               // -- get the variable Vertex of this variable
               VariableVDGNode cacheVDGNode = aqg.getVDG().getVariable(var);
               // -- get the equivalence class of this variable
               EquivalenceClass<VariableVDGNode> eqClass = eqManager.getEquivalenceClass(cacheVDGNode);

               for (VariableVDGNode vdgVar : eqClass.getElements()) {
                  // -- check if the node is an AQG leaf variable (type 1)
                  if (vdgVar.getType() == VDGNodeTypes.V) {
                     CQGNode child = ((VVDGNode) vdgVar).getAQGLeaf();
                     Map<VariableVDGNode, PlanVariable> cacheToReduced = childCacheInfo.get(child);
                     if (cacheToReduced == null) {
                        cacheToReduced = new TreeMap<VariableVDGNode, PlanVariable>();
                        childCacheInfo.put(child, cacheToReduced);
                     }
                     // The same cache variable may map to several leaf variables of one child.
                     // Each is keyed separately in the TreeMap.
                     cacheToReduced.put(vdgVar, cacheContext.cacheVariables.get(aqgVars.indexOf(var)));
                  }
               }
            }

            // -- cache history
            for (CQGNode child : childCacheInfo.keySet()) {
               List<CacheNodeContext> cacheNodes = childrenSolutions.get(child);
               if (cacheNodes == null) {
                  cacheNodes = new ArrayList<CacheNodeContext>();
                  childrenSolutions.put(child, cacheNodes);
               }
               List<PlanVariable> cacheVars = new ArrayList<PlanVariable>();
               List<PlanVariable> nodeVars = new ArrayList<PlanVariable>();
               Map<VariableVDGNode, PlanVariable> cacheToReduced = childCacheInfo.get(child);
               List<Long> cardinalities = new ArrayList<Long>();
               for (VariableVDGNode leafVDgVar : cacheToReduced.keySet()) {
                  PlanVariable cacheVar = cacheToReduced.get(leafVDgVar);
                  PlanVariable nodeVar = leafVDgVar.getPlanVariable();
                  cacheVars.add(cacheVar);
                  nodeVars.add(nodeVar);
                  cardinalities.add(cacheContext.getCardinality(cacheVar));
               }
               TraceLog.S("BFact vars " + nodeVars + ", dimVars " + cacheVars);
               cacheNodes.add(new CacheNodeContext(cacheContext.cacheNode, cacheVars, nodeVars, cardinalities));

               // -- update the statistics
               StatisticsAnnotation childUpdateStatistics = StatisticsUtility.computeSemiJoinEffect(childrenStat
                     .get(child), nodeVars, cardinalities);
               childrenStat.put(child, childUpdateStatistics);
               // Variables already reduced by an incoming cache are excluded from the in-AQG
               // reduction search below.
               solvedRRV.addAll(nodeVars);
               if (TraceLog.S.wouldTrace()) {
                  TraceLog.S("Push Cache node for child " + child.getID() + ", there are " + nodeVars.size()
                        + " columns");
               }
            }
         }
      }

      // Generates the statistics of the new node aqnNode
      StatisticsAnnotation aqnStat = StatisticsUtility.computeAQGStatisticsAnnotation(aqgNode, childrenStat,
            askStatVars);

      // get statistics on each leaf
      List<RequestReductionLeaf> rrLeaves = new ArrayList<RequestReductionLeaf>();

      for (CQGNode leaf : children) {

         NeedReductionAnnotation annotation = getNeedReductionAnnotation(leaf);
         RequestReductionLeaf rrl = null;

         for (NeedReductionVariable nrv : annotation.getVariables()) {

            PlanVariable var = nrv.getReducibleVariable().getOutputVar();
            if (solvedRRV.contains(var)) {
               continue;
            }
            // A variable is requested only when the AQG output has fewer distinct values than the
            // leaf. For example, a leaf with 1000 distinct values against an output of 200 can be
            // reduced, while an output of 1000 cannot.
            long inCard = childrenStat.get(leaf).getNbOfDistinctValues(var);
            long outCard = aqnStat.getNbOfDistinctValues(var);
            if (outCard < inCard) {
               if (rrl == null) {
                  rrl = new RequestReductionLeaf(leaf);
                  rrLeaves.add(rrl);
               }
               rrl.reducibles.add(nrv);
            }
            else {
               if (TraceLog.S.wouldTrace()) {
                  TraceLog.S("Var cannot be solved in the AQG: " + nrv
                        + " because reducer cardinality (" + inCard + ") more than reducee's cardinality ("
                        + outCard + ")");
               }
            }
         }
         if (rrl != null) {
            if (TraceLog.S.wouldTrace()) {

               TraceLog.S("Found reducible: " + leaf.getID() + " " + " with NRVs " + rrl.reducibles);
            }
         }
      }

      // Leaves that stay unresolved are left without an extra semijoin. Only childrenSolutions is
      // returned.
      rrLeaves = reduceLeaves(aqg, rrLeaves, eqManager, aqnStat, childrenStat, aqgNode, cqg,
            childrenSolutions);

      return childrenSolutions;
   }

   /*
    * functions to enumerate a solution for reduction
    */
   /**
    * assume that all equivalence clases of aqg are resolved
    * 
    * @param aqg
    * @param rrLeaves
    * @param eqManager
    * @param aqnStat
    */
   private static List<RequestReductionLeaf> reduceLeaves(AQG aqg, List<RequestReductionLeaf> rrLeaves,
         EquivalenceManager<VariableVDGNode> eqManager, StatisticsAnnotation aqnStat,
         Map<CQGNode, StatisticsAnnotation> childrenStat, AQGCQGNodeImpl aqgNode, CQGImpl cqg,
         Map<CQGNode, List<CacheNodeContext>> childrenSolutions) throws LeSelectException {

      RequestReductionLeaf[] rrlArray = new RequestReductionLeaf[rrLeaves.size()];
      rrLeaves.toArray(rrlArray);

      // sort requesting leaves
      Arrays.sort(rrlArray);

      RequestReductionLeaf[] pendingRRL = rrlArray.clone();

      List<RequestReductionLeaf> unresolvedRRL = new ArrayList<RequestReductionLeaf>();

      // Each iteration resolves at least one pending leaf or drops one, because
      // compactRequestReductionLeaves throws if none was removed. This guarantees the loop ends.
      while (pendingRRL.length > 0) {

         // Refresh equivalence classes
         eqManager = aqg.getVDG().buildEquivalenceManager();

         // Tries to compute a matching in the connectivity graph
         SJGraph graph = constructConnectivityGraph(aqnStat, childrenStat, pendingRRL, aqg
               .getVDG(), eqManager, true);
         if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Connectivity graph (max strategy)" + graph);
         }

         if (graph.getProviderNodes().isEmpty()) {
            graph = constructConnectivityGraph(aqnStat, childrenStat, pendingRRL, aqg.getVDG(),
                  eqManager, false);
            if (TraceLog.S.wouldTrace()) {
               TraceLog.S("Connectivity graph (optimal strategy)" + graph);
            }
         }

         Set<SJNode> reducibles = graph.getProviderNodes();
         if (reducibles.isEmpty()) {
            if (TraceLog.S.wouldTrace()) {
               TraceLog.S("Droping a reducible " + pendingRRL[pendingRRL.length - 1].leaf.getID());
            }
            unresolvedRRL.add(pendingRRL[pendingRRL.length - 1]);
            pendingRRL[pendingRRL.length - 1] = null;
            pendingRRL = compactRequestReductionLeaves(pendingRRL);
            continue;
         }

         // -- Generates the new caches

         // generates the solution
         Solution solution = computeSolutions(aqg, graph, pendingRRL, childrenStat);

         // -- map the solution cache nodes with CQG nodes
         Map<CQGNode, CQGNode> cacheCorrespondence = new TreeMap<CQGNode, CQGNode>();

         if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Solution for connectivity graph " + solution);
         }

         TinySet<CQGNode> allCacheLeaves = new TinySet<CQGNode>();

         for (CQGNode cacheHead : solution.caches) {

            List<CQGNode> cacheLeaves = new ArrayList<CQGNode>();
            List<CQGNode> leavesToProcess = new ArrayList<CQGNode>();
            leavesToProcess.add(cacheHead);
            // Collects the leaves that make up a cache. It follows provider links back from the
            // cache head and stops at leaves already cached, whose cache node is used instead, and
            // at solved requesters.
            while (!leavesToProcess.isEmpty()) {
               CQGNode current = leavesToProcess.remove(0);
               // -- check if already a cache or a solved requesters
               CQGNode cache = cacheCorrespondence.get(current);
               if (cache != null) {
                  cacheLeaves.add(cache);
                  continue;
               }
               boolean isRequester = solution.solvedRequesters.contains(current);

               cacheLeaves.add(current);
               if (!isRequester) {
                  List<SolutionForNode> pSol = solution.links.get(current);
                  if (pSol != null) {
                     for (SolutionForNode sol : pSol) {
                        leavesToProcess.add(sol.provider.getLeaf());
                     }
                  }
               }
            }
            allCacheLeaves.addAll(cacheLeaves);
            // -- construct the datasource cache for the solution link
            List<CQGNode> cachedAQGs = PushOnJDBCWrapperRule.pushOnJDBCWrapper(cqg, aqgNode,
                  cacheLeaves, aqgNode.getLocalization(), true);
            // If the push-on splits into more than one AQG, the cache cannot be built on one
            // source. All still-pending leaves are abandoned at this point, and only the
            // previously unresolved ones are returned.
            if (cachedAQGs.size() != 1) {
               /*
                * Push-on was refused then AQG was created on each leaf Then
                * there is no solution for cache cacheLeaves from the current
                * aqg solution
                */
               return unresolvedRRL;
            }
            CQGNode cacheAQG = cachedAQGs.get(0);

            // -- Adds a cache node upon the pushed cache leaves
            Set<VariableVDGNode> cacheVDGVars = solution.cacheVars.remove(0);
            List<PlanVariable> cacheVars = new ArrayList<PlanVariable>();
            for (VariableVDGNode vdgNode : cacheVDGVars) {
               cacheVars.add(vdgNode.getPlanVariable());
            }

            if (TraceLog.S.wouldTrace()) {
               TraceLog.S("Constructing cache " + cacheHead.getID() + " that has " + cacheLeaves.size()
                     + " leaf(es) and the cache variables " + cacheVars);
            }
            // -- Creates the cache
            if ((CQGNodeType.getType(cacheHead) == CQGNodeType.CACHE) && (cacheHead == cacheAQG)) {
               // the cache already exits just map it
               cacheCorrespondence.put(cacheHead, cacheHead);
            }
            else {
               CacheNode cachePlanNode = cqg.getPlanTree().createCacheNode(cacheVars);
               CQGNode cacheNodeCQGNode = cqg.createCQGNode(cachePlanNode);
               CQGUtil.insertUpon(cacheAQG, cacheNodeCQGNode);
               // -- Maps this provider node with its corresponding cache
               // provider
               cacheCorrespondence.put(cacheHead, cacheNodeCQGNode);
            }
         }

         // -- Generates the semi joins
         for (int i = 0; i < pendingRRL.length; i++) {
            // For each requestor leaf set the semijoins
            RequestReductionLeaf rLeaf = pendingRRL[i];
            List<SolutionForNode> solutions = solution.links.get(rLeaf.leaf);
            // A leaf gets semijoins only if it is both linked and marked solved. A linked leaf
            // that is still partly unsolved stays pending.
            if ((solutions != null) && (solution.solvedRequesters.contains(rLeaf.leaf))) {
               // Set the semi joins
               pendingRRL[i] = null;
               List<PlanVariable> factVars = new ArrayList<PlanVariable>();
               List<Long> cardinalities = new ArrayList<Long>();

               List<CacheNodeContext> cacheNodes = childrenSolutions.get(rLeaf.leaf);
               if (cacheNodes == null) {
                  cacheNodes = new ArrayList<CacheNodeContext>();
                  childrenSolutions.put(rLeaf.leaf, cacheNodes);
               }
               for (SolutionForNode sol : solutions) {
                  // Every provider in a solved requester's links is assumed to be a cache head
                  // mapped above. Otherwise get returns null and the cast fails.
                  CacheNode cacheNode = (CacheNode) ((PlanNodeCQGNodeImpl) cacheCorrespondence
                        .get(sol.provider.getLeaf())).getPlanNode();

                  cacheNodes.add(generateSemiJoin(cacheNode, sol));
                  factVars.addAll(sol.factVars);
                  cardinalities.addAll(sol.cardinalities);
               }
               // -- Update the statistics for this leaf
               StatisticsAnnotation oldStat = childrenStat.get(rLeaf.leaf);
               StatisticsAnnotation newStat = StatisticsUtility.computeSemiJoinEffect(oldStat, factVars, cardinalities);
               childrenStat.put(rLeaf.leaf, newStat);
            }
            else if (allCacheLeaves.contains(rLeaf.leaf)) {
               unresolvedRRL.add(pendingRRL[i]);
               pendingRRL[i] = null;
            }
         }
         // removes resolved nodes
         pendingRRL = compactRequestReductionLeaves(pendingRRL);

         /*
          * updates remaining leaves because new cache nodes have been created.
          * Semi joins can be push-on these created cache node.
          */
         for (CQGNode cacheHead : solution.caches) {

            CQGNode newNode = cacheCorrespondence.get(cacheHead);
            for (RequestReductionLeaf rrLeaf : pendingRRL) {
               // A pending requester that became a cache head now sits under a new cache node. Its
               // entry, and its statistics key, are moved to that node.
               if (cacheHead.equals(rrLeaf.leaf)) {
                  rrLeaf.updateLeaf(newNode);
                  break;
               }
            }
            StatisticsAnnotation stat = childrenStat.remove(cacheHead);
            childrenStat.put(newNode, stat);
         }
      }

      return unresolvedRRL;
   }

   /**
    * Returns the non null entries of the given array; throws if no entry has
    * been resolved (set to null).
    * 
    * @param rrlArray
    */
   private static RequestReductionLeaf[] compactRequestReductionLeaves(RequestReductionLeaf[] rrlArray)
         throws LeSelectInternalException {

      RequestReductionLeaf[] compacted = null;
      int left = 0;
      for (int i = 0; i < rrlArray.length; i++) {
         if (rrlArray[i] != null) {
            left++;
         }
      }
      // An unchanged length means no slot was cleared, which would make the calling loop repeat
      // with the same input.
      if (left == rrlArray.length) {
         throw new LeSelectInternalException("No resolved leaf");
      }

      compacted = new RequestReductionLeaf[left];
      int current = 0;
      for (int i = 0; i < rrlArray.length; i++) {
         if (rrlArray[i] != null) {
            compacted[current++] = rrlArray[i];
         }
      }

      return compacted;
   }

   /**
    * Check if the given {@link CQGNode node} was previously identified as a
    * requester. Optionally if the given list of {@link VariableVDGNode node} is
    * not null check that the column that were requested for this node have bee
    * solved.
    * <p>
    * 
    * @param rrlArray
    * @param leaf
    * @param list
    */
   private static boolean isLeafRequester(RequestReductionLeaf[] rrlArray, CQGNode leaf, List<VariableVDGNode> list) {
      // We are looking for the corresponding RequestReductionLeaf
      int index = -1;
      // The requester is found by leaf identity. Null slots left by earlier resolutions are
      // skipped.
      for (int i = 0; i < rrlArray.length; i++) {
         if ((rrlArray[i] != null) && (rrlArray[i].leaf.equals(leaf))) {
            index = i;
            break;
         }
      }
      if (index == -1) {
         return false;
      }
      // check if in a certain list of variable vdg node all nodes have been
      // processed
      if (list != null) {
         // get normal variable from the leaf reducible
         List<PlanVariable> nrvVars = new ArrayList<PlanVariable>();
         for (NeedReductionVariable nrv : rrlArray[index].reducibles) {
            nrvVars.add(nrv.getReducibleVariable().getOutputVar());
         }
         // fail if some variables requests have not been processed
         for (VDGNode vdgNode : list) {
            if (!nrvVars.contains(((VariableVDGNode) vdgNode).getPlanVariable())) {
               return false;
            }
         }
      }
      return true;
   }

   private static CacheNodeContext generateSemiJoin(CacheNode cacheNode, SolutionForNode semiJoin)
         throws LeSelectException {

      /**
       * Builds the list of plan variables reduced and their corresponding cache
       * variables
       */
      List<PlanVariable> reducibleVars = new ArrayList<PlanVariable>();
      List<PlanVariable> cacheVars = new ArrayList<PlanVariable>();

      // providerVariables and reducedVariables are index-aligned. The cardinality list is shared
      // with the solution, not copied.
      for (int i = 0; i < semiJoin.getLinkCount(); i++) {
         reducibleVars.add((semiJoin.reducedVariables.get(i)).getPlanVariable());
         cacheVars.add(semiJoin.providerVariables.get(i).getPlanVariable());
      }
      if (TraceLog.S.wouldTrace()) {
         TraceLog.S("AQG Create semijoin factVars " + reducibleVars + ", dimVars " + cacheVars);
      }
      return new CacheNodeContext(cacheNode, cacheVars, reducibleVars, semiJoin.cardinalities);

   }

   /**
    * Construct the connectivity graph
    * 
    * @param aqnStat
    * @param leafStat
    * @param inputRRL
    * @param vdg
    * @param eqManager
    * @param optimal
    * @return
    */
   private static SJGraph constructConnectivityGraph(StatisticsAnnotation aqnStat,
         Map<CQGNode, StatisticsAnnotation> leafStat, RequestReductionLeaf[] inputRRL, VDG vdg,
         EquivalenceManager<VariableVDGNode> eqManager, boolean optimal) throws LeSelectException {

      SJGraph graph = new SJGraph();
      List<SJNode> requestReductionLeaves = new ArrayList<SJNode>();

      // -- Initializes the graph
      for (RequestReductionLeaf rrf : inputRRL) {
         // -- For each leaf in the array creates a node and the links from and
         // to the RR variables
         SJNode requester = new SJNode(rrf.leaf);
         // Requesters seed a worklist that then grows with intermediate leaves. Those leaves must
         // themselves be reduced before they can provide enough reduction.
         requestReductionLeaves.add(requester);
         for (NeedReductionVariable nrv : rrf.reducibles) {
            // -- Get the variable of the NR variable
            PlanVariable var = nrv.getReducibleVariable().getOutputVar();

            // -- Retrieves the request card
            long requestCard;
            // Optimal mode asks for the tighter optimal cardinality. Otherwise it asks for the
            // looser maximum profitable one.
            if (optimal) {
               requestCard = nrv.getOptimalReducedCard();
            }
            else {
               requestCard = nrv.getMaxProfitableReducedCard();
            }

            RRV rrv = new RRV(vdg.getVDGNode(var), requestCard, leafStat.get(rrf.leaf)
                  .getNbOfDistinctValues(var));
            (requester.getReducibles()).add(rrv);
         }
         if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Requester " + requester.getLeaf().getID() + " has " + requester.getReducibles().size()
                  + " NRV, tcg=" + rrf.computeOveralTcg());
         }
      }

      // -- Adds the provider nodes
      while (!requestReductionLeaves.isEmpty()) {
         SJNode currentLeaf = requestReductionLeaves.remove(0);
         // -- Adds the node to the graph
         graph.addNode(currentLeaf);
         if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Search solutions for reducible " + currentLeaf.getLeaf().getID());

         }

         // -- check if the node is in the initial list
         // -- This will be could be needed to decide if we have to extend the
         // -- equivalence class or not (NP-complexity)
         boolean canExtendByLOJ = false;
         for (RequestReductionLeaf rrl : inputRRL) {
            if (rrl.leaf.equals(currentLeaf.getLeaf())) {
               canExtendByLOJ = true;
               break;
            }
         }

         // -- Get all available solutions for reducible
         for (RRV rrv : currentLeaf.getReducibles()) {
            Set<VVDGNode> solutions = getExtendedEquivalenceClass(rrv.getVar(), eqManager, vdg, canExtendByLOJ);
            if (TraceLog.S.wouldTrace()) {
               TraceLog.S("Search provider(s) for reducible " + rrv + ", there are " + solutions.size()
                     + " possible providers");
            }
            for (VVDGNode var : solutions) {
               PV newPv = null;
               boolean searchMoreReducers = false;
               CQGNode leaf = var.getAQGLeaf();
               SJNode cLeaf = graph.getNode(leaf);
               if (cLeaf == null) {
                  cLeaf = graph.getNode(requestReductionLeaves, leaf);
               }
               if (cLeaf != null) {
                  // A leaf contain an existing solution
                  // -- First check if an equal or extended solution is in the
                  // level
                  newPv = graph.getPV(var);
                  if (newPv == null) {
                     // -- Check if searching for an extended solution is
                     // necessary (graph.getRRV(cLeaf, var) != null then
                     // an extended solution does not exist in the graph
                     // then
                     // search)
                     RRV alreadyRRV = graph.getRRV(cLeaf, var);
                     if (alreadyRRV != null) {
                        // -- check if there are available solutions
                        Set<PV> pvs = graph.getProviders(alreadyRRV);
                        // A leaf's RRV with no providers of its own can instead act as a provider
                        // for this variable. Its remaining RRVs become forward links from the new
                        // PV.
                        if (pvs.size() == 0) {
                           // -- Transforms the RRV in a PV node
                           cLeaf.getReducibles().remove(alreadyRRV);
                           newPv = new PV(var, leafStat.get(leaf).getNbOfDistinctValues(var
                                 .getPlanVariable()));
                           if (TraceLog.S.wouldTrace()) {
                              TraceLog.S("Transform RRV in PV " + newPv + ", the leaf is "
                                    + cLeaf.getLeaf().getID());
                           }
                           // new leaf has been connected
                           // -- remove old links
                           graph.removeFLinks(alreadyRRV);
                           // -- add new links
                           for (RRV oldrrv : cLeaf.getReducibles()) {
                              double fanout = StatisticsUtility.getEstimatedFanout(aqnStat
                                    .getNbOfDistinctValues(oldrrv.getVar().getPlanVariable()), aqnStat
                                    .getNbOfDistinctValues(newPv.getVar().getPlanVariable()), (leafStat
                                    .get(currentLeaf.getLeaf())).getCardinality().longValue());
                              graph.addFLink(newPv, oldrrv, fanout);
                              if (TraceLog.S.wouldTrace()) {
                                 TraceLog.S("Add link from new PV " + newPv + " to old RRV " + oldrrv);
                              }
                           }

                           // -- if the new node is not connected to other node then search for
                           // reducer
                           if (cLeaf.getReducibles().size() == 0) {
                              if (TraceLog.S.wouldTrace()) {
                                 TraceLog.S("New PV " + newPv + " (ex-RRV) does " + "not connect to any other RRV");
                              }
                              searchMoreReducers = true;
                           }
                        }
                        else {
                           // -- there are solutions then ignore this solution
                           if (TraceLog.S.wouldTrace()) {

                              TraceLog.S("There is already a RRV " + alreadyRRV + " with providers ");
                           }
                        }
                     }
                     else {
                        // -- Create the new provider node
                        newPv = new PV(var, leafStat.get(leaf).getNbOfDistinctValues(var.getPlanVariable()));
                        if (TraceLog.S.wouldTrace()) {
                           TraceLog.S("New PV " + newPv + " from an " + " already connected leaf "
                                 + leaf.getID());
                        }
                        searchMoreReducers = true;
                     }
                  }
                  else {
                     if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Re-use already PV  from an  already connected leaf " + leaf.getID());
                     }
                  }
               }
               else {

                  // -- We need a new link and a new Leaf
                  newPv = new PV(var, leafStat.get(leaf).getNbOfDistinctValues(var.getPlanVariable()));
                  if (TraceLog.S.wouldTrace()) {
                     TraceLog.S("New PV " + newPv + " from newly connected leaf " + leaf.getID());
                  }
               }
               // A leaf not yet in the graph always gets its reductions searched, because it might
               // need to be reduced itself before it can reduce rrv.
               if (cLeaf == null) {
                  cLeaf = new SJNode(leaf);
                  searchMoreReducers = true;

               }
               // -- Add a R link
               if (newPv != null) {
                  // -- Add node
                  graph.addNode(cLeaf);
                  cLeaf.getProviders().add(newPv);
                  // - Add a reducer link
                  graph.addRLink(rrv, newPv);
               }
               // A PV that was reused, or an RRV that already had providers, adds no new search.
               // newPv may be null here only in those skip cases.
               if (!searchMoreReducers) {
                  continue;
               }
               // Check if this PV is profitable for resolving rrv
               long requestCard = rrv.getRequestCard();
               // A provider whose distinct count already fits the request needs no further
               // reduction. Otherwise each other joined variable of its leaf becomes a new RRV,
               // with a target chosen so that the PV then fits.
               if (newPv.getInitialCard() <= requestCard) {
                  if (TraceLog.S.wouldTrace()) {
                     TraceLog.S("Activate PV: rCard=" + requestCard + ", cCard=" + newPv.getInitialCard());
                  }
               }
               else {

                  // -- Search for possible join variables which has to be
                  // solved
                  Set<VVDGNode> canBeReducedVars = getJoinedVariables(leaf, newPv.getVar(), eqManager,
                        vdg, canExtendByLOJ);
                  if (TraceLog.S.wouldTrace()) {
                     TraceLog.S("Cannot activate PV: rCard=" + requestCard + ", cCard="
                           + newPv.getInitialCard() + ", there are " + canBeReducedVars.size()
                           + " variables that are further linked for the leaf" + leaf.getID());
                  }
                  for (VVDGNode rv : canBeReducedVars) {
                     // -- Create a new RV node
                     // -- Get Needed statistics

                     CQGNode rvLeaf = rv.getAQGLeaf();
                     StatisticsAnnotation rvLeafStat = leafStat.get(rvLeaf);
                     long currentRVCard = rvLeafStat.getNbOfDistinctValues(rv.getPlanVariable());
                     long leafCurrentCard = rvLeafStat.getCardinality().longValue();
                     long requestedCard = StatisticsUtility.getMaxValueForReduction(leafCurrentCard,
                           currentRVCard, newPv.getInitialCard(), rrv.getRequestCard(), rvLeafStat
                                 .getFanout(rv.getPlanVariable(), newPv.getVar().getPlanVariable()));
                     if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("RRV var " + rv + " rCurrCard=" + currentRVCard + " rReqValue="
                              + " cardLeaf=" + leafCurrentCard + " pCurrCard=" + newPv.getInitialCard()
                              + " pReqCard=" + rrv.getRequestCard());
                     }

                     RRV newRRV = new RRV(rv, requestedCard, currentRVCard);

                     (cLeaf.getReducibles()).add(newRRV);
                     double fanout = StatisticsUtility.getEstimatedFanout(aqnStat
                           .getNbOfDistinctValues(newRRV.getVar().getPlanVariable()), aqnStat
                           .getNbOfDistinctValues(newPv.getVar().getPlanVariable()), (leafStat
                           .get(currentLeaf.getLeaf())).getCardinality().longValue());
                     graph.addFLink(newPv, newRRV, fanout);
                     if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("New RV " + newRRV);
                     }
                  }
                  // The leaf is queued once, and only when it now has something to be reduced.
                  if ((cLeaf.getReducibles().size() > 0) && (!requestReductionLeaves.contains(cLeaf))) {
                     requestReductionLeaves.add(cLeaf);
                  }
               }
            }
         }
      }

      // -- Clean-up the graph by applying the reduction rules
      List<CQGNode> inputRequestors = new ArrayList<CQGNode>();
      for (RequestReductionLeaf rrl : inputRRL) {
         inputRequestors.add(rrl.leaf);
      }
      // Clean-up runs before and after cycle removal, because removing cycles can leave new
      // useless nodes and links.
      graph = cleanUpGraph(graph, inputRequestors, aqnStat, leafStat, optimal);
      graph.removeCycles();
      graph = cleanUpGraph(graph, inputRequestors, aqnStat, leafStat, optimal);
      return graph;
   }

   /**
    * Updates the current cardinalities of the graph providers and reducible
    * variables
    * 
    * @param graph
    * @param inputRequestors
    * @param aqnStat
    * @param leafStat
    * @param optimal
    * @return
    * @throws LeSelectException
    */
   private static SJGraph updateCardinalities(SJGraph graph, List<CQGNode> inputRequestors,
         StatisticsAnnotation aqnStat, Map<CQGNode, StatisticsAnnotation> leafStat, boolean optimal)
         throws LeSelectException {

      if (TraceLog.S.wouldTrace()) {
         TraceLog.S("Cleaning up graph");
      }

      // Init graph providers and reducibles card
      for (SJNode node : graph.getNodes()) {
         for (PV pv : node.getProviders()) {
            // Cardinalities are reset to initial values and then lowered monotonically until a
            // fixpoint. Values only decrease, so the loop ends.
            pv.setCurrentCard(pv.getInitialCard());
         }
         for (RRV rrv : node.getReducibles()) {
            rrv.setCurrentCard(rrv.getInitialCard());
         }
      }

      boolean moreToDo = true;

      while (moreToDo) {

         moreToDo = false;
         // Compute providers card
         for (SJNode node : graph.getNodes()) {
            for (PV pv : node.getProviders()) {

               long card = computeCurrentCardinality(pv, graph, leafStat);
               if (card < pv.getCurrentCard()) {
                  pv.setCurrentCard(card);
                  moreToDo = true;
               }
            }
            for (RRV rrv : node.getReducibles()) {
               // Update the current card taking the smallest provider card
               long pvCard = Long.MAX_VALUE;
               // An RRV's current cardinality is the smallest current cardinality among its
               // providers. Long.MAX_VALUE means it has none and leaves the RRV unchanged.
               for (PV pv : graph.getProviders(rrv)) {
                  if (pv.getCurrentCard() < pvCard) {
                     pvCard = pv.getCurrentCard();
                  }
               }
               if (pvCard < rrv.getCurrentCard()) {
                  rrv.setCurrentCard(pvCard);
                  moreToDo = true;
               }
            }
         }
      }

      return graph;
   }

   /**
    * Removes all node and links that are not useful
    * <ul>
    * <li> Nodes without provider (!= root)
    * <li> Nodes without reducer
    * <li> Providers that leads to a non profitable structure
    * <li> Requesters that do not request optimal cardinality
    * </ul>
    * 
    * @param graph
    * @param inputRequestors
    * @param aqnStat
    * @param leafStat
    * @param optimal
    * @return
    * @throws LeSelectException
    */
   private static SJGraph cleanUpGraph(SJGraph graph, List<CQGNode> inputRequestors, StatisticsAnnotation aqnStat,
         Map<CQGNode, StatisticsAnnotation> leafStat, boolean optimal) throws LeSelectException {
      if (TraceLog.S.wouldTrace()) {
         TraceLog.S("Cleaning up graph");
      }

      boolean moreToDo = false;

      List<SJNode> nodes = new ArrayList<SJNode>();
      List<RRV> rrvs = new ArrayList<RRV>();
      List<PV> pvs = new ArrayList<PV>();

      // -- Updates the providers and reducibles cardinality

      updateCardinalities(graph, inputRequestors, aqnStat, leafStat, optimal);

      // Removals repeat until none occurs, because dropping a link can make other RRVs, PVs or
      // requesters useless.
      do {
         moreToDo = false;
         nodes.clear();
         nodes.addAll(graph.getNodes());
         // -- all leaves
         for (SJNode cLeaf : nodes) {
            rrvs.clear();
            rrvs.addAll(cLeaf.getReducibles());
            // -- clean up reducibles
            for (RRV rrv : rrvs) {
               if (cleanUpReducibles(rrv, graph, leafStat, aqnStat)) {
                  moreToDo = true;
               }
            }
            pvs.clear();
            pvs.addAll(cLeaf.getProviders());
            for (PV pv : pvs) {
               if (cleanUpProviders(pv, graph, inputRequestors, aqnStat, leafStat)) {
                  moreToDo = true;
               }
            }
            if (cLeaf.getProviders().isEmpty()) {
               if (cleanUpRequesters(cLeaf, inputRequestors, leafStat, aqnStat, graph, optimal)) {
                  moreToDo = true;
               }
            }
         }

         // -- Updates the providers and reducibles cardinality
         updateCardinalities(graph, inputRequestors, aqnStat, leafStat, optimal);

      }
      while (moreToDo);

      // -- Remove all extra RLinks. Only a single reducer par RRV must remain
      for (SJNode node : graph.getNodes()) {
         for (RRV rrv : node.getReducibles()) {
            PV pvToRetain = null;
            long cardToRetain = Long.MAX_VALUE;
            for (PV pv : graph.getProviders(rrv)) {
               if (pv.getCurrentCard() < cardToRetain) {
                  pvToRetain = pv;
                  cardToRetain = pv.getCurrentCard();
               }
            }
            pvs.clear();
            pvs.addAll(graph.getProviders(rrv));
            for (PV pv : pvs) {
               if (pv != pvToRetain) {
                  graph.removeRLink(rrv, pv);
               }
            }
         }
      }
      return graph;
   }

   /**
    * @param cLeaf
    * @param inputRequestors
    * @param leafStat
    * @param aqnStat
    * @param graph
    * @param optimal
    * @return
    */
   private static boolean cleanUpRequesters(SJNode cLeaf, List<CQGNode> inputRequestors,
      Map<CQGNode, StatisticsAnnotation> leafStat, StatisticsAnnotation aqnStat, SJGraph graph,
      boolean optimal) {

      // A provider-less node that requests nothing is dead. A provider-less node that was not an
      // original requester can never be resolved.
      if (cLeaf.getReducibles().isEmpty()) {
         // -- non requester with no provider
         graph.removeNode(cLeaf);
         return true; // -- delete node cLeaf
      }

      if (!inputRequestors.contains(cLeaf.getLeaf())) {
         // -- this leaf is no an input requestor and does not have suppliers
         graph.removeNode(cLeaf);
         return true; // -- delete node cLeaf
      }

      boolean moreToDo = false;

      // -- Clear the reducible that are not in needReducibelAnnotation
      NeedReductionAnnotation nra = getNeedReductionAnnotation(cLeaf.getLeaf());
      List<PlanVariable> optimalRRV = new ArrayList<PlanVariable>();
      TinySet<RRV> rrvToRemove = new TinySet<RRV>();
      boolean atLeastOnProfitable = false;
      for (RRV rrv : cLeaf.getReducibles()) {
         // RRVs added for intermediate reasons have no need-reduction entry on this leaf and are
         // removed.
         NeedReductionVariable nrv = nra.getNeedReductionVariable(rrv.getVar().getPlanVariable());
         if (nrv == null) {
            rrvToRemove.add(rrv);
            moreToDo = true;
         }
         else {
            for (PV pv : graph.getProviders(rrv)) {
               if (pv.getCurrentCard() <= nrv.getMaxProfitableReducedCard()) {
                  atLeastOnProfitable = true;
               }
               if (pv.getCurrentCard() <= nrv.getOptimalReducedCard()) {
                  optimalRRV.add(rrv.getVar().getPlanVariable());
               }
            }
         }
      }

      // -- if optimal is activated check if there is at least one optimal leaf
      // if not then optimal card cannot be reached, but at least one profitable
      // card
      if (optimal) {
         // In optimal mode, every need-reduction variable of the leaf must be optimally served,
         // otherwise all its RRVs are dropped. In lenient mode, one profitable provider is enough.
         if (!optimalRRV.containsAll(nra.getPlanVariables())) {
            rrvToRemove.addAll(cLeaf.getReducibles());
         }
      }
      else {
         if (!atLeastOnProfitable) {
            rrvToRemove.addAll(cLeaf.getReducibles());
         }
      }
      for (RRV rrv : rrvToRemove) {
         cLeaf.getReducibles().remove(rrv);
         graph.removeLinks(rrv);
         moreToDo = true;
      }
      return moreToDo;
   }

   /**
    * delete all providers of rrv that are non profitable
    * 
    * @param graph
    * @param leafStat
    * @param aqnStat
    * @param rrv
    * @return true if cleanup was performed
    */
   private static boolean cleanUpReducibles(RRV rrv, SJGraph graph,
      Map<CQGNode, StatisticsAnnotation> leafStat, StatisticsAnnotation aqnStat) {

      boolean isCleanUp = false;

      // -- get providers
      List<RLink> linksToRemove = new ArrayList<RLink>();
      for (PV pv : graph.getProviders(rrv)) {
         // A provider still larger than the requested cardinality cannot make the reduction
         // profitable.
         if (pv.getCurrentCard() > rrv.getRequestCard()) {
            if (TraceLog.S.wouldTrace()) {

               TraceLog.S("it is not profitable : PV : " + pv + "- RRV : " + rrv);
            }
            linksToRemove.add(graph.getRLink(rrv, pv));
            isCleanUp = true;
         }
      }
      graph.removeRLinks(linksToRemove);

      // An RRV left with no provider is removed from its node together with all its links.
      if ((graph.getProviders(rrv).size()) == 0) {
         // -- delete this node from the leaf
         graph.getNode(rrv).getReducibles().remove(rrv);
         graph.removeLinks(rrv);
         isCleanUp = true;
      }

      return isCleanUp;

   }

   private static boolean cleanUpProviders(PV pv, SJGraph graph, List<CQGNode> inputRequestors,
      StatisticsAnnotation aqnStat, Map<CQGNode, StatisticsAnnotation> leafStat) {

      boolean isCleanUp = false;

      // get reducers
      // get the pValue
      long pvCard = pv.getCurrentCard();
      // Check if the node may still reduce some other variables
      List<RLink> linksToRemove = new ArrayList<RLink>();
      for (RRV rrv : graph.getReducers(pv)) {
         if (pvCard > rrv.getRequestCard()) {
            if (TraceLog.S.wouldTrace()) {

               TraceLog.S("it is not profitable : PV : " + pv + "- RRV : " + rrv);
            }
            linksToRemove.add(graph.getRLink(rrv, pv));
            isCleanUp = true;
         }
      }
      graph.removeRLinks(linksToRemove);

      // A provider that no longer reduces anything is removed.
      if (graph.getReducers(pv).size() == 0) {
         // -- delete provider pv
         graph.getNode(pv).getProviders().remove(pv);
         graph.removeLinks(pv);
         isCleanUp = true;
      }

      return isCleanUp;
   }

   /**
    * Returns the current cardinality for provider variable pv taking into
    * account all reducible variables of this PV
    * 
    * @param pv
    * @param graph
    * @param leafStat
    * @return
    */
   private static long computeCurrentCardinality(PV pv, SJGraph graph,
      Map<CQGNode, StatisticsAnnotation> leafStat) {
      // a pv informs succ for each RRV rcard / dcard (rrv) * fk
      // all pv except last use as value the number of card

      // if only one rrv, fk should be r global card
      CQGNode leaf = pv.getVar().getAQGLeaf();
      // Initial value
      long pvCard = pv.getInitialCard();
      // Compute the minimum of the products
      for (FLink flink : graph.getFLinks(pv)) {
         RRV reducer = flink.tail;
         PV provider = pv;
         // Get needed statistics to be visible to shorten code
         long card = leafStat.get(leaf).getCardinality().longValue();
         long distVal1 = leafStat.get(leaf).getNbOfDistinctValues(reducer.getVar().getPlanVariable());
         // The provider's initial distinct count is used, not its reduced one.
         long distVal2 = provider.getInitialCard(); // TODO must take into
         // account reductions
         // made on this column
         long newDistVal1 = reducer.getCurrentCard();

         double fanout12 = flink.fanout;
         // Estimates with any zero input are skipped, so the value stays the best previous one,
         // starting from the initial cardinality.
         if ((card > 0) && (distVal1 > 0) && (distVal2 > 0) && (newDistVal1 > 0)) {
            long newPVard =
               StatisticsUtility.getMinValueForReduction(card, distVal1, distVal2, newDistVal1, fanout12);
            // The provider keeps the smallest estimate over all its forward links.
            if (newPVard < pvCard) {
               pvCard = newPVard;
            }
         }

      }
      return pvCard;
   }

   /**
    * returns the set of variables that are connected to leaf at least by one
    * join edge (VDG)
    * 
    * @param leaf
    * @param vdg
    * @return set of {@code VVDGNode}
    */
   private static Set<VVDGNode> getJoinedVariables(CQGNode leaf, VVDGNode pv,
         EquivalenceManager<VariableVDGNode> eqManager, VDG vdg, boolean isInitialRRL) {
      Set<VVDGNode> canBeReducedVars = new TreeSet<VVDGNode>();

      for (VVDGNode vdgNode : vdg.getLeafVariables(leaf)) {
         // -- If the node is not the lead variable and has at least one
         // jointure then
         // -- add its v-successors
         if (!vdgNode.equals(pv)) {
            // A variable counts as joinable if some other leaf, or an outer-join preserved side,
            // shares its equivalence class.
            Set<VVDGNode> joinedSet = getExtendedEquivalenceClass(vdgNode, eqManager, vdg, isInitialRRL);
            if (joinedSet.size() > 0) {
               canBeReducedVars.add(vdgNode);
            }
         }
      }

      return canBeReducedVars;
   }

   /**
    * Returns the set of variables that are not in the same leaf (in fact the
    * other leaves that can be fed by var) The returned set depends on the
    * initial limitation to AQG leaves and the activation of LOF graph
    * 
    * @param var
    * @param eqManager
    * @param vdg
    * @param canExtendByLoj
    * @return
    */
   private static Set<VVDGNode> getExtendedEquivalenceClass(VVDGNode var,
         EquivalenceManager<VariableVDGNode> eqManager, VDG vdg, boolean canExtendByLoj) {

      Set<VVDGNode> extendedLeafVars = new TinySet<VVDGNode>();

      EquivalenceClass<VariableVDGNode> varEqClass = eqManager.getEquivalenceClass(var);
      CQGNode varLeaf = var.getAQGLeaf();

      for (VariableVDGNode eqVar : varEqClass.getElements()) {
         if (eqVar.getType() == VDGNodeTypes.V) {
            VVDGNode vEqVar = (VVDGNode) eqVar;
            // Variables of the same leaf are excluded, because a leaf cannot reduce itself.
            if (!vEqVar.getAQGLeaf().equals(varLeaf)) {
               extendedLeafVars.add(vEqVar);
            }
         }

         if (canExtendByLoj) {
            // Through a simple left outer join, a nullable variable can also be fed by the
            // preserved side.
            VariableVDGNode preservedVar = getPreservedVar(eqVar, vdg);
            if (canExtendByLoj) {
               if (preservedVar != null) {
                  if (preservedVar.getType() == VDGNodeTypes.V) {
                     VVDGNode vPreservedVar = (VVDGNode) preservedVar;
                     extendedLeafVars.add(vPreservedVar);
                  }
               }
            }
         }
      }

      return extendedLeafVars;
   }

   /**
    * returns the preserved variable for the nullable variable nullable is 1)
    * null 2) null is not both side of the join
    * 
    * <pre>
    *   F -&&lt;arg0
    * </pre>
    * <ul>
    * <li> F1 -&& T1
    * <li>&nbsp;&nbsp;&nbsp;F2 -&& T2
    * <li>var found get F1 (claas 1 ()lof1) and F2
    * </ul>
    * 
    * @param nullable
    * @param vdg
    * @return
    */
   private static VariableVDGNode getPreservedVar(VariableVDGNode nullable, VDG vdg) {
      for (LOFVDGNode lof : vdg.getLof()) {
         if (lof.isSimpleVariableEqualityOnBothSides()) {
            VariableVDGNode nullvar = vdg.getOneNullable(lof);
            // Only the first matching outer join is used.
            if (nullvar.equals(nullable)) {
               return vdg.getOnePreserved(lof);
            }
         }
      }
      return null;
   }

   /**
    * Computes the list of caches that must pusheddown
    * 
    * @param aqg
    * @param graph
    * @param rrlArray
    * @param annotations
    * @throws LeSelectInternalException
    */
   private static Solution computeSolutions(AQG aqg, SJGraph graph,
         RequestReductionLeaf[] rrlArray, Map<CQGNode, StatisticsAnnotation> annotations)
         throws LeSelectInternalException {

      Solution result = new Solution();
      List<SJNode> providers = new ArrayList<SJNode>();
      providers.addAll(graph.getProviderNodes());

      while (!providers.isEmpty()) {
         SJNode pLeaf = providers.remove(0);
         Set<SJNode> reduced = graph.getReducerNodes(pLeaf);
         // A provider that reduces more than one leaf is cached so it runs once. Each appended
         // cacheVars set pairs with this appended head.
         if (reduced.size() > 1) {
            // -- This node has to be cached
            if (!result.caches.contains(pLeaf.getLeaf())) {
               // A head already listed is not added again, nor is another cacheVars set, so
               // consumers can pair the two lists by order.
               result.caches.add(pLeaf.getLeaf());
               Set<VariableVDGNode> cacheVars = new TreeSet<VariableVDGNode>();
               result.cacheVars.add(cacheVars);
               for (PV pv : pLeaf.getProviders()) {
                  cacheVars.add(pv.getVar());
               }
            }
         }
         if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Provider " + pLeaf.getLeaf().getID() + " reduces " + reduced.size() + " leaf(es)");
         }
         for (SJNode rLeaf : reduced) {
            // -- Creates a solution for the leaf
            SolutionForNode solution = new SolutionForNode(pLeaf, rLeaf);
            Set<RRV> solved = new TinySet<RRV>();

            // -- Get the solved variables
            List<PlanVariable> factVars = new ArrayList<PlanVariable>();
            List<Long> cardinalities = new ArrayList<Long>();
            for (RRV rrv : rLeaf.getReducibles()) {
               Set<PV> pvs = graph.getProviders(rrv);
               for (PV pv : pvs) {
                  if (pv.getVar().getAQGLeaf().equals(pLeaf.getLeaf())) {
                     solution.providerVariables.add(pv.getVar());
                     solution.reducedVariables.add(rrv.getVar());
                     solution.factVars.add(rrv.getVar().getPlanVariable());
                     solution.cardinalities.add(rrv.getCurrentCard());
                     factVars.add(rrv.getVar().getPlanVariable());
                     cardinalities.add(rrv.getCurrentCard());
                     solved.add(rrv);
                     // -- Remove this rrv from the graph
                     graph.removeRLinks(rrv);
                  }
               }
            }
            rLeaf.getReducibles().removeAll(solved);
            List<SolutionForNode> solutions = result.links.get(rLeaf.getLeaf());
            if (solutions == null) {
               solutions = new ArrayList<SolutionForNode>();
               result.links.put(rLeaf.getLeaf(), solutions);
            }
            solutions.add(solution);
            if (TraceLog.S.wouldTrace()) {
               TraceLog.S("Leaf " + rLeaf.getLeaf().getID() + " has the following rrv solved" + solved);
            }

            // A requester whose requested variables are all solved is final. Its provider is
            // cached even if it feeds only this leaf.
            if (isLeafRequester(rrlArray, rLeaf.getLeaf(), solution.reducedVariables)) {
               // -- Is a solved requester leaf
               result.solvedRequesters.add(rLeaf.getLeaf());
               // -- That means that the parent node of this provider leaf
               // must be cached (if it has other child leaves)
               if (!result.caches.contains(pLeaf.getLeaf())) {
                  result.caches.add(pLeaf.getLeaf());
                  Set<VariableVDGNode> cacheVars = new TreeSet<VariableVDGNode>();
                  result.cacheVars.add(cacheVars);
                  for (PV pv : pLeaf.getProviders()) {
                     cacheVars.add(pv.getVar());
                  }
               }
            }

            // -- Updates the statistics of the leaf
            StatisticsAnnotation stat = new StatisticsAnnotation(annotations.get(rLeaf.getLeaf()));
            // Statistics are replaced in the map that the caller passes in, so later provider
            // estimates see this reduction.
            StatisticsAnnotation newStat = StatisticsUtility.computeSemiJoinEffect(stat, factVars, cardinalities);
            annotations.put(rLeaf.getLeaf(), newStat);

            // if this leaf has no more reducibles, add it to the list of
            // providers
            boolean isProvider = rLeaf.getReducibles().size() == 0;
            // A leaf with nothing left to reduce can now serve as a provider. It is appended to
            // continue the worklist.
            if (isProvider) {
               providers.add(rLeaf);
               if (TraceLog.S.wouldTrace()) {
                  TraceLog.S("New provider leaf " + rLeaf.getLeaf().getID());
               }
            }
         }
         // Clean up the graph
         graph.removeNode(pLeaf);
      }
      return result;
   }
}

/*
 * Builds UIExplainInfo only for star semi-join nodes; every other node callback and both root
 * callbacks return null. For such a node, compute walks its semi-joins and finds each one's
 * dimension node through the graph's cache-node map. It then reads the variable-dependency
 * annotations of both sides and the dimension's statistics annotation. These annotations are only
 * read here and never computed, so they must already be present on the nodes. The result is handed
 * to the destination of the node's first outgoing link.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.ui;

import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.SemiJoinImpl;
import com.torvevia.datafederator.server.engine.optimizer.StarSemiJoinNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependency;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependencyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UIExplainInfoComputer implements TopDownAnnotationComputer<UIExplainInfo> {

   public Map<CQGNode, UIExplainInfo> computeAQG(AQGCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeAggregation(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeBindQuery(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeCacheOrStore(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeEmpty(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeFullOuterJoin(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeGroupBy(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeOrderBy(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeProjection(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public UIExplainInfo computeRootNode(PlanNodeCQGNodeImpl node, List variables) throws LeSelectException {
      return null;
   }

   public UIExplainInfo computeRootNode(AQGCQGNodeImpl node, List variables) throws LeSelectException {
      return null;
   }

   /**
    * The annotation passed down from above is ignored; the result depends only on the node itself.
    */
   public Map<CQGNode, UIExplainInfo> computeStarSemiJoinNode(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return compute(node);
   }

   public Map<CQGNode, UIExplainInfo> computeUnhandled(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public Map<CQGNode, UIExplainInfo> computeUnion(PlanNodeCQGNodeImpl node, UIExplainInfo annotation)
         throws LeSelectException {
      return null;
   }

   public CQGAnnotationType getAnnotationType() {
      return CQGAnnotationType.UI_EXPLAIN_INFO;
   }

   /**
    * Precondition: node is a PlanNodeCQGNodeImpl wrapping a StarSemiJoinNodeImpl, or the casts
    * throw ClassCastException.
    */
   private Map<CQGNode, UIExplainInfo> compute(CQGNode node) throws LeSelectException {
      List<SemiJoinInfo> semijoinInfoList = new ArrayList<SemiJoinInfo>();
      StarSemiJoinNodeImpl startSemijoin = (StarSemiJoinNodeImpl) ((PlanNodeCQGNodeImpl) node).getPlanNode();
      List<SemiJoinImpl> semijoinList = startSemijoin.getSemiJoinList();
      VariableDependencyAnnotation ssjAnno = (VariableDependencyAnnotation) node
            .getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
      // Each semi-join yields its own SemiJoinInfo, so the list order follows getSemiJoinList.
      for (SemiJoinImpl semijoin : semijoinList) {
         CQGNode dimension = node.getCQG().getCacheNodesMap().get(semijoin.getDimension().getCacheId());
         VariableDependencyAnnotation dimAnno = (VariableDependencyAnnotation) dimension
               .getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
         // These TreeMaps order keys by VariableDependency.compareTo, which compares ids only, so
         // fact dependencies sharing an id land on one entry.
         Map<VariableDependency, TinySet<VariableDependency>> dependencyMap = new TreeMap<VariableDependency, TinySet<VariableDependency>>();
         Map<VariableDependency, Long> filteredVariableCardinality = new TreeMap<VariableDependency, Long>();
         StatisticsAnnotation dimStatAnnot = (StatisticsAnnotation) dimension
               .getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
         PlanVariable[] factVars = semijoin.getFactKeys();
         // Fact keys and dimension keys are paired by position, so getDimKeys must be at least as
         // long as getFactKeys; a shorter array throws ArrayIndexOutOfBoundsException.
         for (int i = 0; i < factVars.length; i++) {
            PlanVariable factVar = factVars[i];
            PlanCacheReferenceVariable dimVar = semijoin.getDimKeys()[i];
            PlanVariable cacheReference = dimVar.getCacheReference();
            // The dimension key is looked up through its cache reference in the dimension's
            // annotation and then flattened to its leaf dependencies.
            List<VariableDependency> tmpDep = computeLeafDependency(dimAnno.get(cacheReference));

            // Several key pairs may map to the same fact dependency; their leaves then accumulate
            // in one set, which is created on first use.
            TinySet<VariableDependency> factVarDependency = dependencyMap.get(ssjAnno.get(factVar));
            if (factVarDependency == null) {
               factVarDependency = new TinySet<VariableDependency>();
               dependencyMap.put(ssjAnno.get(factVar), factVarDependency);
            }
            factVarDependency.addAll(tmpDep);
            // Unlike the dependency set, the cardinality is overwritten, so when two pairs share a
            // fact dependency the last pair's distinct-value count is kept.
            filteredVariableCardinality
                  .put(ssjAnno.get(factVar), dimStatAnnot.getNbOfDistinctValues(cacheReference));
         }
         SemiJoinInfo semijoinInfo = new SemiJoinInfo(dependencyMap, filteredVariableCardinality);
         semijoinInfoList.add(semijoinInfo);
      }
      UIExplainInfo explainInfo = new UIExplainInfo();
      explainInfo.setSemijoinInfo(semijoinInfoList);
      explainInfo.setSemiJoinStrategyList(startSemijoin.getStrategies());
      Map<CQGNode, UIExplainInfo> explainInfoMap = new TreeMap<CQGNode, UIExplainInfo>();
      // Only the first outgoing link is used, so any further links get no entry; a node with no
      // outgoing links throws ArrayIndexOutOfBoundsException.
      explainInfoMap.put(node.getOutgoingLinks()[0].getDestination(), explainInfo);
      return explainInfoMap;
   }

   /**
    * Flattens depth-first: a dependency with a null or empty dependent list is itself a leaf;
    * otherwise the leaves of its dependents are joined in order. For example, X depending on Y and
    * Z, with Y depending on W, gives [W, Z]. A leaf reached along two paths appears twice, and the
    * recursion needs a dependency graph without cycles.
    */
   private List<VariableDependency> computeLeafDependency(VariableDependency dep) {
      List<VariableDependency> dependencies = new ArrayList<VariableDependency>();
      if (dep.getDependentVariables() != null && !dep.getDependentVariables().isEmpty()) {
         for (VariableDependency d : dep.getDependentVariables()) {
            dependencies.addAll(computeLeafDependency(d));
         }
      }
      else {
         dependencies.add(dep);
      }

      return dependencies;
   }

}

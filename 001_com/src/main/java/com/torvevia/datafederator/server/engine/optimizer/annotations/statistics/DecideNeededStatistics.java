/*
 * Works out, top-down over a CQG, which column statistics and column-pair fanouts each node needs,
 * producing annotations whose values are still empty. The root request is built from a variable
 * list, and each compute method maps a parent's annotation onto its children according to the node
 * kind. Nodes that do not affect the need pass a copy down unchanged, aggregation-like nodes cut
 * it off, and joins, unions and group-bys route each column to the child that produces it. For an
 * AQG, requests are pushed to the leaves and widened with the variables used by equality filters,
 * single-variable filters and simple LOF equalities.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>Title: DecideNeededStatistics</p>
 * 
 */
public class DecideNeededStatistics implements TopDownAnnotationComputer<StatisticsAnnotation> {

    /**
     * A single map is shared by all compute methods: each call clears it and returns this same
     * instance. The caller must therefore consume a result before the next call. A TreeMap with no
     * comparator needs CQGNode keys that are mutually comparable.
     */
    private Map<CQGNode, StatisticsAnnotation> map = new TreeMap<CQGNode, StatisticsAnnotation>();
    
    /**
     * Every child gets the same empty annotation instance, so nothing is requested below this
     * node.
     */
    private Map<CQGNode, StatisticsAnnotation> emptyAnnotation(CQGNode node) {
        this.map.clear();
        StatisticsAnnotation emptyAnnot = new StatisticsAnnotation();
        for (CQGNode child : node.getSubNodes()) {
            this.map.put(child, emptyAnnot);
        }
        return this.map;
    }
    
    
    /**
     * Unlike emptyAnnotation, each child gets its own annotation built from the parent's, so the
     * children do not share one object.
     */
    private Map<CQGNode, StatisticsAnnotation> mapChildrenAnnotation(CQGNode node,
                                                                     StatisticsAnnotation annotation) {
        this.map.clear();
        for (CQGNode child : node.getSubNodes()) {
            this.map.put(child, new StatisticsAnnotation(annotation));
        }
        return this.map;
    }

    
    @Override
    public Map<CQGNode, StatisticsAnnotation> computeBindQuery(PlanNodeCQGNodeImpl node,
                                                               StatisticsAnnotation annotation)
            throws LeSelectException {
        return this.mapChildrenAnnotation(node, annotation);
    }
    
    @Override
    public Map<CQGNode, StatisticsAnnotation> computeCacheOrStore(PlanNodeCQGNodeImpl node,
                                                                  StatisticsAnnotation annotation)
            throws LeSelectException {
        return this.mapChildrenAnnotation(node, annotation);
    }



    @Override
    public Map<CQGNode, StatisticsAnnotation> computeAQG(AQGCQGNodeImpl aqgNode,
                                                         StatisticsAnnotation annotation)
            throws LeSelectException {
        // The map is filled in two phases: createLeafAnnotations puts one entry per AQG leaf, and
        // then applyLOF and computeBE look those entries up and add to them. Reversing the order
        // would make addEmptyStatInfo find no leaf annotation.
        this.map.clear();
        AQG aqg = aqgNode.getAQG();
        VDG vdg = aqg.getVDG();
        List<BlockExpression> orderedBEs = AQGUtil.generateBlockExpressionOrder(aqg);
        BlockExpression rootBE = aqg.getRootBlock();
        // Collects only the parent requests that resolve in the VDG; this, and not the raw parent
        // annotation, is what the leaves are built from.
        StatisticsAnnotation newAnnotation = new StatisticsAnnotation();
        for (BlockExpression be : orderedBEs) {
            BEStatisticsAnnotation beAnnot = new BEStatisticsAnnotation();
            // Only the root block takes the parent's requests; every other block is given an empty
            // annotation.
            if (be.equals(rootBE)) {
                for (ColumnInfo<PlanVariable> colInfo : annotation.getColumnsInfo()) {
                    VariableVDGNode var = vdg.getVariable(colInfo.getVariable());
                    if (var != null) {
                        // The block annotation holds the VDG node, while newAnnotation keeps the
                        // plan-level ColumnInfo.
                        beAnnot.addEmptyColumnInfo(var);
                        newAnnotation.addColumnInfo(colInfo);
                    } else {
                        // A column with no VDG variable is traced and dropped, so no leaf asks for
                        // it.
                        TraceLog.M("PLAN VARIABLE NOT FOUND " + colInfo.getVariable() + vdg);
                    }
                }
                for (FanoutInfo<PlanVariable> fanInfo : annotation.getFanoutsInfo()) {
                    VariableVDGNode firstVar = vdg.getVariable(fanInfo.getFirstColumn().getVariable());
                    VariableVDGNode secondVar = vdg.getVariable(fanInfo.getSecondColumn().getVariable());
                    // A fanout survives only if both of its columns resolve; otherwise the pair is
                    // dropped as a whole.
                    if (firstVar != null && secondVar != null) {
                        beAnnot.addEmptyFanoutInfo(new ColumnInfo<>(firstVar), new ColumnInfo<>(secondVar));
                        newAnnotation.addFanoutInfo(fanInfo);
                    } else {
                        TraceLog.M("PLAN VARIABLE(S) NOT FOUND " + fanInfo.getFirstColumn().getVariable() + "and/or" + fanInfo.getSecondColumn().getVariable() + vdg);
                    }
                }
            }
            be.attachAnnotation(beAnnot);
            // Leaf annotations are built from newAnnotation as it stands when this block is
            // reached in the order.
            this.createLeafAnnotations(be, vdg, newAnnotation);
        }
        // Starts at index 1, so the first block in the generated order has no exporting block
        // looked up.
        for (int i = 1; i < orderedBEs.size(); ++i) {
            BlockExtension bExt = aqg.getExportingBlock(orderedBEs.get(i));
            LOFVDGNode[] lofs = vdg.getLof(bExt);
            for (LOFVDGNode lof :  lofs) {
                // Only LOFs with a plain variable equality on both sides add requests; other LOFs
                // add nothing.
                if (lof.isSimpleVariableEqualityOnBothSides()) {
                    this.applyLOF(lof, vdg);
                }
            }
        }
        for (BlockExpression be : orderedBEs) {
            this.computeBE(be, vdg);
        }
        return this.map;
    }
    
    private void createLeafAnnotations(BlockExpression be, VDG vdg, StatisticsAnnotation annotation) {
        for (CQGNode leaf : be.getLeaves()) {
            StatisticsAnnotation leafAnnotation = new StatisticsAnnotation();
            List<VVDGNode> vNodes = vdg.getVDGLeavesAsList(leaf);
            // No null check is needed on vdg.getVariable here, because newAnnotation only holds
            // columns that resolved in computeAQG.
            for (ColumnInfo<PlanVariable>ci :annotation.getColumnsInfo()) {
                PlanVariable pv = ci.getVariable();
                VariableVDGNode vNode = vdg.getVariable(pv);
                // type 1: plain variable node, type 3: expression node
                if (vNode.getType() == VDGNodeTypes.V) {
                    if (vNodes.contains(vNode)) {
                        leafAnnotation.addEmptyColumnInfo(pv);
                    }
                } else if  (vNode.getType() == VDGNodeTypes.E) {
                    List<VVDGNode> leafVars = vdg.getLeafVVDGVars((EVDGNode) vNode);
                    for (VVDGNode leafVar : leafVars) {
                        if (vNodes.contains(leafVar)) {
                            leafAnnotation.addEmptyColumnInfo(leafVar.getPlanVariable());
                        }
                    }
                }
            }
            for (FanoutInfo<PlanVariable> fi : annotation.getFanoutsInfo()) {
                PlanVariable firstVar = fi.getFirstColumn().getVariable();
                PlanVariable secondVar = fi.getSecondColumn().getVariable();
                VDGNode vNode1 = vdg.getVDGNode(firstVar);
                VDGNode vNode2 = vdg.getVDGNode(secondVar);
                // A fanout is assigned to a leaf only when both variables resolve and both belong
                // to that leaf; pairs that span leaves are not requested anywhere.
                if (vNode1 != null && vNode2 != null && vNodes.contains(vNode1) && vNodes.contains(vNode2)) {
                    leafAnnotation.addEmptyFanoutInfo(new ColumnInfo<PlanVariable>(firstVar), new ColumnInfo<PlanVariable>(secondVar));
                }
                
            }
            this.map.put(leaf, leafAnnotation);
        }
    }
    
    private void computeBE(BlockExpression be, VDG vdg) throws LeSelectException {
        // Equality filters contribute every variable they compare. Filters with exactly one
        // incoming link contribute that single source.
        List<FVDGNode> equiFilters = vdg.getSimpleEqualityFilters(be);
        List<FVDGNode> allFilters = vdg.getFiltersAsList(be);
        List<FVDGNode> singleValFilters = new ArrayList<FVDGNode>();
        for (FVDGNode filter : allFilters) {
            if (filter.getIncomingLinks().length == 1) {
                singleValFilters.add(filter);
            }
        }
        for (FVDGNode filter : equiFilters) {
            this.applyEquiFilter(filter, vdg);
        }
        for (FVDGNode filter : singleValFilters) {
            this.applySingleVariableFilter(filter, vdg);
        }
    }
    
    
    private void applySingleVariableFilter(FVDGNode filter, VDG vdg) {
        // Only the first incoming link is read; the filters passed in have exactly one link.
        VDGNode vNode = filter.getIncomingLinks()[0].getSource();
        this.addEmptyStatInfo(vNode, vdg);
    }
    
    private void applyEquiFilter(FVDGNode filter, VDG vdg) {
        for (VDGLink link : filter.getIncomingLinks()) {
            VDGNode var = link.getSource();
            this.addEmptyStatInfo(var, vdg);
        }
    }
    
    private void applyLOF(LOFVDGNode lof, VDG vdg) {
        // Assumes the LOF has at least two incoming links, with the left and right sides at index
        // 0 and 1.
        VDGNode leftVar = lof.getIncomingLinks()[0].getSource();
        VDGNode rightVar = lof.getIncomingLinks()[1].getSource();
        this.addEmptyStatInfo(leftVar, vdg);
        this.addEmptyStatInfo(rightVar, vdg);
    }
    
    private void addEmptyStatInfo(VDGNode vNode, VDG vdg) {
        // type 1: plain variable node, type 3: expression node
        if (vNode.getType() == VDGNodeTypes.V) {
            VVDGNode vvdgNode =  (VVDGNode) vNode;
            CQGNode leaf = vvdgNode.getAQGLeaf();
            // The leaf entry must already exist from createLeafAnnotations; a missing entry makes
            // the next line throw a NullPointerException.
            StatisticsAnnotation leafAnnotation = this.map.get(leaf);
            leafAnnotation.addEmptyColumnInfo(vvdgNode.getPlanVariable());
            List<VVDGNode>leafVars = vdg.getVDGLeavesAsList(leaf);
            for (VVDGNode leafVar : leafVars) {
                if (leafAnnotation.contains(leafVar.getPlanVariable())) {
                    leafAnnotation.addEmptyFanoutInfo(new ColumnInfo<PlanVariable>(vvdgNode.getPlanVariable()), new ColumnInfo<PlanVariable>(leafVar.getPlanVariable()));
                }
            }
        } else if (vNode.getType() == VDGNodeTypes.E) {
            // Expressions recurse into their leaf variables, so each one goes through the
            // plain-variable branch above.
            List<VVDGNode>leafVars = vdg.getLeafVVDGVars((EVDGNode) vNode);
            for (VVDGNode leafVar : leafVars) {
                this.addEmptyStatInfo(leafVar, vdg);
            }
        }
        
    }



    @Override
    public Map<CQGNode, StatisticsAnnotation> computeEmpty(PlanNodeCQGNodeImpl node, StatisticsAnnotation annotation) throws LeSelectException {
        return this.emptyAnnotation(node);
    }

    @Override
    public Map<CQGNode, StatisticsAnnotation> computeGroupBy(PlanNodeCQGNodeImpl node, StatisticsAnnotation annotation) throws LeSelectException {
        // Only the first subnode is annotated. It is asked for every group-by variable, whatever
        // the parent requested.
        this.map.clear();
        CQGNode childNode = node.getSubNodes().get(0);
        StatisticsAnnotation childAnnot = new StatisticsAnnotation();
        GroupByAggregateNode gbNode = (GroupByAggregateNode) node.getPlanNode();
        List<PlanVariable> groupVars = gbNode.getGroupByVariables();
        for (PlanVariable groupVar : groupVars) {
            childAnnot.addEmptyColumnInfo(groupVar);
        }
        for (FanoutInfo<PlanVariable> fi : annotation.getFanoutsInfo()) {
            PlanVariable firstVar = fi.getFirstColumn().getVariable();
            PlanVariable secondVar = fi.getSecondColumn().getVariable();
            // A parent fanout passes down only if both of its columns are group-by variables;
            // parent columns that are not group-by variables are dropped.
            if (groupVars.contains(firstVar) && groupVars.contains(secondVar)) {
                childAnnot.addEmptyFanoutInfo(new ColumnInfo<PlanVariable>(firstVar), new ColumnInfo<PlanVariable>(secondVar));
            }
        }
        this.map.put(childNode, childAnnot);
        return this.map;
    }

    @Override
    public Map<CQGNode, StatisticsAnnotation> computeAggregation(PlanNodeCQGNodeImpl node, StatisticsAnnotation annotation) throws LeSelectException {
        return this.emptyAnnotation(node);
    }

    @Override
    public Map<CQGNode, StatisticsAnnotation> computeFullOuterJoin(PlanNodeCQGNodeImpl node, StatisticsAnnotation annotation) throws LeSelectException {
        this.map.clear();
        OJoinNode fojNode = (OJoinNode) node.getPlanNode();
        int noOfDisjunctions = fojNode.countDisjunctions();
        CQGNode leftSubNode = node.getSubNodes().get(0);
        CQGNode rightSubNode = node.getSubNodes().get(1);
        StatisticsAnnotation leftAnnot = new StatisticsAnnotation();
        StatisticsAnnotation rightAnnot = new StatisticsAnnotation();
        // Only disjunctions made of a single equality term add their variables. Each variable goes
        // to the left side if the left produces it, otherwise to the right, and is dropped if
        // neither does.
        for (int i = 0; i < noOfDisjunctions; ++i) {
            Disjunction d = fojNode.getDisjunction(i);
            if (d.countTerms() == 1 && d.getTerm(0).isEquality()) {
                Term t = d.getTerm(0);
                List<PlanVariable> fojVars = t.getVariables();
                for (PlanVariable var : fojVars) {
                    ColumnInfo<PlanVariable> ci = new ColumnInfo<PlanVariable>(var);
                    if (leftSubNode.getOutputVariables().contains(var)) {
                        leftAnnot.addEmptyColumnInfo(ci.getVariable());
                    } else if (rightSubNode.getOutputVariables().contains(var)) {
                        rightAnnot.addEmptyColumnInfo(ci.getVariable());
                    }
                }
            }
        }
        // Parent column requests are routed the same way, checking the left side first.
        for (ColumnInfo<PlanVariable> col : annotation.getColumnsInfo()) {
            if (leftSubNode.getOutputVariables().contains(col.getVariable())) {
                leftAnnot.addEmptyColumnInfo(col.getVariable());
            } else if (rightSubNode.getOutputVariables().contains(col.getVariable())) {
                rightAnnot.addEmptyColumnInfo(col.getVariable());
            }
        }
        for (FanoutInfo<PlanVariable> fanInfo : annotation.getFanoutsInfo()) {
            PlanVariable firstVar = fanInfo.getFirstColumn().getVariable();
            PlanVariable secondVar = fanInfo.getSecondColumn().getVariable();
            // A fanout goes to a side only when that side outputs both of its columns; pairs split
            // across the join are dropped.
            if (leftSubNode.getOutputVariables().contains(firstVar) && leftSubNode.getOutputVariables().contains(secondVar)) {
                leftAnnot.addEmptyFanoutInfo(new ColumnInfo<PlanVariable>(firstVar), new ColumnInfo<PlanVariable>(secondVar));
            } else if (rightSubNode.getOutputVariables().contains(firstVar) && rightSubNode.getOutputVariables().contains(secondVar)) { 
                rightAnnot.addEmptyFanoutInfo(new ColumnInfo<PlanVariable>(firstVar), new ColumnInfo<PlanVariable>(secondVar));
            }
        }
        this.map.put(leftSubNode, leftAnnot);
        this.map.put(rightSubNode, rightAnnot);
        return this.map;
    }

    
    @Override
    public Map<CQGNode, StatisticsAnnotation> computeStarSemiJoinNode(PlanNodeCQGNodeImpl node,
                                                                      StatisticsAnnotation annotation)
            throws LeSelectException {
        return this.mapChildrenAnnotation(node, annotation);
    }



    @Override
    public Map<CQGNode, StatisticsAnnotation> computeOrderBy(PlanNodeCQGNodeImpl node, StatisticsAnnotation annotation) throws LeSelectException {
        return this.mapChildrenAnnotation(node, annotation);
    }

    @Override
    public Map<CQGNode, StatisticsAnnotation> computeProjection(PlanNodeCQGNodeImpl node, StatisticsAnnotation annotation) throws LeSelectException {
        return this.mapChildrenAnnotation(node, annotation);
    }

    /**
     * A null list yields an empty annotation. Otherwise each element is cast to PlanVariable and
     * requested with no value yet.
     */
    @Override
    public StatisticsAnnotation computeRootNode(AQGCQGNodeImpl node, List variables) throws LeSelectException {
        StatisticsAnnotation annotation = new StatisticsAnnotation();
        if (variables != null) {
            for (PlanVariable col : (List<PlanVariable>) variables) {
                annotation.addEmptyColumnInfo(col);
            }
        }
        return annotation;
    }

    /**
     * Same as the AQG overload: a null list gives an empty annotation, and each listed variable
     * becomes an empty column request.
     */
    @Override
    public StatisticsAnnotation computeRootNode(PlanNodeCQGNodeImpl node, List variables) throws LeSelectException {
        StatisticsAnnotation annotation = new StatisticsAnnotation();
        if (variables != null) {
            for (PlanVariable col : (List<PlanVariable>) variables) {
                annotation.addEmptyColumnInfo(col);
            }
        }
        return annotation;
    }

    @Override
    public Map<CQGNode, StatisticsAnnotation> computeUnhandled(PlanNodeCQGNodeImpl node, StatisticsAnnotation annotation) throws LeSelectException {
        // Analytic partition-by nodes cut off all requests below them. Any other unhandled node
        // type aborts the pass with a LeSelectException.
        if (node.getPlanNode() instanceof AnalyticPartitionByNode) {
            return this.emptyAnnotation(node);
        }
        throw new LeSelectException("Node:" + node.toString() + " not handled by Statistics annotation");
    }

    @Override
    public Map<CQGNode, StatisticsAnnotation> computeUnion(PlanNodeCQGNodeImpl node, StatisticsAnnotation annotation) throws LeSelectException {
        this.map.clear();
        UnionNode uNode = (UnionNode) node.getPlanNode();
        List<CQGNode> children = node.getSubNodes();
        for (int index = 0; index < children.size(); ++index) {
            CQGNode childNode = children.get(index);
            StatisticsAnnotation childAnnot = new StatisticsAnnotation();
            // Each parent column is mapped through the union's set variable to the child variable
            // at the same index as the child. For example, a column whose set variable holds [x1,
            // x2] becomes x1 for child 0 and x2 for child 1.
            for (ColumnInfo<PlanVariable> col : annotation.getColumnsInfo()) {
                PlanSetVariable psVar = uNode.getEqualVariable(col.getVariable());
                PlanVariable childVar = psVar.getVariables()[index];
                childAnnot.addEmptyColumnInfo(childVar);
            }
            // Fanouts are translated pairwise in the same way, so every child receives every
            // parent fanout, expressed in its own variables.
            for (FanoutInfo<PlanVariable> fanInfo : annotation.getFanoutsInfo()) {
                PlanSetVariable psVar1 = uNode.getEqualVariable(fanInfo.getFirstColumn().getVariable());
                PlanSetVariable psVar2 = uNode.getEqualVariable(fanInfo.getSecondColumn().getVariable());
                PlanVariable childVar1 = psVar1.getVariables()[index];
                PlanVariable childVar2 = psVar2.getVariables()[index];
                childAnnot.addEmptyFanoutInfo(new ColumnInfo<PlanVariable>(childVar1), new ColumnInfo<PlanVariable>(childVar2));
            }
            this.map.put(childNode, childAnnot);
        }
        return this.map;
    }


    /**
     * Identifies these results as the statistics annotation kind.
     */
    @Override
    public CQGAnnotationType getAnnotationType() {
        return CQGAnnotationType.STATISTICS_ANNOTATION;
    }


}

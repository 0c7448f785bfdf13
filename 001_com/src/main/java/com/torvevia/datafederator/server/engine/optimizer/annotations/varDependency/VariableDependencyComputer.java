/*
 * Builds, bottom-up over the query graph, an annotation that records for each output variable of a
 * node which columns it comes from and by what operation. Scans create fresh entries with
 * generated names and ids, while aggregation, union and evaluation create new entries linked to
 * their inputs' entries. Projection, group-by columns and cache references reuse or copy the
 * entries of the nodes below, and most other node kinds merge their children's annotations through
 * propagateClone. Each method reads its sub-nodes' VAR_DEPENDENCY annotations, so children must be
 * annotated before parents, and several methods also need the node's own PROJECTED_VARS
 * annotation.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VariableDependencyComputer implements BottomUpAnnotationComputer<VariableDependencyAnnotation> {

    /**
     * Picks a display name from the variable's kind: a table column gives "table.column", and set,
     * aggregate, evaluation and cache-reference variables give a prefix plus the positional index.
     * For example, a SUM aggregate at index 2 gives "SUM_2". Any other kind gives "V_", the index
     * and its SQL text in parentheses.
     */
    private final static String generateColumnName(CQGNode op, PlanVariable inputVar, int index) {
        String name = null;
        if (inputVar instanceof PlanTableVariable) {
            PlanTableVariable tableVar = (PlanTableVariable)inputVar;
            String tableName = tableVar.getTable().getName();
            name = tableName + "." + ((PlanTableVariable)inputVar).getColumnName();
        } else {
            if (inputVar instanceof PlanSetVariable) {
                name = "UV_" + index;
            } else {
                if (inputVar instanceof PlanAggregatVariable) {
                    PlanAggregatVariable aggVar = (PlanAggregatVariable)inputVar;
                    // Uppercasing with Locale.ENGLISH keeps the prefix independent of the default
                    // locale, since some locales map letters such as i differently.
                    name = AggregateFunction.getName(aggVar.getAggregateFunction()).toUpperCase(Locale.ENGLISH) + "_" + index;
                } else {
                    if (inputVar instanceof PlanEvalVariable) {
                        name = "EV_" + index;
                    } else {
                        if (inputVar instanceof PlanCacheReferenceVariable) {
                            name = "REF_" + index;
                        } else {
                            name = "V_" + index + "(" + inputVar.toSQLString() + ")";
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * Prefixes the name with the node's type and id as "<type>_<id>.<name>", so the same generated
     * name, such as "EV_0", produced at two different nodes still yields distinct ids.
     */
    private final static String generateColumnId(CQGNode op, PlanVariable inputVar, int index) {
        return CQGNodeType.getType(op) + "_" + op.getID() + "." + generateColumnName(op, inputVar, index);
    }
    
    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeAQG(AQGCQGNodeImpl node) throws LeSelectException {
        // Result entries are added in the order of the node's projected variables.
        VariableDependencyAnnotation annotation = new VariableDependencyAnnotation();
        ProjectedVarAnnotation projectedVarAnnotation = (ProjectedVarAnnotation)node.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
        List<PlanVariable> outputVars = projectedVarAnnotation.getVariables();
        
        VDG vdg = node.getAQG().getVDG(); 
        VariableDependency variableDependency = null;
        // The index i is the variable's position in the projected list and feeds the generated
        // name and id of evaluation entries.
        for (int i=0; i<outputVars.size(); i++) {
            variableDependency = null;
            PlanVariable outputVar = outputVars.get(i);
            VDGNode vdgVar = vdg.getVDGNode(outputVar);
            // Every projected output must have a node in the AQG's dependency graph; a missing one
            // aborts the whole computation.
            if (vdgVar == null) {
                throw new LeSelectException("VDG var not found for: " + outputVar);
            }
            // type 3: evaluation node, walk back to the VVDG leaves it depends on
            if (VDGNodeTypes.E == vdgVar.getType()) {
                variableDependency = new VariableDependency(node, VariableDependency.Operation.EVALUATION, outputVar, 
                        generateColumnName(node, outputVar, i), generateColumnId(node, outputVar, i), outputVar.getType());
                // Breadth-first worklist that starts at the evaluation node and follows incoming
                // links back to sources. Each V node reached contributes the child column it
                // stands for, and any other node only queues its link sources.
                List<VDGNode> intermediatNodes = new ArrayList<VDGNode>();
                intermediatNodes.add(vdgVar);
                while (!intermediatNodes.isEmpty()) {
                    VDGNode intermediatNode = intermediatNodes.remove(0);
                    // type 1: VVDG node
                    if (VDGNodeTypes.V == intermediatNode.getType()) {
                        VariableDependency inputColumn = null;
                        // The V node names the AQG leaf that produced the variable, and that
                        // leaf's VAR_DEPENDENCY annotation must already exist for the lookup to
                        // succeed.
                        CQGNode child = ((VVDGNode) intermediatNode).getAQGLeaf();
                        VariableDependencyAnnotation inputAnnotation = (VariableDependencyAnnotation) child.getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
                        inputColumn = inputAnnotation.get(((VVDGNode) intermediatNode).getPlanVariable());
                        assert (inputColumn != null);
                        variableDependency.addDependentVariable(inputColumn);
                    } else {
                        VDGLink[] incommingLinks = intermediatNode.getIncomingLinks();
                        for (VDGLink link : incommingLinks) {
                            intermediatNodes.add(link.getSource());
                       }
                    }
                }
            } else {
                // A non-evaluation output is treated as a V node, and the child's existing entry
                // is reused as is, so its name and id pass through unchanged instead of being
                // regenerated here.
                CQGNode child = ((VVDGNode) vdgVar).getAQGLeaf();
                VariableDependencyAnnotation inputAnnotation = (VariableDependencyAnnotation) child.getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
                variableDependency = inputAnnotation.get(outputVar);
                assert (variableDependency != null); // if not found it is a bug
            }
            annotation.add(variableDependency);
        }
        return annotation;
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    @SuppressWarnings("unchecked")
	public VariableDependencyAnnotation computeAggregation(PlanNodeCQGNodeImpl node) throws LeSelectException {
        
        // The plan node must be an AggregateNode; computeGroupBy also calls this with a
        // GroupByAggregateNode.
        AggregateNode planNode = (AggregateNode)node.getPlanNode();
        VariableDependencyAnnotation annotation = new VariableDependencyAnnotation();
        // Only the first sub-node is read, so every aggregate's input variable must come from that
        // single child.
        VariableDependencyAnnotation inputAnnotation = (VariableDependencyAnnotation) node.getSubNodes().get(0).getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
        List<PlanVariable> aggVars = planNode.getAggregateVariables();
        for (int i=0; i<aggVars.size(); i++) {
            PlanAggregatVariable aggVar = (PlanAggregatVariable) aggVars.get(i);
            VariableDependency.Operation operation = null;
            // Maps the aggregate function constant to the dependency operation. A function not
            // listed here leaves the operation null.
            switch (aggVar.getAggregateFunction()) {
            case AggregateFunction.AVG:
                operation = VariableDependency.Operation.AVERAGE;
                break;
            case AggregateFunction.COUNT:
                operation = VariableDependency.Operation.COUNT;
                break;
            case AggregateFunction.MIN:
                operation = VariableDependency.Operation.MIN;
                break;
            case AggregateFunction.MAX:
                operation = VariableDependency.Operation.MAX;
                break;
            case AggregateFunction.SUM:
                operation = VariableDependency.Operation.SUM;
                break;
            }
            // The name and id use the position in the aggregate list, so a COUNT at index 0 yields
            // "COUNT_0".
            VariableDependency variableDependency = new VariableDependency(node, operation, aggVars.get(i), 
                    generateColumnName(node, aggVar, i), generateColumnId(node, aggVar, i), aggVar.getType());
            PlanVariable inputVar = aggVar.getInputVariable();
            // Each aggregate depends on exactly one column: the child's entry for its input
            // variable.
            variableDependency.addDependentVariable(inputAnnotation.get(inputVar));
            annotation.add(variableDependency);
        }
        
        return annotation;
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeCacheOrStore(PlanNodeCQGNodeImpl node) throws LeSelectException {
        // Cache or store nodes expose their child's columns unchanged.
        return propagateClone(node);
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeCacheReference(PlanNodeCQGNodeImpl node) throws LeSelectException {
        // Copies the operation, name, id and data type of the cached column into a new entry bound
        // to this node and the reference variable. The reference therefore carries the same column
        // id as its source, and it gets no dependent variables of its own.
        VariableDependencyAnnotation annotation = new VariableDependencyAnnotation();
        ProjectedVarAnnotation projectedVarAnnotation = (ProjectedVarAnnotation)node.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
        List <PlanVariable> vars = projectedVarAnnotation.getVariables();
        CacheReferenceNodeImpl refNode = (CacheReferenceNodeImpl) node.getPlanNode();
        // The cache node is found by cache id in the graph's map, and it must be annotated before
        // any node that references it.
        CQGNode cacheNode = node.getCQG().getCacheNodesMap().get(refNode.getCacheId());
        VariableDependencyAnnotation inputAnnotation = (VariableDependencyAnnotation) cacheNode.getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
        for (int i=0; i<vars.size(); i++) {
            // Every projected variable here must be a cache-reference variable, or the cast fails.
            PlanCacheReferenceVariable refVar = (PlanCacheReferenceVariable) vars.get(i);
            PlanVariable cacheVar = refVar.getCacheReference(); 
            VariableDependency inputColumn =  inputAnnotation.get(cacheVar); 
            VariableDependency variableDependency = new VariableDependency(node, inputColumn.getOperation(), refVar, 
                    inputColumn.getName(), inputColumn.getId(), inputColumn.getWrapperDataType());
            annotation.add(variableDependency);
        }
        return annotation;
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeBindQuery(PlanNodeCQGNodeImpl node) throws LeSelectException {
        // A bind query passes its children's entries through.
        return propagateClone(node);
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeEmpty(PlanNodeCQGNodeImpl node) throws LeSelectException {
        return propagateClone(node);
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeFullOuterJoin(PlanNodeCQGNodeImpl node) throws LeSelectException {
        // A full outer join concatenates the entries of both inputs in sub-node order.
        return propagateClone(node);
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    @SuppressWarnings("unchecked")
	public VariableDependencyAnnotation computeGroupBy(PlanNodeCQGNodeImpl node) throws LeSelectException {
        GroupByAggregateNode planNode = (GroupByAggregateNode)node.getPlanNode();
        // Aggregate entries come first, then group-by columns are appended as the child's own
        // entries. The result order is therefore all aggregates followed by the group-by variables
        // in their declared order.
        VariableDependencyAnnotation annotation = computeAggregation(node);
        VariableDependencyAnnotation inputAnnotation = (VariableDependencyAnnotation)node.getSubNodes().get(0).getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
        List<PlanVariable> groupByVars = planNode.getGroupByVariables();
        for (int i=0; i<groupByVars.size(); i++) {
            annotation.add(inputAnnotation.get(groupByVars.get(i)));
        }
        return annotation;
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeOrderBy(PlanNodeCQGNodeImpl node) throws LeSelectException {
        return propagateClone(node);
    }
    
    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeProjection(PlanNodeCQGNodeImpl node) throws LeSelectException {
        // The node's own PROJECTED_VARS gives the output order, and the child's annotation
        // supplies the entries.
        ProjectedVarAnnotation projectedVarAnnotation = (ProjectedVarAnnotation)node.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
        VariableDependencyAnnotation variableDependencyAnnotation = (VariableDependencyAnnotation)node.getSubNodes().get(0).getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
        List<PlanVariable> outputVars = projectedVarAnnotation.getVariables();
        VariableDependencyAnnotation annotation = new VariableDependencyAnnotation();
        // Only the projected variables are kept, and each one reuses the child's entry, so no new
        // names or ids are produced.
        for (PlanVariable outputVar: outputVars) {
            annotation.add(variableDependencyAnnotation.get(outputVar));
        }
        return annotation;
    }
    
    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeScan(PlanNodeCQGNodeImpl node) throws LeSelectException {
        VariableDependencyAnnotation annotation = new VariableDependencyAnnotation();
        ProjectedVarAnnotation projectedVarAnnotation = (ProjectedVarAnnotation)node.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
        List<PlanVariable> vars = projectedVarAnnotation.getVariables();
        // The counter is incremented only inside the id call, after the name call has read it. The
        // name and id of one variable therefore share an index: the first variable uses 0 for
        // both, the second 1.
        int counter = 0;
        for (PlanVariable var: vars) {
            // Scans are leaves, so their entries have no dependencies and start as plain ACCESS of
            // each projected variable.
            annotation.add(new VariableDependency(node, VariableDependency.Operation.ACCESS, var, generateColumnName(node, var, counter), generateColumnId(node, var, counter++), var.getType()));
        } return annotation;
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeStarSemiJoin(PlanNodeCQGNodeImpl node) throws LeSelectException {
        // A star semi-join keeps the entries of all its inputs.
        return propagateClone(node);
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeUnhandled(PlanNodeCQGNodeImpl node) throws LeSelectException {
        // Node kinds without dedicated handling fall back to merging their children's entries.
        return propagateClone(node);
    }

    /**
     * {@inheritDoc}
     * @throws LeSelectException 
     */
    @Override
    public VariableDependencyAnnotation computeUnion(PlanNodeCQGNodeImpl node) throws LeSelectException {

    	VariableDependencyAnnotation annotation = new VariableDependencyAnnotation();
        ProjectedVarAnnotation projectedVarAnnotation = (ProjectedVarAnnotation)node.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
        List<PlanVariable> vars = projectedVarAnnotation.getVariables();
        for (int i=0; i<vars.size(); i++) {
            // Each union output gets a new UNION entry named by its position, for example "UV_1"
            // for the second projected variable.
            VariableDependency variableDependency = new VariableDependency(node, VariableDependency.Operation.UNION, vars.get(i), 
                    generateColumnName(node, vars.get(i), i), generateColumnId(node, vars.get(i), i), vars.get(i).getType());
            PlanSetVariable setVar = (PlanSetVariable)vars.get(i);  
            // The set variable's operand array is indexed in step with the sub-nodes. Operand k is
            // looked up in the k-th child, so the two orders must match.
            PlanVariable[] inputVars = setVar.getVariables();
            for (int opIndex=0; opIndex<inputVars.length; opIndex++) {
                VariableDependencyAnnotation inputAnnotation = (VariableDependencyAnnotation) node.getSubNodes().get(opIndex).getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
                VariableDependency inputColumn =  inputAnnotation.get(inputVars[opIndex]);
                if (inputColumn != null) {
                    variableDependency.addDependentVariable(inputColumn);
                } else {
                    // A missing input column only stops execution when assertions are enabled.
                    // Otherwise the union entry is kept without that operand's dependency.
                    assert(false);
                }
            }
            annotation.add(variableDependency);
        }
        return annotation;
    }
    
    /**
     * Concatenates every child's entries in sub-node order without creating new entries. This is
     * why pass-through nodes keep the names and ids assigned below them.
     */
    private VariableDependencyAnnotation propagateClone(PlanNodeCQGNodeImpl node) throws LeSelectException {
        VariableDependencyAnnotation annotation = new VariableDependencyAnnotation();
        for (CQGNode child: node.getSubNodes()) {
            VariableDependencyAnnotation inputAnnotation = (VariableDependencyAnnotation)child.getAnnotation(CQGAnnotationType.VAR_DEPENDENCY);
            annotation.addAll(inputAnnotation);
        }
        return annotation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CQGAnnotationType getAnnotationType() {
        // This type is the key under which parent nodes later read this annotation from their
        // children.
        return CQGAnnotationType.VAR_DEPENDENCY;
    }
}

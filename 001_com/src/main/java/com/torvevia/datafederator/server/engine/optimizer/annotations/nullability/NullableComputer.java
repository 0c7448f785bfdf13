/*
 * Computes, for each kind of query graph node, which output variables may hold null, building a
 * NullableAnnotation from annotations already stored on the node's sub-nodes. Scans read column
 * nullability from table metadata, and pass-through kinds copy each projected variable's status
 * from their first sub-node. Aggregates, unions and cache references derive a status per variable,
 * while full outer joins and unhandled kinds mark every child variable nullable. Because
 * isNullable only consults the non-nullable list, any variable not placed there explicitly reads
 * as nullable. Sub-nodes must carry a NULLABLE annotation before their parent is computed, and AQG
 * nodes are handed to NullableComputerForAQG.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.nullability;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.AccessNode;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.CommonMetaData;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class NullableComputer
        implements BottomUpAnnotationComputer<NullableAnnotation<PlanVariable>> {

    /**
     * The whole AQG node is delegated to a NullableComputerForAQG built for that node.
     */
    @Override
    public NullableAnnotation<PlanVariable> computeAQG(AQGCQGNodeImpl node) throws LeSelectException {
        NullableAnnotation<PlanVariable> annotation = new NullableComputerForAQG(
                node).compute();
        return annotation;
    }

    @Override
    public NullableAnnotation<PlanVariable> computeAggregation(PlanNodeCQGNodeImpl node) throws LeSelectException {

        // The aggregation has a single input, whose annotation supplies the status of each
        // aggregate's input variable.
        CQGNode input = node.getSubNodes().get(0);
        NullableAnnotation<PlanVariable> inputAnnotation = (NullableAnnotation<PlanVariable>) input.getAnnotation(CQGAnnotationType.NULLABLE);

        NullableAnnotation<PlanVariable> outputAnnotation = new NullableAnnotation<PlanVariable>();

        AggregateNode aggregate = (AggregateNode) node.getPlanNode();
        List<PlanAggregatVariable> aggVars = aggregate.getAggregateVariables();
        // Only aggregate outputs are annotated here; for a group-by node, computeGroupBy adds the
        // grouping variables afterwards.
        for (PlanAggregatVariable variable : aggVars) {
            PlanVariable inputVariable = variable.getInputVariable();
            boolean inputStatus = inputAnnotation.isNullable(inputVariable);

            int function = variable.getAggregateFunction();
            // aggregate function code 2 never produces null
            if (function == AggregateFunction.COUNT) {
                outputAnnotation.setNullable(variable, false);
            } else if (aggregate instanceof GroupByAggregateNode) {
                outputAnnotation.setNullable(variable, inputStatus);
            } else {
                outputAnnotation.setNullable(variable, true);
            }
        }

        return outputAnnotation;
    }

    @Override
    public NullableAnnotation<PlanVariable> computeGroupBy(PlanNodeCQGNodeImpl node) throws LeSelectException {

        // Reuses computeAggregation for the aggregate outputs, then adds each grouping variable
        // with the status it had in the input.
        NullableAnnotation<PlanVariable> outputAnnotation = computeAggregation(node);

        CQGNode input = node.getSubNodes().get(0);
        NullableAnnotation<PlanVariable> inputAnnotation = (NullableAnnotation<PlanVariable>) input.getAnnotation(CQGAnnotationType.NULLABLE);

        GroupByAggregateNode groupby = (GroupByAggregateNode) node.getPlanNode();
        List<PlanVariable> groupVars = groupby.getGroupByVariables();
        for (PlanVariable groupVar : groupVars) {
            boolean inputStatus = inputAnnotation.isNullable(groupVar);
            outputAnnotation.setNullable(groupVar, inputStatus);
        }

        return outputAnnotation;
    }

    @Override
    public NullableAnnotation<PlanVariable> computeFullOuterJoin(PlanNodeCQGNodeImpl node) throws LeSelectException {

        // Concatenates every child's lists; since either side of a full outer join may lack a
        // matching row, all of them are then moved to nullable.
        NullableAnnotation<PlanVariable> annotation = createDefaultAnnotation(node);
        // move all variables in parent to be nullable by default !
        annotation.getNullableList().addAll(annotation.getNonNullableList());
        // Clearing is required because isNullable checks only the non-nullable list, so a variable
        // left there would still read as non-nullable.
        annotation.getNonNullableList().clear();

        return annotation;

    }

    @Override
    public NullableAnnotation<PlanVariable> computeStarSemiJoin(PlanNodeCQGNodeImpl node) throws LeSelectException {

        // Each projected variable takes its status from the first sub-node only.
        return cloneAndProject(node);
    }

    @Override
    public NullableAnnotation<PlanVariable> computeOrderBy(PlanNodeCQGNodeImpl node) throws LeSelectException {

        return cloneAndProject(node);

    }

    @Override
    public NullableAnnotation<PlanVariable> computeProjection(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {

        NullableAnnotation<PlanVariable> outputAnnotation = null;

        ProjectionNode projection = (ProjectionNode) pipeNode.getPlanNode();

        // Only retained variables are annotated. A variable absent from the input annotation reads
        // as nullable, because isNullable defaults to true.
        List<PlanVariable> variables = projection.getVariablesToRetain();

        List<CQGNode> subNodes = pipeNode.getSubNodes();

        CQGNode subNode = subNodes.get(0);
        NullableAnnotation<PlanVariable> inputAnnotation = (NullableAnnotation<PlanVariable>) subNode.getAnnotation(CQGAnnotationType.NULLABLE);

        outputAnnotation = new NullableAnnotation<PlanVariable>();
        for (PlanVariable var : variables) {
            boolean input = inputAnnotation.isNullable(var);
            outputAnnotation.setNullable(var, input);
        }

        return outputAnnotation;
    }

    @Override
    public NullableAnnotation<PlanVariable> computeScan(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {

        NullableAnnotation<PlanVariable> annotation = new NullableAnnotation<PlanVariable>();

        AccessNode access = (AccessNode) pipeNode.getPlanNode();
        // Variables come from this node's PROJECTED_VARS annotation. Each is cast to
        // PlanTableVariable so its column index can be looked up in the accessed table's metadata.
        List<PlanVariable> variables = getProjectVariables(pipeNode);

        CommonMetaData metadata = access.getTable().getTableMetaData();

        for (PlanVariable variable : variables) {
            PlanTableVariable ptvar = (PlanTableVariable) variable;

            if (metadata.getColumnIsNullable(ptvar.getColumnIndex())) {
                annotation.setNullable(variable, true);
            } else {
                annotation.setNullable(variable, false);
            }

        }

        return annotation;
    }

    @Override
    public NullableAnnotation<PlanVariable> computeUnion(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {
        NullableAnnotation<PlanVariable> annotation = new NullableAnnotation<PlanVariable>();

        UnionNode union = (UnionNode) pipeNode.getPlanNode();

        List<PlanSetVariable> unionSetVars = union.getProducedVariables();

        List<CQGNode> children = pipeNode.getSubNodes();

        for (PlanSetVariable unionSetVar : unionSetVars) {

            // Each produced variable starts non-nullable and becomes nullable as soon as the
            // matching variable of any branch is nullable.
            annotation.setNullable(unionSetVar, false);

            PlanVariable[] planVars = unionSetVar.getVariables();
            // The i-th variable of a set variable is paired with the i-th sub-node, so the two
            // orders must agree. Example: with planVars {a, b} and children {L, R}, a is checked
            // in L and b in R. If b is nullable in R, the set variable becomes nullable and the
            // loop stops.
            for (int i = 0; i < planVars.length; i++) {
                NullableAnnotation<PlanVariable> childAnno = (NullableAnnotation<PlanVariable>) children
                        .get(i).getAnnotation(CQGAnnotationType.NULLABLE);
                boolean childStatus = childAnno.isNullable(planVars[i]);
                if (childStatus) {
                    annotation.setNullable(unionSetVar, true);
                    break;
                }
            }

        }

        return annotation;
    }

    /**
     * This creates a joined annotation of all the child variables.
     * 
     * @param pipeNode
     * @return
     */
    private NullableAnnotation<PlanVariable> createDefaultAnnotation(PlanNodeCQGNodeImpl pipeNode) {

        // Child lists are appended in sub-node order without removing repeats. The result owns
        // these new lists, so callers may add to or clear them without touching the children's
        // annotations.
        List<PlanVariable> nullableList = new ArrayList<PlanVariable>();
        List<PlanVariable> nonNullableList = new ArrayList<PlanVariable>();
        List<CQGNode> children = pipeNode.getSubNodes();

        for (CQGNode child : children) {
            NullableAnnotation<PlanVariable> childAnno = (NullableAnnotation<PlanVariable>) child
                    .getAnnotation(CQGAnnotationType.NULLABLE);
            nullableList.addAll(childAnno.getNullableList());
            nonNullableList.addAll(childAnno.getNonNullableList());
        }

        return new NullableAnnotation<PlanVariable>(nullableList,
                nonNullableList);

    }

    @Override
    public NullableAnnotation<PlanVariable> computeUnhandled(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {
        // Node kinds with no specific rule make every child variable nullable, the most cautious
        // default.
        NullableAnnotation<PlanVariable> annotation = createDefaultAnnotation(pipeNode);
        // move all variables in parent to be nullable by default !
        annotation.getNullableList().addAll(annotation.getNonNullableList());
        annotation.getNonNullableList().clear();

        return annotation;
    }

    @Override
    public NullableAnnotation<PlanVariable> computeEmpty(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {
        return cloneAndProject(pipeNode);
    }

    @Override
    public NullableAnnotation<PlanVariable> computeCacheOrStore(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {
        return cloneAndProject(pipeNode);
    }

    @Override
    @SuppressWarnings("unchecked")
    public NullableAnnotation<PlanVariable> computeCacheReference(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {

        NullableAnnotation<PlanVariable> annotation = new NullableAnnotation<PlanVariable>();

        CacheReferenceNodeImpl refNode = (CacheReferenceNodeImpl) pipeNode
                .getPlanNode();

        // The referenced cache node is found through the graph's cache-node map by the reference's
        // cache id, and it must already carry a NULLABLE annotation.
        CQGNode cacheNode = pipeNode.getCQG().getCacheNodesMap().get(
                refNode.getCacheId());
        List<PlanCacheReferenceVariable> cacheRefVars = refNode
                .getCacheReferenceVariables();
        NullableAnnotation<PlanVariable> cacheAnno = (NullableAnnotation<PlanVariable>) cacheNode
                .getAnnotation(CQGAnnotationType.NULLABLE);
        // Each reference variable copies the status of the cache variable it points to, and the
        // status is stored under the reference variable, not the cached one.
        for (PlanCacheReferenceVariable cacheRefVar : cacheRefVars) {
            PlanVariable cacheVar = cacheRefVar
                    .getCacheReference();
            boolean cacheVarStatus = cacheAnno.isNullable(cacheVar);
            annotation.setNullable(cacheRefVar, cacheVarStatus);
        }
        return annotation;
    }

    @Override
    public NullableAnnotation<PlanVariable> computeBindQuery(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {
        return cloneAndProject(pipeNode);
    }

    private NullableAnnotation<PlanVariable> cloneAndProject(PlanNodeCQGNodeImpl pipeNode) throws LeSelectException {

        // Shared by pass-through node kinds: the node's own projected variables decide what is
        // annotated, while statuses come from the first sub-node only, and any variable missing
        // there reads as nullable.
        NullableAnnotation<PlanVariable> outputAnnotation = null;

        List<PlanVariable> variables = getProjectVariables(pipeNode);

        List<CQGNode> subNodes = pipeNode.getSubNodes();

        CQGNode subNode = subNodes.get(0);
        NullableAnnotation<PlanVariable> inputAnnotation = (NullableAnnotation<PlanVariable>) subNode.getAnnotation(CQGAnnotationType.NULLABLE);

        outputAnnotation = new NullableAnnotation<PlanVariable>();
        for (PlanVariable var : variables) {
            boolean input = inputAnnotation.isNullable(var);
            outputAnnotation.setNullable(var, input);
        }

        return outputAnnotation;

    }

    /**
     * This method will get the variables associated with the projectedVarSet
     * annotation and return it as a list of PlanVariable objects.
     * 
     * @param node
     * @return the projected variables.
     * @throws LeSelectException 
     */
    private List<PlanVariable> getProjectVariables(CQGNode node) throws LeSelectException {
        // A new list is built so that callers never hold the annotation's own collection.
        List<PlanVariable> vars = new ArrayList<PlanVariable>();
        ProjectedVarAnnotation projected = (ProjectedVarAnnotation) node
                .getAnnotation(CQGAnnotationType.PROJECTED_VARS);
        vars.addAll(projected.getVariables());
        return vars;
    }

    @Override
    public CQGAnnotationType getAnnotationType() {
        // Matches the NULLABLE key that every method here uses to read sub-node annotations.
        return CQGAnnotationType.NULLABLE;
    }
}

/*
 * Computes, from parent to child, which output variables each child query-graph node must project.
 * For each node kind the child's needs are the parent's projected variables plus whatever that
 * node reads itself, limited in most cases to what the child actually outputs according to its
 * OUTPUT_VARS annotation, which must already be present. Each compute method returns a map from
 * child node to a fresh annotation. The root methods seed the first annotation from a supplied
 * list. Single-input operators share computeForSingleChild, while joins, unions and AQG nodes
 * build one annotation per child.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.projection;

import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.StarSemiJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectedVarComputer implements TopDownAnnotationComputer<ProjectedVarAnnotation>{

	/**
	 * For an AQG node, a child output variable is kept if its VDG node is among the VDG leaves or
	 * the parent already projects it.
	 */
	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeAQG(AQGCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		Map<CQGNode, ProjectedVarAnnotation> result = new HashMap<>();
		VDG vdg = node.getAQG().getVDG();
		List<VVDGNode> usefulVars = vdg.getVDGLeavesAsList();
		for (CQGNode subnode: node.getSubNodes()){
			ProjectedVarAnnotation annot = new ProjectedVarAnnotation();
			List<PlanVariable> outputVars = getOutputVariables(subnode);
			for (PlanVariable var: outputVars){
				// vdg.getVariable maps the plan variable to its VDG node so it can be compared
				// with the leaf list.
				if (usefulVars.contains(vdg.getVariable(var)) || annotation.getVariables().contains(var)){
					annot.addVariable(var);
				}
			}
			result.put(subnode, annot);
		}
		return result;
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeAggregation(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		List<PlanVariable> usedVars = new ArrayList<>();
		AggregateNode aggNode = (AggregateNode)node.getPlanNode();
		List<PlanAggregatVariable> aggVars = aggNode.getAggregateVariables();
		for (PlanAggregatVariable aggVar: aggVars){
			usedVars.add(aggVar.getInputVariable());
		}
		return computeForSingleChild(node, annotation, usedVars);
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeEmpty(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		// Nothing extra is read, so the child keeps only the variables the parent projects.
		return computeForSingleChild(node, annotation, null);
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeFullOuterJoin(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		Map<CQGNode, ProjectedVarAnnotation> result = new HashMap<>();
		// outer join: all join vars must be sent on both sides
		List<PlanVariable> parentUsedVars = annotation.getVariables();
		OJoinNode ojNode = (OJoinNode)node.getPlanNode();
		for (CQGNode subnode: node.getSubNodes()){
			ProjectedVarAnnotation annot = new ProjectedVarAnnotation();
			List<PlanVariable> outputVarsOfLeaf = getOutputVariables(subnode);
			List<PlanVariable> varsUsedInJoin = ojNode.getUsedVariables();
			for (PlanVariable var: outputVarsOfLeaf){
				if (parentUsedVars.contains(var)){
					annot.addVariable(var);
				}
			}
			for (PlanVariable var: outputVarsOfLeaf){
				if (varsUsedInJoin.contains(var)){
					annot.addVariable(var);
				}
			}
			result.put(subnode, annot);
		}
		return result;
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeGroupBy(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		List<PlanVariable> usedVars = new ArrayList<>();
		GroupByAggregateNode gbNode = (GroupByAggregateNode)node.getPlanNode();
		List<PlanAggregatVariable> aggVars = gbNode.getAggregateVariables();
		for (PlanAggregatVariable aggVar: aggVars){
			usedVars.add(aggVar.getInputVariable());
		}
		usedVars.addAll(gbNode.getGroupByVariables());
		return computeForSingleChild(node, annotation, usedVars);
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeStarSemiJoinNode(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		Map<CQGNode, ProjectedVarAnnotation> result = new HashMap<>();
		CQGNode subnode = node.getSubNodes().get(0);
		ProjectedVarAnnotation annot = new ProjectedVarAnnotation();
		// Copied so that appending fact keys does not alter the parent's live annotation list.
		List<PlanVariable> usedVariables = new ArrayList<>(annotation.getVariables());
		StarSemiJoinNode starSj = (StarSemiJoinNode)node.getPlanNode();
		for (PlanNode dim: starSj.getDimensions()){
			for (PlanVariable var: starSj.getFactKeys(dim)){
				if (!usedVariables.contains(var)){
					usedVariables.add(var);
				}
			}
		}
		annot.addVariables(usedVariables);
		result.put(subnode, annot);
		return result;
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeOrderBy(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		return computeForSingleChild(node, annotation, null);
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeProjection(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		ProjectionNode projNode = (ProjectionNode)node.getPlanNode();
		return computeForSingleChild(node, annotation, projNode.getVariablesToRetain());
	}

	@Override
	public ProjectedVarAnnotation computeRootNode(PlanNodeCQGNodeImpl node, List variables) throws LeSelectException {
		ProjectedVarAnnotation annot = new ProjectedVarAnnotation();
		// A null list yields an empty annotation; the raw List is assumed to hold PlanVariable
		// elements.
		if (variables != null) annot.addVariables(variables);
		return annot;
	}

	@Override
	public ProjectedVarAnnotation computeRootNode(AQGCQGNodeImpl node, List variables) throws LeSelectException {
		ProjectedVarAnnotation annot = new ProjectedVarAnnotation();
		if (variables != null) annot.addVariables(variables);
		return annot;
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeUnhandled(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		// Children of an analytic partition-by receive empty annotations; any other unhandled node
		// kind raises an exception.
		if (node.getPlanNode() instanceof AnalyticPartitionByNode){
			Map<CQGNode, ProjectedVarAnnotation> result = new HashMap<>();
			for (CQGNode subNode: node.getSubNodes()){
				result.put(subNode, new ProjectedVarAnnotation());
			}
			return result;
		} else {
			throw new LeSelectException("Node:"+node.toString()+" not handled by Projected variables annotation");
		}
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeUnion(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		Map<CQGNode, ProjectedVarAnnotation> result = new HashMap<>();
		UnionNode uNode = (UnionNode)node.getPlanNode();
		for (int i = 0 ; i < node.getSubNodes().size() ; i++){
			CQGNode subnode = node.getSubNodes().get(i);
			ProjectedVarAnnotation annot = new ProjectedVarAnnotation();
			List<PlanVariable> leafOutputVars = getOutputVariables(subnode);
			List<PlanVariable> variablesUsedByUnion = uNode.getUsedVariables();
			for (PlanVariable var: variablesUsedByUnion){
				if (leafOutputVars.contains(var)){
					annot.addVariable(var);
				}
			}
			result.put(subnode, annot);
		}
		return result;
	}

	@Override
	public CQGAnnotationType getAnnotationType() {
		return CQGAnnotationType.PROJECTED_VARS;
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeCacheOrStore(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		return computeForSingleChild(node, annotation, null);
	}

	@Override
	public Map<CQGNode, ProjectedVarAnnotation> computeBindQuery(PlanNodeCQGNodeImpl node, ProjectedVarAnnotation annotation) throws LeSelectException {
		return computeForSingleChild(node, annotation, null);
	}

	private List<PlanVariable> getOutputVariables(CQGNode node){
		// The child must already carry an OUTPUT_VARS annotation; the result is copied so that
		// retainAll below never modifies that annotation's list.
		OutputVarAnnotation annot = (OutputVarAnnotation)node.getAnnotation(CQGAnnotationType.OUTPUT_VARS);
		return new ArrayList<>(annot.getOutputVariables());
	}

	/**
	 * Example: child outputs [a, b, c], parent projects [c], node reads [a]; useful becomes [c,
	 * a], and retainAll leaves [a, c] in the child's order.
	 */
	private Map<CQGNode, ProjectedVarAnnotation> computeForSingleChild(CQGNode node, ProjectedVarAnnotation annotation, List<PlanVariable> usedVars){
		Map<CQGNode, ProjectedVarAnnotation> result = new HashMap<>();
		CQGNode subNode = node.getSubNodes().get(0);
		List<PlanVariable> outputVars = getOutputVariables(subNode);
		// Copied so that adding usedVars does not mutate the parent's annotation.
		List<PlanVariable> usefulVars = new ArrayList<>(annotation.getVariables());
		if (usedVars != null) usefulVars.addAll(usedVars);
		ProjectedVarAnnotation annot = new ProjectedVarAnnotation();
		// retainAll keeps the child's output order, and duplicates in usefulVars have no effect on
		// the result.
		outputVars.retainAll(usefulVars);
		annot.addVariables(outputVars);
		result.put(subNode, annot);
		return result;
	}
	
}

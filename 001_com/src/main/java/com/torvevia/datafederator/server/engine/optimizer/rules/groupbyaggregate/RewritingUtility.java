package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Utility method used by rewriting rules
 */
public class RewritingUtility {
	/**
	 * Insert a function eval in the AQG between two variables.
	 * @param tree The plan tree, which will contains the eval variable.
	 * @param aqg The AQG in which the function eval will be inserted.
	 * @param input0 The first leaf of eval node.
	 * @param input1 The second leaf of eval node.
	 * @param function The function to be applied.
	 * @return The VDG eval node that represents the result of the function applied on the two given inputs. 
	 */
	static EVDGNode insertFunctionEval(PlanTree tree, AQG aqg, VariableVDGNode input0, VariableVDGNode input1, int function) throws LeSelectException {
		// The two inputs are added in argument order, so input0 becomes the first argument of the
		// function and input1 the second.
		List<VariableVDGNode> inputList = new ArrayList<VariableVDGNode>();
		inputList.add(input0);
		inputList.add(input1);
		
		return insertFunctionEval(tree, aqg, inputList, function);
	}

	/**
	 * Insert a function eval in the AQG from a input leaf.
	 * @param tree The plan tree, which will contains the eval variable.
	 * @param aqg The AQG in which the function eval will be inserted.
	 * @param input The input of the function evaluation.
	 * @param function The function to be applied.
	 * @return The VDG eval node that represents the result of the function applied on the given input. 
	 */
	static EVDGNode insertFunctionEval(PlanTree tree, AQG aqg, VariableVDGNode input, int function) throws LeSelectException {
		List<VariableVDGNode> inputList = new ArrayList<VariableVDGNode>();
		inputList.add(input);
		
		return insertFunctionEval(tree, aqg, inputList, function);
	}
	
	/**
	 * Insert a function eval without inputs in the AQG.
	 * @param tree The plan tree, which will contains the eval variable.
	 * @param aqg The AQG in which the function eval will be inserted.
	 * @param function The function to be applied.
	 * @return The VDG eval node that represents the result of the function. 
	 */
	static EVDGNode insertFunctionEval(PlanTree tree, AQG aqg, int function) throws LeSelectException {
		// With an empty list the eval gets no arguments and no VDG links are added below.
		List<VariableVDGNode> inputList = new ArrayList<VariableVDGNode>();
		
		return insertFunctionEval(tree, aqg, inputList, function);
	}

	/**
	 * Insert a function eval in the AQG.
	 * @param tree The plan tree, which will contains the eval variable.
	 * @param aqg The AQG in which the function eval will be inserted.
	 * @param inputList The eval inputs.
	 * @param function The function to be applied.
	 * @return The VDG eval node that represents the result of the function applied on the given input. 
	 */
	private static EVDGNode insertFunctionEval(PlanTree tree, AQG aqg, List<VariableVDGNode> inputList, int function) throws LeSelectException {
		// Arguments are collected in list order, so the function sees its inputs in the same order
		// the caller gave them.
		List<PlanVariable> planVariableList = new ArrayList<PlanVariable>();
		for(VariableVDGNode inputNode: inputList) {
			planVariableList.add(inputNode.getPlanVariable());
		}
		
		PlanEvalVariable evalVar = 
			tree.createEvaluationVariable(function, planVariableList);
		
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		// The eval node is always created in the root block, whatever block the inputs come from.
		EVDGNode eNode = vdg.createEVDGNode(evalVar, aqg.getRootBlock());
		
		// Each input is linked to the eval node with link kind 3, the same kind used between a
		// variable and its exported node in createVariableNode.
		for(VariableVDGNode inputNode: inputList) {
			vdg.addLink(inputNode, eNode, VDGLinkTypes.D);
		}
		
		return eNode;
	}
	
	/**
	 * Creates a new node in a SQ AQG to be used to replace a subnode of the main AQG.
	 * @param subNode The sub node of the main AQG where the SQ AQG is inserted. 
	 * @param aqg The SQ AQG.
	 * @return The new AQG top node to be used to replace the SQ AQG.
	 */
	static CQGNode insertAQGUpon(CQGNode subNode, SimpleAQG aqg) throws LeSelectException {
		// The cast assumes the CQG owning subNode is a CQGImpl; any other implementation fails
		// with a ClassCastException.
		CQGImpl cqg = (CQGImpl) subNode.getCQG();
		
		/* 1. Insert the SQ AQG as child plan of projection. */
		CQGNode newCqgNode = cqg.createCQGNode(aqg);
		// The new node is placed above subNode before any annotation is attached, so the
		// annotation goes on a node already in the graph.
		CQGUtil.insertUpon(subNode, newCqgNode);
		ProjectedVarAnnotation puvAnnot = new ProjectedVarAnnotation();
		
		/* 2. Annotate the node with the list of projected variables. */
		for(CQGNode leaf: aqg.getLeaves()) {
			/* insert the variables projected by each leaf of the SQ AQG. */
			
			ProjectedVarAnnotation subPuvAnnot = 
				(ProjectedVarAnnotation) leaf.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
		
			// Assumes every leaf of the SQ AQG already carries a PROJECTED_VARS annotation; a leaf
			// without one makes subPuvAnnot null here.
			for(PlanVariable var: subPuvAnnot.getVariables())  {
				puvAnnot.addVariable(var);
			}
		}	
	
		// Eval results computed inside the SQ AQG are projected as well, so the new node exposes
		// both leaf variables and derived values.
		for(EVDGNode eNode: aqg.getVDG().getEval()) {
			puvAnnot.addVariable(eNode.getPlanVariable());
		}	
		
		newCqgNode.attachAnnotation(puvAnnot);
		
		return newCqgNode;
	}
	

	/**
	 * Inserts an aggregate or group by aggregate node upon a subnode of the AQG.
	 * @param subNode The sub node of the AQG upon which the new node is inserted. 
	 * @param newNode The aggregate or group by aggregate node to insert.
	 * @return The inserted node, annotated with its projected variables.
	 */
	static CQGNode insertGroupByAggUpon(CQGNode subNode, CQGNode newNode) throws LeSelectException {	
		// The node is linked into the graph first; its projected variables are then taken from its
		// own plan node, not from subNode.
		CQGUtil.insertUpon(subNode, newNode);
	
		PlanNodeCQGNodeImpl planCQGNode = (PlanNodeCQGNodeImpl) newNode;
		ProjectedVarAnnotation puvAnnot = new ProjectedVarAnnotation();
		
		CQGNodeType nodeType = CQGNodeType.getType(newNode);
		// An aggregate projects only its aggregate variables, while a group by aggregate also
		// projects its grouping variables. Any other node type is rejected.
		if (nodeType == CQGNodeType.AGGREGATION) {
			AggregateNode aggNode = (AggregateNode) planCQGNode.getPlanNode();
			puvAnnot.addVariables(aggNode.getAggregateVariables());
		} else if (nodeType == CQGNodeType.GROUP_BY) {
			GroupByAggregateNode gbNode = (GroupByAggregateNode) planCQGNode.getPlanNode();
			puvAnnot.addVariables(gbNode.getAggregateVariables());
			puvAnnot.addVariables(gbNode.getGroupByVariables());
		} else {
			throw new LeSelectException("Internal Error.");
		}
		
		newNode.attachAnnotation(puvAnnot);
		
		return newNode;
	}
	

	/**
	 * The helper creates the node above the untrusted aggregate, so only the returned node's type
	 * decides which variables are projected.
	 */
	static CQGNode insertUntrustedGbUpon(CQGNode untrustedAggCQGNOde) throws LeSelectException {
		CQGNode trustedAggCQGNOde = CQGUtil.insertAggUponUntrustedAgg((PlanNodeCQGNodeImpl) untrustedAggCQGNOde);

		PlanNodeCQGNodeImpl planCQGNode = (PlanNodeCQGNodeImpl) trustedAggCQGNOde;

		CQGNodeType nodeType = CQGNodeType.getType(trustedAggCQGNOde);
		
		ProjectedVarAnnotation puvAnnot = new ProjectedVarAnnotation();
		if (nodeType == CQGNodeType.AGGREGATION) {
			AggregateNode aggNode = (AggregateNode) planCQGNode.getPlanNode();
			puvAnnot.addVariables(aggNode.getAggregateVariables());
		} else if (nodeType == CQGNodeType.GROUP_BY) {
			GroupByAggregateNode gbNode = (GroupByAggregateNode) planCQGNode.getPlanNode();
			puvAnnot.addVariables(gbNode.getAggregateVariables());
			puvAnnot.addVariables(gbNode.getGroupByVariables());
		} else {
			throw new LeSelectException("Internal Error.");
		}
		
		trustedAggCQGNOde.attachAnnotation(puvAnnot);
		
		return trustedAggCQGNOde;
	}
	
	/**
	 * The CQG node is reused and only its plan node is swapped, so links to parents and children
	 * stay as they were.
	 */
	protected static CQGNode replaceGbAgg(CQGNode cqgNode,
			List<PlanAggregatVariable> newAggs) throws LeSelectException {
		AggregateNode oldAggNode = (AggregateNode) 
		((PlanNodeCQGNodeImpl) cqgNode).getPlanNode();
		PlanTree planTree = oldAggNode.getPlanTree();
		AggregateNode newAggNode = null;
		// The kind of node is kept: a group by aggregate keeps its grouping variables and only its
		// aggregate list is replaced by newAggs.
		if (oldAggNode instanceof GroupByAggregateNode) {
			List gbVar = ((GroupByAggregateNode) oldAggNode).getGroupByVariables();
			newAggNode = planTree.createGroupByAggregateNode(new Vector(newAggs), new Vector(gbVar));
		} else {
			newAggNode = planTree.createAggregateNode(new Vector(newAggs));
		}

		((PlanNodeCQGNodeImpl) cqgNode).setPlanNode(newAggNode);
		
		ProjectedVarAnnotation puvAnnot = new ProjectedVarAnnotation();
		
		// The type is read after setPlanNode, so it reflects the new plan node, and the annotation
		// is rebuilt to match the new aggregate list.
		CQGNodeType nodeType = CQGNodeType.getType(cqgNode);
		if (nodeType == CQGNodeType.AGGREGATION) {
			AggregateNode aggNode = newAggNode;
			puvAnnot.addVariables(aggNode.getAggregateVariables());
		} else if (nodeType == CQGNodeType.GROUP_BY) {
			GroupByAggregateNode gbNode = (GroupByAggregateNode) newAggNode;
			puvAnnot.addVariables(gbNode.getAggregateVariables());
			puvAnnot.addVariables(gbNode.getGroupByVariables());
		} else {
			throw new LeSelectException("Internal Error.");
		}
		
		cqgNode.attachAnnotation(puvAnnot);
		
		return cqgNode;

	}
	
	static VariableVDGNode createVariableNode(AQG aqg, PlanVariable var, CQGNode leaf) {
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		/* Retrieve the block expression of the leaf. */
		BlockExpression be = aqg.getBlockExpression(leaf);
		/* Create all the associated VDG nodes. */
		VariableVDGNode varNode = vdg.getVariable(var);
		// An existing VDG node for var is returned unchanged, so calling this twice for the same
		// variable adds no duplicate nodes.
		if (varNode == null) {
			varNode = vdg.createVVDGNode(var, be, leaf);
			// A variable read outside the root block has to be exported. The returned node is then
			// the LOE node in the exporting block, not the raw variable node.
			if (be != aqg.getRootBlock()) {
				LOEVDGNode loeNode = vdg.createLOEVDGNode(var, aqg.getExportingBlock(be));
				vdg.addLink(varNode, loeNode, VDGLinkTypes.D);
				varNode = loeNode;
			}
			// The W node is built on the returned node, so it sits on the exported node when one
			// was created.
			vdg.createWVDGNode(varNode);
		}
		return varNode;
	}
	
	static VariableVDGNode createVariableNode(SimpleAQG aqg, PlanVariable var) {
		VDGImpl vdg = (VDGImpl) aqg.getVDG();
		/* Create all the associated VDG nodes. */
		VariableVDGNode varNode = vdg.getVariable(var);
		if (varNode == null) {
			// Assumes the AQG has at least one leaf; the variable is always tied to the first leaf
			// and to the root block.
			varNode = vdg.createVVDGNode(var, aqg.getRootBlock(), aqg.getLeaves()[0]);
			vdg.createWVDGNode(varNode);
		}
		return varNode;
	}
}

/*
 * Gives read and edit access to the graph of variable-level nodes (VVDGNode, FVDGNode, EVDGNode,
 * WVDGNode, PVDGNode, LOFVDGNode and LOEVDGNode) belonging to an AQG. The graph can be queried as
 * a whole, per block expression, per CQG leaf or per outer join. Nodes carry typed marks that can
 * be cleared per type or all at once, and nodes can be moved into another graph per join or block.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

public interface VDG
{
	public VVDGNode[] getVDGLeaves();
	
	public List<VVDGNode> getVDGLeavesAsList();
	
	/**
	 * QTFactory gives every node returned for a block leaf the color of that leaf's block
	 * expression.
	 */
	public VVDGNode[] getVDGLeaves(CQGNode block);
	
	public List<VVDGNode> getVDGLeavesAsList(CQGNode block);
	
	public VVDGNode[] getVDGLeaves(BlockExpression be);

	public FVDGNode[] getFilters(BlockExpression be);
	
	public List<FVDGNode> getFiltersAsList(BlockExpression be);
	
	public FVDGNode[] getFilters();
	
	/**
	 * QTFactory drains the returned list with removeAll as filters are placed, so the list must be
	 * modifiable.
	 */
	public List<FVDGNode> getFiltersAsList();
		
	public EVDGNode[] getEval(BlockExpression be);	
	
	public List<EVDGNode> getEvalsAsList(BlockExpression be);

	public List<EVDGNode> getConstantEvalsAsList();

	public List<EVDGNode> getConstantEvalsAsList(BlockExpression be);

	public EVDGNode[] getConstantEvals(BlockExpression be);	
	
	public FVDGNode[] getConstantFilters(BlockExpression be);

	public EVDGNode[] getEval();
	
	/**
	 * As with getFiltersAsList, QTFactory removes placed evals from this list, so it must be
	 * modifiable.
	 */
	public List<EVDGNode> getEvalAsList();
				
	public VVDGNode[] getLeafVariables(BlockExpression be);
	
	public VVDGNode[] getLeafVariables(CQGNode block);
	
	public VVDGNode[] getLeafVariables(BlockExpression be, CQGNode block);
	
	public VVDGNode[] getLeafVariables();
	
	public VVDGNode getLeafVariable(PlanVariable var);
	
	public WVDGNode[] getWVariables();
	
	/**
	 * QTFactory wraps the root block's plan in one binding parameter node per returned element, in
	 * array order.
	 */
	public PVDGNode[] getPVariables();
	
	/**
	 * QTFactory adds the disjunctions of these nodes to the outer join in array order and gives
	 * the nodes the preserved block's color.
	 */
	public LOFVDGNode[] getLof(BlockExtension loj);

	/**
	 * @param loj
	 * @return nodes not produced by the preserved block, a NOT_LEAF_VAR if not a leaf, null if not present
     */
	public VDGNode[] getPreservedNodes(BlockExtension loj);
	
	/**
	 * @param loj
	 * @return nodes not produced by the nullable block, a NOT_LEAF_VAR if not a leaf, null if not present
     */
	public VDGNode[] getNullableNodes(BlockExtension loj);

	/**
	 * @param lofNode
	 * @return preserved variables to be used with this lofNode
	 */
	public VariableVDGNode[] getPreservedNodes(LOFVDGNode lofNode);

	/**
	 * @param lofNode
	 * @return nullable variables to be used with this lofNode
	 */
	public VariableVDGNode[] getNullableNodes(LOFVDGNode lofNode);
	
	public LOFVDGNode[] getLof();

	/**
	 * QTFactory also gives these nodes the preserved block's color once it builds the join.
	 */
	public LOEVDGNode[] getLoe(BlockExtension loj);
	
	public LOEVDGNode[] getLoe();
	
	public VDGNode getVDGNode(PlanVariable planVar);

	public LOEVDGNode getLoe(PlanVariable joinVar);

	public void addVDGNode(VDGNode node);

	public void removeVDGNode(VDGNode node);

	public List<VDGNode> getAllNodes(VDGMarkType markType);
	
	public List<VDGNode> getAllNodes();
	
	public void removeMarks(VDGMarkType markType);
	
	/**
	 * QTFactory calls this before coloring an AQG, so the colors stored as marks start empty.
	 */
	public void removeAllMarks();
	
	public EquivalenceManager<VariableVDGNode> buildEquivalenceManager();
	
	public void moveVDGNodes(VDG otherVDG, BlockExtension loj);
	
	public void moveVDGNodes(VDG otherVDG, BlockExpression be);
	
	public void moveVDGNodes(VDG otherVDG, BlockExpression be, BlockExpression cpbe);
	
	public List<VariableVDGNode> getPreserved(LOFVDGNode lofNode);
	public VariableVDGNode getOnePreserved(LOFVDGNode lofNode);

	public List<VariableVDGNode> getNullable(LOFVDGNode lofNode);
	public VariableVDGNode getOneNullable(LOFVDGNode lofNode);

	public boolean isNullAccepting(BlockExtension loj);

	public FVDGNode getEquiF(VariableVDGNode aleaf, VariableVDGNode leaf);

	public LOFVDGNode getEquiLOF(VariableVDGNode aleaf, VariableVDGNode leaf) throws LeSelectException;

	// create a simple equivalence filter, V = V
	public FVDGNode createEquivFilter(VariableVDGNode aleaf, VariableVDGNode leaf) throws LeSelectException;
	
	public VariableVDGNode getVariable(PlanVariable var);
	
	public List<EVDGNode> getSimpleEvals(BlockExpression be);

	public List<FVDGNode> getConstantBindingFilters(BlockExpression ve);

	public List<FVDGNode> getSimpleEqualityFilters(BlockExpression ve);

	public List<VVDGNode> getLeafVVDGVars(VDGNode vdgNode);

}

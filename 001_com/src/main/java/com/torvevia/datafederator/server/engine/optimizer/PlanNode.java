package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.commands.Visitable;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceData;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

/**
 * Node of the optimizer plan tree; covers navigation, rewriting, cost, cardinality, ordering,
 * duplicate handling and annotations.
 */
public interface PlanNode extends Cloneable, Visitable {

	// the general NodeType classification
	NodeType getNodeType();

	//
	//*** Tree navigation ****************************************************************************
	//
	PlanTree getPlanTree();

	/**
	 * Detaches this node from its parent.
	 */
	void makeOrphan();

	/**
	 * Performs a bottom-up recursive evaluation of the cost information relative to this node. P
	 * roduces and return the total cost information.
	 */
	CostInfo computeCost() throws LeSelectException;

	/**
	 * Returns the column information this node provides for the given result variable.
	 */
	ColumnInfo getColumnInfo(PlanVariable theresultColumn) throws LeSelectException;

	//
	//*** Localization related *******************************************************************
	//
	boolean isLocal();

	/**
	 * Localization of this node, and below it that of its parent; a plan node is either local or
	 * pushed to a source.
	 */
	Localization getLocalization();

	Localization getParentLocalization();

	void setLocalization(Localization aLocalization);

	/**
	 * This node is a child of a join node, or left subnode of a BindJoinNode.
	 * @return true if it is child of join node
	 */
	boolean isChildOfJoin();

	/**
	 * Check if node is under a SetNode.
	 */
	boolean isChildOfSetNode();

	//
	//*** Nodes relations (tree like) ************************************************************
	//*** subnodes, parent
	//
	PlanNode[] getSubnodes();

	/**
	 * True when this node has no parent.
	 */
	boolean isRoot();

	/**
	 * Replaces all subnodes at once; the subnode array is used as the node's children.
	 */
	void setSubnodes(PlanNode[] someSubnodes) throws LeSelectException;

	/**
	 * This method changes the node specified by i to the value of the node argument
	 * @param aIthNode
	 * @param i
	 * @throws LeSelectException
	 */
	void setIthSubnode(PlanNode aIthNode, int i) throws LeSelectException;

	/**
	 * Left and right subnode setters, for binary nodes such as joins.
	 */
	void setLeftSubnode(PlanNode aLeftNode) throws LeSelectException;

	void setRightSubnode(PlanNode aRightNode) throws LeSelectException;

	/**
	 * Position of this node in its parent's subnode array.
	 */
	int getIndexWithinParentsChildren() throws LeSelectException;

	/**
	 * Inserts a node on top of the current one in the plan tree.
	 * @param aNewNode the new node which will be inserted over this node
	 * @throws LeSelectException
	 */
	void insertNodeUpon(PipeNode aNewNode) throws LeSelectException;

	/**
	 * Inserts a pipe node between this node and its subnode at aSubnodeIndex.
	 */
	void insertNodeUnder(PipeNode aNewNode, int aSubnodeIndex) throws LeSelectException;

	/**
	 * Like setSubnodes but acts on a copy of this node, which is returned.
	 */
	public PlanNode copySetSubnodes(PlanNode[] someSubnodes) throws LeSelectException;

	/**
	 * Puts replacingNode at this node's place in the tree; the copy variant returns a new node
	 * instead of changing this one.
	 */
	void replaceNode(PlanNode replacingNode) throws LeSelectException;

	PlanNode copyReplaceNode(PlanNode replacingNode) throws LeSelectException;

	Object clone();

	/**
	 * Copies this node alone, without its subtree.
	 */
	PlanNode shallowClone();

	int hashCode();

	boolean equals(Object aNode);

	/**
	 * The first getter may return null when no inference data exists; the Always variant is
	 * expected to return it in every case.
	 */
	InferenceData getInferenceData();

	InferenceData getInferenceDataAlways();

	void resetInferenceData();

	/**
	 * Records that an inference rule was applied to this node, so that it is not applied again.
	 */
	void markApplied(InferencePlanRule theRule);

	void markOptimized();

	/**
	 * Checks the structural consistency of the node.
	 */
	boolean isSane();

	/**
	 * @return the list of attributes that need to be returned by the node.
	 */
	//Vector<PlanVariable>
	Vector getVariablesToRetain();

	/**
	 * True when this node drops some of its input variables.
	 */
	boolean doesProject();

	//Vector<PlanVariable>
	void setVariablesToRetain(Vector someVariables);

	/**
	 * This recursively returns the attributes used by the node, its ancestors or descendants. Used
	 * for variable elimination...
	 */
	List getUsedVariables() throws LeSelectException;

	/**
	 * Returns the variables which must be output by the node. These are the variables retained by
	 * the node plus those output only by the parents of the node.
	 */
	Vector getOutputVariables() throws LeSelectException;

	/**
	 * Returns the union of all variables used in the query parts of the parent chain. All these
	 * variables must definitively be kept.
	 */
	List getParentChainUsedVariables() throws LeSelectException;

	/**
	 * Variables that the parents of this node need to keep.
	 */
	List getParentVariablesToRetain() throws LeSelectException;

	/**
	 * Converts this plan subtree into an executable query plan through the given factory.
	 */
	QueryPlan toQueryPlan(QueryPlanFactory aQueryPlanFactory) throws LeSelectException;

	String toString();

	/**
	 * @return true if the node is a pipe node
	 */
	boolean isPipeNode();

	/**
	 * Get the order keys restriction allowing this node to be sorted at lowest cost.
	 * @return an double size array containing two informations : - the column index in the result
	 *         structure the ordering is done upon - the order, 1 = ASC, -1= DESC
	 */
	int[] canProduceOrder(PlanVariable[] aDirectives, int[] someDirs) throws LeSelectException;

	/**
	 * Pushes the requested ordering down into the subtree and returns the resulting node.
	 */
	PlanNode pushOrder(PlanVariable[] aDirectives, int[] someDirs) throws LeSelectException;

	/**
	 * The node requires an important amount of computing ressources.
	 * @return true if the memory is heavily used.
	 */
	boolean consumeMemory();

	/**
	 * Check if the order keys contain one of the order keys of this node.
	 * @return true if order key is correct false otherwise
	 */
	boolean hasKey(List aPlanVarList, List aDirection) throws LeSelectException;

	/**
	 * True when an order-by node exists beneath this node.
	 */
	boolean hasUnderlyingOrderByNode() throws LeSelectException;

	/**
	 * True when the node is known to produce no rows.
	 */
	boolean returnsEmptyResult() throws LeSelectException;

	/**
	 * May be null at the root.
	 */
	PlanNode getParent();

	/**
	 * Collects into somePVRs the constraints found beneath this node on aPlanVar.
	 */
	void getUnderlyingConstraints(PlanVariable aPlanVar, List somePVRs) throws LeSelectException;

	/**
	 * True when aPlanNode is an ancestor of this node.
	 */
	boolean isDescendentOf(PlanNode aPlanNode);

	/**
	 * Estimates the distinct value count of the given variable combination.
	 */
	long computeNbOfDistinctValues(List aPVList) throws LeSelectException;

	/**
	 * @return the list of plan variables (PlanTableVariable only) produced by this node.
	 */
	List getProducedVariables();

	/**
	 * True when the node's output is ordered; the next method tells whether an ordered version of
	 * the transformation is available.
	 */
	boolean getIsOrdered();

	boolean hasOrderedTransformation();

	/**
	 * Compare the cost of the ordered tranformation VS the cost of the tranformation by hashing.
	 * Return true if the ordered tranformation is cheaper.
	 * @return true if ordered transformation should be performed.
	 */
	boolean isOrderedTransformationProfitable() throws LeSelectException;

	/**
	 * Sort keys that the ordered transformation would need.
	 */
	PlanVariable[] getOrderKeysForOrderedTransformation();

	/**
	 * Removes sequential duplicates. Produces an order by the Id's of the underlying variables.
	 * @return true if transformation have been done, false if transformation is assured by the
	 *         underlying subtree.
	 */
	boolean removeDuplicates();

	/**
	 * Variant restricted to the given produced variables.
	 */
	boolean removeDuplicates(List someProducedVariables);

	/**
	 * True when the result of this node depends on duplicate rows.
	 */
	boolean isDuplicateSensitive();

	/**
	 * True when some ancestor makes duplicates irrelevant, in which case duplicate removal can be
	 * skipped.
	 */
	boolean isInADuplicateInsensitiveSubTree();

	boolean isInADuplicateInsensitiveSubTree(List someVariables);

	/**
	 * True for project-select-join nodes.
	 */
	boolean isPSJNode();

	/**
	 * True when a selection above this node may be moved below it.
	 */
	boolean canPushSelectionUnder();

	/**
	 * Pushes the knowledge that these variables reject null into the subtree and returns the
	 * possibly rewritten node.
	 */
	PlanNode pushNullRejectedVars(List someNullRejectedVars) throws LeSelectException;

	/**
	 * True when this node produces at least one of the keys.
	 */
	boolean produceSomeVariablesIn(List someKeys) throws LeSelectException;

	/**
	 * Returns the list of produced variables found in the list 'someKeys'.
	 */
	List getProducedVariablesIn(List someKeys) throws LeSelectException;

	/**
	 * Annotations are keyed by an integer id; add replaces an existing one with the same id.
	 */
	Annotation getAnnotation(int annotationId);

	void addOrReplaceAnnotation(final Annotation anAnnotation);

	/**
	 * Returns whether an annotation was removed; the InTree variant also recurses through the
	 * subtree.
	 */
	boolean deleteAnnotation(int annotationId);

	void deleteAnnotationsInTree(int annotationId);

	/**
	 * Returns the subnodes that carry an annotation of the given id.
	 */
	List getSubnodesWithAnnotationOfType(int annotationId);

	/**
	 * Execution hints read later when the plan is run.
	 */
	void setDoAsynchronousPrefetch(boolean prefetch);

	public void setCanDoParallelExecution(boolean canParallelExecute);

	boolean doAsynchronousPrefetch();

	/**
	 * Returns the simplified node, which may be a different object.
	 */
	PlanNode simplify() throws LeSelectException;

	/**
	 * Fills the given list instead of returning a new one.
	 */
	void getOutputVariables(List outputVariables) throws LeSelectException;

	/**
	 * Adds equalities between columns into result, including those from outer joins; the WithoutOJ
	 * variant below leaves those out.
	 */
	void enrichEquiSet(VariableQuotientSet result);

	/**
	 * Recursively add all the equalities "column = column" found in filters.
	 * @param result equi-set information
	 */
	void enrichEquiSetWithoutOJ(VariableQuotientSet result);

	/**
	 * Appends the annotation of the given id for this subtree to the buffer, indented by depth.
	 */
	void printAnnotation(StringBuffer buffer, String tab, int depth, int annotation);

	/**
	 * Appends this subtree's nodes to the list.
	 */
	void computeSubtreeAsList(List resultDepList);

	/**
	 * Attach projection and statistics data to the nodes.
	 */
	void attachProjA() throws LeSelectException;

	/**
	 * Attaches statistics information to the nodes of this subtree.
	 */
	void attachStatistics() throws LeSelectException;

	/**
	 * Collects into the list the variables that are useful to this node.
	 */
	void computeUsefulVariables(List usefulVariable);

	/**
	 * If there are annotations return a character string displaying the node annotations.
	 * @return a character string displaying the node annotations
	 */
	String toAnnotationString();

	/**
	 * Appends the annotations of this node to the buffer, indented by depth.
	 */
	void toAnnotationString(StringBuffer theInternalBuffer, int depth);

	/**
	 * Cardinality estimate of this node's output.
	 */
	CardinalityInfo getCardinalityInfo();

	/**
	 * @return the statistics related to the columns in this node's output after filtering by the
	 *         conditions applied at this node.
	 */
	StatisticsForDependentColumns getStatistics();

	/**
	 * Invalidates the cached candidate keys so they are computed again.
	 */
	void invalidateCandidateKeys();

}

package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Class to perform the conversion of a node to another.
 */
public class PlanNodeConverter {

	/**
	 * Convert all the hash join and bind join nodes into join nodes.
	 */
	public static PlanNode convertToAQGNode(final PlanNode input) throws LeSelectException {
		// The popped nodes are rewired in place; the returned node differs from the input only
		// when the input itself is converted.
		PlanNode newRoot = input;
		final Stack<PlanNode> stack = PlanTreeImpl.getBottomUpTraversalStack(input);

		// Children are popped before their parents, so a parent's subnodes have already been
		// replaced when it is reached.
		while (!stack.isEmpty()) {
			PlanNode newNode = null;
			final PlanNode node = stack.pop();
			if (node instanceof HashJoinNode) {
				newNode = convertHashJoin((HashJoinNode) node);
			} else {
				if (node instanceof CommonBindJoinNodeImpl) {
					newNode = convertBindJoin((CommonBindJoinNodeImpl) node);
				}
			}
			// if we convert the top node
			if (newNode != null && node == input) {
				newRoot = newNode;
			}
		}
		return newRoot;
	}

	/**
	 * @param input the nodes which is a bindjoin to convert
	 * @return the resulting join node
	 */
	private static PlanNode convertBindJoin(final CommonBindJoinNodeImpl input) throws LeSelectException {
		final PlanBindJoinVariable[] bindVars = input.getBindJoinKeys();
		final PlanTreeImpl tree = (PlanTreeImpl) input.getPlanTree();
		CommonJoinNode join = null;
		if (input.isOuter()) {
			// An outer bind join becomes an outer join node of type 10, the same code that
			// convertHashJoin hands to createOJoinNode.
			join = tree.createOJoinNode(CommonOJoinNode.LEFT);
		} else {
			join = tree.createNLJoinNode();
		}
		for (int i = 0; i < bindVars.length; i++) {
			// Null key slots are skipped, so only the bound columns produce join conditions.
			if (bindVars[i] != null) {
				final Disjunction disjunction = createDisjunction( //
					input.getPlanTree(), bindVars[i].getLeftVariable(), bindVars[i].getRightVariable());
				join.addDisjunction(disjunction);
			}
		}
		replaceNode(input, join);

		return join;
	}

	/**
	 * @param input the nodes which is a hash join to convert
	 * @return the resulting join node
	 */
	private static PlanNode convertHashJoin(final HashJoinNode input) throws LeSelectException {
		final PlanTreeImpl tree = (PlanTreeImpl) input.getPlanTree();
		final int joinType = input.getJoinType();
		CommonJoinNode join = null;

		switch (joinType) {
			// 5 maps to a nested-loop join and 10, 11, 12 to outer joins of that same type; any
			// other value is rejected.
			case HashJoinNode.OUTER_NONE:
				join = tree.createNLJoinNode();
				break;
			case HashJoinNode.OUTER_LEFT:
			case HashJoinNode.OUTER_RIGHT:
			case HashJoinNode.OUTER_FULL:
				join = tree.createOJoinNode(joinType);
				break;
			default:
				throw new AssertionError("Incorrect join type: " + joinType);
		}
		final Vector<PlanVariable> leftKeys = input.getLeftKeys();
		final Vector<PlanVariable> rightKeys = input.getRightKeys();
		// Left and right keys are paired by index, so both vectors must have the same length; each
		// pair becomes one equality disjunction.
		for (int i = 0; i < leftKeys.size(); i++) {
			final Disjunction disjunction = createDisjunction( //
				input.getPlanTree(), leftKeys.get(i), rightKeys.get(i));
			join.addDisjunction(disjunction);
		}
		replaceNode(input, join);
		return join;
	}

	/**
	 * @param oldNode the node to replace
	 * @param newNode the new node to add
	 * @throws LeSelectException
	 */
	private static void replaceNode(final PlanNode oldNode, final PlanNode newNode) throws LeSelectException {
		// The new node takes over the old node's children, retained variables and localization,
		// then replaces it in the parent's subnode array at the same index.
		final PlanNodeImpl parent = (PlanNodeImpl) oldNode.getParent();
		final PlanNode[] children = oldNode.getSubnodes();

		newNode.setSubnodes(children);
		newNode.setVariablesToRetain(oldNode.getVariablesToRetain());
		newNode.setLocalization(oldNode.getLocalization());

		// A root has no parent, so nothing links to it; the caller picks up the new root from the
		// returned node.
		if (parent != null) {
			final PlanNode[] siblings = parent.getSubnodes();
			for (int i = 0; i < siblings.length; i++) {
				if (siblings[i].equals(oldNode)) {
					parent.setIthSubnode(newNode, i);
					break;
				}
			}
		}
	}

	/**
	 * @param planTree the plan tree
	 * @param leftVar the left variable of the equality
	 * @param rightVar the right variable of the equality
	 * @return a disjunction between two variables
	 */
	private static Disjunction createDisjunction(final PlanTree planTree, final PlanVariable leftVar,
		final PlanVariable rightVar) throws LeSelectException {
		// Create the left expression
		final List<PlanVariable> leftInputVariables = new ArrayList<PlanVariable>();
		final List<PlanVariable> rightInputVariables = new ArrayList<PlanVariable>();
		
		// Each side becomes a leaf expression node of kind 2 wrapping the variable, typed like it.
		final FakeVariable fvL = new FakeVariable(0, leftVar);
		final Node leftExpression = new Node(fvL, Node.VARIABLE);
		leftExpression.setResultType(fvL.getType());

		leftInputVariables.add(leftVar);

		// Create the right expression
		final FakeVariable fvR = new FakeVariable(0, rightVar);
		final Node rightExpression = new Node(fvR, Node.VARIABLE);
		rightExpression.setResultType(fvR.getType());

		rightInputVariables.add(rightVar);

		// Create the node representing the equality between both expressions
		final Node whereNode = new Node(Node.EQUAL, leftExpression, rightExpression);
		whereNode.setResultType(WrapperTypes.BOOLEAN);

		final WhereExpressionNode whereExpressionNode = new WhereExpressionNode(whereNode);

		// Create a new term to be applied to this filter node
		final Term newTerm = planTree.createTerm(whereExpressionNode, leftInputVariables, rightInputVariables);

		final List<Term> terms = new ArrayList<Term>();
		terms.add(newTerm);

		final Disjunction disjunction = planTree.createDisjunction(terms);

		return disjunction;
	}

	/**
	 * Add a projection under each union node
	 * @param root the root node of the plan
	 * @return Root node
	 */
	public static PlanNode addProjectionUnderUnion(final PlanNode root) throws LeSelectException {
		final Stack<PlanNode> stack = PlanTreeImpl.getBottomUpTraversalStack(root);
		while (!stack.isEmpty()) {
			final PlanNode node = stack.pop();
			if (node instanceof UnionNode) {
				// Each union branch is wrapped in a projection keeping the branch's retained
				// variables and localization, so every branch hands the union exactly those
				// columns.
				final PlanNode[] branches = node.getSubnodes();
				for (int i = 0; i < branches.length; i++) {
					final Vector<PlanVariable> variables = branches[i].getVariablesToRetain();
					final ProjectionNode projection = root.getPlanTree().createProjectionNode(variables);
					projection.setLocalization(branches[i].getLocalization());
					projection.setSubnode(branches[i]);
					branches[i] = projection;
				}
				// reset the subnode of the union node
				node.setSubnodes(branches);
			}
		}
		return root;
	}
}

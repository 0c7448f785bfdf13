/*
 * Represents one node of an analysed SQL expression tree. Operator and predicate nodes keep their
 * operands in a children array that points back through a parent link. Leaves such as constants,
 * variables, parameters, aggregates, analytic functions, native expressions and sub-queries keep
 * their payload in one untyped object field, which casting getters read. Recursive walks over the
 * children answer structural questions (the contains methods, propagatesNull), derive result
 * precision and scale from child types through LSJdbcHelper and the function repositories, render
 * SQL text, and duplicate or compare trees. They also rewrite literals in place into numbered
 * parameters. Children must be linked through the constructors, setChild or replace so parent
 * links stay consistent, and every child slot must be filled before any recursive method runs.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;

/**
 * Analyzed expression node. Represents a leaf or node in an expression tree.
 * 
 */
public class Node extends AbstractNode {
	/** Type of the operator (MUL, GE, AND...) */
	private int type = -1;

	/** Result type of the sub-tree */
	private int resultType = -1;

	/** Attached object if the node represents a leaf */
	private Object object = null;

	/** Not Null the parent node. The parent is the receiver of the current node */
	private Node parent;

	/** The notnull arguments of the operator */
	private Node[] children = null;

	/** Prime number used in computation of hashCode */
	public static final int PRIME_NUMBER_1 = 17;
	/**
	 * These multipliers are used in hashCode: PRIME_NUMBER_1 before the type is added,
	 * PRIME_NUMBER_2 before the result type, and PRIME_NUMBER_3 before the attached object's hash.
	 */
	public static final int PRIME_NUMBER_2 = 31;
	public static final int PRIME_NUMBER_3 = 13;

	/** Short names of the AbstractNode types, as the parser and the converters spell them */
	public static final int MUL = MULTIPLY, DIV = DIVIDE, INT_DIV = INT_DIVIDE, FUNCT = FUNCTION, PARAM = INTERNAL_PARAMETER;
	
	/** Creates a node with a given number of children. Used for functions */
	public Node(Object obj, int type, int nbrarg) {
		// Each of the nbrarg slots starts null and must be filled with setChild before a recursive
		// method such as toSQLString or duplicate walks this node; the result type stays -1 until
		// setResultType is called.
		this.object = obj;
		this.type = type;
		this.children = new Node[nbrarg];
	}

	/** Operator node */
	public Node(int type, Node n1, Node n2) {
		// The object stays null for operator nodes, and duplicate relies on that null to copy only
		// the type and the child structure.
		this.object = null;
		this.type = type;
		this.children = new Node[2];
		children[0] = n1;
		children[1] = n2;
		// Both operands get this node as parent, so getParent can climb from an operand to the
		// enclosing operator; n1 and n2 must be non-null.
		n1.parent = this;
		n2.parent = this;
	}

	/**
	 * Creates a leaf node
	 * 
	 * @param obj
	 *            The leaf object
	 * @param type
	 *            Type of leaf
	 */
	public Node(Object obj, int type) {
		// A leaf gets an empty children array rather than null, so every loop bounded by
		// getNumberOfChildren runs zero times for it.
		this.object = obj;
		this.type = type;
		this.children = new Node[0];
	}

	/** Node type */
	public int getType() {
		return type;
	}

	/** Node type */
	public void setType(int type) {
		// Changing the type leaves the attached object alone, so a caller switching kinds must
		// keep the object compatible with the casting getter the new type implies, as
		// autoparametrize does when it stores a Parameter and switches to AUTO_PARAMETER.
		this.type = type;
	}

	/** Result type */
	public final int getResultType() {
		return resultType;
	}

	/** Result type */
	public void setResultType(int resultType) {
		// The value is a WrapperTypes code; getResultSize and getResultScale branch on it, so it
		// has to be set before size or scale is asked for.
		this.resultType = resultType;
	}

	/** Set the number of arguments */
	public void setNumberOfChildren(int n) {
		// The previous array is replaced by n empty slots, so earlier children are dropped from
		// this node and each slot must be filled through setChild before the node is traversed.
		children = new Node[n];
	}

	/** Get the number of arguments */
	public int getNumberOfChildren() {
		return this.children.length;
	}

	/** Change a child at a specific index */
	public void setChild(int i, Node n) {
		// The old occupant, if any, loses its parent link so it no longer points at this node once
		// detached; the new child, which must be non-null, is then attached.
		if (this.children[i] != null)
			this.children[i].parent = null;
		this.children[i] = n;
		n.parent = this;
	}

	/** Object associated to the operator */
	public Object getObject() {
		return this.object;
	}

	/** Object associated to the operator */
	public void setObject(Object obj) {
		this.object = obj;
	}

	/** Object representing a native expression */
	public void setNativeExpression(ParsedNativeExpression obj) {
		// Native expressions share the single object field with every other payload;
		// getNativeExpression casts it back and only succeeds while the object is a
		// ParsedNativeExpression.
		this.object = obj;
	}

	/** Object associated to a native expression node */
	public ParsedNativeExpression getNativeExpression() {
		return (ParsedNativeExpression) this.object;
	}

	/** Get a child at a specific index */
	public Node getChild(int i) {
		// The index must lie within getNumberOfChildren; a slot created by the three-argument
		// constructor returns null until setChild fills it.
		return this.children[i];
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////Boolean expression manipulations
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Change the order of '=', '<>' comparisons from A = B to B = A. or from A
	 * > B to B < A If the comparison is not '=', '<>', '<', '<=', '>=', '>'
	 * then the tree is no chaging and return false. Returns false if the node
	 * is no a binary comparisons of the listed types
	 * 
	 */
	public boolean invertChildren() {
		// Only binary nodes qualify; a function or collection of another arity is left untouched.
		if (children.length != 2)
			return false;

		// Only EQUAL and the inequalities, including NOT_EQUAL, are swapped; anything else, such
		// as LIKE or BETWEEN, returns false without changing the tree.
		if (!isEquality() && !isInequality())
			return false;

		// The operands are swapped first and the operator is then mirrored so the meaning is kept:
		// A > B becomes B < A and A >= B becomes B <= A, while A = B and A <> B only swap.
		Node tempChild = children[0];
		children[0] = children[1];
		children[1] = tempChild;

		int type = this.getType();

		// invert when not '=' or '<>' that is when > < >= <=
		switch (type) {
		case Node.GREATER_THAN:
			this.setType(Node.LESS_THAN);
			break;
		case Node.GREATER_EQUAL:
			this.setType(Node.LESS_EQUAL);
			break;
		case Node.LESS_EQUAL:
			this.setType(Node.GREATER_EQUAL);
			break;
		case Node.LESS_THAN:
			this.setType(Node.GREATER_THAN);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Negate the node.
	 * 
	 */
	public boolean negate() {
		// Each listed predicate flips to its complement, so A < B becomes A >= B and IN becomes
		// NOT IN. Every other type, including AND, OR, IS_NULL and arithmetic, is left unchanged
		// and returns false.
		int type = this.getType();
		switch (type) {
		// Node found; negate
		case Node.BETWEEN:
			this.setType(Node.NOT_BETWEEN);
			return true;
		case Node.NOT_BETWEEN:
			this.setType(Node.BETWEEN);
			return true;
		case Node.LIKE:
			this.setType(Node.NOT_LIKE);
			return true;
		case Node.NOT_LIKE:
			this.setType(Node.LIKE);
			return true;
		case Node.IN:
			this.setType(Node.NOT_IN);
			return true;
		case Node.NOT_IN:
			this.setType(Node.IN);
			return true;
		case Node.NOT_EQUAL:
			this.setType(Node.EQUAL);
			return true;
		case Node.EQUAL:
			this.setType(Node.NOT_EQUAL);
			return true;
		case Node.LESS_THAN:
			this.setType(Node.GREATER_EQUAL);
			return true;
		case Node.LESS_EQUAL:
			this.setType(Node.GREATER_THAN);
			return true;
		case Node.GREATER_THAN:
			this.setType(Node.LESS_EQUAL);
			return true;
		case Node.GREATER_EQUAL:
			this.setType(Node.LESS_THAN);
			return true;
		}
		return false;
	}

	/**
	 * Computes the node type from its textual representation
	 * 
	 * @param op
	 *            The textual representation
	 * @return the type
	 */
	public static int operator(String op) {
		// Only the six comparisons and seven arithmetic symbols are recognised. Matching is exact,
		// so "==" or any unknown text returns -1; "//" means integer division and "**" means
		// power.
		if (op.equals("="))
			return Node.EQUAL;
		else if (op.equals("<>"))
			return Node.NOT_EQUAL;
		else if (op.equals("<"))
			return Node.LESS_THAN;
		else if (op.equals("<="))
			return Node.LESS_EQUAL;
		else if (op.equals(">"))
			return Node.GREATER_THAN;
		else if (op.equals(">="))
			return Node.GREATER_EQUAL;
		else if (op.equals("-"))
			return Node.MINUS;
		else if (op.equals("+"))
			return Node.PLUS;
		else if (op.equals("*"))
			return Node.MUL;
		else if (op.equals("/"))
			return Node.DIV;
		else if (op.equals("//"))
			return Node.INT_DIV;
		else if (op.equals("**"))
			return Node.POWER;
		else if (op.equals("%"))
			return Node.MODULUS;
		else
			return -1;
	}

	/**
	 * Computes the textual representation of the node
	 * 
	 * @param type
	 *            The type of the node
	 * @return the textual representation
	 */
	public static String operator(int type) {
		// This inverts operator(String) for the same thirteen symbols. It also renders LIKE,
		// IS_NULL as "IS" and IS_NOT_NULL as "IS NOT", which operator(String) does not parse back;
		// any other type yields "?".
		if (type == Node.EQUAL)
			return "=";
		else if (type == Node.NOT_EQUAL)
			return "<>";
		else if (type == Node.LESS_THAN)
			return "<";
		else if (type == Node.LESS_EQUAL)
			return "<=";
		else if (type == Node.GREATER_THAN)
			return ">";
		else if (type == Node.GREATER_EQUAL)
			return ">=";
		else if (type == Node.MINUS)
			return "-";
		else if (type == Node.PLUS)
			return "+";
		else if (type == Node.MUL)
			return "*";
		else if (type == Node.DIV)
			return "/";
		else if (type == Node.INT_DIV)
			return "//";
		else if (type == Node.POWER)
			return "**";
		else if (type == Node.MODULUS)
			return "%";
		else if (type == Node.LIKE)
			return "LIKE";
		else if (type == Node.IS_NULL)
			return "IS";
		else if (type == Node.IS_NOT_NULL)
			return "IS NOT";
		else
			return "?";
	}

	/**
	 * Computes the textual representation of an operation type
	 * 
	 * @param operator
	 *            The operation type
	 * @return the textual representation
	 */
	public static String stringOperator(int operator) {

		// Unlike operator(int), this also covers boolean, set, null and special operators, and it
		// gives the full keyword, e.g. IS_NULL becomes "IS NULL". toSQLString writes this text
		// between or before operands; leaf and unknown types log a warning and return null.
		switch (operator) {
		// ***** ARITHMETIC OPERANTS ********************

		case Node.CONSTANT:
			TraceLog.Warning("Internal error; CONSTANT is not an operator: " + operator);
			return null;
		case Node.VARIABLE:
			TraceLog.Warning("Internal error;VARIABLE is not an operator: " + operator);
			return null;
		case Node.AUTO_PARAMETER:
			TraceLog.Warning("Internal error; AUTO_PARAMETER is not an operator: " + operator);
			return null;


		case Node.MINUS:
			return "-";
		case Node.PLUS:
			return "+";
		case Node.MUL:
			return "*";
		case Node.DIV:
			return "/";
		case Node.INT_DIV:
			return "//";
		case Node.MODULUS:
			return "%";
		case Node.POWER:
			return "**";

			// ****** BOOLEAN OPERANTS ********************/
		case Node.AND:
			return "AND";
		case Node.OR:
			return "OR";
		case Node.NOT:
			return "NOT";
			// ****** SPECIAL PREDICATES ********************/
		case Node.INTERVAL:
			return "Interval";
		// The value-list and sub-query forms share one keyword because both are written as IN
		// (...) in SQL.
		case Node.IN:
		case Node.IN_QUERY:
			return "IN";
		case Node.NOT_IN:
		case Node.NOT_IN_QUERY:
			return "NOT IN";
		case Node.BETWEEN:
			return "BETWEEN";
		case Node.NOT_BETWEEN:
			return "NOT BETWEEN";
		case Node.LIKE:
			return "LIKE";
		case Node.NOT_LIKE:
			return "NOT LIKE";
			// ****** NON BINARY PREDICATES *********
		case Node.EXISTS:
			return "EXISTS";
		case Node.NOT_EXISTS:
			return "NOT EXISTS";
		case Node.ALL:
			return "ALL";
		case Node.ANY:
			return "ANY";
		case Node.SOME:
			return "SOME";
		case Node.LIKE_PARAM:
			return "Like_Param";

			// ****** NULL PREDICATES *********
		case Node.IS_NULL:
			return "IS NULL";
		case Node.IS_NOT_NULL:
			return "IS NOT NULL";

			// ******* COMPARAISONS *************/
		case Node.EQUAL:
			return "=";
		case Node.NOT_EQUAL:
			return "<>";
		case Node.LESS_THAN:
			return "<";
		case Node.LESS_EQUAL:
			return "<=";
		case Node.GREATER_THAN:
			return ">";
		case Node.GREATER_EQUAL:
			return ">=";

			// ****** SPECIAL OPERATORS ********************/
		case Node.FUNCT:
			return "Function";
		case Node.STAR:
			return "Star";
		case Node.COLLECTION:
			return "Collection";
		case Node.AGGREGATE:
			return "Aggregate";
		case Node.ANALYTIC_FUNCTION:
			return "AnalyticFunction";
		case Node.NATIVE_EXPRESSION:
			return "NativeExpression";
		}

		TraceLog.Warning("Internal error; not an operator: " + operator);
		return null;
	}

	/**
	 * Returns true if this node or one of its descendants is a function call.
	 */
	public boolean containsFunctionCall() {
		// Each contains method is a depth-first search over the children array that stops at the
		// first hit; payloads in the object field, such as an aggregate's input expression, are
		// not searched.
		if (getType() == Node.FUNCT) {
			return true;
		}
		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsFunctionCall() == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * Returns true if this node or one of its descendants is a call to the
	 * function with the given name. <b>This method searches for node with the
	 * same name and not the same object.</b> The name comparison ignores case.
	 * 
	 * @param functionNode
	 *            The name of the function to search.
	 * 
	 */
	public boolean containsFunctionCall(String functionNode) {
		if (getType() == Node.FUNCT) {
			// The name is compared with equalsIgnoreCase, so searching for "upper" finds UPPER;
			// the Function objects themselves are not compared.
			Function function = getFunction();
			if (function.getName().equalsIgnoreCase(functionNode)) {
				return true;
			}

		}
		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsFunctionCall(functionNode) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if the node represents is a native expression or if the
	 * subtree contains a native expression
	 */
	public boolean containsNativeExpression() {
		if (getType() == Node.NATIVE_EXPRESSION) {
			return true;
		}
		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsNativeExpression() == true) {
				return true;
			}
		}
		return false;
	}

	public boolean containsAggregates() {

		if (getType() == Node.AGGREGATE) {
			return true;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsAggregates() == true) {
				return true;
			}
		}
		return false;
	}

	public boolean containsAggregatesDistinct() {
		// The distinct flag is read from the attached AggregateVariableImpl, so for SUM(DISTINCT
		// x) the search returns true, while for plain SUM(x) it continues into the children.
		if (getType() == Node.AGGREGATE && getAggregateVariable().isDistinct()) {
			return true;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsAggregatesDistinct() == true) {
				return true;
			}
		}
		return false;
	}

	/** Returns true if the subtree contains an empty string constant */
	public boolean containsEmptyString() {
		// The FUNCT exclusion matters because isConstant also accepts non-deterministic function
		// calls, whose object is a Function, not a Constant; null constants are skipped before
		// stringValue is read.
		if (isConstant() && getType() != Node.FUNCT && !getConstant().isNull() && getConstant().stringValue().equals("")) {
			return true;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsEmptyString() == true) {
				return true;
			}
		}
		return false;
	}

	public boolean containsParameters() {
		// Only childless nodes are tested, so a PARAMETER or AUTO_PARAMETER is found only as a
		// leaf; an operator node answers through its children alone.
		if (getNumberOfChildren() == 0) {
			if (getType() == Node.PARAMETER || getType() == Node.AUTO_PARAMETER) {
				return true;
			}
			return false;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsParameters() == true) {
				return true;
			}
		}
		return false;
	}

	public boolean containsOnlyConstants() {
		// always not foldable
		if (getType() == Node.NATIVE_EXPRESSION)
			return false;
		
		// A childless node counts only when it is a CONSTANT, so a variable, a parameter or a
		// function without arguments returns false. An operator qualifies only if every child
		// does: (1 + 2) * 3 yields true, (1 + x) yields false.
		if (getNumberOfChildren() == 0) {
			if (getType() == Node.CONSTANT) {
				return true;
			}
			return false;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (! getChild(i).containsOnlyConstants()) {
				return false;
			}
		}
		return true;
	}

	public boolean directChildrenAreConstants() {

			// Unlike containsOnlyConstants, this looks one level down and uses isConstant, so
			// parameters and non-deterministic function calls count; a node without children
			// returns false.
			if (getNumberOfChildren() == 0) {
				return false;
			}

			for (int i = 0; i < getNumberOfChildren(); i++) {
				Node child = getChild(i);
				if (!child.isConstant()) {
					return false;
				}
			}
			return true;
		}


	public boolean containsOnlyConstantOrParameters() {
		// Leaves pass when they are CONSTANT or a constant parameter, meaning an AUTO_PARAMETER or
		// a PARAMETER whose own type is -1. A typed PARAMETER or any variable makes the whole
		// subtree fail, and native expressions are not excluded here.
		if (getNumberOfChildren() == 0) {
			if (isConstantParameter() || getType() == Node.CONSTANT) {
				return true;
			}
			return false;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (! getChild(i).containsOnlyConstantOrParameters()) {
				return false;
			}
		}
		return true;
	}


	public boolean containsQuantifierPredicate() {
		// These four are the sub-query predicates; ALL, ANY and SOME are searched for separately
		// by containsSetPredicate.
		if (getType() == Node.IN_QUERY || getType() == Node.NOT_IN_QUERY || getType() == Node.EXISTS || getType() == Node.NOT_EXISTS) {
			return true;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsQuantifierPredicate() == true) {
				return true;
			}
		}
		return false;
	}

	public boolean containsSetPredicate() {
		if (getType() == Node.ALL || getType() == Node.ANY || getType() == Node.SOME) {
			return true;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsSetPredicate() == true) {
				return true;
			}
		}
		return false;
	}

	public boolean containsNonDeterministicFunction() {
		// A FUNCT node decides from its own name through FunctionRepository.isDeterministic and
		// returns without examining its arguments; only non-function nodes recurse.
		if (getType() == Node.FUNCT) {

			if (!FunctionRepository.isDeterministic(getFunction().getName())) {
				return true;
			}
			return false;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsNonDeterministicFunction() == true) {
				return true;
			}
		}
		return false;
	}

	public VariableNodeList getVariables() {
		// Nodes are gathered into a fresh list in depth-first child order.
		VariableNodeListImpl list = new VariableNodeListImpl();
		addVariables(this, list);
		return list;
	}

	private void addVariables(Node newNode, VariableNodeListImpl aVariableList) {
		// Only the default branch descends, so VARIABLE, ANALYTIC_FUNCTION and AGGREGATE nodes are
		// added to this list as whole nodes and their children array is not walked.
		switch (newNode.getType()) {
		case Node.VARIABLE:
			aVariableList.addVariableNode(newNode);
			break;
		case Node.ANALYTIC_FUNCTION:
			aVariableList.addAnalyticFunctionNode(newNode);
			for (int i=0; i<newNode.getAnalyticFunction().getInputNodeCount(); i++)
				newNode.getAnalyticFunction().getInputNode(i).getVariables();
			break;
		case Node.AGGREGATE:
			aVariableList.addAggregateVariableNode(newNode);
			((Node) newNode.getAggregateVariable().getInputNode()).getVariables();
			break;
		default:
			for (int i = 0; i < newNode.getNumberOfChildren(); i++) {
				addVariables(newNode.getChild(i), aVariableList);
			}
		}
	}

	/**
	 * Returns true if the node is a variable node or an aggregate node or an analytic node
	 *
	 */
	 public boolean isSimpleVariable() {
	  // These are the same three types that getVariables adds as whole nodes.
	  return this.type == Node.VARIABLE || this.type == Node.AGGREGATE || this.type == Node.ANALYTIC_FUNCTION;
	 }

	/**
	 * Return the variable object Only meaningful if the getType() is VARIABLE
	 * 
	 * @return the getVariable()
	 */

	public VariableImpl getVariable() {
		// Every typed getter is an unchecked cast of the shared object field. A getter that does
		// not match the payload throws ClassCastException, and on an operator node with a null
		// object it returns null.
		return (VariableImpl) object;
	}

	/**
	 * Return the constant object Only meaningful if the type of the node is
	 * CONSTANT
	 * 
	 * @return the getConstant()
	 */

	public Constant getConstant() {
		return (Constant) object;
	}

	/**
	 * Return the parameter object Only meaningful if the type of the node is
	 * PARAMETER
	 * 
	 * @return the getParameter()
	 */

	public Parameter getParameter() {
		return (Parameter) object;
	}

	public ParsedQuery getParsedQuery() {
		return (ParsedQuery) object;
	}

	public QueryNode getQueryNode() {
		return (QueryNode) object;
	}

	/**
	 * Return the function object Only meaningful if the type of the node is
	 * FUNCTION
	 * 
	 * @return the getFunction()
	 */

	public Function getFunction() {
		return (Function) object;
	}

	public AggregateVariableImpl getAggregateVariable() {
		return (AggregateVariableImpl) object;
	}

	public AnalyticFunctionImpl getAnalyticFunction() {
		return (AnalyticFunctionImpl) object;
	}

	private boolean isLeaf() {
		// Leaves here are the types whose object prints itself in toIndentedString; PARAM is the
		// short name for INTERNAL_PARAMETER.
		return type == Node.CONSTANT || type == Node.VARIABLE || type == Node.PARAMETER || type == Node.AUTO_PARAMETER
				|| this.type == Node.PARAM;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// Program transformation support
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean isPredicate() {
		// The predicates are the comparisons, LIKE, BETWEEN, IN in list and sub-query form, the
		// set quantifiers, the null tests and EXISTS; AND, OR, NOT and LIKE_PARAM are not
		// predicates.
		switch (type) {
		case Node.EQUAL:
		case Node.NOT_EQUAL:
		case Node.LESS_THAN:
		case Node.LESS_EQUAL:
		case Node.GREATER_THAN:
		case Node.GREATER_EQUAL:
		case Node.LIKE:
		case Node.NOT_LIKE:
		case Node.BETWEEN:
		case Node.NOT_BETWEEN:
		case Node.IN:
		case Node.NOT_IN:
		case Node.IN_QUERY:
		case Node.NOT_IN_QUERY:
		case Node.ALL:
		case Node.ANY:
		case Node.SOME:
		case Node.IS_NULL:
		case Node.IS_NOT_NULL:
		case Node.EXISTS:
		case Node.NOT_EXISTS:
			return true;

		default:
			return false;
		}
	}

	public static ExpressionNode.ExpressionNodeType nodeOperatorToExpressionOperator(int nodeOperator) {

		// Only operators with a direct ExpressionNode counterpart are mapped, with MUL becoming
		// MULT; sub-query forms such as IN_QUERY and EXISTS, the set quantifiers and leaf types
		// fall to OTHER.
		switch (nodeOperator) {
		case Node.MINUS:
			return ExpressionNode.ExpressionNodeType.MINUS;
		case Node.PLUS:
			return ExpressionNode.ExpressionNodeType.PLUS;
		case Node.MUL:
			return ExpressionNode.ExpressionNodeType.MULT;
		case Node.DIV:
			return ExpressionNode.ExpressionNodeType.DIV;
		case Node.INT_DIV:
			return ExpressionNode.ExpressionNodeType.INT_DIV;
		case Node.MODULUS:
			return ExpressionNode.ExpressionNodeType.MODULUS;
		case Node.POWER:
			return ExpressionNode.ExpressionNodeType.POWER;

			// ****** BOOLEAN OPERANTS ********************/
		case Node.AND:
			return ExpressionNode.ExpressionNodeType.AND;
		case Node.OR:
			return ExpressionNode.ExpressionNodeType.OR;
		case Node.NOT:
			return ExpressionNode.ExpressionNodeType.NOT;
			// ****** SPECIAL PREDICATES ********************/
		case Node.INTERVAL:
			return ExpressionNode.ExpressionNodeType.INTERVAL;
		case Node.IN:
			return ExpressionNode.ExpressionNodeType.IN;
		case Node.NOT_IN:
			return ExpressionNode.ExpressionNodeType.NOT_IN;
		case Node.BETWEEN:
			return ExpressionNode.ExpressionNodeType.BETWEEN;
		case Node.NOT_BETWEEN:
			return ExpressionNode.ExpressionNodeType.NOT_BETWEEN;
		case Node.LIKE:
			return ExpressionNode.ExpressionNodeType.LIKE;
		case Node.NOT_LIKE:
			return ExpressionNode.ExpressionNodeType.NOT_LIKE;
		case Node.LIKE_PARAM:
			return ExpressionNode.ExpressionNodeType.LIKE_PARAM;

			// ****** NULL PREDICATES *********
		case Node.IS_NULL:
			return ExpressionNode.ExpressionNodeType.IS_NULL;
		case Node.IS_NOT_NULL:
			return ExpressionNode.ExpressionNodeType.IS_NOT_NULL;

			// ******* COMPARAISONS *************/
		case Node.EQUAL:
			return ExpressionNode.ExpressionNodeType.EQUAL;
		case Node.NOT_EQUAL:
			return ExpressionNode.ExpressionNodeType.NOT_EQUAL;
		case Node.LESS_THAN:
			return ExpressionNode.ExpressionNodeType.LESS_THAN;
		case Node.LESS_EQUAL:
			return ExpressionNode.ExpressionNodeType.LESS_EQUAL;
		case Node.GREATER_THAN:
			return ExpressionNode.ExpressionNodeType.GREATER_THAN;
		case Node.GREATER_EQUAL:
			return ExpressionNode.ExpressionNodeType.GREATER_EQUAL;

			// ****** SPECIAL OPERATORS ********************/
		case Node.FUNCT:
			return ExpressionNode.ExpressionNodeType.FUNCT;

		default:
			return ExpressionNode.ExpressionNodeType.OTHER;
		}

	}

	public AnalysedExpressionNode duplicateForEval() {
		return this.duplicate();
	}

	public void close() {
		// Children are closed before this node. Only QUERY nodes release anything: the object is
		// closed as a ParsedQuery when it is one and otherwise as a QueryNode.
		for (int i = 0; i < getNumberOfChildren(); i++) {
			getChild(i).close();
		}
		if ( this.type == Node.QUERY) {
			if (object instanceof ParsedQuery)
				((ParsedQuery) object).close();
			else
				((QueryNode) object).close();
		}
	}

	/** Duplicates the expression */
	public Node duplicate() {
		Node newNode = null;
		// A node without an object is copied as its type plus a recursive copy of each child;
		// setChild also links each copy back to the new parent.
		if (object == null) {
			newNode = new Node(null, getType(), getNumberOfChildren());
			for (int i = 0; i < getNumberOfChildren(); i++) {
				newNode.setChild(i, getChild(i).duplicate());
			}
		}
		else {
			switch (getType()) {
			// Constants and parameters are shared with the copy, while variables, aggregates,
			// analytic functions, functions, native expressions and queries get duplicates of
			// their own objects.
			case Node.CONSTANT:
				Constant constant = getConstant();
				newNode = new Node(constant, getType());
				break;
			case Node.VARIABLE:
				VariableImpl variable = getVariable().duplicate();
				newNode = new Node(variable, getType());
				break;
			case Node.AGGREGATE:
				AggregateVariableImpl variableAgg = getAggregateVariable().duplicate();
				newNode = new Node(variableAgg, getType());
				break;
			case Node.ANALYTIC_FUNCTION:
				AnalyticFunctionImpl analyticFunction = getAnalyticFunction().duplicate();
				newNode = new Node(analyticFunction, getType());
				break;
			case Node.FUNCT:
				newNode = new Node(getFunction().duplicate(), Node.FUNCT, getNumberOfChildren());
				for (int i = 0; i < getNumberOfChildren(); i++) {
					newNode.setChild(i, getChild(i).duplicate());
				}
				break;
			case Node.NATIVE_EXPRESSION:
				ParsedNativeExpression duplicata = ((ParsedNativeExpression)object).duplicate();
				// The constructor receives the result type here, but the setType call after the
				// switch restores the node type, so the copy ends up as NATIVE_EXPRESSION.
				newNode = new Node(duplicata, getResultType(), getNumberOfChildren());
				for (int i = 0; i < getNumberOfChildren(); i++) {
					newNode.setChild(i, getChild(i).duplicate());
				}
				break;
			case Node.PARAMETER :
			case Node.AUTO_PARAMETER:
				Parameter parameter = getParameter();
				newNode = new Node(parameter, getType());
				break;
			case Node.COLLECTION :
				// The copied collection carries no object, only copies of its elements.
				newNode = new Node(null, Node.COLLECTION, getNumberOfChildren());
				for (int i = 0; i < getNumberOfChildren(); i++) {
					newNode.setChild(i, getChild(i).duplicate());
				}
				break;
			case Node.QUERY:
				newNode = new Node(getQueryNode().duplicate(null), Node.QUERY);
			}
		}
		// Setting both values after the switch gives every copy the source's type and result type,
		// whatever its constructor stored.
		newNode.setType(getType());
		newNode.setResultType(getResultType());
		return newNode;
	}

	/**
	 * Returns true if the nodes and their descendants are the same and if the
	 * attached object of the nodes are the same
	 */
	public boolean equals(Object obj) {
		Node other = null;
		// Equality is structural: same type, same result type, same arity, pairwise equal children
		// and equal objects. Two operator nodes with null objects are equal once their children
		// match.
		if (obj instanceof Node) {
			other = (Node) obj;
			// When the types differ, a CONSTANT, PARAMETER or AUTO_PARAMETER can still equal one
			// of the other two if isEqual on their payloads agrees; this path skips the result
			// type and the children.
			if (other.type != type) {
				switch (getType()) {
				case Node.CONSTANT:
				case Node.PARAMETER:
				case Node.AUTO_PARAMETER:
					switch (other.getType()) {
					case Node.CONSTANT:
					case Node.PARAMETER:
					case Node.AUTO_PARAMETER:
						return getConstant().isEqual(other.getConstant());
					default:
						return false;
					}
				default :
				}
				return false;
			}
			if (other.resultType != resultType)
				return false;
			if (other.children.length != children.length)
				return false;
			for (int i = 0; i < getNumberOfChildren(); i++) {
				if (getChild(i).equals(other.getChild(i)) == false)
					return false;
			}
			if (object == null)
				return true;
			return object.equals(other.object);

		}
		else
			return false;
	}

	/** Compute the hash code of the node */
	public int hashCode() {
		// Example with no children, a null object, type 5 and result type 3: 1*17 = 17, +5 = 22,
		// *31 = 682, +3 = 685, *13 = 8905. Types of zero or below add nothing.
		int hashCode = 1;
		hashCode *= PRIME_NUMBER_1;
		if (this.type > 0)
			hashCode += this.type;

		hashCode *= PRIME_NUMBER_2;
		if (this.resultType > 0)
			hashCode += this.resultType;

		// Child hashes fold in by multiplication, so their order does not change the result.
		for (int i = 0; i < getNumberOfChildren(); i++) {
			hashCode *= (getChild(i).hashCode());
		}

		hashCode = (hashCode * PRIME_NUMBER_3) + (this.object == null ? 0 : this.object.hashCode());
		return hashCode;
	}

	public String toIndentedString(String prefix) {
		StringBuffer sb = new StringBuffer();
		// Leaves, aggregates, analytic functions and queries print their non-null object's
		// toString. Other nodes print "(" with the stringOperator label, then each child on its
		// own line indented two more spaces, then ")" at the current indent. If the leaves print
		// as a and 1, a = 1 gives "(=", "  a", "  1", ")".
		if (isLeaf() || this.type == Node.AGGREGATE || this.type == Node.ANALYTIC_FUNCTION || this.type == Node.QUERY) {
			sb.append(prefix + object.toString());
		}
		else {
			sb.append(prefix + "(" + stringOperator(type));
			for (int i = 0; i < children.length; i++) {
				sb.append("\n");
				sb.append(children[i].toIndentedString(prefix + "  "));
			}
			sb.append("\n");
			sb.append(prefix + ")");
		}
		return sb.toString();
	}

	public String toString() {
		// The plain form is the indented dump started with an empty prefix.
		return toIndentedString("");
	}

	public boolean containsAnalyticFunctionCall() {
		if (getType() == Node.ANALYTIC_FUNCTION) {
			return true;
		}

		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).containsAnalyticFunctionCall() == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Besides literals and both parameter kinds, a function call counts as constant when
	 * FunctionRepository reports it non-deterministic; directChildrenAreConstants,
	 * containsEmptyString and convertToSQLString all use this test.
	 */
	public boolean isConstant() {
		return getType() == Node.CONSTANT || getType() == Node.PARAMETER || getType() == Node.AUTO_PARAMETER
				|| (getType() == Node.FUNCT && !FunctionRepository.isDeterministic(getFunction().getName()));
	}

	public boolean isNullConstant() {
		// Only a CONSTANT whose value is null qualifies; parameters are never reported here.
		if (getType() == Node.CONSTANT) {
			Constant constant = getConstant();
			if (constant.isNull())
				return true;
		}
		return false;
	}

	public boolean isConstantParameter() {
		// An AUTO_PARAMETER always counts, while a PARAMETER counts only while its own type is -1.
		return type == Node.AUTO_PARAMETER || (getType() == Node.PARAMETER && getParameter().getType() == -1);
	}

	public boolean isParametrized() {
		// True as soon as this node or any descendant is a constant parameter in the sense of
		// isConstantParameter.
		if (isConstantParameter())
			return true;
		for (int i = 0; i < getNumberOfChildren(); i++) {
			if (getChild(i).isParametrized() == true) {
				return true;
			}
		}
		return false;
	}

	public boolean propagatesNull() {
		// Null tests yield a boolean even for NULL input, so they end with false; variables,
		// aggregates and analytic functions end the walk with true.
		if (getType() == Node.IS_NULL || getType() == Node.IS_NOT_NULL)
			return false;
		if (getType() == Node.AGGREGATE || getType() == Node.ANALYTIC_FUNCTION || getType() == Node.VARIABLE)
			return true;
		// Otherwise every child must propagate NULL, and a CONSTANT leaf reaches the final true. A
		// function whose name FunctionRepository.propagatesNull rejects makes the node false even
		// over plain variables, and native expressions always end with false.
		for (int i = 0; i < getNumberOfChildren(); i++) {
			AnalysedExpressionNode oneChild = getChild(i);
			if (!oneChild.propagatesNull())
				return false;
		}
		if (getType() == Node.FUNCT) {
			String functionName = getFunction().getName();
			if (!FunctionRepository.propagatesNull(functionName))
				return false;
		}
		// a native subtree must be considered with the !propagatesNull.
		if (getType() == Node.NATIVE_EXPRESSION)
			return false;
		return true;
	}

	public int getResultSize() {
		// Only STRING and DECIMAL results are derived from the tree; every other result type takes
		// the column size LSJdbcHelper gives for its wrapper type.
		switch (getResultType()) {
		case WrapperTypes.STRING: // string result
			return computeStringSize();
		case WrapperTypes.DECIMAL: // decimal result
			return computeDecimalPrecision();

		default:
			return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
		}
	}

	private int computeStringSize() {
		// String length is derived bottom-up. Literals and columns report their own size,
		// entity-parameter columns and parameters fall back to the maximum string size, and
		// functions pass their arguments' types, sizes and scales to the repository by name.
		switch (getType()) {
		case Node.CONSTANT:
			return getConstant().getSize();
		case Node.VARIABLE:
			if (getVariable().isEntityParameter()) {
				return LSJdbcHelper.getMaxStringSize();
			}
			else {
				return getVariable().getSize();
			}
		case Node.PARAMETER:// FIXME translate type
		case Node.AUTO_PARAMETER:
			return LSJdbcHelper.getMaxStringSize();
		case Node.AGGREGATE:
			return getAggregateVariable().getInputNode().getResultSize();
		case Node.ANALYTIC_FUNCTION:
			AnalyticFunctionImpl af = getAnalyticFunction();
			int numberOfChildren = af.getInputNodeCount();
			int[] childrenTypes = new int[numberOfChildren];
			int[] childrenSizes = new int[numberOfChildren];
			int[] childrenScales = new int[numberOfChildren];
			for (int i = 0; i < numberOfChildren; i++) {
				AnalysedExpressionNode childNode = af.getInputNode(i);
				childrenTypes[i] = childNode.getResultType();
				childrenSizes[i] = childNode.getResultSize();
				childrenScales[i] = childNode.getResultScale();
			}
			return AnalyticFunctionRepository.getResultSize(getAnalyticFunction().getName(), childrenTypes, childrenSizes,
					childrenScales);
		case Node.FUNCT:
			numberOfChildren = getNumberOfChildren();
			childrenTypes = new int[numberOfChildren];
			childrenSizes = new int[numberOfChildren];
			childrenScales = new int[numberOfChildren];
			for (int i = 0; i < numberOfChildren; i++) {
				Node childNode = getChild(i);
				childrenTypes[i] = childNode.getResultType();
				childrenSizes[i] = childNode.getResultSize();
				childrenScales[i] = childNode.getResultScale();
			}
			return FunctionRepository.getResultSize(getFunction().getName(), childrenTypes, childrenSizes, childrenScales);
		case Node.PLUS:
			// Concatenation adds the children's sizes, so a 2-character literal joined to a column
			// of size 10 gives 12.
			int size = 0;
			for (int i = 0; i < getNumberOfChildren(); i++) {
				size += getChild(i).getResultSize();
			}
			return size;
		case Node.NATIVE_EXPRESSION:
			// A native expression is sized from the maximum column size for its result type,
			// passed back into wrapperTypeColumnSize.
			int maxSize = LSJdbcHelper.wrapperTypeColumnMaxSize(resultType, -1);
			return LSJdbcHelper.wrapperTypeColumnSize(getResultType(), maxSize);
		}
		return LSJdbcHelper.wrapperTypeColumnSize(getResultType(), -1);
	}

	private int computeDecimalPrecision() {
		// Precision follows the same bottom-up scheme as the string size; the binary arithmetic
		// cases read exactly two children and leave the combining rule to LSJdbcHelper.
		switch (getType()) {
		case Node.CONSTANT:
			return LSJdbcHelper.boundDecimalPrecision(getConstant().getSize());
		case Node.VARIABLE:
			if (getVariable().isEntityParameter()) {
				return LSJdbcHelper.getDefaultDecimalPrecision();
			}
			else {
				return getVariable().getSize();
			}
		case Node.PARAMETER:
		case Node.AUTO_PARAMETER: // FIXME real type here too...
			return LSJdbcHelper.getDefaultDecimalPrecision();
		case Node.PLUS:
		case Node.MINUS:

			int type1 = getChild(0).getResultType();
			int precision1 = getChild(0).getResultSize();
			int scale1 = getChild(0).getResultScale();

			int type2 = getChild(1).getResultType();
			int precision2 = getChild(1).getResultSize();
			int scale2 = getChild(1).getResultScale();

			return LSJdbcHelper.computePlusMinusDecimalPrecision(type1, precision1, scale1, type2, precision2, scale2);

		case Node.MUL:
			type1 = getChild(0).getResultType();
			precision1 = getChild(0).getResultSize();
			scale1 = getChild(0).getResultScale();

			type2 = getChild(1).getResultType();
			precision2 = getChild(1).getResultSize();
			scale2 = getChild(1).getResultScale();

			return LSJdbcHelper.computeMultiplyDecimalPrecision(type1, precision1, scale1, type2, precision2, scale2);

		case Node.DIV:
			type1 = getChild(0).getResultType();
			precision1 = getChild(0).getResultSize();
			scale1 = getChild(0).getResultScale();

			type2 = getChild(1).getResultType();
			precision2 = getChild(1).getResultSize();
			scale2 = getChild(1).getResultScale();

			return LSJdbcHelper.computeDivideDecimalPrecision(type1, precision1, scale1, type2, precision2, scale2);
		case Node.POWER:
			type1 = getChild(0).getResultType();
			precision1 = getChild(0).getResultSize();
			scale1 = getChild(0).getResultScale();

			type2 = getChild(1).getResultType();
			precision2 = getChild(1).getResultSize();
			scale2 = getChild(1).getResultScale();

			return LSJdbcHelper.computePowerDecimalPrecision(type1, precision1, scale1, type2, precision2, scale2);

		case Node.FUNCT:
			int numberOfChildren = getNumberOfChildren();
			int[] childrenTypes = new int[numberOfChildren];
			int[] childrenSizes = new int[numberOfChildren];
			int[] childrenScales = new int[numberOfChildren];
			for (int i = 0; i < numberOfChildren; i++) {
				Node childNode = getChild(i);
				childrenTypes[i] = childNode.getResultType();
				childrenSizes[i] = childNode.getResultSize();
				childrenScales[i] = childNode.getResultScale();
			}
			return FunctionRepository.getResultSize(getFunction().getName(), childrenTypes, childrenSizes, childrenScales);
		case Node.AGGREGATE:
			AnalysedExpressionNode inNode = getAggregateVariable().getInputNode();
			int argType = inNode.getResultType();
			int argSize = inNode.getResultSize();
			int argScale = inNode.getResultScale();
			// A LeSelectException from the aggregate's size rule is turned into -1 rather than
			// thrown.
			try {
				return AggregateFunction.getResultSize(getAggregateVariable().getAggregateFunction(), argType, argSize, argScale);
			}
			catch (LeSelectException e) {
				return -1;
			}
		case Node.ANALYTIC_FUNCTION:
			AnalyticFunctionImpl af = getAnalyticFunction();
			numberOfChildren = af.getInputNodeCount();
			childrenTypes = new int[numberOfChildren];
			childrenSizes = new int[numberOfChildren];
			childrenScales = new int[numberOfChildren];
			for (int i = 0; i < numberOfChildren; i++) {
				AnalysedExpressionNode childNode = af.getInputNode(i);
				childrenTypes[i] = childNode.getResultType();
				childrenSizes[i] = childNode.getResultSize();
				childrenScales[i] = childNode.getResultScale();
			}
			return AnalyticFunctionRepository.getResultSize(getAnalyticFunction().getName(), childrenTypes, childrenSizes,
					childrenScales);
		}
		return LSJdbcHelper.wrapperTypeColumnSize(getResultType(), -1);
	}

	public int getResultScale() {
		// The local copy holds the same value as the field; only DECIMAL results have a derived
		// scale.
		int resultType = getResultType();
		switch (resultType) {
		case WrapperTypes.DECIMAL: // decimal result
			return computeDecimalScale();

		default:
			return LSJdbcHelper.wrapperTypeScale(resultType, -1);
		}
	}

	private int computeDecimalScale() {
		// Each case mirrors computeDecimalPrecision and calls the matching scale routine in
		// LSJdbcHelper, the function repositories or AggregateFunction; a constant bounds its
		// scale together with its size.
		switch (getType()) {
		case Node.CONSTANT:
			return LSJdbcHelper.boundDecimalScale(getConstant().getSize(), getConstant().getScale());
		case Node.VARIABLE:
			if (getVariable().isEntityParameter()) {
				return LSJdbcHelper.getDefaultDecimalScale();
			}
			else {
				return getVariable().getDecimalScale();
			}
		case Node.PARAMETER:
		case Node.AUTO_PARAMETER: // FIXME real type here too...
			return LSJdbcHelper.getDefaultDecimalScale();
		case Node.PLUS:
		case Node.MINUS:

			int type1 = getChild(0).getResultType();
			int precision1 = getChild(0).getResultSize();
			int scale1 = getChild(0).getResultScale();

			int type2 = getChild(1).getResultType();
			int precision2 = getChild(1).getResultSize();
			int scale2 = getChild(1).getResultScale();

			return LSJdbcHelper.computePlusMinusDecimalScale(type1, precision1, scale1, type2, precision2, scale2);

		case Node.MUL:
			type1 = getChild(0).getResultType();
			precision1 = getChild(0).getResultSize();
			scale1 = getChild(0).getResultScale();

			type2 = getChild(1).getResultType();
			precision2 = getChild(1).getResultSize();
			scale2 = getChild(1).getResultScale();

			return LSJdbcHelper.computeMultiplyDecimalScale(type1, precision1, scale1, type2, precision2, scale2);

		case Node.DIV:
			type1 = getChild(0).getResultType();
			precision1 = getChild(0).getResultSize();
			scale1 = getChild(0).getResultScale();

			type2 = getChild(1).getResultType();
			precision2 = getChild(1).getResultSize();
			scale2 = getChild(1).getResultScale();

			return LSJdbcHelper.computeDivideDecimalScale(type1, precision1, scale1, type2, precision2, scale2);
		case Node.POWER:
			type1 = getChild(0).getResultType();
			precision1 = getChild(0).getResultSize();
			scale1 = getChild(0).getResultScale();

			type2 = getChild(1).getResultType();
			precision2 = getChild(1).getResultSize();
			scale2 = getChild(1).getResultScale();

			return LSJdbcHelper.computePowerDecimalScale(type1, precision1, scale1, type2, precision2, scale2);
		case Node.FUNCT:
			int numberOfChildren = getNumberOfChildren();
			int[] childrenTypes = new int[numberOfChildren];
			int[] childrenSizes = new int[numberOfChildren];
			int[] childrenScales = new int[numberOfChildren];
			for (int i = 0; i < numberOfChildren; i++) {
				Node childNode = getChild(i);
				childrenTypes[i] = childNode.getResultType();
				childrenSizes[i] = childNode.getResultSize();
				childrenScales[i] = childNode.getResultScale();
			}
			return FunctionRepository.getResultScale(getFunction().getName(), childrenTypes, childrenSizes, childrenScales);
		case Node.AGGREGATE:
			AnalysedExpressionNode inNode = getAggregateVariable().getInputNode();
			int argType = inNode.getResultType();
			int argSize = inNode.getResultSize();
			int argScale = inNode.getResultScale();
			// As for precision, a failing aggregate scale rule yields -1.
			try {
				return AggregateFunction.getResultScale(getAggregateVariable().getAggregateFunction(), argType, argSize, argScale);
			}
			catch (LeSelectException e) {
				return -1;
			}
		case Node.ANALYTIC_FUNCTION:
			AnalyticFunctionImpl af = getAnalyticFunction();
			numberOfChildren = af.getInputNodeCount();
			childrenTypes = new int[numberOfChildren];
			childrenSizes = new int[numberOfChildren];
			childrenScales = new int[numberOfChildren];
			for (int i = 0; i < numberOfChildren; i++) {
				AnalysedExpressionNode childNode = af.getInputNode(i);
				childrenTypes[i] = childNode.getResultType();
				childrenSizes[i] = childNode.getResultSize();
				childrenScales[i] = childNode.getResultScale();
			}
			return AnalyticFunctionRepository.getResultScale(getAnalyticFunction().getName(), childrenTypes, childrenSizes,
					childrenScales);
		}
		return LSJdbcHelper.wrapperTypeScale(getResultType(), -1);
	}

	public boolean propagatesNotNull() {
		// Null tests produce a boolean for any input, so they pass at once, while a NULL literal
		// fails.
		if (getType() == Node.IS_NULL || getType() == Node.IS_NOT_NULL)
			return true;
		if (getType() == Node.CONSTANT) {
			Constant constant = getConstant();
			if (constant.isNull())
				return false;
		}
		if (getType() == Node.AGGREGATE || getType() == Node.ANALYTIC_FUNCTION || getType() == Node.VARIABLE)
			return true;
		// Otherwise every child must propagate not-null, native expressions then report false, and
		// a function still needs FunctionRepository.propagatesNotNull; a non-null literal plus a
		// variable yields true.
		for (int i = 0; i < getNumberOfChildren(); i++) {
			AnalysedExpressionNode oneChild = getChild(i);
			if (!oneChild.propagatesNotNull())
				return false;
		}
		// a native subtree must be considered with the !propagatesNotNull.
		if (getType() == Node.NATIVE_EXPRESSION)
			return false;
		// Functions which propagate null must also propagate not null,
		// note the difference between !propagatesNotNull and propagatesNull
		// (one is not anti-symmetric)
		if (getType() == Node.FUNCT) {
			String functionName = getFunction().getName();
			if (!FunctionRepository.propagatesNotNull(functionName))
				return false;
		}
		return true;
	}

	public boolean isInequality() {
		// NOT_EQUAL is included, which lets invertChildren swap the operands of <>;
		// isStrictInequality leaves it out.
		return getType() == GREATER_EQUAL || getType() == GREATER_THAN || getType() == LESS_EQUAL || getType() == LESS_THAN
				|| getType() == NOT_EQUAL;
	}

	public boolean isStrictInequality() {
		return getType() == GREATER_EQUAL || getType() == GREATER_THAN || getType() == LESS_EQUAL || getType() == LESS_THAN;
	}

	public boolean isStrictNotEqual() {
		return getType() == NOT_EQUAL;
	}

	public boolean isLike() {
		return getType() == LIKE;
	}

	public boolean isNotLike() {
		return getType() == NOT_LIKE;
	}

	public boolean isLikeParam() {
		return getType() == LIKE_PARAM;
	}

	public boolean isBetween() {
		return getType() == BETWEEN || getType() == NOT_BETWEEN;
	}

	public boolean isStrictBetween() {
		return getType() == BETWEEN;
	}

	public boolean isStrictNotBetween() {
		return getType() == NOT_BETWEEN;
	}

	public boolean isArithmeticEvaluation() {
		// These are the seven arithmetic types that operator(String) maps from symbols.
		return getType() == DIV || getType() == INT_DIV || getType() == MINUS || getType() == MODULUS || getType() == MUL
				|| getType() == PLUS || getType() == POWER;
	}

	public boolean isEquality() {
		return getType() == EQUAL;
	}

	@Override
	public boolean isIsNull() {
		return getType() == IS_NULL;
	}

	@Override
	public boolean isIsNotNull() {
		return getType() == IS_NOT_NULL;
	}

	public boolean isIn() {
		return getType() == IN;
	}

	public boolean isNotIn() {
		return getType() == NOT_IN;
	}

	public boolean isNativeExpression() {
		return getType() == NATIVE_EXPRESSION;
	}

	/**
	 * Returns the SQL string for the node This SQL is generated to transmit the
	 * node tree to a given database
	 * 
	 * @return The SQL String
	 */
	@Override
	public String toSQLString() {
		StringBuffer sb = new StringBuffer();
		// SQL is built recursively by switching on the node type, and each case writes its own
		// parentheses; an unknown type logs a warning and returns null instead of text.
		switch (type) {
		case Node.CONSTANT:
			sb.append(getConstant().toSQLString());
			break;
		case Node.VARIABLE:
			sb.append(getVariable().toSQLString());
			break;
		case Node.NATIVE_EXPRESSION:
			// The text reads native expression(source id, type name, 'expression with single
			// quotes escaped', arguments). The type name comes from converting the wrapper result
			// type; if that conversion throws, the error is logged and type code 0 is named.
			sb.append("native expression(");
			ParsedNativeExpression nativeExp = (ParsedNativeExpression) object;
			sb.append(nativeExp.getDataSourceID());
			sb.append(", ");
			// build the type name from wrapper type
			int lsType = 0;
			try {
				lsType = LSJdbcHelper.wrapperTypeToLeSelectType(resultType);
			}
			catch (UnknownWrapperTypeException e) {
				// it should not happen
				TraceLog.Error("Incorrect column type : " + resultType);
			}
			sb.append(LeSelectTypes.typeName(lsType));
			sb.append(", '");
			sb.append(Util.doEscapeSimpleQuoted(nativeExp.getNativeExpressionString()));
			sb.append("', ");
			for (int i = 0; i < children.length; i++) {
				sb.append(children[i].toSQLString());
				if (i < children.length - 1) {
					sb.append(",");
				}
			}
			sb.append(")");
			break;
		case Node.AGGREGATE:
			sb.append(getAggregateVariable().toSQLString());
			break;
		case Node.ANALYTIC_FUNCTION:
			sb.append(getAnalyticFunction().toSQLString());
			break;

		case Node.FUNCT:
			sb.append(toSQLStringFunction());
			break;
		case Node.QUERY:
			// A ParsedQuery supplies its own SQL, while any other query object is rendered with
			// toString.
			if (object instanceof ParsedQuery)
				sb.append(getParsedQuery().toSQLString());
			else
				sb.append(getQueryNode().toString());
			break;

		case Node.PARAMETER:
		case Node.AUTO_PARAMETER:
		case Node.PARAM:
			sb.append(getParameter().toSQLString());
			break;
		case Node.COLLECTION:
			// A collection is its elements joined by commas with no brackets; the enclosing IN
			// case adds the parentheses.
			for (int i = 0; i < children.length; i++) {
				sb.append(children[i].toSQLString());
				if (i < children.length - 1) {
					sb.append(",");
				}
			}
			break;
		case Node.STAR:
			sb.append("*");
			break;
		case Node.EQUAL:
		case Node.NOT_EQUAL:
		case Node.GREATER_EQUAL:
		case Node.GREATER_THAN:
		case Node.LESS_EQUAL:
		case Node.LESS_THAN:
		case Node.PLUS:
		case Node.MINUS:
		case Node.MUL:
		case Node.DIV:
		case Node.INT_DIV:
		case Node.MODULUS:
		case Node.POWER:
		case Node.AND:
		case Node.OR:
		case Node.BETWEEN:
		case Node.NOT_BETWEEN:
		case Node.LIKE:
		case Node.NOT_LIKE:
			// Binary forms are fully parenthesised, e.g. (a + b) or ((a = 1) AND (b > 2)), so the
			// grouping of the tree survives whatever precedence the target SQL applies.
			sb.append('(');
			sb.append(children[0].toSQLString());
			sb.append(' ');
			sb.append(stringOperator(type));
			sb.append(' ');
			sb.append(children[1].toSQLString());
			sb.append(')');
			break;

		case Node.LIKE_PARAM:
			// The pattern is written first, and ESCAPE is added only when the escape constant
			// holds a non-null value. So when a LIKE node's right child is a LIKE_PARAM the output
			// reads (c LIKE p ESCAPE e), or (c LIKE p) without an escape.
			sb.append(children[0].toSQLString());
			if (children[1].getConstant().value != null) {
				sb.append(" ESCAPE ");
				sb.append(children[1].toSQLString());
			}
			break;

		case Node.INTERVAL:
			// The bounds are joined without parentheses, so a BETWEEN whose right child is an
			// INTERVAL prints as (x BETWEEN lo AND hi).
			sb.append(children[0].toSQLString());
			sb.append(" AND ");
			sb.append(children[1].toSQLString());
			break;

		case Node.NOT:
			sb.append("NOT (");
			sb.append(children[0].toSQLString());
			sb.append(')');
			break;

		case Node.IN:
		case Node.NOT_IN:
		case Node.IN_QUERY:
		case Node.NOT_IN_QUERY:
			// The right operand is wrapped in parentheses, giving x IN (1,2,3) for a collection or
			// x IN (query text) for a sub-query.
			sb.append(children[0].toSQLString());
			sb.append(' ');
			sb.append(stringOperator(type));
			sb.append(" (");
			sb.append(children[1].toSQLString());
			sb.append(')');
			break;

		case Node.EXISTS:
		case Node.NOT_EXISTS:
			sb.append(stringOperator(type));
			sb.append(" (");
			sb.append(children[0].toSQLString());
			sb.append(")");
			break;

		case Node.ANY:
		case Node.SOME:
		case Node.ALL:
			// The comparison is the only child. Its left operand, its symbol from operator(int),
			// the ALL, ANY or SOME keyword and its right operand in parentheses combine into x >
			// ANY (query text).
			sb.append(children[0].children[0].toSQLString());
			sb.append(' ');
			sb.append(operator(children[0].type));
			sb.append(' ');
			sb.append(stringOperator(type));
			sb.append(" (");
			sb.append(children[0].children[1].toSQLString());
			sb.append(')');
			break;
		case Node.IS_NULL:
		case Node.IS_NOT_NULL:
			// The operand and keyword are wrapped together, as in (x IS NULL).
			sb.append('(');
			sb.append(children[0].toSQLString());
			sb.append(' ');
			sb.append(stringOperator(type));
			sb.append(')');
			break;
		default:
			TraceLog.Warning("Type of analyzer node unkwown:" + type);
			return null;
		}
		return sb.toString();
	}

	/**
	 * Returns the SQL string for the node when the tree represents a function.
	 * 
	 * @return The SQL String
	 */
	private String toSQLStringFunction() {
		StringBuffer sb = new StringBuffer();
		// A function node without a Function object renders as an empty string. CONVERT, matched
		// case-insensitively, is handled separately; other functions print as NAME(arg1,arg2) with
		// each argument rendered recursively.
		if (getFunction() != null) {
			if (getFunction().getName().equalsIgnoreCase("CONVERT")) {
				sb.append(convertToSQLString());
			}
			else {
				sb.append(getFunction().getName());
				sb.append("(");
				for (int i = 0; i < getNumberOfChildren(); i++) {
					sb.append(getChild(i).toSQLString());
					if (i < getNumberOfChildren() - 1) {
						sb.append(",");
					}
				}
				sb.append(")");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the SQL string for the node when the tree represents a CONVERT
	 * function.
	 * 
	 * @return The SQL String
	 */
	private String convertToSQLString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CONVERT(");
		for (int i = 0; i < getNumberOfChildren(); i++) {
			Node child = getChild(i);
			// Only the first argument is rendered as an expression; later arguments must satisfy
			// isConstant and are written through their stringValue rather than toSQLString.
			if (i == 0) {
				sb.append(child.toSQLString());
			}
			else {
				if (child.isConstant()) {
					sb.append(child.getConstant().stringValue());
				}
				else {
					// A non-constant argument is only logged, and no text is written for it.
					TraceLog.Error("The argument of CONVERT is not a constant:" + child.getType());
				}
			}
			if (i < getNumberOfChildren() - 1) {
				sb.append(", ");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Transforms the query by turning all inline literals into replacing
	 * parameters.
	 * 
	 * @param listParameters
	 *            The list to which the created parameters are appended
	 * 
	 * @exception LeSelectException
	 *                problem during the transformation of the query.
	 */
	public void autoparametrize(ArrayList listParameters) throws LeSelectException, LeSelectConversionException {
		// Literals are replaced in place, in depth-first child order, by parameters numbered with
		// the list size at creation. In a = 5 AND b = 'x' the 5 becomes parameter 0 and 'x'
		// parameter 1, and both are appended to listParameters.
		switch (type) {
		case Node.CONSTANT:
			// NULL literals stay inline and take no index.
			if (!getConstant().isNull()) {
				Parameter param = new Parameter(listParameters.size());
				String v = getConstant().value;
				param.setValue(v);
				int wrType = getConstant().getType();
				param.setType(wrType);
				if (wrType == WrapperTypes.DOUBLE) {
					param.setValue(v);
				}
				
				this.object = param;
				// The switch to AUTO_PARAMETER marks the node as converted, so a second pass only
				// logs a warning for it.
				type = Node.AUTO_PARAMETER;
				listParameters.add(param);
			}
			break;
		case Node.PARAMETER:
			// An explicit PARAMETER is renumbered the same way, taking its value and type from the
			// current object and becoming an AUTO_PARAMETER.
			Parameter param = new Parameter(listParameters.size());
			param.setValue(getConstant().value);
			param.setType(getConstant().getType());
			this.object = param;
			type = Node.AUTO_PARAMETER;
			listParameters.add(param);
			break;
		case Node.FUNCT:
			// TIMESTAMPDIFF and TIMESTAMPADD arguments are left as they are
			if (getFunction().getName().equalsIgnoreCase("TIMESTAMPDIFF") || getFunction().getName().equalsIgnoreCase("TIMESTAMPADD")) {
				break;
			}
			for (int i = 0; i < getNumberOfChildren(); i++) {
				getChild(i).autoparametrize(listParameters);
			}
			break;
		case Node.AUTO_PARAMETER:
			String msg = "Internal error: Query is already autoparametrized";
			TraceLog.Warning(msg);
			break;
		case Node.NATIVE_EXPRESSION :
		case Node.VARIABLE:
		case Node.EQUAL:
		case Node.NOT_EQUAL:
		case Node.GREATER_EQUAL:
		case Node.LESS_EQUAL:
		case Node.GREATER_THAN:
		case Node.LESS_THAN:
		case Node.OR:
		case Node.AND:
		case Node.LIKE:
		case Node.NOT_LIKE:
		case Node.NOT:
		case Node.INTERVAL:
		case Node.IS_NULL:
		case Node.IS_NOT_NULL:
		case Node.IN:
		case Node.NOT_IN:
		case Node.IN_QUERY:
		case Node.NOT_IN_QUERY:
		case Node.EXISTS:
		case Node.NOT_EXISTS:
		case Node.PLUS:
		case Node.MINUS:
		case Node.MUL:
		case Node.DIV:
		case Node.INT_DIV:
		case Node.MODULUS:
		case Node.POWER:
		case Node.STAR:
		case Node.BETWEEN:
		case Node.NOT_BETWEEN:
		case Node.ANY:
		case Node.SOME:
		case Node.ALL:
			Node analyzerNodeTmp;

			// Operators and predicates hold no literal themselves and pass the same list to each
			// child in order, so the numbering continues across the whole tree.
			for (int i = 0; i < getNumberOfChildren(); i++) {
				analyzerNodeTmp = getChild(i);
				analyzerNodeTmp.autoparametrize(listParameters);
			}
			break;
		case Node.AGGREGATE:
			// Aggregates, analytic functions and sub-queries keep their expressions in the
			// attached object and convert them through that object's autoparametrize with the same
			// list.
			getAggregateVariable().autoparametrize(listParameters);
			break;
		case Node.ANALYTIC_FUNCTION:
			getAnalyticFunction().autoparametrize(listParameters);
			break;
		// tbd handle collection
		case Node.COLLECTION:
			// Collection elements, such as IN list values, remain literals.
			break;
		case Node.LIKE_PARAM:
			// Only the pattern in child 0 is processed; the escape argument in child 1 stays a
			// literal.
			getChild(0).autoparametrize(listParameters);
			break;
		case Node.QUERY:
			getParsedQuery().autoparametrize(listParameters);
			break;
		default:
			TraceLog.Warning("Type of analyzer node unkwown:" + type);
		}
	}

	@Override
	public boolean isSimpleConstant() {
		return getType() == Node.CONSTANT;
	}

	@Override
	public boolean isVariableInValues() {
		// Matches only an IN with a plain variable on one side and a value collection on the
		// other, in either order; NOT_IN and sub-query forms return false.
		if (this.type != Node.IN)
			return false;
		Node left = getChild(0);
		Node right = getChild(1);
		if ((left.getType() == Node.VARIABLE && right.getType() == Node.COLLECTION)
				|| (right.getType() == Node.VARIABLE && left.getType() == Node.COLLECTION))
			return true;
		return false;
	}

	@Override
	public AnalysedExpressionNode[] getCollectionValues() {
		// The node's own children array is returned, not a copy, so writing into it changes this
		// collection; other types return null.
		if (getType() == Node.COLLECTION)
			return children;
		return null;
	}

	@Override
	public boolean isSimpleNotNullPredicate() {
		// Only IS NOT NULL nodes are examined; any other type returns false at once.
		if (this.type != Node.IS_NOT_NULL)
			return false;
		Node left = getChild(0);
		Node right = getChild(1);
		if ((left.getType() == Node.VARIABLE && right.getType() == Node.CONSTANT)
				|| (right.getType() == Node.VARIABLE && left.getType() == Node.CONSTANT))
			return true;
		return false;

	}

	@Override
	public boolean isSimpleNullPredicate() {
		// Only IS NULL nodes are examined; any other type returns false at once.
		if (this.type != Node.IS_NULL)
			return false;
		Node left = getChild(0);
		Node right = getChild(1);
		if ((left.getType() == Node.VARIABLE && right.getType() == Node.CONSTANT)
				|| (right.getType() == Node.VARIABLE && left.getType() == Node.CONSTANT))
			return true;
		return false;
	}

	public Node getParent() {
		// Parent links are set by the two-operand constructor, setChild and replace; a root or a
		// detached node returns null.
		return parent;
	}

	public void replace(Node oldChild, Node newChild) throws AnalyserSemanticInternalError {
		// The old child is found by identity, not equals, so an equal-looking copy is not matched;
		// when no slot holds it AnalyserSemanticInternalError is thrown and nothing changes.
		int childIndex = 0;
		while (childIndex < this.children.length && this.children[childIndex] != oldChild)
			childIndex++;
		if (childIndex == this.children.length)
			throw new AnalyserSemanticInternalError("Node not found");
		// The new child takes the same index and the parent link, and the old child is detached.
		this.children[childIndex] = newChild;
		newChild.parent = this;
		oldChild.parent = null;
	}

	public int getCurrentLevelOfFunctionNesting() {
		// not a function
		if (this.getType() != Node.FUNCT)
			return 0;
		// a function without any params
		if (this.getNumberOfChildren() == 0)
			return 1;
		// Only function levels are counted: a non-function returns 0, a call without arguments
		// gives 1, and each function adds one to its deepest argument, so f(g(x), 1) gives max(1,
		// 0) + 1 = 2.
		int maxSubDepth = -1;
		for (int i = 0; i < children.length; i++) {
			int curSubDepth = children[i].getCurrentLevelOfFunctionNesting();
			if (curSubDepth > maxSubDepth)
				maxSubDepth = curSubDepth;
		}
		return maxSubDepth + 1;// +1 for the current level
	}
}

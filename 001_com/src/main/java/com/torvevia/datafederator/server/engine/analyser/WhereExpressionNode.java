package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.common.Interval;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a wrapper on the Analysed Expression Node that is a part of the
 * WHERE clause of the AnalysedQueryImpl
 */
public class WhereExpressionNode implements ConditionalNode {
    private Node node; // The node is publicly available to non-analyser classes
    private VariableNodeListImpl variablesLeft;
    private VariableNodeListImpl variablesRight;

    /**
     * Both sides are read at construction, so the node must have at least two children; the cached
     * variable lists follow child 0 and child 1 and must be rebuilt whenever the node changes.
     */
    public WhereExpressionNode(Node node) {
        this.node = node;
        this.variablesLeft = (VariableNodeListImpl) node.getChild(0).getVariables();
        this.variablesRight = (VariableNodeListImpl) node.getChild(1).getVariables();
    }

    /**
     * Replacing the node refreshes both cached variable lists; assigning the node field alone
     * would leave them describing the old children.
     */
    public void setNode(Node node) {
        this.node = node;
        this.variablesLeft = (VariableNodeListImpl) node.getChild(0).getVariables();
        this.variablesRight = (VariableNodeListImpl) node.getChild(1).getVariables();
    }

    public Node getNode() {
        return node;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#getLeftExpression()
     */
    public AnalysedExpressionNode getLeftExpression() {
        return node.getChild(0);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#getRightExpression()
     */
    public AnalysedExpressionNode getRightExpression() {
        return node.getChild(1);
    }

    /**
     * Invert the left and right sides of the expression. This is equivalent to
     * inverting the operator
     * @return true if inverted and false otherwise
     */
    public boolean invertLeftRightExpressions() {
        // Only when the node actually swaps its children are the cached lists swapped too, so
        // getVariablesLeft always matches getLeftExpression.
        if (node.invertChildren()) {
            VariableNodeListImpl tempVars = variablesLeft;
            variablesLeft = variablesRight;
            variablesRight = tempVars;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Negate the condition immediately below our subtree
     * @return true if negated and false otherwise
     */
    public boolean negateCondition() {
        return node.negate();
    }

    /**
     * Return the list of variables from the left hand side of the expression
     * @return the variables on the left hand side of the condition
     */
    public VariableNodeList getVariablesLeft() {
        return variablesLeft;
    }

    /**
     * Return the list of variables from the right hand side of the expression
     * @return the variables on the right hand side of the condition
     */
    public VariableNodeList getVariablesRight() {
        return variablesRight;
    }

    /**
     * Return true if there are no variables in the expression. Otherwise
     * return false
     * @return true if the expression is done completely with constants, false
     * otherwise
     */
    public boolean isConstant() {
        return (node.getType() == Node.CONSTANT);
    }

    /**
     * Return true if the condition is equality
     * @return true if the condition is equality and false otherwise
     */
    public boolean isEquality() {
        return node.isEquality();
    }

    /**
     * Return true if the condition is is null
     * @return true if the condition is is null and false otherwise
     */
    public boolean isIsNull() {
        return node.isIsNull();
    }

    /**
     * Return true if the condition is is not null
     * @return true if the condition is is not null and false
     * otherwise
     */
    public boolean isIsNotNull() {
        return node.isIsNotNull();
    }

    /**
     * Return true if the condition is is in
     * @return true if the condition is is in and false otherwise
     */
    public boolean isIn() {
        return node.isIn();
    }

    /**
     * Return true if the condition is is not in
     * @return true if the condition is is not in and false otherwise
     */
    public boolean isNotIn() {
        return node.isNotIn();
    }

    /**
     * Return true if the condition is a selection, that is one side is a
     * variable and the other side is a constant
     * @return true if the condition is a selection, that is one side is a
     * variable and the other side is a constant
     */
    public boolean isSelection() {
        if (node.getNumberOfChildren() != 2) {
            return false;
        }
        // A selection is exactly one side of type 2 and the other of type 1, in either order; the
        // child count check guards the getChild(1) call.
        return (node.getChild(0).getType() == Node.VARIABLE
                && node.getChild(1).getType() == Node.CONSTANT)
                || (node.getChild(0).getType() == Node.CONSTANT
                && node.getChild(1).getType() == Node.VARIABLE);
    }

    /**
     * Return true if the condition is a simple equijoin
     * @return true if the condition is a simple equijoin
     */
    public boolean isSimpleEquiJoin() {
        if (node.getNumberOfChildren() != 2) {
            return false;
        }
        return node.getChild(0).getType() == Node.VARIABLE
                && node.getChild(1).getType() == Node.VARIABLE;
    }

    /**
     * Return true if the left hand side of the condition is a simple variable
     * @return true if the left hand side of the condition is a simple variable
     */
    public boolean isSimpleVariableLeft() {
        if (node.getNumberOfChildren() != 2) {
            return false;
        }
        return node.getChild(0).getType() == Node.VARIABLE;
    }

    /**
     * Return true if the right hand side of the condition is a simple variable
     * @return true if the right hand side of the condition is a simple variable
     */
    public boolean isSimpleVariableRight() {
        if (node.getNumberOfChildren() != 2) {
            return false;
        }
        return node.getChild(1).getType() == Node.VARIABLE;
    }

    /**
     * Returns the String representation of this condition
     * @param indentation
     * @return String
     */
    public String toIndentedString(String indentation) {
        return node.toIndentedString(indentation);
    }

    /**
     * Returns the String representation of this condition
     * @return String
     */
    public String toString() {
        return toIndentedString("");
    }

    /**
     * Returns a copy of this condition wrapping a duplicate of its node
     * @return ConditionalNode
     */
    public ConditionalNode duplicate() {
        return new WhereExpressionNode(node.duplicate());
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#getIntervals()
     * general dispatching method calling the interval builder matching the
     * type of the condition
     */
    public Intervals getIntervals() {
        // Returns null for any operator not listed here, and each builder below also returns null
        // when the condition cannot be turned into intervals, so callers must treat null as "no
        // interval information".
        switch (node.getType()) {
        // comparison operators
        case Node.EQUAL:
        case Node.NOT_EQUAL:
        case Node.LESS_EQUAL:
        case Node.LESS_THAN:
        case Node.GREATER_EQUAL:
        case Node.GREATER_THAN:

            return getIntervalsFromComparator(node);
        case Node.IN: // in
            return getIntervalsFromIn(node);
        case Node.NOT_IN: // not in
            return getIntervalsFromNotIn(node);
        case Node.BETWEEN: // between
            return getIntervalsFromBetween(node);
        case Node.NOT_BETWEEN: // not between
            return getIntervalsFromNotBetween(node);
        default:
            return null;
        }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#getIntervals()
     * provides an Intervals object from conditions like x = c, x < c...
     * @param compNode The condition node
     * @return Intervals representing the condition
     */
    private Intervals getIntervalsFromComparator(Node compNode) {
        Intervals intervals = new Intervals();

        Node leftNode = compNode.getChild(0);
        Node rightNode = compNode.getChild(1);
        Comparable constant = null;
        Node constantNode = null;
        int nodeType = compNode.getType();

        // When the variable is on the right, the operator is mirrored so the intervals are always
        // built as "variable op constant"; for example 5 < x becomes x > 5.
        if (isSimpleVariableLeft()) {
            constantNode = rightNode;
        } else if (isSimpleVariableRight()) {
            constantNode = leftNode;
            nodeType = invertType(nodeType);
        } else {
            return null;
        }

        // A null constant (SQL NULL, an unconvertible date, or an unsupported node) gives no
        // intervals at all rather than a partial result.
        constant = extractConstant(constantNode);
        if (constant == null)
            return null;

        switch (nodeType) {
        case Node.EQUAL:
            intervals.add(new Interval(leftNode.getResultType(), constant,
                    constant, true, true));
            break;

        // Not-equal is represented as two open intervals, below and above the constant; for x <> 5
        // these are (null, 5) and (5, null), both bounds exclusive.
        case Node.NOT_EQUAL:
            intervals.add(new Interval(leftNode.getResultType(), null, constant,
                    false, false));
            intervals.add(new Interval(compNode.getChild(0).getResultType(),
                    constant, null, false, false));
            break;

        // For the one-sided intervals a null bound means unbounded on that side, and the booleans
        // say whether each bound is included.
        case Node.LESS_EQUAL:
            intervals.add(new Interval(leftNode.getResultType(), null, constant,
                    false, true));
            break;
        case Node.LESS_THAN:
            intervals.add(new Interval(leftNode.getResultType(), null, constant,
                    false, false));
            break;
        case Node.GREATER_EQUAL:
            intervals.add(new Interval(leftNode.getResultType(), constant, null,
                    true, false));
            break;
        case Node.GREATER_THAN:
            intervals.add(new Interval(leftNode.getResultType(), constant, null,
                    false, false));
            break;
        default:
            return null;
        }
        return intervals;
    }

    /**
     * @param type A comparison type
     * @return The inverted comparison type : Greater becomes lower and so on...
     */
    private int invertType(int type) {
        // Equality and not-equal are symmetric, so they fall through unchanged; only the four
        // ordering operators are mirrored.
        switch (type) {
        case Node.LESS_THAN:
            return Node.GREATER_EQUAL;
        case Node.LESS_EQUAL:
            return Node.GREATER_THAN;
        case Node.GREATER_THAN:
            return Node.LESS_EQUAL;
        case Node.GREATER_EQUAL:
            return Node.LESS_THAN;
        default:
            return type;
        }
    }

    /**
     * Provides an Intervals object to represent the information in x in
     * (c1,...,cn)
     * @param inNode The condition node
     * @return an Intervals object
     */
    private Intervals getIntervalsFromIn(Node inNode) {
        Intervals intervals = new Intervals();

        // Only "variable in (...)" is handled; a collection on the left gives null.
        if (!isSimpleVariableLeft()) {
            return null;
        }

        Node collection = inNode.getChild(1);
        Node constantNode;
        Comparable constant;

        // Each listed constant becomes a single-point closed interval; one non-constant member
        // makes the whole condition unusable and null is returned.
        for (int i = 0; i < collection.getNumberOfChildren(); i++) {

            constantNode = collection.getChild(i);
            constant = extractConstant(constantNode);
            if (constant == null) {
                return null;
            }
            intervals.add(new Interval(inNode.getChild(0).getResultType(),
                    constant, constant, true, true));
        }

        return intervals;
    }

    /**
     * Provides an Intervals object to describe the condition x not in
     * (c1,...,cn)
     * @param notIn The condition node
     * @return an Intervals object
     */
    @SuppressWarnings("unchecked")
    private Intervals getIntervalsFromNotIn(Node notIn) {
        Intervals intervals = new Intervals();

        if (!isSimpleVariableLeft()) {
            return null;
        }

        Node collection = notIn.getChild(1);
        int constantCount = collection.getNumberOfChildren();
        // Constants are collected first so they can be sorted before building the gaps between
        // them.
        List<Comparable> constants = new ArrayList<Comparable>(constantCount);
        Comparable constant;
        Node constantNode;

        for (int i = 0; i < constantCount; i++) {
            constantNode = collection.getChild(i);
            constant = extractConstant(constantNode);
            if (constant == null) {
                return null;
            }
            constants.add(constant);
        }

        // Sorting puts the values in order so consecutive pairs bound the excluded gaps; with (3,
        // 1, 7) the intervals are (null,1), (1,3), (3,7), (7,null), all exclusive. Mixed constant
        // types would make this sort throw.
        Collections.sort(constants);

        // An empty collection would make constants.get(0) throw, so this relies on the list having
        // at least one member.
        intervals.add(new Interval(notIn.getChild(0).getResultType(), null,
                constants.get(0), false, false));
        for (int i = 0; i < constantCount - 1; i++) {
            intervals.add(new Interval(notIn.getChild(0).getResultType(),
                    constants.get(i), constants.get(i + 1), false, false));
        }
        intervals.add(new Interval(notIn.getChild(0).getResultType(), constants
                .get(constantCount - 1), null, false, false));

        return intervals;
    }

    /**
     * Gets an Interval from the condition x between (c1, c2)
     * @param betweenNode The condition node
     * @return An Intervals object
     */
    private Intervals getIntervalsFromBetween(Node betweenNode) {
        Intervals intervals = new Intervals();
        if (!isSimpleVariableLeft()) {
            return null;
        }
        Node interval = betweenNode.getChild(1);

        // A between operand must hold exactly two bounds; anything else yields null.
        if (interval.getNumberOfChildren() != 2) {
            return null;
        }

        @SuppressWarnings("unchecked")
        Comparable constant0 = extractConstant(interval.getChild(0));
        @SuppressWarnings("unchecked")
        Comparable constant1 = extractConstant(interval.getChild(1));

        // Both bounds are included; the order of constant0 and constant1 is taken as written, with
        // no check that the first is the lower one.
        if (constant0 != null && constant1 != null) {
            intervals.add(new Interval(betweenNode.getChild(0).getResultType(),
                    constant0, constant1, true, true));
        } else {
            return null;
        }

        return intervals;
    }

    /**
     * Gets an Intervals object from a condition x not between (c1, c2)
     * @param notBetween the condition node
     * @return An intervals object
     */
    private Intervals getIntervalsFromNotBetween(Node notBetween) {
        Intervals intervals = new Intervals();

        if (!isSimpleVariableLeft()) {
            return null;
        }

        Node interval = notBetween.getChild(1);

        if (interval.getNumberOfChildren() != 2) {
            return null;
        }

        Comparable<?> constant0 = extractConstant(interval.getChild(0));
        Comparable<?> constant1 = extractConstant(interval.getChild(1));

        // Not between excludes the closed range, so the two remaining pieces are open at the
        // bounds; for x not between 2 and 5 these are (null,2) and (5,null).
        if (constant0 != null && constant1 != null) {
            intervals.add(new Interval(notBetween.getChild(0).getResultType(),
                    null, constant0, false, false));
            intervals.add(new Interval(notBetween.getChild(0).getResultType(),
                    constant1, null, false, false));
        } else {
            return null;
        }

        return intervals;
    }

    /**
     * @param aNode
     * @return A java object representing the constant in aNode.
     */
    @SuppressWarnings("unchecked")
    private Comparable extractConstant(Node aNode) {
        Constant cst = null;
        // Type 1 nodes are literals; numbers become BigDecimal, dates become Timestamp and strings
        // stay String, so comparisons of bounds use those types' natural order.
        if (aNode.getType() == Node.CONSTANT) {
            cst = aNode.getConstant();
            if (cst.isNull()) {
                return null;
            } else if (cst.isNumeric()) {
                return new BigDecimal(aNode.getConstant().stringValue());
            } else if (cst.isDateTime()) {
                // A date that cannot be converted yields null, which callers treat as "no
                // intervals" instead of failing the query.
                try {
                    return aNode.getConstant().timestampValue();
                } catch (LeSelectConversionException e) {
                    return null;
                }
            } else if (cst.isString()) {
                return aNode.getConstant().stringValue();
            } else
                return null;
        }
        // Inspect a function call: only non-deterministic ones give a constant
        else if (aNode.getType() == Node.FUNCTION) {
            // Only functions registered as non-deterministic are resolved here, and only the few
            // ids handled in getConstantFormNonDeterministicFunction give a value; every other
            // function gives null.
            if (!FunctionRepository.isDeterministic(aNode.getFunction()
                    .getName())) {
                return getConstantFormNonDeterministicFunction(aNode);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#getAnalysedExpressionNode()
     */
    public AnalysedExpressionNode getAnalysedExpressionNode() {
        return node;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode depend only on the wrapped node, not on the cached variable lists.
        if (obj == null) {
            return false;
        } else if (getClass().equals(obj.getClass())) {
            WhereExpressionNode other = (WhereExpressionNode) obj;

            return node.equals(other.node);
        } else {
            return false;
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return node.hashCode();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#isInequality()
     */
    public boolean isInequality() {
        return node.isInequality();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#isStrictInequality()
     */
    public boolean isStrictInequality() {
        return node.isStrictInequality();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#isStrictNotEqual()
     */
    public boolean isStrictNotEqual() {
        return node.isStrictNotEqual();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#isLike()
     */
    public boolean isLike() {
        return node.isLike();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#isNotLike()
     */
    public boolean isNotLike() {
        return node.isNotLike();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#isBetween()
     */
    public boolean isBetween() {
        return node.isBetween();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#isStrictBetween()
     */
    public boolean isStrictBetween() {
        return node.isStrictBetween();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#isStrictNotBetween()
     */
    public boolean isStrictNotBetween() {
        return node.isStrictNotBetween();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ConditionalNode#close()
     */
    public void close() {
        node.close();
    }

    /**
     * @param node A node containing a call to a non-deterministic function.
     * @return the constant created from the function.
     */
    @SuppressWarnings("unchecked")
    private Comparable getConstantFormNonDeterministicFunction(Node node) {
        QueryContext queryContext = node.getFunction().getQueryContext();
        short id = FunctionRepository.getFunctionId(node.getFunction()
                .getName());
        // the value is taken from the query context, so it is fixed for the query
        switch (id) {
        // Ids 521 and 522/523 both read the same query timestamp, as a Date or as a Timestamp, so
        // every use within one query sees the same instant.
        case FunctionRepository.CURDATE:
            return new Date(queryContext.getTimestamp());
        case FunctionRepository.CURTIME:
        case FunctionRepository.NOW:
            return new Timestamp(queryContext.getTimestamp());
        case FunctionRepository.DATABASE:
            // Ids 524 and 525 read the catalog and user name from the connection context, returned
            // as strings.
            return queryContext.getConnectionContext().getCatalog();
        case FunctionRepository.USER:
            return queryContext.getConnectionContext().getUser().getName();
        default:
            return null;
        }
    }
}

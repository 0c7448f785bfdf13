/*
 * Evaluates one binary comparison between two child expressions and produces a boolean, using one
 * of the six shared Comparer singletons for the operator and a type code fixed at construction to
 * pick which typed overload runs. Callers must call connectOutputHolders before compute. That call
 * wires the children's output holders into leftValue and rightValue and creates the boolean result
 * holder that compute fills on each evaluation. A null on either side yields a null result instead
 * of a comparison. The same comparer also supplies the operator symbol for both text renderings
 * and, by identity, the node type from getNodeType.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Compares something so returns a Bool.
 */
public class ComparisonNode extends AbstractBinaryNode {

    /**
     * Comparer for the ">" operator.
     */
    public static Comparer GreaterThanComparer = new Comparer() {
        // Each comparer implements every typed overload so that compute can pick one by
        // compareType without casts; the boolean overloads order false before true.
        public boolean compare(int l, int r) {
            return l > r;
        }

        public boolean compare(double l, double r) {
            // Any comparison with NaN on either side is false here, as with Java's primitive
            // operators.
            return l > r;
        }

        public boolean compare(BigDecimal l, BigDecimal r) {
            // compareTo ignores scale, so 2.0 and 2.00 give false here, since neither is greater
            // than the other.
            return l.compareTo(r) > 0;
        }

        public boolean compare(boolean l, boolean r) {
            // True only for true > false; every other pair, including equal values, gives false.
            return l && !r;
        }

        public boolean compare(String l, String r, Collation c) {
            // String order is whatever the supplied Collation defines, so the same strings can
            // order differently under another collation; compute passes the node's
            // compareCollation.
            return c.compare(l, r) > 0;
        }

        public boolean compare(java.sql.Timestamp l, java.sql.Timestamp r) {
            // after is strict, so equal instants give false.
            return l.after(r);
        }

        public boolean compare(java.sql.Date l, java.sql.Date r) {
            return l.after(r);
        }

        public boolean compare(java.sql.Time l, java.sql.Time r) {
            return l.after(r);
        }

        public String toString() {
            return ">";
        }
    };

    /**
     * Comparer for the ">=" operator.
     */
    public static Comparer GreaterEqComparer = new Comparer() {
        public boolean compare(int l, int r) {
            return l >= r;
        }

        public boolean compare(double l, double r) {
            return l >= r;
        }

        public boolean compare(BigDecimal l, BigDecimal r) {
            return l.compareTo(r) >= 0;
        }

        public boolean compare(boolean l, boolean r) {
            // False only for false >= true.
            return l || !r;
        }

        public boolean compare(String l, String r, Collation c) {
            return c.compare(l, r) >= 0;
        }

        public boolean compare(java.sql.Timestamp l, java.sql.Timestamp r) {
            // Equality is tested separately because after is strict; together they give an
            // inclusive comparison.
            return l.after(r) || l.equals(r);
        }

        public boolean compare(java.sql.Date l, java.sql.Date r) {
            return l.after(r) || l.equals(r);
        }

        public boolean compare(java.sql.Time l, java.sql.Time r) {
            return l.after(r) || l.equals(r);
        }

        public String toString() {
            return ">=";
        }
    };

    /**
     * Comparer for the "<" operator.
     */
    public static Comparer LessThanComparer = new Comparer() {
        public boolean compare(int l, int r) {
            return l < r;
        }

        public boolean compare(double l, double r) {
            return l < r;
        }

        public boolean compare(BigDecimal l, BigDecimal r) {
            return l.compareTo(r) < 0;
        }

        public boolean compare(boolean l, boolean r) {
            // True only for false < true.
            return !l && r;
        }

        public boolean compare(String l, String r, Collation c) {
            return c.compare(l, r) < 0;
        }

        public boolean compare(java.sql.Timestamp l, java.sql.Timestamp r) {
            return l.before(r);
        }

        public boolean compare(java.sql.Date l, java.sql.Date r) {
            return l.before(r);
        }

        public boolean compare(java.sql.Time l, java.sql.Time r) {
            return l.before(r);
        }

        public String toString() {
            return "<";
        }
    };

    /**
     * Comparer for the "<=" operator.
     */
    public static Comparer LessEqComparer = new Comparer() {
        public boolean compare(int l, int r) {
            return l <= r;
        }

        public boolean compare(boolean l, boolean r) {
            // False only for true <= false.
            return !l || r;
        }

        public boolean compare(double l, double r) {
            return l <= r;
        }

        public boolean compare(BigDecimal l, BigDecimal r) {
            return l.compareTo(r) <= 0;
        }

        public boolean compare(String l, String r, Collation c) {
            return c.compare(l, r) <= 0;
        }

        public boolean compare(java.sql.Timestamp l, java.sql.Timestamp r) {
            return l.before(r) || l.equals(r);
        }

        public boolean compare(java.sql.Date l, java.sql.Date r) {
            return l.before(r) || l.equals(r);
        }

        public boolean compare(java.sql.Time l, java.sql.Time r) {
            return l.before(r) || l.equals(r);
        }

        public String toString() {
            return "<=";
        }
    };

    /**
     * Comparer for the "=" operator.
     */
    public static Comparer EqualComparer = new Comparer() {
        public boolean compare(int l, int r) {
            return l == r;
        }

        public boolean compare(double l, double r) {
            // With NaN on either side this is false, and the matching NotEqComparer overload
            // returns true.
            return l == r;
        }

        public boolean compare(BigDecimal l, BigDecimal r) {
            // Uses compareTo rather than equals so that values differing only in scale, such as
            // 1.5 and 1.50, count as equal.
            return l.compareTo(r) == 0;
        }

        public boolean compare(boolean l, boolean r) {
            return l == r;
        }

        public boolean compare(String l, String r, Collation c) {
            // Equality is left to the collation rather than String.equals, so it follows the same
            // rules as the ordering comparers.
            return c.equals(l, r);
        }

        public boolean compare(java.sql.Timestamp l, java.sql.Timestamp r) {
            return l.equals(r);
        }

        public boolean compare(java.sql.Date l, java.sql.Date r) {
            return l.equals(r);
        }

        public boolean compare(java.sql.Time l, java.sql.Time r) {
            return l.equals(r);
        }

        // The symbol returned here is what both toString renderings of the node embed as the
        // operator.
        public String toString() {
            return "=";
        }
    };

    /**
     * Comparer for the "<>" operator.
     */
    public static Comparer NotEqComparer = new Comparer() {
        public boolean compare(int l, int r) {
            return l != r;
        }

        public boolean compare(boolean l, boolean r) {
            return l != r;
        }

        public boolean compare(double l, double r) {
            return l != r;
        }

        public boolean compare(BigDecimal l, BigDecimal r) {
            return l.compareTo(r) != 0;
        }

        public boolean compare(String l, String r, Collation c) {
            return !c.equals(l, r);
        }

        public boolean compare(java.sql.Timestamp l, java.sql.Timestamp r) {
            return !l.equals(r);
        }

        public boolean compare(java.sql.Date l, java.sql.Date r) {
            return !l.equals(r);
        }

        public boolean compare(java.sql.Time l, java.sql.Time r) {
            return !l.equals(r);
        }

        public String toString() {
            return "<>";
        }
    };

    // Boolean result
    private BooleanHolder value;

    /**
     * Holders owned by the children, captured in connectOutputHolders and read on every compute;
     * they stay null until that call.
     */
    private ValueHolder leftValue;
    private ValueHolder rightValue;

    // Type of comparison
    private Comparer comparer;
    /**
     * WrapperTypes code that selects the overload in compute, and so decides which accessor reads
     * both operands.
     */
    private int compareType;
    /**
     * Used only by the String overload; other compare types ignore it.
     */
    private Collation compareCollation;

    /** Constructor */
    public ComparisonNode(ExpressionNode first, ExpressionNode second, Comparer comparer, int compareType,
            Collation compareCollation)
                    throws LeSelectException {
        // The node's own output type is always BOOLEAN, whatever type the operands are compared
        // as.
        super(first, second, WrapperTypes.BOOLEAN);
        this.comparer = comparer;
        this.compareType = compareType;
        this.compareCollation = compareCollation;
    }

    /**
     * Children are connected first so their holders exist before this node reads them; a fresh
     * BooleanHolder is returned so the parent can read this node's result from it after each
     * compute.
     */
    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] src) throws LeSelectException {
        // Get the left and right values
        leftValue = left.connectOutputHolders(src);
        rightValue = right.connectOutputHolders(src);
        // Create our own boolean ValueHolder
        value = new BooleanHolder();
        return value;
    }

    /**
     * Children are computed before their holders are read, because the holders carry only the
     * values from the latest compute.
     */
    @Override
    public void compute() throws LeSelectException {
        // Compute the children
        left.compute();
        right.compute();
        // A null on either side makes the result null, and value is reset to false so no stale
        // result from an earlier evaluation remains.
        if (leftValue.isNull || rightValue.isNull) {
            value.isNull = true;
            value.value = false;
        } else {
            value.isNull = false;
            // Each case reads both operands through the accessor for compareType. For example, an
            // INTEGER compare reads intValue from both sides even if a child outputs another type,
            // and any conversion is left to the holder.
            switch (compareType) {
            case WrapperTypes.BOOLEAN:
                value.value = comparer.compare(leftValue.booleanValue(), rightValue.booleanValue());
                break;
            case WrapperTypes.INTEGER:
                value.value = comparer.compare(leftValue.intValue(), rightValue.intValue());
                break;
            case WrapperTypes.DOUBLE:
                value.value = comparer.compare(leftValue.doubleValue(), rightValue.doubleValue());
                break;
            case WrapperTypes.STRING:
                value.value = comparer.compare(leftValue.stringValue(), rightValue.stringValue(), compareCollation);
                break;
            case WrapperTypes.TIMESTAMP:
                value.value = comparer.compare(leftValue.timestampValue(), rightValue.timestampValue());
                break;
            case WrapperTypes.TIME:
                value.value = comparer.compare(leftValue.timeValue(), rightValue.timeValue());
                break;
            case WrapperTypes.DATE:
                value.value = comparer.compare(leftValue.dateValue(), rightValue.dateValue());
                break;
            // A NULL compare type has no typed overload, so it is reported as an internal error,
            // as is any code not listed.
            case WrapperTypes.NULL:
                throw new LeSelectInternalException("Internal error");
            case WrapperTypes.DECIMAL:
                value.value = comparer.compare(leftValue.decimalValue(), rightValue.decimalValue());
                break;
            default:
                throw new LeSelectInternalException("Internal error");
            }
        }
    }

    @Override
    public AbstractExpNode getLeft() {
        return left;
    }

    @Override
    public AbstractExpNode getRight() {
        return right;
    }

    /**
     * Renders as a parenthesised infix expression, e.g. (a >= b), recursing into the children with
     * the same argument values.
     */
    @Override
    public String toString(String[] argumentValues) {
        StringBuffer t = new StringBuffer();
        t.append("(" + left.toString(argumentValues) + " ");
        t.append(comparer.toString());
        t.append(" " + right.toString(argumentValues) + ")");
        return t.toString();
    }

    /**
     * Hands the translator the operator symbol, both children's output types, their translated
     * text and the children themselves as metadata, each in left-then-right order.
     */
    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] values) throws WrapperException {
        return wrapperTranslator.comparisonToString(comparer.toString(), new int[] { left.getOutputType(),
                right.getOutputType() }, new String[] { left.toString(wrapperTranslator, values),
                right.toString(wrapperTranslator, values) }, new WrapperExpressionMetaData[] { left, right });
    }

    /**
     * Identifies the operator by reference to the static comparers, so any comparer other than the
     * five tested falls through to LESS_EQUAL.
     */
    @Override
    public ExpressionNodeType getNodeType() {
        if (comparer == EqualComparer) {
            return ExpressionNodeType.EQUAL;
        } else if (comparer == NotEqComparer) {
            return ExpressionNodeType.NOT_EQUAL;
        } else if (comparer == GreaterThanComparer) {
            return ExpressionNodeType.GREATER_THAN;
        } else if (comparer == GreaterEqComparer) {
            return ExpressionNodeType.GREATER_EQUAL;
        } else if (comparer == LessThanComparer) {
            return ExpressionNodeType.LESS_THAN;
        } else {
            return ExpressionNodeType.LESS_EQUAL;
        }
    }
}

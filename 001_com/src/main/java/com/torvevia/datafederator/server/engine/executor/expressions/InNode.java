/*
 * Evaluates SQL IN against a list of constants by comparing the left operand with each constant in
 * turn and returning true at the first match. The conversion type fixed at construction picks how
 * both sides are read and compared. The result goes into a boolean holder created in
 * connectOutputHolders, which must run before compute. A null left operand gives a null result;
 * otherwise the result is true or false. Text rendering lists the operand and the constants, and
 * the translator form passes their types and translations side by side so a wrapper can produce
 * its own IN syntax.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * An expression node for the IN operation.
 * NULL PROPAGATION
 * - if LHS is null
 *      result = null
 * - else
 *      result = true if LHS equals one of the constants, false otherwise
 */
public class InNode extends AbstractExpNode {

    /**
     * The tested operand, which may be any expression node; only the list entries are cast to
     * ConstantNode.
     */
    private AbstractExpNode left;

    /**
     * List entries; the constructor casts each argument, so a non-constant element throws
     * ClassCastException when the node is built.
     */
    private ConstantNode[] constants;

    private ValueHolder leftValue;

    /**
     * Holders compared during compute, kept in the same order and length as constants.
     */
    private ValueHolder[] rightValues;

    /**
     * Selects the branch of compute, which decides how both sides are read and how equality is
     * tested.
     */
    private int conversionType;

    /**
     * Used only by the STRING branch, so string equality follows this collation rather than plain
     * String.equals.
     */
    private Collation collation;

    private BooleanHolder value;

    public InNode(
            int conversionType,
            Collation collation,
            ExpressionNode CA, ExpressionNode[] CBs)
            throws LeSelectException {
        // The output is boolean whatever the operand types are.
        super(WrapperTypes.BOOLEAN);
        left = (AbstractExpNode) CA;
        constants = new ConstantNode[CBs.length];
        for (int i = 0; i < CBs.length; i++) {
            constants[i] = (ConstantNode) CBs[i];
        }
        this.conversionType = conversionType;
        this.collation = collation;
        // Sized here and filled in connectOutputHolders or setConstants.
        rightValues = new ValueHolder[CBs.length];
    }

    /**
     * Connect: connect node A and connect B to get values holders
     * 
     * @param inputValues
     * @return the output holder
     */
    public ValueHolder connectOutputHolders(ValueHolder[] inputValues) throws LeSelectException {
        this.leftValue = left.connectOutputHolders(inputValues);
        for (int i = 0; i < constants.length; i++) {
            rightValues[i] = constants[i].connectOutputHolders(inputValues);
        }
        value = new BooleanHolder();
        // compare against the constants' own value holders
        for (int i = 0; i < constants.length; i++) {
            // These entries replace the holders stored by the earlier loop, so the holder compared
            // for each constant is the one its getValue returns, the same source setConstants
            // uses.
            rightValues[i] = constants[i].getValue();
        }
        return value;
    }

    /**
     * Evaluate the node:
     * 1. evaluate the left child
     * 2. test equality against each constant
     * 
     * NULL-handling: if A is NULL then NULL, else true if A = Bi for some i
     */
    public void compute() throws LeSelectException, java.lang.ArithmeticException {
        left.compute();
        // A null operand short-circuits before any constant is read; the false stored next to
        // isNull only keeps the slot defined.
        if (this.leftValue.isNull) {
            value.isNull = true;
            value.value = false;
            return;
        }
        value.isNull = false;
        // Default for a non-null operand: each branch returns as soon as it finds a match, so an
        // empty list leaves false. For example, 3 IN (1, 3, 5) stops at the second constant with
        // true.
        value.value = false;
        switch (conversionType) {
            case WrapperTypes.STRING: {
                String val = this.leftValue.stringValue();
                for (int i = 0; i < rightValues.length; i++) {
                    if (collation.equals(this.rightValues[i].stringValue(), val)) {
                        this.value.value = true;
                        return;
                    }
                }
            }
                break;
            case WrapperTypes.INTEGER: {
                int val = this.leftValue.intValue();
                for (int i = 0; i < rightValues.length; i++) {
                    if (this.rightValues[i].intValue() == val) {
                        this.value.value = true;
                        return;
                    }
                }
            }
                break;
            case WrapperTypes.DOUBLE: {
                double val = this.leftValue.doubleValue();
                for (int i = 0; i < rightValues.length; i++) {
                    // Exact double equality: a computed 0.30000000000000004 does not match a
                    // constant 0.3.
                    if (this.rightValues[i].doubleValue() == val) {
                        this.value.value = true;
                        return;
                    }
                }
            }
                break;
            case WrapperTypes.DECIMAL: {
                BigDecimal val = this.leftValue.decimalValue();
                for (int i = 0; i < rightValues.length; i++) {
                    // compareTo is used instead of equals so that decimals differing only in scale
                    // match, for example 2.0 and 2.00.
                    if (val.compareTo(this.rightValues[i].decimalValue()) == 0) {
                        this.value.value = true;
                        return;
                    }
                }
            }
                break;
            case WrapperTypes.TIMESTAMP: {
                Timestamp val = (this.leftValue.timestampValue());
                for (int i = 0; i < rightValues.length; i++) {
                    if (this.rightValues[i].timestampValue().equals(val)) {
                        value.value = true;
                        return;
                    }
                }
            }
                break;
            case WrapperTypes.TIME: {
                Time val = (this.leftValue.timeValue());
                for (int i = 0; i < rightValues.length; i++) {
                    if (this.rightValues[i].timeValue().equals(val)) {
                        value.value = true;
                        return;
                    }
                }
            }
                break;
            case WrapperTypes.DATE: {
                Date val = (this.leftValue.dateValue());
                for (int i = 0; i < rightValues.length; i++) {
                    if (this.rightValues[i].dateValue().equals(val)) {
                        value.value = true;
                        return;
                    }
                }
            }
                break;
            default:
                // Any conversion type outside the seven branches above fails at evaluation time
                // with an internal error.
                throw new LeSelectInternalException("Internal error: " + resultType);
        }
    }

    public String toString(String inputNames[]) {
        StringBuffer buf = new StringBuffer("(");
        buf.append(left.toString(inputNames));
        buf.append(" IN (");
        for (int i = 0; i < constants.length; i++) {
            buf.append(constants[i].toString(inputNames));
            if (i < constants.length - 1) {
                buf.append(", ");
            }
        }
        buf.append("))");
        return buf.toString();
    }

    public String toString(WrapperExpressionTranslator translator, String inputNames[]) throws WrapperException {
        // Index 0 of both arrays holds the tested operand and indexes 1..n the constants in list
        // order, so x IN (1, 2) produces three entries.
        int[] types = new int[constants.length + 1];
        String[] expressions = new String[constants.length + 1];
        types[0] = left.getOutputType();
        expressions[0] = left.toString(translator, inputNames);
        for (int i = 0; i < constants.length; i++) {
            types[i + 1] = constants[i].getOutputType();
            expressions[i + 1] = constants[i].toString(translator, inputNames);
        }
        return translator.inValuesToString(types, expressions);
    }

    public ExpressionNode[] getInputExpressionNodes() {
        // Operand first, then the constants in list order, the same layout as the translator
        // arrays.
        ExpressionNode[] result = new ExpressionNode[1 + constants.length];
        result[0] = left;
        int i = 1;
        for (ExpressionNode c : constants) {
            result[i] = c;
            i++;
        }
        return result;
    }

    public ExpressionNode.ExpressionNodeType getNodeType() {
        return ExpressionNode.ExpressionNodeType.IN;
    }

    /**
     * Replaces the list after construction: rightValues is rebuilt from each new constant's
     * getValue holder without calling connectOutputHolders, so both arrays keep the same length.
     */
    public void setConstants(ConstantNode[] constants) {
        this.constants = constants;
        this.rightValues = new ValueHolder[constants.length];
		for (int i = 0; i < constants.length; i++) {
			this.rightValues[i] = constants[i].getValue();
		}
    }
}

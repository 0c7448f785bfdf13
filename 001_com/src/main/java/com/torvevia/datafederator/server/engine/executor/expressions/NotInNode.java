/*
 * Tests whether a value is absent from a fixed list of constants. The left operand and every list
 * entry are compared in a single conversion type: exact equality for numbers and temporal values,
 * numeric comparison for decimals, and the given collation for strings. connectOutputHolders must
 * run before compute, which scans the list until the first match and then negates the found flag;
 * a null left operand yields null. The node can also be rendered as readable text or, through a
 * wrapper translator, as a NOT IN over the left operand followed by the constants.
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
 * This class implements the NOT IN(...value list...) operator for column expressions.
 */
public class NotInNode extends AbstractExpNode
{
    private AbstractExpNode left;
    /**
     * Every list entry must be a ConstantNode; the constructor casts each one and throws
     * ClassCastException on any other node.
     */
    private ConstantNode[] constants;
    private ValueHolder leftValue;
    /**
     * One holder per constant, filled in connectOutputHolders and scanned in list order by
     * compute.
     */
    private ValueHolder[] rightValues;
    /**
     * The type both sides are read as; it selects the comparison branch in compute and is
     * independent of the boolean result type.
     */
    private int conversionType;
    /**
     * Read only by the string branch of compute.
     */
    private Collation collation;
    private BooleanHolder value;

    /**
     * NotInNode constructor.
     * @param conversionType type the values are compared as
     * @param collation collation to use
     * @param left left node
     * @param right nodes to check
     * @throws LeSelectException JDBC error
     */
    public NotInNode(int conversionType, Collation collation, ExpressionNode left, ExpressionNode[] right) throws LeSelectException
    {
        // result type 2 = boolean
        super(WrapperTypes.BOOLEAN);
        this.left = (AbstractExpNode) left;
        this.constants = new ConstantNode[right.length];
        for (int i = 0; i < right.length; i++)
        {
            this.constants[i] = (ConstantNode) right[i];
        }
        this.conversionType = conversionType;
        this.collation = collation;
        // The array is sized now and filled later. With an empty list compute finds no match, so
        // the result is true for any non-null left value.
        this.rightValues = new ValueHolder[right.length];
    }


    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException
    {
        // The left operand is connected so compute can read the current row's value through
        // leftValue.
        leftValue = left.connectOutputHolders(variables);
            
        for (int i = 0; i < constants.length; i++)
        {
            rightValues[i] = constants[i].connectOutputHolders(variables);
        }
        
        value = new BooleanHolder();
        for (int i = 0; i < constants.length; i++)
        {
        	// The holders from the constants' getValue are what compute reads; they replace the
        	// entries stored by the loop above.
        	rightValues[i] = constants[i].getValue();
        }
        return value;
    }

    @Override
    public void compute() throws LeSelectException, ArithmeticException
    {
        // compute value
        left.compute();

        // if left is null, then result is null
        if (leftValue.isNull)
        {
            // Only the left operand's null flag is checked; no list entry is tested for null
            // before comparing.
            value.isNull = true;
            value.value  = false;
            return;
        }

        value.isNull = false;
        // The flag starts as not found; each branch sets it to true on the first match and stops,
        // and the negation after the switch turns it into the NOT IN result.
        value.value = false;

        // conversion types: 1 = int, 3 = double, 4 = string, 6 = timestamp, 7 = time, 8 = date, 10 = decimal
        switch (conversionType)
        {
            case WrapperTypes.INTEGER :
            {
                // Example: left 5 with constants 3, 5, 7 matches at index 1, the loop stops there,
                // and the final negation gives false.
                int intValue = leftValue.intValue();
                for (int i = 0; i < rightValues.length; i++)
                {
                    if (rightValues[i].intValue() == intValue)
                    {
                        value.value = true;
                        break;
                    }
                }
                break;
            }
            case WrapperTypes.DOUBLE :
            {
                double doubleValue = leftValue.doubleValue();
                for (int i = 0; i < rightValues.length; i++)
                {
                    // Doubles are compared with exact ==, so 0.1 + 0.2 does not equal 0.3, and a
                    // NaN left value matches nothing, which makes the result true.
                    if (rightValues[i].doubleValue() == doubleValue)
                    {
                        value.value = true;
                        break;
                    }
                }
                break;
            }
            case WrapperTypes.STRING :
           {
                String stringValue = leftValue.stringValue();
                for (int i = 0; i < rightValues.length; i++)
                {
                    // Equality is decided by the collation rather than String.equals, so whether
                    // two strings match follows that collation's rules.
                    if (collation.equals(rightValues[i].stringValue(), stringValue))
                    {
                        value.value = true;
                        break;
                    }
                }
                break;
            }
            case WrapperTypes.TIMESTAMP:
           {
                Timestamp timestampValue = leftValue.timestampValue();
                for (int i = 0; i < rightValues.length; i++)
                {
                    // Timestamp.equals also compares nanoseconds, so values that differ only in
                    // fractional seconds do not match.
                    if (rightValues[i].timestampValue().equals(timestampValue))
                    {
                        value.value = true;
                        break;
                    }
                }
                break;
            }
            case WrapperTypes.TIME:
           {
                Time timeValue = leftValue.timeValue();
                for (int i = 0; i < rightValues.length; i++)
                {
                    if (rightValues[i].timeValue().equals(timeValue))
                    {
                        value.value = true;
                        break;
                    }
                }
                break;
            }
            case WrapperTypes.DATE:
           {
                Date dateValue = leftValue.dateValue();
                for (int i = 0; i < rightValues.length; i++)
                {
                    if (rightValues[i].dateValue().equals(dateValue))
                    {
                        value.value = true;
                        break;
                    }
                }
                break;
            }
            case WrapperTypes.DECIMAL:
            {
                BigDecimal decimalValue = leftValue.decimalValue();
                for (int i = 0; i < rightValues.length; i++)
                {
                    // compareTo ignores scale, so 1.5 and 1.50 match, which BigDecimal.equals
                    // would not.
                    if (decimalValue.compareTo(rightValues[i].decimalValue()) == 0)
                    {
                        value.value = true;
                        break;
                    }
                }
                break;
            }
            default:
                // Any other conversion type, boolean included, is rejected before the negation is
                // reached.
                throw new LeSelectInternalException("Internal error: " + resultType);
        }
        // the value was found in the list, so 'not in' is false
        value.value = !value.value;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(java.lang.String[])
     */
    public String toString(String[] variableNames)
    {
        // The readable form shows the left operand, then the constants separated by commas, with
        // the comma left out after the last one.
        StringBuffer sb = new StringBuffer("(");
        sb.append(left.toString(variableNames));
        sb.append(" NOT IN (");
        for (int i = 0; i < constants.length; i++)
        {
            sb.append(constants[i].toString(variableNames));
            if (i < constants.length -1)
            {
                sb.append(", ");
            }
        }
        sb.append("))");
        return sb.toString();
    }

	/** 
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator, java.lang.String[])
	 */
	public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
	{
		int i;
		
		// Index 0 holds the left operand and index i + 1 holds the i-th constant, so the types and
		// arguments arrays stay aligned for the translator.
		int[] types = new int[constants.length + 1]; 
		String[] arguments = new String[constants.length + 1]; 
		
		types[0] = left.getOutputType();
		arguments[0] = left.toString(wrapperTranslator, variableNames);
		
		for (i = 0; i < constants.length; i++)
		{
			types[i + 1] = constants[i].getOutputType();
			arguments[i + 1] = constants[i].toString(wrapperTranslator, variableNames);
		}
		
		return wrapperTranslator.notInValuesToString(types, arguments);
	}
	
    @Override
    public ExpressionNode[] getInputExpressionNodes()
    {
        // A new array is built on each call, with the left operand first and the constants after
        // it in list order.
        ExpressionNode[] inputExpressions = new ExpressionNode[1 + constants.length];

        int i = 0;
        inputExpressions[i++] = left;
        for(ConstantNode c : constants)
        {
            inputExpressions[i++] = c;
        }
        return inputExpressions;
    }
	
    /** 
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getNodeType()
     */
    public ExpressionNode.ExpressionNodeType getNodeType()
    {
        return ExpressionNode.ExpressionNodeType.NOT_IN;
    }   
}

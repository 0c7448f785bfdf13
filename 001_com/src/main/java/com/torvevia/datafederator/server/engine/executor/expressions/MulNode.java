/*
 * Multiplies the outputs of two child expression nodes for integer, double or decimal results, and
 * reports the result's size and scale for metadata. connectOutputHolders must run first: it wires
 * the children's output holders into leftValue and rightValue and picks a result holder matching
 * resultType. compute then evaluates both children and fills that holder on each call. If either
 * operand is null, the result is null and its value is reset. The two toString methods render the
 * product either as readable text or, through a wrapper translator, as text for an underlying
 * source.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * A node to multiply two numeric values.
 *
 */
public class MulNode extends AbstractBinaryNode
{
	/**
	 * Output holders of the left and right children, set by connectOutputHolders and read on every
	 * compute call; they stay null until that call.
	 */
	ValueHolder leftValue;
	ValueHolder rightValue;
	
    public MulNode(ExpressionNode left, ExpressionNode right, int resultType) throws LeSelectException
    {
        super(left, right, resultType);       
    }

    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException
    {
    	// Children are connected first so their holders exist before this node picks its own
    	// result holder; compute later reads these references directly.
    	leftValue = left.connectOutputHolders(variables);
    	rightValue = right.connectOutputHolders(variables);

        // result types: 1 = int, 3 = double, 9 = null, 10 = decimal
        switch (resultType)
        {
            case WrapperTypes.INTEGER:
                value = new IntHolder();
                break;
            case WrapperTypes.DOUBLE:
                value = new DoubleHolder();
                break;
            case WrapperTypes.DECIMAL:
                value = new DecimalHolder();
                break;
            case WrapperTypes.NULL:
                value = new NullHolder();
                break;
            // Any result type other than these four is rejected before evaluation can start.
            default :
                throw new LeSelectInternalException ("Internal error");
        }
        return value;
    }
  
	/** 
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#getOutputSize(int[], int[])
	 */
	public int getOutputSize(int[] variableSizes, int[] variableScales) throws LeSelectException
	{
		// A decimal product's precision depends on both operands' types, precisions and scales, so
		// all six values are gathered from the children and passed to LSJdbcHelper; getOutputScale
		// gathers the same six.
		if (resultType == WrapperTypes.DECIMAL)
		{
		    int leftType = left.getOutputType();
			int leftPrecision = left.getOutputSize(variableSizes, variableScales);
			int leftScale = left.getOutputScale(variableSizes, variableScales);
			
		    int rightType = right.getOutputType();
			int rightPrecision = right.getOutputSize(variableSizes, variableScales);
			int rightScale = right.getOutputScale(variableSizes, variableScales);
			
			return LSJdbcHelper.computeMultiplyDecimalPrecision(leftType, leftPrecision, leftScale, rightType, rightPrecision, rightScale);
		}
		
		// For non-decimal results the size depends only on the result type, so the children are
		// not consulted.
		return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
	}
	
	/** 
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#getOutputScale(int[], int[])
	 */
	public int getOutputScale(int[] variableSizes, int[] variableScales) throws LeSelectException
	{
		// Decimal scale is derived from both operands, as precision is; other result types fall
		// through to the default scale of their type.
		if (resultType == WrapperTypes.DECIMAL)
		{
	        int leftType = left.getOutputType();
			int leftPrecision = left.getOutputSize(variableSizes, variableScales);
			int leftScale = left.getOutputScale(variableSizes, variableScales);
			
		    int rightType = right.getOutputType();
			int rightPrecision = right.getOutputSize(variableSizes, variableScales);
			int rightScale = right.getOutputScale(variableSizes, variableScales);
			
			return LSJdbcHelper.computeMultiplyDecimalScale(leftType, leftPrecision, leftScale, rightType, rightPrecision, rightScale);
		}
		
		return LSJdbcHelper.wrapperTypeScale(resultType, -1);
	}

    @Override
    public void compute() throws LeSelectException
    {
    	// Both children are evaluated before the null check so their holders carry the current
    	// row's values.
    	left.compute();
        right.compute();

        // A null on either side makes the product null whatever the other operand is; the numeric
        // value is reset to 0, 0.0 or null so no product from an earlier row remains in the
        // holder.
        if (leftValue.isNull || rightValue.isNull)
        {
        	value.isNull = true;
        
            switch (value.getType())
            {
                case WrapperTypes.INTEGER:
                    ((IntHolder) value).value = 0;
                    break;
                case WrapperTypes.DOUBLE:
                    ((DoubleHolder) value).value = 0.;
                    break;
                case WrapperTypes.DECIMAL:
                    ((DecimalHolder) value).value = null;
                    break;
                // A null-typed result needs only the isNull flag set above.
                case WrapperTypes.NULL:
                    break;
                default :
                    throw new LeSelectInternalException ("Internal error");
            }
            return;
        }

    	value.isNull = false;
        
        switch (value.getType())
        {
            case WrapperTypes.INTEGER:
                ((IntHolder) value).value = leftValue.intValue() * rightValue.intValue();
                break;
            case WrapperTypes.DOUBLE:
                ((DoubleHolder) value).value = leftValue.doubleValue() * rightValue.doubleValue();
                break;
            case WrapperTypes.DECIMAL:
                ((DecimalHolder) value).value = leftValue.decimalValue().multiply(rightValue.decimalValue());
                break;
            default :
                throw new LeSelectInternalException ("Internal error");
        }
    }
    
    public String toString(String[] variableNames)
    {
        return "(" + left.toString(variableNames) + " * " + right.toString(variableNames)+ ")";
    }
    
    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
    {
        // The operator symbol, both operand types and both translated operand strings go to the
        // translator, which decides the final syntax for the source.
        return wrapperTranslator.arithmeticToString("*", new int[] {left.getOutputType(), right.getOutputType()}, new String[] {left.toString(wrapperTranslator, variableNames), right.toString(wrapperTranslator, variableNames)});
    }

    /** 
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getNodeType()
     */
    public ExpressionNode.ExpressionNodeType getNodeType()
    {
        return ExpressionNode.ExpressionNodeType.MULT;
    }
}

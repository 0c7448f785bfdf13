/*
 * Evaluates a three-valued logical AND of two child expressions into one reused boolean holder.
 * connectOutputHolders must run before compute: it wires each child to the row terms, keeps the
 * children's output holders and creates the result holder. compute then refills that holder in
 * place for each row, after first computing both children.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

public class AndNode extends AbstractBinaryNode
{
	/**
	 * output value holder
	 */
    private BooleanHolder value;
    /**
     * Output holders of the left and right children, captured in connectOutputHolders and read by
     * compute after each child has computed.
     */
    private ValueHolder leftValue, rightValue;
    

    /**
     * Creates a new AndNode object.
     *
     * @param left left expression node
     * @param right right expression node
     *
     * @throws LeSelectException
     */
    public AndNode(ExpressionNode left, ExpressionNode right)
        throws LeSelectException
    {
        // result type 2: boolean
        super(left, right, WrapperTypes.BOOLEAN);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#connectOutputHolders(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder[])
     */
    public ValueHolder connectOutputHolders(ValueHolder[] terms)
        throws LeSelectException
    {
    	leftValue=left.connectOutputHolders(terms);
    	rightValue=right.connectOutputHolders(terms);

        // Created once per wiring; the caller keeps this reference and reads each new result from
        // it after compute.
        this.value = new BooleanHolder();

        return this.value;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#compute()
     */
    public void compute()
        throws LeSelectException
    {
        // Both children are always computed, even when one side alone would decide the result.
        left.compute();
        right.compute();
        
        // NULL AND NULL is unknown, so the result is null, with value left at false.
        if (leftValue.isNull && rightValue.isNull){
            value.isNull = true;
            value.value=false;
        }
        else if (leftValue.isNull){
	        // NULL AND true is still unknown (null), but NULL AND false is a definite false; value
	        // is false in both cases.
	        if (rightValue.booleanValue())value.isNull=true;
	        else value.isNull=false;
	        value.value=false;
        }
        else if (rightValue.isNull){
	        // Same rule as the case above, with the left operand known and the right one null.
	        if (leftValue.booleanValue())value.isNull=true;
	        else value.isNull=false;
	        value.value=false;
        }
        else {
        	value.isNull = false;
        	value.value = (leftValue.booleanValue() && rightValue.booleanValue());
        }
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(java.lang.String[])
     */
    public String toString(String[] columnNames)
    {
        return "(" + left.toString(columnNames) + " and " + 
        	   right.toString(columnNames) + ")";
    }

    /**
     * Translates this expression with the given wrapper translator.
     */
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] columnNames)
        throws WrapperException
    {
    	// Each child is translated recursively, and the translator joins the two operand strings
    	// under the AND keyword.
    	return wrapperTranslator.logicalToString("AND", new String[]{left.toString(wrapperTranslator,columnNames),right.toString(wrapperTranslator,columnNames)});
    }

    /**
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getNodeType()
     */
	public ExpressionNodeType getNodeType()
	{
		return ExpressionNodeType.AND;
	}
  


}

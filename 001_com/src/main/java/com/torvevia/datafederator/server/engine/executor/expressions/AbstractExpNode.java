package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.commands.Visitor;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Root of the executor expression tree. A node is first wired once through connectOutputHolders,
 * which returns the holder it fills. compute is then called for each row to refresh that holder.
 */
public abstract class AbstractExpNode implements ExpressionNode, WrapperExpressionMetaData
{
	/**
	 * Structured link output value holder
	 */
	protected ValueHolder value;
	/**
	 * The type code set at construction. getOutputType, getOutputSize and getOutputScale all
	 * derive from it.
	 */
	protected int resultType;

	/**
	 * Creates a new AbstractExpNode object.
	 * 
	 * @param resultType the result type
	 * @throws  LeSelectException
	 */
	protected AbstractExpNode(int resultType) throws  LeSelectException{
		this.resultType=resultType;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#getOutputType()
	 */
	public int getOutputType()
	{
		// Fixed when the node is built. It does not depend on the values computed later.
		return resultType;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#connectOutputHolders(com.torvevia.datafederator.server.engine.executor.holders.ValueHolder [])
	 */
	abstract public ValueHolder connectOutputHolders(ValueHolder[] terms) throws  LeSelectException;

	/**
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#compute()
	 */
	abstract public void compute()
			throws LeSelectException, ArithmeticException;

	/**
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(java.lang.String[])
	 */
	abstract public String toString(String[] columnNames);

	/**
	 * Translates this expression with the given wrapper translator.
	 */
	abstract public String toString(WrapperExpressionTranslator wrapperTranslator, String[] columnNames) throws  WrapperException;

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData#getOutputSize(int[], int[])
	 */
	public int getOutputSize(int[] columnSizes, int[] columnScales) throws  LeSelectException
	{
		//output size does not depend on columns size
		return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
	}

	/**
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData#getOutputScale(int[], int[])
	 */
	public int getOutputScale(int[] columnSizes, int[] columnScales) throws  LeSelectException
	{
		//output scale does not depend on columns scale
		return LSJdbcHelper.wrapperTypeScale(resultType,-1);
	}
	
	/**
	 * Overrides the method defined in {@link ExpressionNode}
	 * 
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#isConstant()
	 */
	public boolean isConstant()
	{
		// Non-constant by default. Constant subclasses are expected to override this.
		return false;
	}

	/**
	 * Overrides the method defined in {@link ExpressionNode}
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#isNull()
	 * Always returns false.
	 */
	public boolean isNull()
	{
		// The node itself is never the null literal. Null results are reported through the
		// holder's isNull flag instead.
		return false;
	}

	/**
	 * @return a string representation
	 */
	public String toString()
	{
		// The cast selects the column-name overload. A bare null would be ambiguous with the
		// translator overload.
		return toString((String[])null);
	}

	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}
	
	/**
	 * Rejects NaN and infinite double results, such as 1.0/0.0 giving Infinity, by throwing with
	 * this node's type name. Null holders, null values and non-double types pass without any
	 * check.
	 */
	public void checkResultConsistency() throws  LeSelectException {
		// type 3 is the double type
		if ((value != null) && !value.isNull && value.getType() == WrapperTypes.DOUBLE){
			// The cast relies on type code 3 always being held in a DoubleHolder.
			double result = ((DoubleHolder) value).doubleValue();
			if (Double.isNaN(result) || Double.isInfinite(result))
				throw ExecutorExceptionHelper.notANumber(getNodeType().name());
		}
	}

}

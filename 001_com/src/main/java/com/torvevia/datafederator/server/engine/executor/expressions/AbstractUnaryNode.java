package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A parent expression tree node that has one child
 */
public abstract class AbstractUnaryNode extends AbstractExpNode
{
	/**
	 * Structured link input expression node
	 */
	AbstractExpNode input;

	/**
	 * Creates a new AbstractUnary
	 * 
	 * @param input input expression node
	 * @param resultType output type
	 * @throws  LeSelectException
	 */
	public AbstractUnaryNode(ExpressionNode input, int resultType) throws  LeSelectException{
		// Single-child counterpart of AbstractBinaryNode. The input must be an AbstractExpNode, or
		// the cast fails.
		super(resultType);
		this.input = (AbstractExpNode) input;
	}

	/**
	 * Return the children nodes of this node
	 * 
	 * @return the children nodes of this node
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#getInputExpressionNodes()
	 */
	public ExpressionNode[] getInputExpressionNodes()
	{
		// Returns a new one-element array on each call, holding the only child.
		ExpressionNode inputs[]=new ExpressionNode[1];
		inputs[0]=input;
		return inputs;
	}

	/**
	 * overrides the method declared in {@link AbstractExpNode}
	 * 
	 * Do nothing
	 * @throws  LeSelectException
	 * @see com.torvevia.datafederator.server.engine.executor.expressions.AbstractExpNode#checkResultConsistency()
	 */
	public void checkResultConsistency() throws  LeSelectException{
		
	}

}

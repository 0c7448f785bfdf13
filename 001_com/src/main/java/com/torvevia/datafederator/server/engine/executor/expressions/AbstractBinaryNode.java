package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Base for expression nodes with exactly two children. Subclasses reach the children directly
 * through the package-private fields left and right.
 */
public abstract class AbstractBinaryNode extends AbstractExpNode
{
	/**
	 * Structured link left expression node
	 */
	AbstractExpNode left;
	/**
	 * Structured link right expression node
	 */
	AbstractExpNode right;

	/**
	 * Creates a new AbstractBinary
	 * 
	 * @param left left expression node
	 * @param right right expression node
	 * @param resultType output type
	 * @throws  LeSelectException
	 */
	public AbstractBinaryNode(ExpressionNode left, ExpressionNode right, int resultType) throws  LeSelectException{
		super(resultType);
		// The casts require both children to be AbstractExpNode instances. Any other
		// ExpressionNode makes construction fail with a ClassCastException.
		this.left = (AbstractExpNode) left;
		this.right = (AbstractExpNode) right;
	}

	/**
	 * returns the left expression node
	 * @return the left expression node
	 */
	public AbstractExpNode getLeft()
	{
		return left;
	}

	/**
	 * returns the right expression node
	 * @return the right expression node
	 */
	public AbstractExpNode getRight()
	{
		return right;
	}

	/**
	 * Return the children nodes of this node
	 * @return the children nodes of this node
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#getInputExpressionNodes()
	 */
	public ExpressionNode[] getInputExpressionNodes()
	{
		// A fresh two-element array is built on each call, with left always at index 0 and right
		// at index 1.
		ExpressionNode input[]=new ExpressionNode[2];
		input[0]=left;
		input[1]=right;
		return input;
	}	
}

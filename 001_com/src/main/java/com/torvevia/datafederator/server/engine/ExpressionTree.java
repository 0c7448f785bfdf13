package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

/**
 * Something Something sql expression represented as an expression tree List of
 * variables All operators and functions that can be computed natively
 * ExpressionTree is native expression get output type get (result) size bind
 * value holders dependency action compute() toString /toString(Map)
 * 
 */
public interface ExpressionTree extends WrapperExpressionMetaData {

	public int getOutputType();

	public int getOutputSize(int[] opTypes, int[] opSizes)
			throws LeSelectException;

	public int getOutputScale(int[] opTypes, int[] opScales)
			throws LeSelectException;

	/**
	 * Wires the input holders into the tree and returns the holder that receives the result. This
	 * must be called before compute.
	 */
	public ValueHolder connectOutputHolders(ValueHolder[] inputHolders)
			throws LeSelectException;

	/**
	 * Evaluates the tree and writes the result into the output holder.
	 */
	public void compute() throws LeSelectException;

	public String toString(String[] varNames);

	/**
	 * Renders the tree as an expression in the wrapper's own syntax by way of the translator.
	 */
	public String toString(WrapperReference wrapRef,
			WrapperExpressionTranslator wrapExprTrans, String[] varNames)
			throws LeSelectException;

	public ExpressionNode getRootNode();

}

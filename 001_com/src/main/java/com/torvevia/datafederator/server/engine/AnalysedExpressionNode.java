package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;

/**
 * Same as {@link ExpressionNode} but for the analyser.
 */
public interface AnalysedExpressionNode {

	/**
	 * Type, size and scale describe this node's result and are used together when its column is
	 * defined.
	 */
	int getResultType();

	int getResultSize();
	int getResultScale();

	boolean containsFunctionCall();
	boolean containsNonDeterministicFunction();
	boolean containsAnalyticFunctionCall();
	boolean containsAggregates();
	boolean containsAggregatesDistinct();
	boolean containsNativeExpression();

	boolean isConstant();
	boolean isSimpleConstant();
	/**
	 * For a node that is a literal NULL.
	 */
	boolean isNullConstant();
	boolean isVariableInValues();
	boolean isConstantParameter();
	boolean isParametrized();
	/**
	 * For a node holding an empty string literal anywhere in it.
	 */
	boolean containsEmptyString();
	boolean isSimpleVariable();

	boolean containsSetPredicate();
	boolean containsParameters();
	boolean containsOnlyConstants();
	boolean directChildrenAreConstants();

	boolean containsQuantifierPredicate();

	/**
	 * Variables referenced anywhere in this node.
	 */
	VariableNodeList getVariables();

	AnalysedExpressionNode[] getCollectionValues();

	/**
	 * Both isIsNull and isSimpleNullPredicate concern IS NULL tests; the Simple forms are the
	 * narrower case.
	 */
	boolean isIsNull();
	boolean isIsNotNull();
	boolean isSimpleNullPredicate();
	boolean isSimpleNotNullPredicate();

	/** 
	 * Duplicate the node so that a new evaluator can be used
	 */
	AnalysedExpressionNode duplicateForEval();

	/**
	 * Tells if an expression can propagate a non-null information from its childrens.
	 * This method assumes the expression contains neither And nor Or nor Case depending on several attributes.<br/>
	 * Returned value:
	 * <ul><li>if provider is null, then propagates null</li>
	 *   <li>if provider is "function", then returns propagation for function</li>
	 *   <li>Case, And, Or: not allowed, returns not propagated</li>
	 *   <li>simple node (like "a" or 'abc' or 3*a), returns propagates</li>
	 *   <li>else returns not propagated</li>
	 * </ul>
	 * 
	 * When rewriting views, containsFunctionCall() may return false whereas
	 * the expression may contain substituted variables 
	 * (x=>CASE WHEN c1>10 THEN NULL ELSE c1 END). This means that such
	 * an expression has to be reevaluated when propagartion is calculated or not.
	 * To do this, we check:
	 * <ul><li>If containsNonDeterministicFunction() is true,
	 *   then the expression cannot propagate non-null.
	 *   This is relatively costly, so it should not be done always.
	 * </ul>
	 * 
	 * @return false if expression cannot propagate a non-null info from its childrens.
	 */
	boolean propagatesNull();

	/**
	 * Tells if an expression <b>certifies to be non-null</b> from the fact that its childrens
	 * are non-null; for example: the 'and' operator certifies that it cannot return
	 * "null" if its direct children are non-null.<br>
	 * This method assumes the method directChildrenAreConstants() is false.
	 * 
	 * @return false if expression cannot certify non-null from its childrens.
	 */
	boolean propagatesNotNull();

	/**
	 * Pulls the node's constants out into the given parameter list so the query text can be
	 * reused.
	 */
	void autoparametrize( ArrayList parameters )
		throws LeSelectException, LeSelectConversionException;

	String toSQLString();
	
	/**
	 * Frees whatever the node holds for evaluation; the node should not be used afterwards.
	 */
	void close();
}

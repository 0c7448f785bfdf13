/*
 * Declares builders that turn analysed conditions into ExpressionTree objects at three nesting
 * levels: one ConditionalNode, a disjunction of nodes, and a conjunction of disjunctions, given
 * either as a 2-D node array or as a whole Condition. The pos and range arrays gain one dimension
 * per level, in step with the node arrays. Further builders cover a single analysed expression
 * node and equality tests.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Factory for building operators and functions computing locally (ie. HiGate)
 */
public interface ExpressionTreeFactory {

    public ExpressionTree createConditionalET(ConditionalNode condNode,
            int[] pos, int[] range) throws AnalyserException,
            LeSelectException;

    public ExpressionTree createDisjunctionET(ConditionalNode[] andNodes,
            int[][] pos, int[][] range) throws AnalyserException,
            LeSelectException;

    public ExpressionTree createConjunctionET(
            ConditionalNode[][] expressionNodes, int[][][] pos, int[][][] range)
        throws AnalyserException, LeSelectException;

    public ExpressionTree createConjunctionET(Condition condition, int[][][]
            pos, int[][][] range) throws AnalyserException, LeSelectException;

    public ExpressionTree createAnalysedExpressionNodeET(AnalysedExpressionNode
            anexpNode, int[] segmentArrayIndex) throws
            AnalyserException, LeSelectException;

    public ExpressionTree createEqualityET(AnalysedExpressionNode anexpNodeLeft,
            AnalysedExpressionNode anexpNodeRight, int[] pos, int[] range)
            throws AnalyserException, LeSelectException;
    
    /**
     * In these equality overloads, a Variable side takes one int position, while an
     * analysed-expression side takes an int array.
     */
    public ExpressionTree createEqualityET(AnalysedExpressionNode anexpNodeLeft,
            Variable anexpNodeRight, int[] posLeft, int posRight)
            throws AnalyserException, LeSelectException;
    
    public ExpressionTree createEqualityET(Variable anexpNodeLeft,
           Variable anexpNodeRight, int posLeft, int posRight)
            throws AnalyserException, LeSelectException;

    /**
     * return the parameters of the query
     */
    public QueryParameterSet getParameterSet();
    /**
     * Get expression tree factory
     */
    public ExpressionFactory getExpressionFactory();

}

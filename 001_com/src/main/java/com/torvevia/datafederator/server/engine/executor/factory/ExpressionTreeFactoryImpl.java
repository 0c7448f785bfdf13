package com.torvevia.datafederator.server.engine.executor.factory;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.ExpressionFactory;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.analyser.Conjunction;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.expressions.ExpressionFactoryImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/***********************************************************************************
 * Class for creating expression trees using a server-specific parse tree analysis.
 *
 ***********************************************************************************/
public class ExpressionTreeFactoryImpl implements ExpressionTreeFactory {
    
  private ExpressionFactory expressionFactory;
  
  public ExpressionTreeFactoryImpl( QueryContext queryContext) {
    expressionFactory = new ExpressionFactoryImpl( queryContext);
  }
  
  /**
   * Translate the argument conditionalNode into an executable ExpressionNode
   * tree
   * @param aCondition the ConditionalNode being translated.
   *   ASSERT ! aCondition.getNode().getResultType() is DataType.BOOLEAN
   * @param leftIndex an array with the indexes of the variables  
   *   referencing each variable used in the expression left operand
   * @param rightIndex same, for the right operand
   * @return the ExpressionTree
   */
  public ExpressionTree createConditionalET( ConditionalNode aCondition, int[] leftIndex, int[] rightIndex) throws AnalyserException,LeSelectException {
    // The cast requires every ConditionalNode given here to be a WhereExpressionNode; any other
    // kind throws ClassCastException.
    WhereExpressionNode disjunctionTerm = (WhereExpressionNode) aCondition;
 
    return expressionFactory.genExpressionTree( ExpressionNodeFactory.genExpressionNode(
        expressionFactory,
        disjunctionTerm.getNode(),
        leftIndex,
        rightIndex));
  }
  /**
   * Translate the argument disjunction into an executable ExpressionNode
   * tree
   * @param disjunction array of ConditionalNode of a disjunction 
   *   ASSERT ! disjunction[i].getNode().getResultType() is DataType.BOOLEAN, for every disjunctTerm
   * @param leftIndex array of array of indexes of the variables  
   *   referencing each variable used in the disjunction (one list for each conditionalNode,
   *   for each side (left and right) of the operators)
   * @param rightIndex same, for the right expressions
   * @return the ExpressionTree
   */
  public ExpressionTree createDisjunctionET( ConditionalNode[] disjunction, int[][] leftIndex, int[][] rightIndex) throws AnalyserException,LeSelectException {
    ExpressionNode n,r;
    
    // An empty disjunction fails on this first element; the terms are then chained left to right,
    // e.g. a, b, c become ((a OR b) OR c).
    WhereExpressionNode disjunctTerm = (WhereExpressionNode) disjunction[0];
    n=ExpressionNodeFactory.genExpressionNode(
        expressionFactory,
        disjunctTerm.getNode(),
        leftIndex[0],
        rightIndex[0]);
    // leftIndex and rightIndex must have one entry per disjunct, in the same order as the
    // disjunction array.
    for (int i=1;i<disjunction.length;i++) {
      disjunctTerm = (WhereExpressionNode) disjunction[i];
      r=ExpressionNodeFactory.genExpressionNode(
        expressionFactory,
        disjunctTerm.getNode(),
        leftIndex[i],
        rightIndex[i]);
      // The last argument 2 is passed unchanged to the factory each time an OR is built.
      n=expressionFactory.genBinaryOperator( n, ExpressionNode.ExpressionNodeType.OR, r, 2);
    }
    return expressionFactory.genExpressionTree( n);
  }
  /**
   * Translate the conjunction of a disjunction into an executable ExpressionNode
   * tree
   * @param disjunctions 2D array of ConditionalNode for the disjunctions
   *   forming the conjunction
   * @param leftIndex arrays of arrays of indexes of the variables  
   *   referencing each variable used in each disjunction (one list for each conditionalNode,
   *   for each side (left and right) of the operators)
   * @param rightIndex same, for the right expressions
   * @return the ExpressionTree
   */
  public ExpressionTree createConjunctionET( ConditionalNode[][] disjunctions, int[][][] leftIndex, int[][][] rightIndex) throws AnalyserException,LeSelectException {
    ExpressionNode leftExpression,rightExpression,tr=null;
    WhereExpressionNode disjunctTerm;
    ExpressionTree finalTree;
    // Each inner array is folded with OR, and the results are joined with AND, e.g. [[a,b],[c]]
    // gives (a OR b) AND c. An empty inner array fails at element 0.
    for (int i=0;i<disjunctions.length;i++) {
      disjunctTerm=(WhereExpressionNode)disjunctions[i][0];
      leftExpression=ExpressionNodeFactory.genExpressionNode( expressionFactory, disjunctTerm.getNode(), leftIndex[i][0], rightIndex[i][0]);
      
      for (int j=1;j<disjunctions[i].length;j++) {
        disjunctTerm=(WhereExpressionNode)disjunctions[i][j];
        rightExpression=ExpressionNodeFactory.genExpressionNode( expressionFactory, disjunctTerm.getNode(), leftIndex[i][j], rightIndex[i][j]);
        leftExpression=expressionFactory.genBinaryOperator( leftExpression, ExpressionNode.ExpressionNodeType.OR, rightExpression, 2);
      }
      if (0==i) tr=leftExpression;
      else 
        tr=expressionFactory.genBinaryOperator( tr, ExpressionNode.ExpressionNodeType.AND, leftExpression,2);
    }
    // With no disjunctions at all, the result is null rather than a tree.
    if (null==tr) return null;
    finalTree=expressionFactory.genExpressionTree( tr);
    return finalTree;
  }  
  /**
   * Translate the argument Conjunction expression into an executable ExpressionNode
   * tree
   * @param aConjunction The conjunction being translated
   * @param leftIndex array of arrays of array of indexes of the variables  
   *   referencing each variable used in the disjunction (one list for each conditionalNode,
   *   for the left side of the operators)
   * @param rightIndex same, for the right expressions
   * @return the ExpressionTree
   */
  public ExpressionTree createConjunctionET( Condition aConjunction, int[][][] leftIndex, int[][][] rightIndex) throws AnalyserException,LeSelectException {
    Conjunction conjunction = (Conjunction) aConjunction;
    // The conjunction is copied into a 2D array indexed [disjunction][disjunct], matching the
    // layout expected by leftIndex and rightIndex.
    ConditionalNode[][] disjunctions=new ConditionalNode[conjunction.getDisjunctionsCount()][];
    for (int i=0;i<conjunction.getDisjunctionsCount();i++) {
      disjunctions[i]=new ConditionalNode[conjunction.getDisjunctsCount(i)];
      for (int j=0;j<conjunction.getDisjunctsCount(i);j++)
        disjunctions[i][j]=conjunction.getConditionalNode(i,j);
    }      
    return createConjunctionET( disjunctions,leftIndex, rightIndex);
  }
  /**
   *Translate the analysed ExpressionNode into an executable ExpressionNode
   *tree
   *@param expressionNode the ExpressionNode being translated
   *@param indexOfVariables array of indexes of the variables 
   *   referencing each variable used in the expression 
   *@return the ExpressionTree
   */
  public ExpressionTree createAnalysedExpressionNodeET( AnalysedExpressionNode expressionNode, int[] indexOfVariables) throws AnalyserException,LeSelectException {
    return expressionFactory.genExpressionTree( ExpressionNodeFactory.genExpressionNode(
        expressionFactory,
        (Node)expressionNode,
        indexOfVariables));
  }
  /**
   * Generate an Expression Tree from two AnalysedExpressionNode, to be used in an equality connector
   * @param leftExpression the left expression
   * @param rightExpression the right expression
   * @param leftIndex array of indexes of the variables referencing each 
   *   variable of the left expression
   * @param rightIndex same, for the right expression
   * @return the equality connector expression tree
   */
  public ExpressionTree createEqualityET( AnalysedExpressionNode leftExpression, AnalysedExpressionNode rightExpression, int[] leftIndex, int[] rightIndex) throws AnalyserException,LeSelectException {
    ExpressionNode left,right,expressionNode;
    
    left=ExpressionNodeFactory.genExpressionNode( expressionFactory, (Node)leftExpression, leftIndex);
    right=ExpressionNodeFactory.genExpressionNode( expressionFactory, (Node)rightExpression, rightIndex);
    // The two sides are joined with AND, not with an equality operator; any equality handling is
    // left to the connector that uses this tree.
    expressionNode=expressionFactory.genBinaryOperator( left,ExpressionNode.ExpressionNodeType.AND, right, 2);

    return expressionFactory.genExpressionTree( expressionNode);    
  }
  /**
   * Generate an Expression Tree from an AnalysedExpressionNode and a Variable, to be used in an equality connector
   * @param leftExpression the left expression
   * @param rightVariable the right variable
   * @param leftIndex array of indexes of the variables referencing each 
   *   variable of the left expression
   * @param rightIndex index of the variable referencing the right variable
   * @return the equality connector expression tree
   */
  public ExpressionTree createEqualityET( AnalysedExpressionNode leftExpression, Variable rightVariable, int[] leftIndex, int rightIndex) throws AnalyserException,LeSelectException {
    ExpressionNode left,right,expressionNode;
    
    left=ExpressionNodeFactory.genExpressionNode( expressionFactory, (Node)leftExpression, leftIndex);
    // The right side is a single holder slot, so it becomes one variable node, with its type read
    // through the VariableImpl cast.
    right=expressionFactory.genVariable( rightIndex, ((VariableImpl)rightVariable).getType());
    expressionNode=expressionFactory.genBinaryOperator( left,ExpressionNode.ExpressionNodeType.AND, right, 2);
    return expressionFactory.genExpressionTree( expressionNode);    
  }
  /**
   * Generate an Expression Tree from two Variables, to be used in an equality connector
   * @param leftVariable the left variable
   * @param rightVariable the right variable
   * @param leftIndex index of the variable referencing the left variable
   * @param rightIndex index of the variable referencing the right variable
   * @return the equality connector expression tree
   */
  public ExpressionTree createEqualityET( Variable leftVariable, Variable rightVariable, int leftIndex, int rightIndex) throws AnalyserException,LeSelectException {
    ExpressionNode left,right,expressionNode;
    
    left=expressionFactory.genVariable( leftIndex, ((VariableImpl)leftVariable).getType());
    right=expressionFactory.genVariable( rightIndex, ((VariableImpl)rightVariable).getType());
    expressionNode=expressionFactory.genBinaryOperator( left,ExpressionNode.ExpressionNodeType.AND, right, 2);
    return expressionFactory.genExpressionTree( expressionNode);    
  }
  
  /**
   * The parameter set comes from the shared factory, so it covers parameters from every tree this
   * instance has built.
   */
  public QueryParameterSet getParameterSet() {
    return expressionFactory.getParameterSet();
  }
  
  public ExpressionFactory getExpressionFactory() {
      return expressionFactory;
  }
}

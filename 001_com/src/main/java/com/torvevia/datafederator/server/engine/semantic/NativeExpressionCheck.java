package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.VariableNodeList;
import com.torvevia.datafederator.server.engine.analyser.AnalysedTermImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSemanticException;
import com.torvevia.datafederator.server.engine.analyser.Conjunction;
import com.torvevia.datafederator.server.engine.analyser.Disjunction;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeExpression;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.metadata.Source;

/**
 * Ensures that everything used inside a native expression comes from the same data source the
 * expression declares.
 */
public class NativeExpressionCheck {


  /**
   * Checks the native expression bindings of the input Query.
   *
   * @param input AnalysedSQLQuery
   * @throws AnalyserSemanticException the analyser semantic exception
   */
  public void check(AnalysedSQLQuery input) throws AnalyserSemanticException {
    check(input.getOperationsTree(), null);
  }

  /**
   * check the given query node. dataSourceID is the id of the data source that a parent is
   * declared to use. If this parent is a native expression or is located under a native expression,
   * this id is significant for binding analysis. This parameter must be null if the parent is not
   * a native expression.
   * @param input
   * @param dataSourceID 
   * @throws AnalyserSemanticException
   */
  private void check(QueryNode input, String dataSourceID) throws AnalyserSemanticException {

    switch (input.getType()) {
    case QueryNode.SET: // set operation
      check((SetOperationNode) input, dataSourceID);
      break;

    case QueryNode.QUERY: // select-from-where
      check((AnalysedTermImpl) input, dataSourceID);
      break;

    case QueryNode.OUTERJOIN: // outer join
      check((OuterJoinNode) input, dataSourceID);
      break;

    case QueryNode.TABLE: // table
      // Outside a native expression, dataSourceID is null and tables are not constrained.
      if (dataSourceID != null) {
        Source thisDataSourceID = ((QueryTable) input).getSource();
        // The declared data source id is compared to the name of the table's source.
        if (!dataSourceID.equals(thisDataSourceID.getName())) {
          throw new AnalyserSemanticException("NATIVE_EXPR_FOREIGN_BINDING",
              new Object[] {});
        }
      }
      break;

    case QueryNode.NATIVE_QUERY: // query
      if (dataSourceID != null) {
        // A query node under a native expression cannot be checked, so it is rejected outright.
        throw new AnalyserSemanticException("NATIVE_EXPR_UNSUPPORTED_BINDING",
            new Object[] {input.toIndentedString("")});
      }
      break;

    default:
      break;
    }

  }

  /**
   * checks whether a native expression is used in a unique datasource. The check is performed as
   * follows:
   *  - for each output expression, get the binding to the datasource of the first variable
   *  encountered in it and ensure that all the (remaining) variables in the expression have the
   *  same binding. (This means, for instance, that problems are signalled for the following
   *  statement
   *  SELECT case when obj.a > 0 then obj.b else .c end
   *  - all the where clause conditions must have the same binding
   *  - any group by attribute must have the same binding
   *  - the having clause conditions must have the same binding
   *
   * @param input the input
   * @param dataSourceID the data source id
   * @throws AnalyserSemanticException the analyser semantic exception
   */
  private void check(AnalysedTermImpl input, String dataSourceID) throws AnalyserSemanticException {
    int count = input.getSelectClauseTermsCount();
    for (int i = 0; i < count; i++) {
      // Select terms already bound are skipped; only unbound expressions are walked.
      if (!input.getMetaData().isBound(i)) {
        Node node = (Node) input.getSelectClauseTerm(i).getExpression();
        check(node, dataSourceID);
      }
    }
    count = input.getFromClauseTermsCount();
    for (int i = 0; i < count; i++) {
      QueryNode node = input.getFromClauseNode(i);
      check(node, dataSourceID);
    }
    check(input.getWhereClause(), dataSourceID);
    count = input.getGroupByAttributesCount();
    for (int i = 0; i < count; i++) {
      Node node = input.getGroupByNode(i);
      check(node, dataSourceID);
    }
    // The having clause may be null; the Conjunction overload returns at once in that case.
    check((Conjunction) input.getHavingClause(), dataSourceID);
  }

  /**
   * Checks each term of the set operation node.
   * 
   * @param input the set operation node
   * @param dataSourceID the data source id
   * @throws AnalyserSemanticException the analyser semantic exception
   */
  private void check(SetOperationNode input, String dataSourceID) throws AnalyserSemanticException {
    int count = input.getTermsCount();
    for (int i = 0; i < count; i++) {
      QueryNode term = input.getTerm(i);
      check(term, dataSourceID);
    }
  }

  /**
   * The join condition is checked first, then both operands, with the same inherited binding.
   */
  private void check(OuterJoinNode input, String dataSourceID) throws AnalyserSemanticException {
    Condition condition = input.getCondition();
    if (condition != null) {
      int conjCount = condition.getConjunctsCount();
      for (int c = 0; c < conjCount; c++) {
        int disjCount = condition.getDisjunctsCount(c);
        for (int d = 0; d < disjCount; d++) {
          ConditionalNode cNode = condition.getConditionalNode(c, d);
          check((Node) cNode.getAnalysedExpressionNode(), dataSourceID);
        }
      }
    }
    // then, check operands
    QueryNode left = input.getLeftOperations();
    check(left, dataSourceID);
    QueryNode right = input.getRightOperations();
    check(right, dataSourceID);
  }

  private void check(Conjunction input, String dataSourceID) throws AnalyserSemanticException {
    if (input == null) {
      return;
    }
    int disjCount = input.getDisjunctionsCount();
    for (int disjIndex = 0; disjIndex < disjCount; disjIndex++) {
      Disjunction disjunction = input.getDisjunction(disjIndex);
      int termCount = disjunction.getConditionsCount();
      for (int termIndex = 0; termIndex < termCount; termIndex++) {
        WhereExpressionNode term = disjunction.getCondition(termIndex);
        check(term.getNode(), dataSourceID);
      }
    }
  }

  private void check(Node input, String dataSourceID) throws AnalyserSemanticException {
    if (input == null) {
      return;
    }
    int type = input.getType();
    if (type == Node.VARIABLE) { // variable
      Variable variable = input.getVariable();
      // A plain variable is checked through the from entity it refers to, so it ends at the table
      // case.
      check(variable.getFromEntity(), dataSourceID);
    } else if (type == Node.NATIVE_EXPRESSION) { // native expression
      // for each variable, check that the datasource binding is the good one
      VariableNodeList vars = input.getVariables();
      // A native expression with no variables has no binding to check and is rejected.
      if (vars.getVariablesCount() == 0) {
        throw new AnalyserSemanticException("NATIVE_EXPR_NO_BINDING",
            new Object[]{});
      }
      String thisDataSourceID = dataSourceID;
      ParsedNativeExpression nativeExpression = (ParsedNativeExpression) input.getObject();
      // The expression's own declared source replaces the inherited one for its children.
      thisDataSourceID = nativeExpression.getDataSourceID();
      // A nested native expression must declare the same source as any enclosing one.
      if (dataSourceID != null && !dataSourceID.equals(thisDataSourceID)) {
        throw new AnalyserSemanticException("NATIVE_EXPR_FOREIGN_BINDING",
            new Object[]{});
      }
      int count = input.getNumberOfChildren();
      for (int i = 0; i < count; i++) {
        Node child = input.getChild(i);
        try {
          check(child, thisDataSourceID);
        } catch (AnalyserSemanticException e) {
          // Foreign-binding errors are rethrown with the child, the native text and the source id
          // for the message; other errors pass through unchanged.
          if (e.getMessageKey().equals("NATIVE_EXPR_FOREIGN_BINDING")) {
            throw new AnalyserSemanticException("NATIVE_EXPR_FOREIGN_BINDING",
                new Object[]{child.toSQLString(), nativeExpression.getNativeExpressionString(),
                thisDataSourceID});
          }
          throw e;
        }
      }
    } else {
      // whatever the expression is, check all children expressions
      int count = input.getNumberOfChildren();
      for (int i = 0; i < count; i++) {
        Node child = input.getChild(i);
        check(child, dataSourceID);
      }
    }
  }

}

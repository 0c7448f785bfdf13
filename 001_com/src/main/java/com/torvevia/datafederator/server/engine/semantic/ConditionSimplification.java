package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.Condition;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.analyser.AnalysedTermImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSimplifierException;
import com.torvevia.datafederator.server.engine.analyser.Conjunction;
import com.torvevia.datafederator.server.engine.analyser.Disjunction;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.OuterJoinNodeImpl;
import com.torvevia.datafederator.server.engine.analyser.SetOperationNodeImpl;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class supports condition simplification in analysed sql queries.
 * 
 */
public class ConditionSimplification 
{

  /**
   * Rewrites a Query.
   *
   * @param sourceQuery the source query
   * @throws AnalyserException the analyser exception
   */
  void rewriteNode(QueryNode sourceQuery)throws AnalyserException
  {
    // Node types are plain ints; the case labels are the only record of which type each cast below
    // expects, so a new type must be added here or it reaches the default and fails.
    switch (sourceQuery.getType())
    {
      case QueryNode.SET : // set operation
      {
        // get attributes
        SetOperationNodeImpl setNode = (SetOperationNodeImpl) sourceQuery;

        // Each term of a set operation is simplified independently; the cast assumes every term is
        // a select-from-where node.
        for (int i = 0; i < setNode.getTermsCount(); i++)
        {
          rewriteNode((AnalysedTermImpl) setNode.getTerm(i));
        }
        break;
      }

      case QueryNode.QUERY : // select-from-where
      {
        // get attributes
        AnalysedTermImpl sfwQuery = (AnalysedTermImpl) sourceQuery;

        // select clause cannot be rewritten yet.
        rewriteCondition(sfwQuery.getWhereClause());

        // From-clause entries may themselves be subqueries, outer joins or set operations, so
        // recursion covers nested where clauses.
        for (int i = 0; i < sfwQuery.getFromClauseTermsCount(); i++)
        {
          rewriteNode(sfwQuery.getFromClauseNode(i));
        }
        break;
      }
      case QueryNode.OUTERJOIN : // outer join
      {
    	  // get attributes
    	  OuterJoinNodeImpl outerJoinNode = (OuterJoinNodeImpl) sourceQuery;
    	  // Both operands are rewritten before the join condition; the order does not matter
    	  // because the condition is rewritten in place and does not read the operands.
    	  rewriteNode(outerJoinNode.getLeftOperations());
    	  rewriteNode(outerJoinNode.getRightOperations());
    	  
    	  rewriteCondition(outerJoinNode.getCondition());
    	  break;
      }
    case QueryNode.TABLE: // table
    case QueryNode.NATIVE_QUERY: // query
    	// nothing to be done in these cases
    	break;

      default :
      {
    	  // Any node type not listed above is rejected rather than silently skipped, so
    	  // unsupported trees surface as an internal error.
    	  throw new AnalyserException("INTERNAL_ERROR", new Object[] {"invalid QueryNode for PredicateRewriter"}); 
      }
    }

  }

  /**
   * Searches for disjunctions whose conditions all compare the same variable
   * with constants, like : <br>
   * x = c1 or x in (c2, c3) <br>
   * and rewrites them as a disjunction of equalities : <br>
   * x = c1 or x = c2 or x = c3
   * 
   * @param condition the condition
   */
  private void rewriteCondition(Condition condition) throws AnalyserSimplifierException {
	// A missing where clause or join condition is null; there is nothing to simplify.
	if (condition == null) {
		return;
	}
    // The cast assumes every non-null condition is stored in conjunctive normal form.
    Conjunction conjunction = (Conjunction) condition;

    for (int i = 0; i < conjunction.getConjunctsCount(); i++)
    {
      Disjunction d = conjunction.getDisjunction(i);

      // A disjunction with a single condition is left alone, so x in (c1, c2) on its own is never
      // expanded.
      if (d.getConditionsCount() >= 2)
      {
        WhereExpressionNode term = d.getCondition(0);
        List<Node> constants = null;
        // The first condition fixes the variable that every other condition in the disjunction
        // must compare.
        Node variable = checkCondition(term, null);
        if (variable != null) {
          boolean needsChange = true;
          constants = new ArrayList<Node>();
          addConstants(term, constants);
          for (int j = 1; j < d.getConditionsCount(); j++) {
            term = d.getCondition(j);
            // One condition on another variable, or with a non-constant operand, keeps the whole
            // disjunction unchanged.
            if (checkCondition(term, variable) == null){
              needsChange = false;
              break;
            }
            addConstants(term, constants);
          }
          // Duplicates were dropped in addConstants, so x = 1 or x in (1, 2) becomes x = 1 or x =
          // 2, two equalities rather than three.
          if (needsChange) {
            Disjunction newDisjunction = new Disjunction();
            for (int t = 0; t < constants.size(); t++) {
              // something like x = c1 (node type 70, relation kind 2)
              Node newNode = new Node(null, Node.EQUAL, 2);
              newNode.setChild(0, variable);
              newNode.setChild(1, constants.get(t));
              WhereExpressionNode newExpressionNode = new WhereExpressionNode(newNode);
              newDisjunction.addCondition(newExpressionNode);
            }
            // The disjunction is replaced in place, so the caller's condition object is modified.
            conjunction.setDisjunction(i, newDisjunction);
          }
        }
        

      }
    }

  }

  private Node checkCondition(WhereExpressionNode node, Node variable){
    // x op cste_ou_vect
    Node otherVar = null;
    Node cstNode = null;
    // Returns the compared variable, or null if the condition does not match; when variable is
    // given it must also be equal to it.
    Node whereNode = (Node) node.getAnalysedExpressionNode();
    // only node types 70 (single constant) and 50 (list of constants) are handled
    if (whereNode.getType() != Node.EQUAL && whereNode.getType() != Node.IN) {
      return null;
    }
    // Exactly one side must be a simple variable; the other side is then taken as the constant
    // operand.
    if (node.isSimpleVariableLeft())
    {
      cstNode = (Node) node.getRightExpression();
      otherVar = (Node) node.getLeftExpression();
    }
    else if (node.isSimpleVariableRight())
    {
      otherVar = (Node) node.getRightExpression();
      cstNode = (Node) node.getLeftExpression();
    }
    if (cstNode != null && cstNode.containsOnlyConstantOrParameters())
    {
      // Equality of variable nodes decides whether two conditions refer to the same column.
      if (variable != null && !variable.equals(otherVar)) {
        return null;
      }
      return otherVar;
    }
    return null;
  }

  /**
   * Called only after checkCondition accepted the node, so cstNode is non-null and the type is 70
   * or 50.
   */
  private void addConstants(WhereExpressionNode node, List<Node> constants){
    Node cstNode = null;
    Node whereNode = (Node) node.getAnalysedExpressionNode();
    if (node.isSimpleVariableLeft())
    {
      cstNode = (Node) node.getRightExpression();
    }
    else if (node.isSimpleVariableRight())
    {
      cstNode = (Node) node.getLeftExpression();
    }
    // Plain list lookup keeps first-seen order while removing duplicates; cost grows quadratically
    // with the number of constants.
    if (whereNode.getType() == Node.EQUAL && !constants.contains(cstNode)) {
      constants.add(cstNode);
    }
    if (whereNode.getType() == Node.IN) {
      Node collection = cstNode;
      for (int i = 0; i < collection.getNumberOfChildren(); i++) {
        if (!constants.contains(collection.getChild(i))) {
          constants.add(collection.getChild(i));
        }
      }
    }
  }
}

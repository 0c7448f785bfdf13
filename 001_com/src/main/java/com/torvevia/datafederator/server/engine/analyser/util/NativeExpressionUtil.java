/*
 * Searches an analysed query tree and reports whether any expression in it is a native expression.
 * The public entry point dispatches on the query node type: a query term checks its select, from,
 * where, group-by and having parts; a set operation checks each operand; an outer join checks both
 * sides. Inside expressions, a variable leads back to the entity it comes from, so the search
 * follows references into subqueries. The processed list belongs to the instance and persists
 * across calls, so terms seen in an earlier search are skipped in later ones.
 */
package com.torvevia.datafederator.server.engine.analyser.util;

import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.analyser.AnalysedTermImpl;
import com.torvevia.datafederator.server.engine.analyser.Conjunction;
import com.torvevia.datafederator.server.engine.analyser.Disjunction;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class to check if the query contains a native expression
 * 
 */
public class NativeExpressionUtil {

	
    /**
     * terms already visited
     */
    private List<Object> processed = new ArrayList<Object>();

    
    /**
     * @param input
     * @return true if a native expression has been found
     */
    public boolean containsNativeExpression(QueryNode input) {

        // Tables, views, native queries and unknown node types hold no analysed expressions here,
        // so they end the search with false.
        switch (input.getType()) {
        case QueryNode.TABLE:
            return false;
        case QueryNode.VIEW:
            return false;
        case QueryNode.QUERY:
            return containsNativeExpression((AnalysedTermImpl) input);
        case QueryNode.SET:
            return containsNativeExpression((SetOperationNode) input);
        case QueryNode.OUTERJOIN:
            return containsNativeExpression((OuterJoinNode) input);
        case QueryNode.NATIVE_QUERY:
            return false;
        default:
            return false;
        }
    }

    /**
     * @param input
     * @return true if a native expression has been found
     */
    private boolean containsNativeExpression(AnalysedTermImpl input) {

        // A term can be reached more than once, for example through several variables taken from
        // it. A repeated visit returns false because the first visit already searches that term.
        if (processed.contains(input)) {
            return false;
        }
        processed.add(input);

        int count = input.getSelectClauseTermsCount();
        Node node;
        for (int i = 0; i < count; i++) {
            // Select expressions are cast to Node so the expression overload can walk their
            // children.
            node = (Node) input.getSelectClauseTerm(i).getExpression();
            if (containsNativeExpression(node)) {
                return true;
            }
        }
        int count1 = input.getFromClauseTermsCount();
        QueryNode node1;
        for (int i = 0; i < count1; i++) {
            // From-clause entries are query nodes, so they go back through the public dispatcher
            // and may be tables, subqueries, set operations or outer joins.
            node1 = input.getFromClauseNode(i);
            if (containsNativeExpression(node1)) {
                return true;
            }
        }
        // The where clause is read as a conjunction of disjunctions. A null clause is handled
        // inside that overload and yields false.
        if (containsNativeExpression(input.getWhereClause())) {
            return true;
        }

        int count2 = input.getGroupByAttributesCount();
        for (int i = 0; i < count2; i++) {
            node = input.getGroupByNode(i);
            if (containsNativeExpression(node)) {
                return true;
            }
        }

        // A null having clause survives the cast and makes the overload return false.
        if (containsNativeExpression((Conjunction) input.getHavingClause())) {
            return true;
        }

        return false;
    }

    /**
     * @param input
     * @return true if a native expression has been found
     */
    private boolean containsNativeExpression(SetOperationNode input) {
        int count = input.getTermsCount();
        QueryNode term;
        for (int i = 0; i < count; i++) {
            term = input.getTerm(i);
            if (containsNativeExpression(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param input
     * @return true if a native expression has been found
     */
    private boolean containsNativeExpression(OuterJoinNode input) {

        QueryNode left = input.getLeftOperations();
        if (containsNativeExpression(left)) {
            return true;
        }
        QueryNode right = input.getRightOperations();
        if (containsNativeExpression(right)) {
            return true;
        }
        return false;
    }

    /**
     * @param input
     * @return true if a native expression has been found
     */
    private boolean containsNativeExpression(Conjunction input) {
        if (input == null) {
            return false;

        }

        int disjCount = input.getDisjunctionsCount();
        Disjunction disjunction;
        int termCount;
        WhereExpressionNode term;
        // The first matching condition in any disjunction ends the search. Order affects only how
        // much is visited, not the result.
        for (int disjIndex = 0; disjIndex < disjCount; disjIndex++) {

            disjunction = input.getDisjunction(disjIndex);

            termCount = disjunction.getConditionsCount();

            for (int termIndex = 0; termIndex < termCount; termIndex++) {
                term = disjunction.getCondition(termIndex);
                if (containsNativeExpression(term.getNode())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param input
     * @return true if a native expression has been found
     */
    private boolean containsNativeExpression(Node input) {
        if (input == null) {
            return false;
        }

        int type = input.getType();

        // variable: look into the entity it comes from
        if (type == Node.VARIABLE) {

            // A column read from a subquery leads into that subquery's term, which the processed
            // check then visits only once.
            Variable variable = input.getVariable();
            return containsNativeExpression(variable.getFromEntity());

        }

        // native expression
        if (type == Node.NATIVE_EXPRESSION) {
            return true;
        }

        // Operators, functions and other composite nodes are searched depth-first through their
        // children. A node with no children returns false.
        int count = input.getNumberOfChildren();
        Node child;
        for (int i = 0; i < count; i++) {
            child = input.getChild(i);
            if (containsNativeExpression(child)) {
                return true;
            }
        }
        return false;
    }
}

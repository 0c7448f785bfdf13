/*
 * Describes one comparison predicate of the optimizer, split into a left and a right Expression
 * over plan variables. Implementations report the predicate's kind (equality, IS NULL, IS NOT
 * NULL), rewrite its variables, and test satisfiability and null rejection. They also convert it
 * to an expression tree, a one-term disjunction or SQL text.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

public interface Term {
    
    /**
     * Creates a copy of this Term with new copies of this terms expressions
     */
    Term duplicate() throws LeSelectException;
    
    Expression getLeftExpression();
    
    Expression getRightExpression();

    boolean invertLeftRightExpressions();

    List getVariables();
    
    void replaceVariables(List oldVariables,List newVariables);   
    
    void replaceVariables(List oldLeftVariables,List newLeftVariables,List oldRightVariables,List newRightVariables); 

    boolean isEquality();

    boolean isIsNull();
    
    boolean isIsNotNull();
    
    /**
     * Redeclared so implementations compare by content; TermNAImpl compares its variable list and
     * conditional node.
     */
    boolean equals(Object other);

    int hashCode();
    
    ExpressionTree toExpressionTree(int[] leftIndexes, int[] rightIndexes) throws LeSelectException;
    
    Disjunction toDisjunction() throws LeSelectException; 

    BindJoinTerm extractBindJoinTerm(List boundVariables);
    
    boolean isSatisfiable(List inputVariables) throws LeSelectException;
    
    boolean rejectNull();
    
    boolean rejectNull(PlanVariable var);
    
    ConditionalNode getConditionalNode();
    
    boolean isSatisfiableOnNotNullVars(List notNullVariables);

    String toSQLString();
}

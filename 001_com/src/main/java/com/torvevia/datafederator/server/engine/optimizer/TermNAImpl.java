/*
 * Represents one comparison predicate by pairing a conditional node with an Expression for each of
 * its sides and a cached list of the variables of both sides. Constructors build ExpressionNAImpl
 * sides, or an ExpressionAggImpl for a side with aggregates when given a plan tree, and all of
 * them fill the variable list left side first. replaceVariables and invertLeftRightExpressions
 * keep that list in step with the expressions, and equals and hashCode depend on it. Predicate
 * kind, SQL text and expression trees come from the conditional node, while bind-join extraction,
 * satisfiability and null-rejection checks inspect the expressions.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalysedExpressionNode;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.optimizer.rules.Utils;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

final public class TermNAImpl implements Term {
    /**
     * Holds the left expression's variables followed by the right's. equals, hashCode,
     * rejectNull(var) and isSatisfiableOnNotNullVars read it, and getVariables hands out this same
     * vector, so changes made by callers show up here.
     */
    private final Vector variables;

    /**
     * Source of the predicate's kind, its SQL text and its expression tree; replaceVariables does
     * not rewrite it.
     */
    private final ConditionalNode conditionalNode;
    
    private final ExpressionTreeFactory expressionTreeFactory;
     
    /**
     * Not final because invertLeftRightExpressions swaps the two sides.
     */
    private Expression leftExpression;
    private Expression rightExpression;

    /**
     * Set on terms created by duplicate(); only changes the output of toString().
     */
    private boolean isADuplicate=false;
           
    /**
     * Single-variable form: both sides are analysed against the same one-element input list
     * holding the given variable.
     */
    TermNAImpl(final ConditionalNode aConditionalNode,final ExpressionTreeFactory anETF,final PlanVariable variable) throws LeSelectException {
        this.conditionalNode  = aConditionalNode;
        this.expressionTreeFactory = anETF;
        List inputVars = new Vector();
        inputVars.add(variable);
        this.leftExpression = new ExpressionNAImpl(aConditionalNode.getLeftExpression(),inputVars,anETF);
        this.rightExpression = new ExpressionNAImpl(aConditionalNode.getRightExpression(),inputVars,anETF);
        this.variables = new Vector();
        this.variables.addAll(this.leftExpression.getVariables());
        this.variables.addAll(this.rightExpression.getVariables());
    }

    /**
     * Each side is analysed against its own input variable list.
     */
    TermNAImpl(final ConditionalNode aConditionalNode,final ExpressionTreeFactory anETF,final List leftInputVariables,final List rightInputVariables) throws LeSelectException {
        this.conditionalNode  = aConditionalNode;
        this.expressionTreeFactory = anETF;
        this.leftExpression = new ExpressionNAImpl(aConditionalNode.getLeftExpression(),leftInputVariables,anETF);
        this.rightExpression = new ExpressionNAImpl(aConditionalNode.getRightExpression(),rightInputVariables,anETF);
        this.variables = new Vector();
        this.variables.addAll(this.leftExpression.getVariables());
        this.variables.addAll(this.rightExpression.getVariables());
    }

    
    TermNAImpl(final Object origin, 
            final ConditionalNode aConditionalNode,
            final ExpressionTreeFactory anETF, 
            final PlanTree planTree) throws LeSelectException {
        this.conditionalNode  = aConditionalNode;
        this.expressionTreeFactory = anETF;
        AnalysedExpressionNode left = aConditionalNode.getLeftExpression();
        AnalysedExpressionNode right = aConditionalNode.getRightExpression();
        // Each side is chosen on its own. A side containing aggregates becomes an
        // ExpressionAggImpl tied to origin; otherwise it becomes an ExpressionNAImpl built from
        // the whole conditional node, with true passed for the left side and false for the right.
        if (left.containsAggregates()) {
            this.leftExpression = new ExpressionAggImpl(origin,left,anETF,planTree);
        } else {
            this.leftExpression = new ExpressionNAImpl(aConditionalNode, true,anETF,planTree);
        }
        if (right.containsAggregates()) {
            this.rightExpression = new ExpressionAggImpl(origin,right,anETF,planTree);
        } else {
            this.rightExpression = new ExpressionNAImpl(aConditionalNode,false,anETF,planTree);
        }
        this.variables = new Vector();
        this.variables.addAll(this.leftExpression.getVariables());
        this.variables.addAll(this.rightExpression.getVariables());
    }

    
    /**
     * Internal constructor allowing to pass new copies of expressions.
     */
    public TermNAImpl(ConditionalNode conditionalNode,ExpressionTreeFactory etf, Expression le, Expression re) throws LeSelectException {
        // The expressions are stored as given, and variables is derived from them rather than from
        // the conditional node.
        this.conditionalNode  = conditionalNode;
        this.expressionTreeFactory = etf;
        this.leftExpression = le;
        this.rightExpression = re;
        this.variables = new Vector();
        this.variables.addAll(this.leftExpression.getVariables());
        this.variables.addAll(this.rightExpression.getVariables());
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#getConditionalNode()
     */
    public final ConditionalNode getConditionalNode() {
        return this.conditionalNode;
    }
   
    public final List getVariables() {
        return this.variables;
    }
    
    public void replaceVariables(List oldVariables,List newVariables){
       // Patches the cached list in place by position: each entry found in oldVariables is
       // replaced by the entry at the same index in newVariables. For example, [a, b] with old [b,
       // x] and new [c, y] becomes [a, c]. newVariables needs an entry at every matched index, or
       // get(j) throws.
       for (int i = 0; i < this.variables.size(); i++) {
           int j = oldVariables.indexOf(this.variables.get(i));
           if (j >= 0) {
               this.variables.set(i, newVariables.get(j));
           }
       }
       this.leftExpression.replaceVariables(oldVariables,newVariables);
       this.rightExpression.replaceVariables(oldVariables,newVariables);
    }
    
    public void replaceVariables(List oldLeftVariables,List newLeftVariables,
                                  List oldRightVariables,List newRightVariables){
       // Each side uses its own mapping, so the mixed cached list cannot be patched with one map;
       // it is rebuilt from both updated expressions, left first.
       this.leftExpression.replaceVariables(oldLeftVariables, newLeftVariables);
       this.rightExpression.replaceVariables(oldRightVariables, newRightVariables);
       this.variables.clear();
       this.variables.addAll(this.leftExpression.getVariables());
       this.variables.addAll(this.rightExpression.getVariables());
    }
       
    public ExpressionTree toExpressionTree(int[] leftIndexes,int[] rightIndexes) throws LeSelectException{
        // Built from the conditional node and the index arrays only; leftExpression and
        // rightExpression are not consulted.
        return this.expressionTreeFactory.createConditionalET(this.conditionalNode,leftIndexes, rightIndexes);
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#getLeftExpression()
     */
    public Expression getLeftExpression() {
        return this.leftExpression;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#getRightExpression()
     */
    public Expression getRightExpression() {
        return this.rightExpression;
    }
    
     /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#invertLeftRightExpressions()
     */
    public boolean invertLeftRightExpressions() {
        // The conditional node is asked first. Only when it returns true are the expressions
        // swapped and variables rebuilt in left-then-right order; on false the term is left
        // unchanged.
        if (this.conditionalNode.invertLeftRightExpressions()) {
            final Expression tempExpression = this.leftExpression;
            this.leftExpression = this.rightExpression;
            this.rightExpression = tempExpression;
            this.variables.clear();
            this.variables.addAll(this.leftExpression.getVariables());
            this.variables.addAll(this.rightExpression.getVariables());
            return true;
        }
        return false;
    }
    

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#isEquality()
     */
    public final boolean isEquality() {
        return this.conditionalNode.isEquality();
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#isIsNull()
     */
    public final boolean isIsNull() {
        return this.conditionalNode.isIsNull();
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#isIsNotNull()
     */
    public final boolean isIsNotNull() {
        return this.conditionalNode.isIsNotNull();
    }
    
    
    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#equals(Object)
     */
    public final boolean equals(final Object alter) {
        // Equal when the other object is also a TermNAImpl with the same variables in the same
        // order and an equal conditional node. The expressions themselves are not compared, and
        // isADuplicate does not count.
        if (alter == null) {
            return false;
        }
        if (getClass().equals(alter.getClass())) {
            final TermNAImpl alterTerm = (TermNAImpl) alter;
            return (this.variables.equals(alterTerm.variables) && 
                    this.conditionalNode.equals(alterTerm.conditionalNode));
        }
        return false;
    }

    
    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#hashCode()
     */
    public final int hashCode() {
        // XOR of the same two fields that equals uses, so equal terms hash alike. The value
        // changes when variables is rewritten, so rewrite a term before placing it in a hash-based
        // collection.
        return this.variables.hashCode() ^ this.conditionalNode.hashCode();
    }


    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        if (this.isADuplicate) {
            return "(DUPLICATE TERM WITH NEW VARIABLES "+this.variables+" COMING FROM ORIGINAL TERM "+this.conditionalNode.toString()+")";
        } else {
            return this.conditionalNode.toString();
        }
    }


    /**
     * Creates a copy of this Term with new copies of this terms expressions
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#duplicate()
     */
    public Term duplicate() throws LeSelectException {
        // Both expressions are copied with duplicateForEval and the conditional node with its own
        // duplicate. The public constructor then recomputes variables from the copied expressions.
        Expression le = this.leftExpression.duplicateForEval();
        Expression re = this.rightExpression.duplicateForEval();
        TermNAImpl res = new TermNAImpl(this.conditionalNode.duplicate(),this.expressionTreeFactory,le,re);
        res.isADuplicate = true;
        return res;
    }
    
    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        try {
            final TermNAImpl theCopy = (TermNAImpl) super.clone();
            return theCopy;
        } catch (final CloneNotSupportedException aCNSE) {
            throw new OptimizerException(aCNSE.toString());
        }
    }


    /**
     * @throws LeSelectException 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#toDisjunction()
     */
    public Disjunction toDisjunction() throws LeSelectException {
        // A single term becomes a disjunction of one: the list holds only this term.
        List terms = new ArrayList();
        terms.add(this);
        return new DisjunctionNAImpl(terms,this.expressionTreeFactory);
    }
    

    /**
     * Return first found Bind Table term (equality) 
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#extractBindJoinTerm(List)
     */
    public BindJoinTerm extractBindJoinTerm(final List boundVars) {
        
        // Will hold the bound variable returned by searchEqualVariable, which may differ from the
        // variable that appears in this term.
        PlanTableVariable bindRightVariable = null;
        Expression bindLeftExpression = null;

        // only equality terms
        if (isEquality()) {
            // right expression is a simple variable
            if (this.rightExpression.isSimpleVariable()) {
                // A simple-variable side has its single variable at index 0. The right side is
                // tried first, and any match must be a PlanTableVariable or the cast fails.
                final PlanVariable var = (PlanVariable) this.rightExpression.getVariables().get(0);
                // ... which is equal to a bound variable
                // -> not necessarily the variable that appears in the boundVars list
                bindRightVariable = (PlanTableVariable) var.searchEqualVariable(boundVars);
                bindLeftExpression = this.leftExpression;
            }            
   
            // left expression is a simple variable
            if (bindRightVariable == null && this.leftExpression.isSimpleVariable()) {
                final PlanVariable var = (PlanVariable) this.leftExpression.getVariables().get(0);
                
                // ... which is equal to a bound variable
                bindRightVariable = (PlanTableVariable) var.searchEqualVariable(boundVars);
                bindLeftExpression = this.rightExpression;
            }

            // a Bind Table term is a equality term with a table variable in the left or right expression
            // ... which is equal to a bound variable
            if (bindRightVariable != null) {
                // Build the bind term
                return new BindJoinTerm(bindRightVariable,bindLeftExpression);
            }
        }
        // Null for non-equality terms, or when neither simple-variable side equals a bound
        // variable.
        return null;
    }

    
    public boolean isSatisfiable(final List inputVars) throws LeSelectException{
        // Only equality terms are ever reported unsatisfiable; every other kind returns true here.
        if (!isEquality()) {
            // if not equality return true
            return true;
        }
        
        PlanVariable inputVariable = null;
        Expression comparedExp = null;
        
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Left Expression:" + this.leftExpression + " isconstant: " + this.leftExpression.isConstant());
            TraceLog.S("Right Expression:" + this.rightExpression + " isconstant: " + this.rightExpression.isConstant());
        }

        // Two constant sides are evaluated now unless either contains parameters, which cannot be
        // computed here; a false result from Utils.computeConstantTerm means the term can never
        // hold.
        if (this.leftExpression.isConstant() && this.rightExpression.isConstant()) {
            // insure no parameters : $[nul] or $[...]
            if (this.leftExpression.containsParameters() || this.rightExpression.containsParameters()) {
                // can't compute
                return true;
            }
            if (!Utils.computeConstantTerm(this)) {
                return false;
            }
        }

        // Recognises variable = constant in either order, recording the variable and the constant
        // expression it is compared with.
        if (this.leftExpression.countVariables() == 0 && this.leftExpression.isConstant()
                && this.rightExpression.isSimpleVariable()) {
            inputVariable = (PlanVariable) this.rightExpression.getVariables().get(0);
            comparedExp = this.leftExpression;
        }
        if (this.rightExpression.countVariables() == 0 && this.rightExpression.isConstant()
                && this.leftExpression.isSimpleVariable()) {
            inputVariable = (PlanVariable) this.leftExpression.getVariables().get(0);
            comparedExp = this.rightExpression;
        }
        
        if (inputVariable != null) {
            // Looks for an input variable equal to this one; only a PlanEvalVariable with a
            // constant expression can contradict the term. For example, x = 5 with x bound to the
            // constant 7 returns false, and bound to 5 returns true.
            final PlanVariable pVar = inputVariable.searchEqualVariable(inputVars);
            if (pVar instanceof PlanEvalVariable) {
                final Expression varExp = ((PlanEvalVariable) pVar).getExpression();
                if (varExp.isConstant()) {
                    // A constant parameter on either side is not compared, and the term is kept as
                    // satisfiable.
                    if (!comparedExp.isConstantParameter() && !varExp.isConstantParameter()) {
                        if (!varExp.equals(comparedExp)) {
                            if (TraceLog.S.wouldTrace()) {
                                TraceLog.S("Expression:" + varExp + " not equals " + "Expression:" + comparedExp);
                            }
                            return false;
                        } else {
                            if (TraceLog.S.wouldTrace()) {
                                TraceLog.S("Expression:" + varExp + " equals " + "Expression:" + comparedExp);
                            }
                        }

                    } else {
                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("Expression:" + varExp + " equals " + "Expression:" + comparedExp);
                        }
                    }
                }
            }
        }

        return true;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#rejectNull()
     */
    public boolean rejectNull() {
        // IS NOT NULL rejects rows with null inputs when its left expression propagates null, and
        // IS NULL never does. Any other comparison counts only when both sides propagate null.
        if (this.conditionalNode.isIsNotNull()) {
            return this.leftExpression.propagatesNull();
        }
        if (this.conditionalNode.isIsNull()) {
            // null is_null(Constant)  return false
            return false;
        }
        return (this.leftExpression.propagatesNull() && this.rightExpression.propagatesNull());
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#rejectNull(com.torvevia.datafederator.server.engine.optimizer.PlanVariable)
     */
    public boolean rejectNull(final PlanVariable var) {
        // True only for a variable this term mentions, and only when the term rejects nulls as a
        // whole.
        return (this.variables.contains(var) && rejectNull());
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#isSatisfiableOnNotNullVars(java.util.List)
     */
    public boolean isSatisfiableOnNotNullVars(final List notNullVars) {
        // Only IS NULL can fail here, and only when every variable of the term is known not null.
        // If the left expression then propagates not-null it can never be null, so the term is
        // unsatisfiable; for example, x IS NULL with x in notNullVars returns false in that case.
        if (this.conditionalNode.isIsNull() && notNullVars.containsAll(this.variables)) {
            return (!this.leftExpression.propagatesNotNull());
        }
        return true;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.Term#toSQLString()
     */
    public String toSQLString() {
        // Text comes from the conditional node's analysed expression, not from the two Expression
        // objects.
        return this.conditionalNode.getAnalysedExpressionNode().toSQLString();
    }

}

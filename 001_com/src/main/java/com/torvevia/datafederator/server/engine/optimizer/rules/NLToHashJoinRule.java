package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.optimizer.CommonJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Conjunction;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.HashJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Iterator;
import java.util.Vector;

/**
 * This transformation substitutes a NJ by an HashJoin. 
 */
public class NLToHashJoinRule implements InferencePlanRule {

    /**
     * This private static class is used to pass on parameters to the activate method. This cookie
     * holds the vectors of translated keys, the joinType and the other disjunctions.
     */
    private static class NLToHashJoinCookie implements InferenceCookie {
        //the left variables used as key
        private Vector leftKeys;
        //the right variables used as key
        private Vector rightKeys;
        //other disjunctions
        private Conjunction otherDisjunctions;
        
        
        /**
         * The joinType (INNER, FULL or LEFT, RIGHT or FULL,...)
         */
        private int joinType;

        /**
         * @return left key variables 
         */
        Vector getLeftKeys() {
            return leftKeys;
        }

        /**
         * @return right key variables 
         */
        Vector getRightKeys() {
            return rightKeys;
        }

         /**
         * @return other disjunctions 
         */
        Conjunction getOtherDisjunctions() {
            return otherDisjunctions;
        }
        
        /**
         * Constructor sets left variables
         * 
         * @param theLeftKeys left key variables
         * @param theRightKeys right key variables
         * @param theOtherDisjunctions other disjunctions
         * @param type the join type (INNER, FULL or LEFT, RIGHT or FULL, ...)
         */
        NLToHashJoinCookie(Vector theLeftKeys, Vector theRightKeys, Conjunction theOtherDisjunctions, int type) {
            leftKeys = theLeftKeys;
            rightKeys = theRightKeys;
            otherDisjunctions = theOtherDisjunctions;
            joinType = type;
        }
    }
    
    
    /**
     * @see InferencePlanRule#getName
     */
    public final String getName() {
        return "NLToHashJoinRule";
    }

    /**
     * Filters NL join, extract keys and add it to the cookie 
     * @see InferencePlanRule#doesFilter
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {        
        InferenceCookie theResult = null;
        
        // -1 means the node is not a join this rule converts. Any value other than -1 is the join
        // type passed on to the hash join.
        int joinType = -1;        
        if (aPlanNode instanceof NLJoinNode) {
            // inner join
            joinType = HashJoinNode.OUTER_NONE; 
        } else if (aPlanNode instanceof OJoinNode) {
            // Only outer join types 10, 11 and 12 are accepted. They map unchanged; every other
            // type yields -1 and the node is skipped.
            joinType = transformType(((OJoinNode) aPlanNode).getOuterJoinType());
        }
        
        if (joinType != -1) {        
            CommonJoinNode theJoinNode = (CommonJoinNode) aPlanNode;
            Vector leftKeys = new Vector();
            Vector rightKeys = new Vector();
            Conjunction otherDisjs = null;
            
            
            // search for the key expressions
            int nbDisjunctions = theJoinNode.countDisjunctions();
            for (int indexDisjs = 0; indexDisjs < nbDisjunctions; indexDisjs++) {
                Disjunction theDisjunction = theJoinNode.getDisjunction(indexDisjs);
                boolean isNotEquiJoin = true;
                
                // Only single-term disjunctions can be equi-join keys, because an OR across terms
                // cannot be hashed on one key.
                if (theDisjunction.countTerms() == 1) {
                    // disjunctions of one term
                    Term theEJCandidate = theDisjunction.getTerm(0);
                    
                    if (theEJCandidate.isEquality()) {
                        Expression theLeftExpr = theEJCandidate.getLeftExpression();
                        Expression theRightExpr = theEJCandidate.getRightExpression();
                        
                        int theCommonType = TypeCheck.binaryTypeConversion(theLeftExpr.getOutputType(), ExpressionNode.ExpressionNodeType.EQUAL, theRightExpr.getOutputType());
                        
                        // A negative common type means the two sides are not comparable for
                        // equality, so the term stays a residual predicate.
                        if (theCommonType >= 0) {
                            // this is a candidate for equi join keys
                            // filter out special cases
                            int nbVarsLeft = theLeftExpr.countVariables();
                            int nbVarsRight = theRightExpr.countVariables();                            
                            // A side with no variables, such as a constant, cannot form a key on
                            // that side. The term then stays in the other disjunctions.
                            if ((nbVarsLeft != 0) && (nbVarsRight != 0)) {
                                // all input is used
                                Vector leftSubPlanVars = theJoinNode.getLeftSubnode().getOutputVariables();
                                Vector rightSubPlanVars = theJoinNode.getRightSubnode().getOutputVariables();
                                isNotEquiJoin = ! addIfRegularJoin(theLeftExpr, theRightExpr, leftSubPlanVars, rightSubPlanVars, leftKeys, rightKeys);
                            }     
                        }
                    }
                }

                if (isNotEquiJoin) {
                    // register as 'other' disjunction
                    if (otherDisjs == null) {
                        otherDisjs = theDisjunction.toConjunction();
                    } else {
                        otherDisjs.addDisjunction(theDisjunction);
                    }
                }
            }
            
            // if one key was found, return with it, provided that no other but
            // inner join cases are handled
            if ((leftKeys.size() > 0)
                && ((joinType == HashJoinNode.OUTER_NONE) || (otherDisjs == null))) {
                theResult = new NLToHashJoinCookie(leftKeys, rightKeys, otherDisjs, joinType);
            }
        }

        return theResult;
    }

    /**
     * Transform the type of the OuterJoin
     * @param other the other join function (OuterJoinNode)
     * @return the transformed JoinFunction type
     */
    private static int transformType(final int other) {
        switch (other) {
            case OJoinNode.LEFT:
                return HashJoinNode.OUTER_LEFT;
            case OJoinNode.RIGHT:
                return HashJoinNode.OUTER_RIGHT;
            case OJoinNode.FULL:
                return HashJoinNode.OUTER_FULL;
            default:
                return -1;
        }
    }
    
    /**
     * Create the HashJoinNode and substitutes in the tree with the nested loop node.
     * @see InferencePlanRule#activate
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
        CommonJoinNode theNLJoinNode = (CommonJoinNode) aPlanNode;
        Localization theL10n = theNLJoinNode.getLocalization();
        // The subnodes are cloned before evaluation nodes are inserted into them for computed
        // keys, so the original join's inputs stay untouched.
        PlanNode theLeftSubnode = (PlanNode) theNLJoinNode.getLeftSubnode().clone();
        PlanNode theRightSubnode = (PlanNode) theNLJoinNode.getRightSubnode().clone();
        PlanTree thePlanTree = theNLJoinNode.getPlanTree();
        
        // the given key expressions        
        NLToHashJoinCookie theCookie = (NLToHashJoinCookie) aCookie;
        Vector exprLeftKeys = theCookie.getLeftKeys();
        Vector exprRightKeys = theCookie.getRightKeys();
        Vector theLeftKeys = new Vector();
        Vector theRightKeys = new Vector();        
        theLeftSubnode = transformKeyVector(exprLeftKeys, theLeftKeys, theLeftSubnode, theL10n);
        theRightSubnode = transformKeyVector(exprRightKeys, theRightKeys, theRightSubnode, theL10n);
        
        // create HashJoinNode        
        HashJoinNode theHashJoinNode = thePlanTree.createHashJoinNode(theLeftKeys, theRightKeys, theCookie.joinType);
        theHashJoinNode.setLocalization(theL10n);
        theHashJoinNode.setSubnodes(new PlanNode[] {
            theLeftSubnode,
            theRightSubnode });
        
        PlanNode theResult = theHashJoinNode;
        
        // get and turn in the non equi-conjunction
        Conjunction theDisjunctions = theCookie.getOtherDisjunctions();
        if (theDisjunctions != null) {
            // an additional filter operator is needed
            FilterNode theFilterNode = thePlanTree.createFilterNode(theDisjunctions);
            theFilterNode.setLocalization(theL10n);
            theHashJoinNode.insertNodeUpon(theFilterNode);
            theResult = theFilterNode;
        }
        
        return new PlanNode[] {
            theResult };
        
    }
        
    /**
     * Test if an expression may be used as an key. An expression is an input expression if it is of
     * the form <tableVar> = fct(<... another tablevar...>) and the variable belongs to the left
     * hand side.
     * 
     * @param theLeftExpr the left expression
     * @param theRightExpr the right expression
     * @param leftSubPlanVars the left variables
     * @param rightSubPlanVars the right variables
     * @param leftKeys left key vector
     * @param rightKeys right key vector
     * @return true if it was a regular join
     */
    private final boolean addIfRegularJoin(Expression theLeftExpr, Expression theRightExpr, Vector leftSubPlanVars, Vector rightSubPlanVars, Vector leftKeys, Vector rightKeys) {
        // Pairs are appended to the key vectors only when the term is confirmed as a regular join.
        // Keys are always stored with the left-input expression in leftKeys, swapping the sides
        // when needed.
        boolean isNotRegularJoin = true;
        
        int nbVarsLeft = theLeftExpr.countVariables();
        int nbVarsRight = theRightExpr.countVariables();
        
        if ((nbVarsLeft != 0) && (nbVarsRight != 0)) {
            // all input is used
            PlanVariable theLeftVar = theLeftExpr.getVariable(0);
            PlanVariable theRightVar = theRightExpr.getVariable(0);
            
            // Variable 0 of each side decides orientation. Every remaining variable must then come
            // from the same input, or the expression mixes both sides and is rejected.
            if (leftSubPlanVars.contains(theLeftVar)) {
                if (rightSubPlanVars.contains(theRightVar)) {
                    // here we have a regular join
                    isNotRegularJoin = false;
                    
                    //check that there are no mixed expr
                    int indexvars;
                    for (indexvars=1; indexvars<nbVarsLeft; indexvars++){
                        if(!leftSubPlanVars.contains(theLeftExpr.getVariable(indexvars))) {
                            isNotRegularJoin=true;
                            break;
                        }
                    }
                    if(!isNotRegularJoin) {
                        for (indexvars=1; indexvars<nbVarsRight; indexvars++){
                            if(!rightSubPlanVars.contains(theRightExpr.getVariable(indexvars))) {
                                isNotRegularJoin=true;
                                break;
                            }
                        }
                    }
                    
                    if (!isNotRegularJoin) {
                        leftKeys.add(theLeftExpr);
                        rightKeys.add(theRightExpr);
                    }
                }                
            } else if (leftSubPlanVars.contains(theRightVar)) {
                isNotRegularJoin = false;                               
                
                //check that there are no mixed expr
                int indexvars;
                // In the swapped case the loop starts at 0 and re-checks variable 0 of the left
                // expression against the right input, because only the right expression's variable
                // 0 was tested beforehand.
                for (indexvars=0; indexvars<nbVarsLeft; indexvars++){
                    if(!rightSubPlanVars.contains(theLeftExpr.getVariable(indexvars))) {
                        isNotRegularJoin=true;
                        break;
                    }
                }
                if(!isNotRegularJoin) {                
                    for (indexvars=1; indexvars<nbVarsRight; indexvars++){
                        if(!leftSubPlanVars.contains(theRightExpr.getVariable(indexvars))) {
                            isNotRegularJoin=true;
                            break;
                        }
                    }
                }
                
                if (!isNotRegularJoin) { 
                    leftKeys.add(theRightExpr);
                    rightKeys.add(theLeftExpr);               
                }
            }        
        }

        return ! isNotRegularJoin;
    }
    
    /**
     * Append the variables to the given plan, starting from the topNode.
     * 
     * @param inExpressions the @Expression vector
     * @param outVariables the out variables
     * @param topNode the top node
     * @param theL10n the current localization
     */
    private final PlanNode transformKeyVector(final Vector inExpressions, Vector outVariables, final PlanNode topNode, final Localization theL10n) throws LeSelectException {
        PlanTree thePlanTree = topNode.getPlanTree();
        PlanNode theLastNode = topNode;
        
        
        Iterator exprIter = inExpressions.iterator();
        while (exprIter.hasNext()) {
            Expression theExpression = (Expression) exprIter.next();
            PlanVariable theVariable = null;
            
            // A plain variable is used as the key directly. Any other expression needs a variable
            // that carries its computed value.
            if (theExpression.isSimpleVariable()) {
                theVariable = theExpression.getVariable(0);
            } else {
                // am I sure there is no variable of the same expression?
                Vector theSubnodeVariables = theLastNode.getOutputVariables();
                int nbVariables = theSubnodeVariables.size();
                for (int indexVars = 0; indexVars < nbVariables; indexVars++) {
                    PlanVariable aVariable = (PlanVariable) theSubnodeVariables.get(indexVars);
                    // An existing evaluation variable with an equal expression is reused, which
                    // prevents computing the same expression twice.
                    if (aVariable instanceof PlanEvalVariable && ((PlanEvalVariable) aVariable).getExpression().equals(theExpression)) {
                        theVariable = aVariable;
                    }
                }
                
                if (theVariable == null) {
                    // no known variable: create an artificial variable and an evaluation node
                    EvaluationNode theEvalNode = thePlanTree.createArtificialEvaluationNode(theExpression);
                    theEvalNode.setLocalization(theL10n);
                    // Each new evaluation node is placed above the previous one, so the returned
                    // node is the topmost and must replace the subnode handed to the hash join.
                    theLastNode.insertNodeUpon(theEvalNode);
                    theVariable = theEvalNode.getVariable();
                    theLastNode = theEvalNode;
                }
            }
            // outVariables is filled in the same order as inExpressions, which keeps left and
            // right keys paired by index.
            outVariables.add(theVariable);
        }
        
        return theLastNode;            
    }
}

package com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.ConditionalNode;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PushOnNWBIWrapperRule
{
    public static void pushOnNWBIWrapper (CQGImpl cqg,
                                          AQGCQGNodeImpl aqgNode,
                                          List<CQGNode> locLeaves,
                                          boolean acceptPartialAQG) throws LeSelectException
    {
        // When partial AQGs are not accepted the method returns before any normalization, so the
        // AQG is left exactly as it was given.
        if (! acceptPartialAQG) {
            // nothing is pushed unless partial AQGs are accepted
            return;
        }
        
        AQG aqg = aqgNode.getAQG();
        VDGImpl vdg = (VDGImpl) aqg.getVDG();

        /* Normalize filter expression so that we can find bindings on simple
         * variables in the following algorithm.
         */
        AQGUtil.compactConstants (aqg);
        // Constants and boolean evaluations are compacted before evaluations and filters are
        // simplified. Without this, a filter could reach a variable only through an evaluation and
        // would not be found on the leaf variable's outgoing links below.
        AQGUtil.compactBooleanEvaluations (aqg);

        /* Remove useless evaluations that would hide the variables used by the filters.
         */
        AQGUtil.simplifyEvaluations (aqg, cqg.getPlanTree ());


        /* Simplify the filters as well so that they can be detected below.
         */
        AQGUtil.simplifyFilters (aqg, cqg.getPlanTree ());

        // leaf variable -> plan table variable, shared by all leaves
        Map <VVDGNode, PlanTableVariable> leafVarsToPlanTableVars = new HashMap <VVDGNode, PlanTableVariable> ();
        
        // Each leaf gets its own checker built from that leaf's wrapper capabilities and the
        // connection collations. A filter accepted for one leaf therefore says nothing about
        // another leaf.
        for (CQGNode leaf : locLeaves) {
            Localization loc = leaf.getLocalization ();
            ConnectionContext cc = cqg.getQueryContext ().getConnectionContext ();
            CapabilitiesChecker checker = new CapabilitiesChecker (loc.getWrapperCapabilities (),
                                                                   cc.getCompCollation (),
                                                                   cc.getSortCollation ());
            
            // This list belongs to the localization and is modified further down. A variable added
            // for one leaf is skipped by every later check against the same localization.
            List <PlanTableVariable> locSAPNWBIPlanTableVars = loc.getSapNWBIPlanTableVariables ();
            List <PlanTableVariable> leafPlanTableVars = CQGUtil.getPlanTableVariableInPipeChain (leaf);
            
            /* This leaf has no plan table variables to filter.
             * Do nothing.
             */
            if (leafPlanTableVars == null  ||  leafPlanTableVars.isEmpty ()) {
                continue;
            }
            
            /* Leaf variables for which SAP range filters must be pushed, each mapped to
             * two filter lists: [0] filters combined into one negated disjunction,
             * [1] the initial filter.
             */
            Map <VVDGNode, List <FVDGNode> []> sapVarToTypedFilterList = new TreeMap <VVDGNode, List <FVDGNode> []> ();
            AccessRestrictionNode restriction = leaf.getAccessRestriction ();
            
            /* First collect the filters of the remaining binding variables of the leaf,
             * then, if the restriction can be pushed, the SAP range compatible filters
             * of the other leaf variables. The leaf is then replaced by a new simple AQG
             * holding the pushed filters.
             */
            resolveBindingColumns (locSAPNWBIPlanTableVars,
                                   leafPlanTableVars,
                                   restriction,
                                   checker,
                                   vdg,
                                   leafVarsToPlanTableVars,
                                   sapVarToTypedFilterList);
            
            /* SAP range filters are only computed when the wrapper can push
             * the access restriction.
             */
            if (checker.canPushOn (restriction)) {
                computeSapRangeToPush (locSAPNWBIPlanTableVars, 
                                       leafPlanTableVars, 
                                       checker, 
                                       vdg, 
                                       leafVarsToPlanTableVars, 
                                       sapVarToTypedFilterList);
            }
            // This runs even when no filter was collected. The leaf is then still replaced by a
            // simple AQG that holds only its leaf variables.
            pushSAPFilters (sapVarToTypedFilterList, 
                            leaf, 
                            aqgNode);
        }
    }
    
    /**
     * Returns true only when every incoming link starts at var and every term passes
     * predicateIsSAPRangeCompatible. A filter with no incoming links passes the first check by
     * default. The term check can rewrite terms, because predicateIsSAPRangeCompatible may swap
     * operands.
     */
    private static boolean filterIsSapRangeCompatible (FVDGNode filter,
                                                       VVDGNode var)
    {
        /* The filter is SAP compatible if and only if
         *    - All incoming links come from the given variable node.
         *    - All predicates are SAP compatible.
         */
        
        VDGLink [] inLinks = filter.getIncomingLinks ();
        boolean hasSingleVar = true;
        for (VDGLink inLink : inLinks) {
            VDGNode srcNode = inLink.getSource ();
            // A source node of any type other than 1 makes the filter incompatible, even when it
            // depends on var indirectly.
            if (srcNode.getType () != VDGNodeTypes.V) {
                hasSingleVar = false;
                break;
            } else if (! ((VVDGNode)srcNode).equals (var)) {
                hasSingleVar = false;
                break;
            }
        }
        
        if (hasSingleVar) {
            Disjunction disjunction = filter.getDisjunction ();
            // The term count is passed on because a NOT IN term is accepted only when it is the
            // filter's sole term.
            int termCount = disjunction.countTerms ();
            
            for (int i = 0; i < termCount; i++) {
                Term pred = disjunction.getTerm (i);
                if (! predicateIsSAPRangeCompatible (pred,
                                                     termCount)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The check changes the term as a side effect. When the constant stands on the left, as in 5 =
     * x, the operands are swapped to x = 5. A term is accepted in that case only if the swap
     * succeeds.
     */
    private static boolean predicateIsSAPRangeCompatible (Term pred,
                                                          int nTerms)
    {
        /* only predicates of type equality, inequality, between, like, not like, in
         * or a filter with one unique not in are accepted
         */
        ConditionalNode operator = pred.getConditionalNode ();
        
        if (! (operator.isEquality ()  
                   ||  operator.isInequality ()  
                   ||  operator.isBetween ()
                   ||  operator.isLike ()
                   ||  operator.isNotLike ()
                   ||  operator.isIn ()
                   || (operator.isNotIn ()  &&  nTerms == 1))) {
            return false;
        }
            
        OperandsSAPStatus operandsStatus = operandsAreSAPRangeCompatible (pred);
        if (operandsStatus == OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE) {
            return false;
        } else if (operandsStatus == OperandsSAPStatus.SAP_RANGE_COMPATIBLE_IF_INVERTED) {
            // The swap changes the term, so the predicate stays in the form
            // variable-operator-constant after it is accepted.
            if (pred.invertLeftRightExpressions ()) {
                return true;
            } else {
                return false;
            }
        } else /* SAP_RANGE_COMPATIBLE */ {
            return true;
        }
    }
    
    /**
     * Result of checking the operands. The middle value is returned only for equality and
     * inequality with the constant on the left.
     */
    private enum OperandsSAPStatus
    {
        SAP_RANGE_COMPATIBLE,
        SAP_RANGE_COMPATIBLE_IF_INVERTED,
        NOT_SAP_RANGE_COMPATIBLE
    }
    
    /**
     * This only classifies the operands and does not change the term. The operator was already
     * restricted by the caller, so the final else branch is reached only through other callers.
     */
    private static OperandsSAPStatus operandsAreSAPRangeCompatible (Term pred)
    {
        ConditionalNode operator = pred.getConditionalNode ();
        if (operator.isLike ()  || operator.isNotLike ()) {
            Expression leftOp = pred.getLeftExpression ();
            
            /* left expression must be a simple variable
             */
            if (! leftOp.isSimpleVariable ()) {
                return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
            }
            
            /* The right expression must be a like parameter whose pattern and
             * escape character are constants, and the pattern must contain
             * neither '*' nor '+'.
             */
            Expression rightOp = pred.getRightExpression ();
            Node expNode = (Node) rightOp.getAnalysedExpressionNode ();
            if (! expNode.isLikeParam ()) {
                return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
            }

            // In a like parameter node, child 0 is the pattern and child 1 is the escape
            // character. Both must be constants.
            Node escapeChar = expNode.getChild (1);
            if (! escapeChar.isConstant ()) {
                return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
            }
            
            Node likePattern = expNode.getChild (0);
            if (! likePattern.isConstant ()) {
                return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
            } else {
                String pattern = likePattern.getConstant ().stringValue ();
                // Any pattern containing '*' or '+' is refused, whatever its other characters are.
                // For example, "AB%" is accepted and "A*B" is rejected.
                if (pattern.indexOf ('*') < 0  &&  pattern.indexOf ('+') < 0) {
                    return OperandsSAPStatus.SAP_RANGE_COMPATIBLE;
                } else {
                    return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
                }
            }
        } else if (operator.isBetween ()) {
            Expression leftOp = pred.getLeftExpression ();
            Expression rightOp = pred.getRightExpression ();
            // BETWEEN, IN and NOT IN require every direct child of the right expression to be a
            // constant. Nested expressions are not evaluated here.
            if (leftOp.isSimpleVariable ()
                    &&  rightOp.directChildrenAreConstants ()) {
                return OperandsSAPStatus.SAP_RANGE_COMPATIBLE;
            } else {
                return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
            }
        } else if (operator.isEquality ()  || operator.isInequality ()) {
            Expression leftOp = pred.getLeftExpression ();
            Expression rightOp = pred.getRightExpression ();
            if (leftOp.isSimpleVariable ()
                    &&  rightOp.isConstant ()) {
                return OperandsSAPStatus.SAP_RANGE_COMPATIBLE;
            } else if (leftOp.isConstant ()
                           &&  rightOp.isSimpleVariable ()) {
                return OperandsSAPStatus.SAP_RANGE_COMPATIBLE_IF_INVERTED;
            } else {
                return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
            }
        } else if (operator.isIn ()  ||  operator.isNotIn ()) {
            Expression leftOp = pred.getLeftExpression ();
            Expression rightOp = pred.getRightExpression ();
            if (leftOp.isSimpleVariable ()
                    &&  rightOp.directChildrenAreConstants ()) {
                return OperandsSAPStatus.SAP_RANGE_COMPATIBLE;
            } else {
                return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
            }
        } else {
            /* Only like, between, in and usual comparisons on
             * constants and variable columns are accepted.
             */
            return OperandsSAPStatus.NOT_SAP_RANGE_COMPATIBLE;
        }
    }

    /** Method for selecting filters from a filter list for pushing on SAP.
     * The first element of the array is the list of single term filters other
     * than the selected one and other than IN filters, sorted; the second element
     * holds the positive filter (not a NOT IN filter) with the lowest score,
     * see computePredicateScore().
     * 
     * @param filterList is a list of filters to select.
     */
    private static List <FVDGNode> [] selectFilters (List <FVDGNode> filterList)
    {
        // The two indexes match the [0]/[1] layout that pushSAPFilters and computeSapRangeToPush
        // read.
        final int SUBSEQUENT_FILTER_LIST_INDEX = 0;
        final int INITIAL_FILTER_LIST_INDEX = 1;
        List <FVDGNode> [] filterLists = new List[2];
        filterLists [SUBSEQUENT_FILTER_LIST_INDEX] = new ArrayList <FVDGNode> ();
        filterLists [INITIAL_FILTER_LIST_INDEX] = new ArrayList <FVDGNode> ();
        
        FVDGNode positiveFilter = null;
        boolean isFirstFilter = true;
        int minFilterScore = 0;
        for (FVDGNode filter : filterList) {
            // Only the first term is checked. A multi-term filter is classed by its first
            // predicate.
            boolean isNotInFilter = filter.getDisjunction ().getTerm (0).getConditionalNode ().isNotIn ();
            if (isNotInFilter) {
                // a NOT IN filter is never chosen as the initial filter
                continue;
            }
            
            int filterScore = computeFilterScore (filter);
            // The first scored filter sets the baseline. After that only a strictly lower score
            // replaces it, so on a tie the earlier filter in the list wins.
            if (isFirstFilter) {
                minFilterScore = filterScore;
                positiveFilter = filter;
                isFirstFilter = false;
            } else {
                if (filterScore < minFilterScore) {
                    minFilterScore = filterScore;
                    positiveFilter = filter;
                }
            }
        }
        // When every filter is a NOT IN filter, no initial filter is chosen and list [1] stays
        // empty.
        if (positiveFilter != null) {
            filterLists [INITIAL_FILTER_LIST_INDEX].add (positiveFilter);
        }
        
        // A multi-term filter can be chosen as the initial filter in the first loop, for example x
        // = 1 OR x = 2 with score 2. Otherwise it is dropped here, because only single-term
        // filters go into the negated disjunction.
        for (FVDGNode filter : filterList) {
            // all remaining filters except IN filters and positiveFilter
            if (filter.getDisjunction ().getTerm (0).getConditionalNode ().isIn ()) {
                continue;
            }
            
            if (filter == positiveFilter) {
                continue;
            }
            
            // accept only filter with a single term 
            if (filter.getDisjunction ().countTerms () == 1) {
                filterLists [SUBSEQUENT_FILTER_LIST_INDEX].add (filter);
            }
        }
        
        /* At last sort the list of remaining filters.
         */
        Collections. sort (filterLists [SUBSEQUENT_FILTER_LIST_INDEX]);
        
        return filterLists;
    }
    
    /**
     * Example: x = 1 OR x LIKE 'A%' scores 1 + 100 = 101. A lower total makes a filter more likely
     * to be chosen as the initial filter.
     */
    private static int computeFilterScore (FVDGNode filter)
    {
        // sum of the scores of the predicates of the filter
        Disjunction disjunction = filter.getDisjunction ();
        int nterms = disjunction.countTerms ();
        
        int score = 0;
        for (int i = 0; i < nterms; i++) {
            Term term = disjunction.getTerm (i);
            ConditionalNode predicate = term.getConditionalNode ();
            score += computePredicateScore (predicate);
        }
        return score;
    }
    
    /**
     * Each kind of predicate is a power of ten apart, so for filters of a few terms the sum is
     * ranked mostly by the worst kind present.
     */
    private static int computePredicateScore (ConditionalNode predicate)
    {
        if (predicate.isEquality ()) {
            return 1;
        } else if (predicate.isIn ()) {
            // one per value of the IN list
            return predicate.getRightExpression ().getCollectionValues ().length;
            
        } else if (predicate.isStrictBetween ()) {
            return 10;
        } else if (predicate.isLike ()) {
            return 100;
        } else if (predicate.isStrictInequality ()) {
            return 1000;
        } else if (predicate.isStrictNotBetween ()) {
            return 10000;
        } else if (predicate.isNotLike ()) {
            return 100000;
        } else if (predicate.isStrictNotEqual ()) {
            return 1000000;
        }
        
        // all other predicates get the highest score
        return 10000000;
    }
    
    /**
     * Pushes a constant binding filter for each restricted variable that has no pushed selection
     * yet. The chosen filter is removed from the current VDG, and the variable is then marked as
     * solved in the restriction and as handled in both shared collections.
     */
    private static void resolveBindingColumns (List <PlanTableVariable> locSAPNWBIPlanTableVars,
                                               List <PlanTableVariable> leafPlanTableVars,
                                               AccessRestrictionNode restriction,
                                               CapabilitiesChecker checker,
                                               VDGImpl vdg,
                                               Map <VVDGNode, PlanTableVariable> leafVarsToPlanTableVars,
                                               Map <VVDGNode, List <FVDGNode> []> sapVarToTypedFilterList) throws LeSelectException
    {
        // With no access restriction there is nothing to bind.
        if (restriction == null) {
            return;
        }
        
        List < PlanVariable > boundVars = new ArrayList < PlanVariable > ();
        
        /* restricted variables not yet resolved with a pushed selection
         */
        List < PlanVariable > solvedVar = restriction.getResolvedVariablesWithPushedSelection ();
        for (PlanVariable boundVar : restriction.getRestrictedVariables ()) {
            if (! solvedVar.contains (boundVar)) {
                boundVars.add (boundVar);
            }
        }
        
        if (boundVars.size () == 0) {
            // no more binding to push
            return;
        }
        
        for (PlanTableVariable leafPlanTableVar : leafPlanTableVars) {
            // Variables already handled for this localization are skipped, so a variable is bound
            // at most once.
            if (locSAPNWBIPlanTableVars.contains (leafPlanTableVar)) {
                continue;
            }
            if (! boundVars.contains (leafPlanTableVar)) {
                // this variable is not a binding
                continue;
            }
            
            /* This variable is a remaining binding for the SAP NW BI Wrapper.
             * Look for a filter VDG Node.
             */
            VVDGNode leafVar = vdg.getLeafVariable (leafPlanTableVar);
            if (leafVar == null) {
                continue;
            }
            VDGLink [] outLinks = leafVar.getOutgoingLinks ();
            FVDGNode filterFound = null;
            for (VDGLink outLink : outLinks) {
                VDGNode destNode = outLink.getDestination ();
                // Only outgoing nodes of type 4 are taken as filters and cast to FVDGNode.
                if (destNode.getType () != VDGNodeTypes.F) {
                    continue;
                }
                
                FVDGNode filter = (FVDGNode) destNode;
                // The first filter that is a constant binding relation is taken, and any later
                // ones are left in the VDG.
                if (filter.getDisjunction ().isBindingRelation ()
                        &&  filter.getDisjunction ().isConstantBindingRelation ()) {
                    filterFound = filter;
                    break;
                }
            }
            
            if (filterFound == null) {
                /* If the restriction has a single constant solution for the variable,
                 * generate a filter node with the corresponding constant binding relation.
                 */
                List <PlanEvalVariable> solutions = restriction.getSolutionWithConstants (leafPlanTableVar);
                // A filter is synthesized only when there is exactly one constant solution. With
                // zero or several solutions, or null, the variable stays unbound.
                if (solutions != null  &&  solutions.size () == 1) {
                    PlanTree planTree = leafPlanTableVar.getPlanTree ();
                    Disjunction newDisjunction = planTree.createSimpleBindingDisjunction (leafPlanTableVar,
                                                                                          solutions.get (0));
                    filterFound = vdg.createFVDGNode (newDisjunction,
                                                      leafVar.getBlockExpression (),
                                                      false);
                }
            }
                
            if (filterFound != null) {
                // the binding filter becomes the initial filter of the variable
                List <FVDGNode> [] filterLists = new List[2];
                filterLists [0] = new ArrayList <FVDGNode> ();
                filterLists [1] = new ArrayList <FVDGNode> ();
                filterLists [1].add (filterFound);
                sapVarToTypedFilterList.put (leafVar,
                                             filterLists);
                
                restriction.setBindingSolvedWithPushedSelection (leafPlanTableVar);
                
                /* The filter is removed from the current VDG.
                 */
                leafVar.removeOutgoing (filterFound);
                vdg.removeVDGNode (filterFound);
                
                locSAPNWBIPlanTableVars.add (leafPlanTableVar);
                leafVarsToPlanTableVars.put (leafVar, leafPlanTableVar);
            }
        }
    }
    
    /**
     * Builds a new simple AQG for the leaf. It holds copies of the leaf variables and of the
     * selected filters, and is inserted into the CQG in place of the leaf. Every filter source
     * must be a leaf variable of this leaf, since it is looked up in srcVarToDestVar.
     */
    private static SimpleAQG pushSAPFilters (Map <VVDGNode, List <FVDGNode> []> sapVarToTypedFilterList,
                                             CQGNode leaf,
                                             AQGCQGNodeImpl parentAQG) throws LeSelectException
    {
        CQGImpl cqg = (CQGImpl) parentAQG.getCQG ();
        VDGImpl vdg = (VDGImpl) parentAQG.getAQG ().getVDG ();
        
        SimpleAQG pushedAQG = AQGFactory.createEmptyAQG ();
        VDGImpl pushedVDG = (VDGImpl) pushedAQG.getVDG ();
        
        /* First create the leaf variables of the current leaf in the VDG of
         * the pushed SimpleAQG.
         */
        Map <VVDGNode, VVDGNode> srcVarToDestVar = new HashMap <VVDGNode, VVDGNode> ();
        // Every leaf variable is copied, including variables with no pushed filter, so the pushed
        // AQG exposes all columns of the leaf.
        for (VVDGNode srcVar : vdg.getLeafVariables (leaf)) {
            VVDGNode destVar = pushedVDG.createVVDGNode (srcVar.getPlanVariable (),
                                                         pushedAQG.getRootBlock (),
                                                         leaf);
            srcVarToDestVar.put (srcVar, destVar);
        }
        
        /* Now create filters in the pushed VDG by duplicating the selected filters.
         */
        for (VVDGNode var : sapVarToTypedFilterList.keySet ()) {
            List <FVDGNode> [] filterLists = sapVarToTypedFilterList.get (var);
            
            if (! filterLists [0].isEmpty ()) {
                // the terms of all these filters are combined in one negated disjunction
                List <Term> allFilterTerms = new ArrayList <Term> ();
                // The copy takes its trusted flag from the first filter only. All the originals
                // are then marked trusted because their condition now travels with the pushed AQG.
                boolean isTrusted = filterLists [0].get (0).isTrusted ();
                
                for (FVDGNode filter : filterLists [0]) {
                    Disjunction oldDisj = filter.getDisjunction ();
                    Term oldTerm = oldDisj.getTerm (0);
                    Term newTerm = oldTerm.duplicate ();
                    allFilterTerms.add (newTerm);
                    
                    // original filter have been pushed
                    filter.setTrusted (true);
                }
                
                // The terms are combined into one negated disjunction, so the pushed filter keeps
                // rows that match none of these terms.
                Disjunction newDisj = var.getPlanVariable ().getPlanTree ().createNegatedDisjunction (allFilterTerms);
                
                FVDGNode destFilter = pushedVDG.createFVDGNode (newDisj,
                                                                pushedAQG.getRootBlock (),
                                                                false);
                destFilter.setTrusted (isTrusted);
                
                /* Register each filter input variable once, while adding
                 * a link for every incoming link of the source filters.
                 */
                List <PlanVariable> srcFilterVars = new ArrayList <PlanVariable> ();
                List <PlanVariable> destFilterVars = new ArrayList <PlanVariable> ();
                
                // A variable may feed several filters. It is added to the replacement lists once,
                // while a link of kind 3 is added for every incoming link. The pushed VDG can
                // therefore hold repeated links from one variable.
                for (FVDGNode filter : filterLists [0]) {
                    VDGLink [] incomingLinks = filter.getIncomingLinks ();
                    for (int i = 0; i < incomingLinks.length; i++) {
                        VariableVDGNode source = (VariableVDGNode) incomingLinks [i].getSource ();
                        if (! srcFilterVars.contains (source.getPlanVariable ())) {
                            srcFilterVars.add (source.getPlanVariable ());
                            destFilterVars.add (srcVarToDestVar.get (source).getPlanVariable ());
                        }
                        pushedVDG.addLink (srcVarToDestVar.get (source),
                                           destFilter,
                                           VDGLinkTypes.D);
                    }
                }
                
                // replace source variables by the variables of the pushed AQG
                for (Term term : allFilterTerms) {
                    term.replaceVariables (srcFilterVars, destFilterVars);
                }
                newDisj.replaceVariables (srcFilterVars, destFilterVars);
            }
            
            // The initial filter is copied whole, including any extra terms, with its trusted
            // flag, and the original is then marked trusted.
            if (! filterLists [1].isEmpty ())  {
                // the initial filter is duplicated as is
                FVDGNode filter = filterLists [1].get (0);
                Disjunction oldDisj = filter.getDisjunction ();
                Disjunction newDisj = oldDisj.duplicate ();
                
                FVDGNode destFilter = pushedVDG.createFVDGNode (newDisj,
                                                                pushedAQG.getRootBlock (),
                                                                false);
                destFilter.setTrusted (filter.isTrusted ());
                
                // original filter have been pushed
                filter.setTrusted (true);
                
                List <PlanVariable> srcFilterVars = new ArrayList <PlanVariable> ();
                List <PlanVariable> destFilterVars = new ArrayList <PlanVariable> ();
                VDGLink [] incomingLinks = filter.getIncomingLinks ();
                for (int i = 0; i < incomingLinks.length; i++) {
                    VariableVDGNode source = (VariableVDGNode) incomingLinks [i].getSource ();
                    srcFilterVars.add (source.getPlanVariable ());
                    destFilterVars.add (srcVarToDestVar.get (source).getPlanVariable ());
                    pushedVDG.addLink (srcVarToDestVar.get (source),
                                       destFilter,
                                       VDGLinkTypes.D);
                }
                newDisj.replaceVariables (srcFilterVars, destFilterVars);
            }
        }
        
        // The localization is set before insertion so that the inserted AQG runs on the same
        // wrapper as the leaf.
        pushedAQG.setLocalization (leaf.getLocalization ());
        // insert the new AQG for the current leaf
        CQGUtil.insertSimpleAQG (cqg,
                                 parentAQG,
                                 leaf,
                                 pushedAQG);
        
        return pushedAQG;
    }
    
    /** Compute the SAP range filters to push for the leaf variables that are
     * not yet handled and for which the wrapper supports SAP ranges.
     * 
     * @param sapVarToTypedFilterList is a map to lists of typed filters,
     * list [0] of filters combined in one negated disjunction,
     * and list [1] with the initial filter.
     */
    private static void computeSapRangeToPush (List <PlanTableVariable> locSAPNWBIPlanTableVars,
                                               List <PlanTableVariable> leafPlanTableVars,
                                               CapabilitiesChecker checker,
                                               VDGImpl vdg,
                                               Map <VVDGNode, PlanTableVariable> leafVarsToPlanTableVars,
                                               Map <VVDGNode, List <FVDGNode> []> sapVarToTypedFilterList)
    {
        Map <VVDGNode, List <FVDGNode>> sapVarToFilterList = new TreeMap <VVDGNode, List <FVDGNode>> ();
        
        for (PlanTableVariable leafPlanTableVar : leafPlanTableVars) {
            if (locSAPNWBIPlanTableVars.contains (leafPlanTableVar)) {
                continue;
            }
            
            /* The wrapper does not support SAP ranges on this variable.
             */
            if (checker.canDoNWBISAPRange (leafPlanTableVar) == Capabilities.Support.NO) {
                continue;
            }
            
            /* Look for SAP range compatible filters on this variable.
             */
            VVDGNode leafVar = vdg.getLeafVariable (leafPlanTableVar);
            if (leafVar == null) {
                continue;
            }
            VDGLink [] outLinks = leafVar.getOutgoingLinks ();
            boolean filterFound = false;
            for (VDGLink outLink : outLinks) {
                VDGNode destNode = outLink.getDestination ();
                if (destNode.getType () != VDGNodeTypes.F) {
                    continue;
                }
                
                FVDGNode filter = (FVDGNode) destNode;
                // This call can swap operands of the filter's terms, even if the filter is later
                // not pushed.
                if (! filterIsSapRangeCompatible (filter,
                                                  leafVar)) {
                    continue;
                }
                
                filterFound = true;
                List <FVDGNode> varFilterList = sapVarToFilterList.get (leafVar);
                if (varFilterList == null) {
                    varFilterList = new ArrayList <FVDGNode> ();
                    varFilterList.add (filter);
                    sapVarToFilterList.put (leafVar, varFilterList);
                } else {
                    varFilterList.add (filter);
                }
            }
            
            // A variable counts as handled only when at least one compatible filter was found.
            if (filterFound) {
                locSAPNWBIPlanTableVars.add (leafPlanTableVar);
                leafVarsToPlanTableVars.put (leafVar, leafPlanTableVar);
            }
        }
        for (VVDGNode var : sapVarToFilterList.keySet ()) {
            List <FVDGNode> filterList = sapVarToFilterList.get (var);
            sapVarToTypedFilterList.put (var, selectFilters (filterList));
        }
        sapVarToFilterList = null;
        
        // This loop runs over the whole typed map, including bindings added by
        // resolveBindingColumns for this leaf. The support level is looked up through
        // leafVarsToPlanTableVars, which must therefore hold an entry for every key.
        for (VVDGNode var : sapVarToTypedFilterList.keySet ()) {
            /* With untrusted support the filters stay in the VDG and are
             * marked untrusted.
             */
            if (checker.canDoNWBISAPRange (leafVarsToPlanTableVars.get (var))
                    == Capabilities.Support.UNTRUSTED) {
                Iterator <FVDGNode> filterIter = sapVarToTypedFilterList.get (var) [0].iterator ();
                while (filterIter.hasNext ()) {
                    FVDGNode filter = filterIter.next ();
                    filter.setTrusted (false);
                }
                
                filterIter = sapVarToTypedFilterList.get (var) [1].iterator ();
                while (filterIter.hasNext ()) {
                    FVDGNode filter = filterIter.next ();
                    filter.setTrusted (false);
                }
            } else {
                // trusted filters are removed from the current VDG
                Iterator <FVDGNode> filterIter = sapVarToTypedFilterList.get (var) [0].iterator ();
                while (filterIter.hasNext ()) {
                    FVDGNode filter = filterIter.next ();
                    filter.setTrusted (true);
                    
                    var.removeOutgoing (filter);
                    vdg.removeVDGNode (filter);
                }
                
                filterIter = sapVarToTypedFilterList.get (var) [1].iterator ();
                while (filterIter.hasNext ()) {
                    FVDGNode filter = filterIter.next ();
                    filter.setTrusted (true);
                    
                    var.removeOutgoing (filter);
                    vdg.removeVDGNode (filter);
                }
            }
        }
    }
}

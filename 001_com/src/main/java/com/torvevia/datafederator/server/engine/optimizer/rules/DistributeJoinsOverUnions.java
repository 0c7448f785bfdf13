/*
 * Optimizer rule that rewrites a site-localized filter over a nested-loop join so that joins
 * between union inputs are pushed down into the union branches. doesFilter decides whether the
 * rule applies and passes the filter's equalities on set variables to activate through a cookie.
 * activate removes the filters, evaluations and bind joins above the join tree and finds the
 * unoptimized unions on the filter's localization. It pairs unions that share join keys and uses
 * JoinInfo, with key intervals, to decide whether each pair is worth distributing. Profitable
 * unions are rebuilt so that each branch joins only its matching partners, the remaining operands
 * are rejoined left-deep, and the removed nodes and the original filter are restored on top.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds no instance fields; each activate call builds its own lists and inner helper objects, so
 * no state carries over between plan nodes.
 */
public class DistributeJoinsOverUnions implements InferencePlanRule {
    
    //--------------------------------------------------------------------------
    // CONSTRUCTION / INITIALISATION
    //--------------------------------------------------------------------------

    /**
     * Cookie holding the equi joins on set variables found by doesFilter
     */
    private static class DistributeJoinsOverUnionsCookie implements InferenceCookie {

        /**
         * Equality disjunctions of the filter that reference at least one PlanSetVariable, kept in
         * filter order; activate uses the first one as the template for duplicated join
         * predicates.
         */
        private List equiJoins;
        
        DistributeJoinsOverUnionsCookie(List equiJoins){
            this.equiJoins = equiJoins;
            
        }

        public List getEquiJoins() {
            return equiJoins;
        }
    }
    
    //--------------------------------------------------------------------------
    // EXPOSED METHODS
    //--------------------------------------------------------------------------
    
    /**
     * @see InferencePlanRule#getName()
     */
    public String getName(){
        return "DistributeJoinsOverUnions";
    }

    
    /**
     * Determines whether the concerned plan node
     * can generate a duplicate variable or not.
     * @param aPlanNode the plan node to checks
     * @return an inference cookie indicating whether the rule applies or not.
     * @throws LeSelectException
     */
    public InferenceCookie doesFilter( PlanNode aPlanNode ) throws LeSelectException{
        Localization locale = aPlanNode.getLocalization();
        // The rule is inactive unless the optimizer parameters enable join distribution; returning
        // null means the rule does not apply to this node.
        boolean isActive = aPlanNode.getPlanTree().getOptimizerParameters().getActivateJoinDistributionRule();
        
        if(!isActive){
            return null;
        }
        // Only a filter on a site localization is considered
        if ( (aPlanNode instanceof FilterNode) && locale.getIsSite() ){
            FilterNode filterNode = (FilterNode) aPlanNode;
            //Check we have an NL Join
            PlanNode subnode = filterNode.getSubnode();
            boolean hasOneNLJoin = false;
            // Descends only through projections, filters and evaluations; any other node type,
            // such as a bind join or a union, ends the search without a match, so the NL join must
            // be the first node below that is not one of these three.
            while(subnode != null){
                if (subnode instanceof NLJoinNode){
                    hasOneNLJoin = true;
                    break;
                } else if (subnode instanceof ProjectionNode ||
                        subnode instanceof FilterNode ||
                        subnode instanceof EvaluationNode){
                    subnode = ((PipeNode) subnode).getSubnode();
                } else{
                    subnode = null;
                }
            }
            
            if(!hasOneNLJoin){
                return null;
            }
            
            //Now check we have an equi join on set variables
            // Only an equijoin can be used for key duplication.
            List equiJoinsOnSetVariables = new ArrayList();
            for (int i = 0; i < filterNode.countDisjunctions(); i++) {
                Disjunction disj = filterNode.getDisjunction( i );
                // Only a plain equality between variables qualifies; it is kept as soon as one of
                // its operands is a set variable, and the break stops the same disjunction from
                // being added twice.
                if (disj.isSimpleVariableEquality()) {
                    //Check operands
                    List variables = disj.getVariables();
                    for (int iVar = 0; iVar < variables.size(); iVar++) {
                        if (variables.get(iVar) instanceof PlanSetVariable){
                            equiJoinsOnSetVariables.add(disj);
                            break;
                        }
                    }
                }
            }
            // An empty list means there is no key to distribute on, so the rule declines.
            if(equiJoinsOnSetVariables.size() > 0){
                return new DistributeJoinsOverUnionsCookie(equiJoinsOnSetVariables);
            }
        }

        return null;
    }


    /**
     * Duplicates keys to avoid the non-productive joins at the server side 
     * @throws LeSelectException
     */
    public PlanNode[] activate( PlanNode aPlanNode,
                                InferenceCookie aCookie,
                                InferenceEngine inferenceEngine, 
                                InferenceStrategy inferenceStrategy ) 
    throws LeSelectException {
        // Relies on doesFilter having accepted the node, which it does only for FilterNode inputs,
        // and on the cookie being one this rule created.
        FilterNode filterNode = (FilterNode) aPlanNode;
        // Snapshot of every filter disjunction; getJoinsToConsider uses it to look up
        // single-variable constraints on the join keys.
        List disjunctions = new ArrayList();
        for (int i = 0; i < filterNode.countDisjunctions(); i++) {
            disjunctions.add( filterNode.getDisjunction( i ));
        }
        
        List equiJoins = ((DistributeJoinsOverUnionsCookie) aCookie).getEquiJoins();
            
        // The first equi-join is the template that constructJoinSubnode copies and rewrites onto
        // per-branch key variables.
        Disjunction disjForDuplicate = (Disjunction) equiJoins.get( 0 );
        Localization locale = filterNode.getLocalization();
        List evaluations = new ArrayList();
        List bindJoins = new ArrayList();
        PlanTree planTree = aPlanNode.getPlanTree();
        List upperFilters = new ArrayList();
        // Removes the pipe nodes above the join tree, recording evaluations, bind joins and
        // filters so they can be rebuilt above the new join tree; projections in these layers are
        // not recorded and are not restored.
        PlanNode rootJoinTree = getRootJoinTree( filterNode.getSubnode(), evaluations, bindJoins, upperFilters );
        List leafUnionNodes = new ArrayList();
        List otherLeaves = new ArrayList();
        // Splits the join tree into unoptimized unions on the filter's localization and leaves
        // that are not candidates.
        getUnderlyingUnionNodes( rootJoinTree, locale, leafUnionNodes, otherLeaves );
        
        // Without a candidate union there is nothing to distribute, and the plan stays unchanged.
        if(leafUnionNodes.size() == 0 ){
            return null;
        }
        
        UnionNode[] unionLeaves = (UnionNode[]) leafUnionNodes.toArray(new UnionNode[leafUnionNodes.size()]); 
        List[] unionOutputVariables = new List[unionLeaves.length];
        for(int i=0; i < unionOutputVariables.length; i++){
            unionOutputVariables[i] = unionLeaves[i].getOutputVariables();
        }
        PlanNode[] simpleLeaves = (PlanNode[]) otherLeaves.toArray(new PlanNode[otherLeaves.size()]);
        List[] simpleOutputVariables = new List[simpleLeaves.length];
        for( int i=0; i < simpleOutputVariables.length; i++){
            simpleOutputVariables[i] = simpleLeaves[i].getOutputVariables();
        }
        
        // Closure over the equi-joins; it finds join keys between union outputs and stores the key
        // intervals that addKeyInfo computes.
        EquiJoinsTransitiveClosure equiJoinsTC = new EquiJoinsTransitiveClosure();
        equiJoinsTC.addDisjunctions(equiJoins);
        List[] joinsToConsider = getJoinsToConsider(unionLeaves, simpleLeaves, unionOutputVariables, simpleOutputVariables, equiJoinsTC, rootJoinTree, disjunctions);
        List usedOperands = new ArrayList();
        List newOperands = new ArrayList();
        // joinsToConsider[i] holds the pairs whose left side is union i. Several pairs can share
        // that union, so operand carries it through successive transforms: pairs (A,B) and (A,C)
        // transform A with B, then transform the result with C.
        for(int i = 0; i < joinsToConsider.length; i++){
            if (joinsToConsider[i] == null || joinsToConsider[i].size() == 0){
                continue;
            }
            UnionNode operand = null;
            Iterator it = joinsToConsider[i].iterator();
            while(it.hasNext()){
                JoinInfo joinInfo = (JoinInfo)it.next();
                
                // Operands are recorded as used only for profitable pairs, so
                // computeAllTreeOperands adds every union from an unprofitable pair back as an
                // ordinary operand.
                if (joinInfo.isProfitable()){
                    usedOperands.add(joinInfo.leftOperand);
                    usedOperands.add(joinInfo.rightOperand);
                    if (operand == null){
                        operand = joinInfo.leftOperand;
                    }
                    // transform rebuilds the union in place and returns that same union, or null
                    // when no branch received a partner.
                    operand = joinInfo.transform(operand, disjForDuplicate, equiJoins);
                }
            }
            if (operand != null){
                newOperands.add(operand);
            }
        }
        
        //Compute and add all the other operands
        List otherOperands = new ArrayList();
        List intermediateFilters = new ArrayList();
        // Collects the operands that no profitable pair consumed: subtrees on other localizations,
        // evaluations, and leaves on this localization.
        computeAllTreeOperands(rootJoinTree, usedOperands, locale, otherOperands, intermediateFilters);
        // Checked only after the walk; when no pair was profitable the rule declines and the lists
        // built so far are discarded.
        if (newOperands.size() == 0){
            return null;
        }
        newOperands.addAll(otherOperands);
        // Transformed unions come first, so they form the deepest left part of the left-deep join
        // tree.
        PlanNode upperNode = constructJoinTree( newOperands, planTree );
        // Rebuilds the original nesting: bind joins nearest the joins, then evaluations, then the
        // intermediate filters.
        upperNode = addBJs( upperNode, bindJoins );
        upperNode = addEvals( upperNode, evaluations );
        upperNode = addFilters( upperNode, upperFilters );
        //Now, we must add disjunctions as they were in the initial plan !
        int nbDisjs = filterNode.countDisjunctions();
        Disjunction disj = filterNode.getDisjunction( 0 );
        FilterNode lastFilter = planTree.createFilterNode( disj );
        for (int i = 1; i < nbDisjs; i++) {
            lastFilter.addDisjunction( filterNode.getDisjunction(i) );
        }
        lastFilter.markApplied( this );
        lastFilter.setSubnode( upperNode );
        return new PlanNode[]{lastFilter};
    }
    /**
     * Walks down in three phases: filters and projections, then evaluations and projections, then
     * bind joins and projections, following the first subnode of each bind join. Each recorded
     * node is inserted at index 0, so every list ends up deepest-first, which is the order the add
     * helpers need to restore the original stacking. A node type that is out of phase order ends
     * the walk there; for example, a filter below an evaluation is returned as the root.
     */
    private PlanNode getRootJoinTree (PlanNode aPlanNode, List evaluations, List bindJoins, List intermediateFilters ){
        PlanNode node = aPlanNode ;
        while (node instanceof FilterNode || node instanceof ProjectionNode ){
            if (node instanceof FilterNode){
                intermediateFilters.add(0, node);
            }
            node = ((PipeNode)node).getSubnode();
        }
        while (node instanceof EvaluationNode || node instanceof ProjectionNode ){
            if (node instanceof EvaluationNode){
                evaluations.add(0, node);
            }
            node = ((PipeNode)node).getSubnode();
        }
        while (node instanceof BindJoinNode || node instanceof ProjectionNode){
            if (node instanceof BindJoinNode){
                bindJoins.add(0, node);
            }
            node = node.getSubnodes()[0];
        }
        return node;
    }
    
    /**
     * Builds a left-deep chain of new NL joins over the operands in list order, so A, B, C yields
     * join(join(A,B),C). At least one operand is required, and a single operand is returned
     * unchanged.
     */
    private PlanNode constructJoinTree( List operands, PlanTree planTree ) throws LeSelectException{

        //Construct a left deep tree
        PlanNode upperNode = (PlanNode) operands.get(0);

        for(int i = 1; i < operands.size(); i++){
            PlanNode rightSubnode = (PlanNode) operands.get(i);
            NLJoinNode joinNode = planTree.createNLJoinNode();
            joinNode.setLeftSubnode( upperNode );
            joinNode.setRightSubnode( rightSubnode );
            upperNode = joinNode;
        }
        
        return upperNode;
    }

    
    /**
     * Merges every collected filter into the first, deepest one, detaches it and places it above
     * upperNode; an empty list returns upperNode as is.
     */
    private static PlanNode addFilters( PlanNode upperNode, List intermediateFilters ) throws LeSelectException {
        if(intermediateFilters.size() == 0){
            return upperNode;
        }
        //Check that filters can be pushed to upperNode
        boolean canPushFilters = true;
        // A checker is built only for wrapper localizations; on a site every predicate is
        // accepted.
        Localization locale = upperNode.getLocalization();
        
        CapabilitiesChecker checker = null;
        FilterNode filterNode;
        if (locale.getIsSite() == false){
            checker = new CapabilitiesChecker( locale.getWrapperCapabilities(),
                    upperNode.getPlanTree().getCompCollation(),
                    upperNode.getPlanTree().getSortCollation() );
        } 
        filterNode = (FilterNode)intermediateFilters.get(0);
        if (checker != null){
            for( int j=0; j < filterNode.countDisjunctions(); j++){
                Disjunction disj = filterNode.getDisjunction(j);
                if(checker.canDoPredicate(disj) == false){
                    canPushFilters = false;
                }
            }
        }
        // The disjunctions of the other filters are appended to the deepest one, so several
        // filters collapse into a single node; each appended disjunction is also checked against
        // the wrapper.
        FilterNode resultNode = (FilterNode)intermediateFilters.get(0);
        for (int i=1; i < intermediateFilters.size(); i++){
            filterNode = (FilterNode)intermediateFilters.get(i);
            for( int j=0; j < filterNode.countDisjunctions(); j++){
                Disjunction disj = filterNode.getDisjunction(j);
                resultNode.addDisjunction(disj);
                if((checker != null) && (checker.canDoPredicate(disj) == false)){
                    canPushFilters = false;
                }
            }
        }
        // The existing node is reused rather than recreated, so it is detached from its old parent
        // before being reattached.
        resultNode.makeOrphan();
        resultNode.setSubnode(upperNode);
        // The filter moves to upperNode's localization only when every disjunction is supported
        // there; otherwise it keeps its current localization.
        if (canPushFilters == true){
            resultNode.setLocalization(upperNode.getLocalization());
        }
        
        return resultNode;
    }

    
    /**
     * Puts disjunctions on top of upperNode: an existing filter simply receives them; otherwise a
     * new filter is created from the first one and extended with the rest. An empty list returns
     * upperNode unchanged.
     */
    private static PlanNode addDisjunctions( PlanNode upperNode, List disjs ) throws LeSelectException {
        
     
        PlanTree planTree = upperNode.getPlanTree();
        if (disjs.size() == 0){
            return upperNode;
        }
        FilterNode upperFilter= null;
        if ( !(upperNode instanceof FilterNode)){
            Disjunction disj = (Disjunction)disjs.get(0);
            upperFilter = planTree.createFilterNode(disj);
            boolean canPushFilter = true ;
            Localization locale = upperNode.getLocalization();
            CapabilitiesChecker checker = null;
            
            if (locale.getIsSite() == false){
                checker = new CapabilitiesChecker( locale.getWrapperCapabilities(),
                        upperNode.getPlanTree().getCompCollation(),
                        upperNode.getPlanTree().getSortCollation() );
            }
            // On a wrapper, one unsupported disjunction is enough to keep the new filter off
            // upperNode's localization.
            if((checker != null) && (checker.canDoPredicate(disj) == false)){
                canPushFilter = false;
            }
            for( int j=1; j < disjs.size(); j++){
                disj = (Disjunction)disjs.get(j);
                upperFilter.addDisjunction(disj);
                if((checker != null) && (checker.canDoPredicate(disj) == false)){
                    canPushFilter = false;
                }
            }
            upperFilter.makeOrphan();
            upperFilter.setSubnode(upperNode);
            if (canPushFilter == true){
                upperFilter.setLocalization(upperNode.getLocalization());
            }
        } else {
            // When upperNode is already a filter, the disjunctions are appended without any
            // capability check, and the filter keeps its localization.
            upperFilter = (FilterNode)upperNode;
            for( int j=0;j < disjs.size(); j++){
                upperFilter.addDisjunction((Disjunction)disjs.get(j));
            }
        }
        
        return upperFilter;
    }
    
    /**
     * Stacks the evaluations over upperNode in list order, first one lowest, with each evaluation
     * taking the previous result as its left subnode.
     */
    private static PlanNode addEvals( PlanNode upperNode, List evals ) throws LeSelectException {
        PlanNode result = upperNode;
        for (int i = 0 ; i < evals.size() ; i++) {
            EvaluationNode evalNode = (EvaluationNode)evals.get(i);
            evalNode.makeOrphan() ;
            evalNode.setLeftSubnode( result );
            Localization locale = result.getLocalization();
            // An evaluation always follows its child onto a site; on a wrapper it does so only
            // when the wrapper can compute it, and otherwise it keeps its own localization.
            if (locale.getIsSite()) {
                evalNode.setLocalization( result.getLocalization() );
            } else {
                // wrapper 
                CapabilitiesChecker checker = new CapabilitiesChecker( locale.getWrapperCapabilities(),
                        upperNode.getPlanTree().getCompCollation(),
                        upperNode.getPlanTree().getSortCollation() );
                if (checker.canDoEvaluation( evalNode )) {
                    evalNode.setLocalization( result.getLocalization() );
                }
            }
            result = evalNode;
        }
 
        return result;
    }
    
    /**
     * Reattaches each bind join with the current result as its left subnode, in list order, so a
     * deepest-first list restores the original stack; the other input of each bind join is not
     * touched.
     */
    private static PlanNode addBJs( PlanNode upperNode, List bindJoins ) throws LeSelectException {
        PlanNode result = upperNode;
        for (int i = 0; i < bindJoins.size(); i++) {
            BindJoinNode bjNode = (BindJoinNode) bindJoins.get( i );
            bjNode.makeOrphan();
            bjNode.setLeftSubnode( result );
            result = bjNode;
        }
        return result;
    }
    
    /**
     * Recursive split of the join tree. A node on another localization, or an evaluation, goes to
     * otherLeaves; an unoptimized union on this localization is a candidate; filters, projections
     * and NL joins are searched through. Any other node on this localization, including an already
     * optimized union, goes into neither list.
     */
    private void getUnderlyingUnionNodes( PlanNode aPlanNode, Localization locale, List result, List otherLeaves ){
        PlanNode[] subNodes = null;
        Localization cLocale = aPlanNode.getLocalization();
        
        // Localization is compared with equals, so a subtree located anywhere else is kept whole
        // as a single leaf.
        if ( !cLocale.equals(locale) ){
            otherLeaves.add(aPlanNode);
            return ;
        }
        if (aPlanNode instanceof EvaluationNode){
            otherLeaves.add(aPlanNode);
            return;
        }
        if ((aPlanNode instanceof UnionNode) 
                && (!aPlanNode.getInferenceData().isOptimized() )){
            result.add(aPlanNode);
            return;
        }
        if ((aPlanNode instanceof FilterNode) 
                || (aPlanNode instanceof ProjectionNode)
                || (aPlanNode instanceof NLJoinNode)){
            subNodes = aPlanNode.getSubnodes();
        } 

        if (subNodes != null){
            int start = 0;
            int end = subNodes.length;
            for (int i = start; i < end; i++) {
                getUnderlyingUnionNodes(subNodes[i], locale, result, otherLeaves);
            }
        }
    }
    
    /**
     * Follows the same walk as getUnderlyingUnionNodes but skips operands listed in usedOperands,
     * which already sit inside a transformed union, and records every filter met on this
     * localization in intermediateFilters.
     */
    private void computeAllTreeOperands( PlanNode aPlanNode, List usedOperands, Localization locale, List otherOperands, List intermediateFilters ){
        PlanNode[] subNodes = null;
        Localization cLocale = aPlanNode.getLocalization();
        
        // If node is not on locale and is not a used operand we add it and leave
        if (!cLocale.equals(locale) && !usedOperands.contains(aPlanNode)){
            otherOperands.add(aPlanNode);
            
            return ;
        }

        // A used operand on another localization reaches this point and is handled like a node on
        // this localization.
        if ((aPlanNode instanceof FilterNode) 
                || (aPlanNode instanceof NLJoinNode)
                || (aPlanNode instanceof ProjectionNode)){
           subNodes = aPlanNode.getSubnodes();
        } 

        // The filter is recorded before its subtree is visited, so parents precede their children
        // in the list.
        if (aPlanNode instanceof FilterNode){
            intermediateFilters.add(aPlanNode);
        }
        if (aPlanNode instanceof EvaluationNode){
            if (!usedOperands.contains(aPlanNode)){
                otherOperands.add(aPlanNode);
            }
            return;
        }
        
        // A leaf on this localization, such as a union from an unprofitable pair, becomes an
        // operand unless a profitable pair consumed it.
        if ( (subNodes == null) && (!usedOperands.contains(aPlanNode))){
            otherOperands.add(aPlanNode);
        }
        
        if (subNodes != null){
            int start = 0;
            int end = subNodes.length;
            for (int i = start; i < end; i++) {
                computeAllTreeOperands(subNodes[i], usedOperands, locale, otherOperands, intermediateFilters);
            }
        }
    }
    
    
    /**
     * Pairs unions greedily by index: each union i that is not yet taken is tried against every
     * later union j that is not yet taken and shares join keys with it. Once paired, j is marked
     * taken, but i keeps scanning, so one left union can collect several pairs. Example with
     * unions A, B and C all sharing keys: i=0 yields (A,B) and (A,C), and i=1 and i=2 are then
     * skipped, giving [[A-B, A-C], null, null]. UNION_DISTINCT unions are never paired.
     */
    private List[] getJoinsToConsider( UnionNode[] underlyingUnions, PlanNode[] simpleLeaves,  List[] outputVariables, List[] simpleOutputVariables, EquiJoinsTransitiveClosure equiJoins, PlanNode rootJoinTree, List disjunctions) throws LeSelectException{
        boolean[] doNotConsider = new boolean[underlyingUnions.length];
        boolean[] doNotConsiderSimple = new boolean[simpleLeaves.length];
        List[] joinsToConsider = new List[underlyingUnions.length];
        List allKeyVariables = new ArrayList();
        
        
        //Unions of set node type 2 are not considered
        for( int i=0; i < underlyingUnions.length; i++){
            if ((doNotConsider[i] == true ) 
                    || (underlyingUnions[i].getSetNodeType() == SetOperationNode.UNION_DISTINCT)){
                continue;
            }
            for( int j=i+1; j < underlyingUnions.length; j++){
                
                if (doNotConsider[j] == true || (underlyingUnions[j].getSetNodeType() == SetOperationNode.UNION_DISTINCT)){
                    continue;
                }
                //Check whether two unions have some joinKeys
                List leftOutput = outputVariables[i];
                List rightOutput = outputVariables[j];
                List leftKeys = new ArrayList();
                List rightKeys = new ArrayList();
                // Fills leftKeys and rightKeys in parallel; the same index in both lists forms one
                // key pair.
                equiJoins.extractAllJoinKeys( leftOutput, rightOutput, leftKeys, rightKeys );
                
                if (leftKeys.size() == 0){
                    //Not join keys on these 2 expressions - this cannot be a candidate !
                    continue;
                }
                // The pair is stored under the left union's index, which JoinInfo also keeps as
                // pos.
                JoinInfo newJoinInfo = new JoinInfo( i, underlyingUnions[i], underlyingUnions[j], leftKeys, rightKeys );
        
                // Records the value intervals of each new key in the closure before the pair is
                // kept.
                addKeyInfo( underlyingUnions[i], leftKeys, allKeyVariables, disjunctions, equiJoins );
                addKeyInfo( underlyingUnions[j], rightKeys, allKeyVariables, disjunctions, equiJoins );
                if (joinsToConsider[i] == null){
                    joinsToConsider[i] = new ArrayList();
                }
                joinsToConsider[i].add(newJoinInfo);
                doNotConsider[i] = true;
                doNotConsider[j] = true;
            }
        }
        
        return joinsToConsider;
    }
    
    /**
     * For each key not yet in allKeyVariables, gathers the filter's single-variable disjunctions
     * on it plus the constraints found under node, intersects their intervals and stores the
     * result in the closure. A key seen earlier keeps its first interval, even when it was
     * recorded from another union.
     */
    private void addKeyInfo(PlanNode node, List keys, List allKeyVariables, List disjunctions,  EquiJoinsTransitiveClosure equiJoins) throws LeSelectException{
        Iterator it = keys.iterator();
        while(it.hasNext()){
            PlanVariable key = (PlanVariable)it.next();
            
            if (allKeyVariables.contains(key)){
                continue;
            }
            allKeyVariables.add(key);
            List constraints = equiJoins.extractSingleVariableDisjsOn( key, disjunctions );
            node.getUnderlyingConstraints(key, constraints);
            Intervals check = computeIntervalsFromConj(constraints);
            // check is null when no constraint yields intervals, and it is stored as it is.
            equiJoins.addVarInterval(key, check);
        }
    }
    
    /**
     * Intersects the intervals of a conjunction of disjunctions. Disjunctions whose intervals
     * cannot be extracted are ignored, and the result is null when none can be. intersect updates
     * result in place, and the loop returns early once the intersection is empty. Example: [0,10]
     * and [5,20] give [5,10]; adding [15,30] makes the result empty, and it is returned at once.
     */
    private Intervals computeIntervalsFromConj(List disjs){
        Intervals result = null;
        Iterator it = disjs.iterator();
        while(it.hasNext()){
            Disjunction disj = (Disjunction)it.next();
            Intervals dIntervals = disj.extractIntervals();
            if (dIntervals == null){
                //TODO Perhaps we should optimize this part
//                We cannot extract any information on the fact that
//                the key variable could be not part of  the result
                
            } else if (result == null){
                result = dIntervals;
            } else{
                result.intersect(dIntervals);
                if (result.isEmpty()){
                    return result;
                }
            }
        }
        
        return result;
    }

    /**
     * Describes one side of a candidate join. Its join operands are the branches of a union, or
     * the node itself otherwise, and constraints and distributions are parallel to them.
     */
    class LeafNodeDesc{
        
        
        private PlanNode[] joinOperands;
        /**
         * For each operand, one constraint list per join key in key order; areJoinDisjoint
         * compares them index by index.
         */
        private List[] constraints;
        private PlanNode node;
        /**
         * For each operand, the operands of the other side it must be joined with.
         */
        private DistributionInfo[] distributions;
        
        public String toString(){
            StringBuffer sb = new StringBuffer();
            
            for( int i = 0; i < constraints.length; i++){
                sb.append("CONSTRAINT "+ i + ":\n");
                sb.append(""+constraints[i]+"\n");
            }
            
            return sb.toString();
        }
        
        /**
         * Every distribution starts empty, so isLeftPushable fails for a branch until
         * distributeWith gives it a partner.
         */
        LeafNodeDesc(PlanNode node){
            this.node = node;
            if (isUnion()){
                joinOperands = ((UnionNode)node).getSubnodes();
            } else{
                joinOperands = new PlanNode[1];
                joinOperands[0] = node;
            }
            
            constraints = new List[joinOperands.length];
            distributions = new DistributionInfo[joinOperands.length];
            for( int i=0; i < distributions.length; i++){
                distributions[i] = new DistributionInfo();
            }
        }

        /**
         * For a union, each key is a set variable, and its variable at branch index iSubN is the
         * key inside that branch; for a plain node the key is used directly. This must run before
         * distributeWith, which reads constraints.
         */
        void setJoinKeys(List joinKeys) throws LeSelectException{
            for( int iSubN=0; iSubN < constraints.length; iSubN++){
                
                constraints[iSubN] = new ArrayList();
                for( int i=0; i < joinKeys.size(); i++){
                    
                    PlanVariable keyVar = (PlanVariable)joinKeys.get(i);
                    if (isUnion()){
                        keyVar = ((PlanSetVariable)keyVar).getVariables()[iSubN];
                    }
                    List keyConstraints = new ArrayList();
                    joinOperands[iSubN].getUnderlyingConstraints(keyVar, keyConstraints);
                    constraints[iSubN].add(keyConstraints);
                }
            }
        }

        public List[] getConstraints() {
            return constraints;
        }

        final boolean isUnion(){
            return node instanceof UnionNode;
        }
        
        final int countJoinOperands(){
            return joinOperands.length;
        }
        
        final Localization getLocale(int i){
            return joinOperands[i].getLocalization();
        }

        public PlanNode getNode() {
            return node;
        }
        
        /**
         * Two operands cannot produce a joined row if any single key has non-overlapping
         * constraints; both lists must hold one entry per key in the same order.
         */
        private boolean areJoinDisjoint( List myKeysConstraints, List alterKeysConstraints){
            for( int i=0; i < myKeysConstraints.size(); i++){
                List myDisjList = (List)myKeysConstraints.get(i);
                List alterDisjList = (List)alterKeysConstraints.get(i);
                if (areContradictary(myDisjList,alterDisjList)){
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Reports a contradiction only when both sides have constraints with extractable intervals
         * whose intersection is empty; any missing information counts as a possible overlap, so
         * the pair stays joined.
         */
        private  boolean areContradictary( List myDisj, List otherDisj ){
            if (myDisj == null || otherDisj == null || otherDisj.size() == 0 || myDisj.size() == 0){
                return false;
            }

            Intervals myIntervals= computeIntervalsFromConj(myDisj);
            Intervals otherIntervals= computeIntervalsFromConj(otherDisj);

            if (myIntervals == null || otherIntervals == null){
                return false;
            }

            // myIntervals was built inside this call, so modifying it in place only affects this
            // comparison.
            myIntervals.intersect(otherIntervals);

            return myIntervals.isEmpty();
        }
        
        /**
         * Same intersection as the enclosing class's method: null when no disjunction yields
         * intervals, and an early return once the result is empty.
         */
        private Intervals computeIntervalsFromConj(List disjs){
            Intervals result = null;
            Iterator it = disjs.iterator();
            while(it.hasNext()){
                Disjunction disj = (Disjunction)it.next();
                Intervals dIntervals = disj.extractIntervals();
                if (dIntervals == null){
                    //TODO Perhaps we should optimize this part
//                    We cannot extract any information on the fact that
 //                   the key variable could be not part of  the result

                } else if (result == null){
                    result = dIntervals;
                } else{
                    result.intersect(dIntervals);
                    if (result.isEmpty()){
                        return result;
                    }
                }
            }

            return result;
        }
        
        /**
         * Compares every operand of this side with every operand of alter and records the pair on
         * both sides unless it is proven disjoint. The recorded position is the partner's branch
         * index, or -1 when the partner is not a union. Example: with branches L0, L1 and R0, R1
         * where only L0/R0 and L1/R1 have overlapping key intervals, L0 gets R0 and L1 gets R1.
         */
        private void distributeWith(LeafNodeDesc alter){
            for(int iJoinOp = 0; iJoinOp < joinOperands.length; iJoinOp++){
                for(int alterIJoinOp = 0; alterIJoinOp < alter.joinOperands.length; alterIJoinOp++){
                    if (areJoinDisjoint(constraints[iJoinOp], alter.constraints[alterIJoinOp]) == false){
                        addForJoin( iJoinOp, alter.isUnion() ? alterIJoinOp : -1, alter.joinOperands[alterIJoinOp]);
                        alter.addForJoin( alterIJoinOp, isUnion() ? iJoinOp : -1, joinOperands[iJoinOp]);
                    }
                }
            }
        }
        
        private void addForJoin( int pos, int subnodePos, PlanNode operand ) {
            if (distributions[pos] == null){
                distributions[pos] = new DistributionInfo();
            }
            distributions[pos].addOperand( operand, subnodePos );
        }
        
        /**
         * Each right operand may have at most one partner that counts as a transfer according to
         * countLocalSiteJoins; two or more reject the pair.
         */
        boolean isRightProfitable() throws LeSelectException{
            for(int i=0; i < joinOperands.length; i++){
                int nbTransfer = distributions[i].countLocalSiteJoins(joinOperands[i]);
                if (nbTransfer > 1){
                    return false;
                }
            }
            
            return true;
        }
        
        /**
         * Each left branch needs exactly one partner: with none, transform would build no new
         * branch for it, and with two it would build two.
         */
        boolean isLeftPushable() throws LeSelectException {
            for(int i=0; i < joinOperands.length; i++){
                int nbJoins = distributions[i].countOperands();
                if (nbJoins != 1){
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * A partner recorded in a DistributionInfo: the partner node plus its branch index in its
     * union, or -1 when the partner is a plain node.
     */
    class OperandInfo {
        PlanNode otherOperand;
        int pos = -1;
        
        public String  toString(){
            return "OPERANDINFO:" + pos;
        }
        Localization getLocalization(){
            return otherOperand.getLocalization();
        }
        
    }
    
    class DistributionInfo {
        /**
         * OperandInfo entries in the order distributeWith added them; transform builds one new
         * branch per entry.
         */
        List joinNodes = new ArrayList();
        
        public String  toString(){
            return ""+joinNodes;
        }
        
        void addOperand(PlanNode node, int pos){
            OperandInfo opI = new OperandInfo();
            opI.otherOperand = node;
            opI.pos = pos;
            joinNodes.add(opI);
        }
        
        /**
         * Counts the partners that would need a transfer to join with node. If node is on a
         * wrapper that cannot join, or is local, every partner counts; otherwise only partners on
         * a different localization count. Example: node on site S with partners on S, S and T
         * gives 1.
         */
        int countLocalSiteJoins(PlanNode node) throws LeSelectException {
            Localization locale = node.getLocalization();
            
            if (locale.getIsSite() == false){
                CapabilitiesChecker checker = new CapabilitiesChecker( locale.getWrapperCapabilities(),
                        node.getPlanTree().getCompCollation(),
                        node.getPlanTree().getSortCollation() );
                if (checker.canDoJoin() == false){
                    return joinNodes.size();
                }
            }
            if (locale.isLocal()){
                return joinNodes.size();
            }
            int res = 0;
            for (int i=0; i < joinNodes.size(); i++){
                Localization opLocale = ((OperandInfo)joinNodes.get(i)).getLocalization();
                if (opLocale.equals(locale) == false){
                    res ++;
                }
            }
            return res;
        }
        int countOperands(){
            return joinNodes.size();
        }
        
    }
             
    
    /**
     * A candidate join between a left union and a right operand, with parallel key lists; pos is
     * the left union's index in activate's union array.
     */
    class JoinInfo {
        
        int pos;
        UnionNode leftOperand;
        PlanNode rightOperand;
        List leftKeys = new ArrayList();
        List rightKeys = new ArrayList();
        
        LeafNodeDesc leftNode;
        LeafNodeDesc rightNode;
        
        public String toString(){
            StringBuffer sb = new StringBuffer();
            sb.append("<JOININFO pos = " + pos + ">\n");
            sb.append("<LEFT OPERAND>\n "+ leftOperand);
            sb.append("Keys: " + leftKeys);
            sb.append("</LEFTOPERAND>");
            sb.append("<RIGHT OPERAND>\n "+ rightOperand);
            sb.append("Keys: " + rightKeys);
            sb.append("</RIGHT OPERAND>");
            return sb.toString();
        }
        public JoinInfo(int pos, UnionNode leftOperand, PlanNode rightOperand, List leftKeys, List rightKeys) throws LeSelectException{
            this.pos         = pos;
            this.leftOperand = leftOperand;
            this.rightOperand = rightOperand;
            setKeys(true, leftKeys);
            setKeys(false, rightKeys);
        }
        
        /**
         * Replaces each closure key with the equal variable that searchEqualVariable finds among
         * this operand's output variables, so later code indexes the operand's own set variables.
         * Keys keep their order, which preserves the pairing with the other side.
         */
        private void setKeys(boolean isLeft, List keys) throws LeSelectException {
            PlanNode operand = isLeft ? leftOperand : rightOperand;
            List setKeys = isLeft ? leftKeys : rightKeys;
            List outputVariables = operand.getOutputVariables();
            for(int i=0; i < keys.size(); i++){
                PlanVariable var = (PlanVariable)keys.get(i);
                PlanVariable searchVar = var.searchEqualVariable(outputVariables);
                setKeys.add(searchVar);
            }
        }
        /**
         * False when an operand is missing or when the left union lies below the right operand.
         */
        public boolean canJoin(){
            if (leftOperand == null || rightOperand == null){
                return false;
            }
            
            if (leftOperand.isDescendentOf(rightOperand)){
                return false;
            }
            
            return true;
        }
        
        /**
         * Combines two pairs: with the same operands, the other pair's keys are appended; with the
         * same left union and right operands in an ancestor relation, the deeper right operand is
         * kept and the keys are not merged. Returns false and leaves this unchanged when neither
         * applies.
         */
        public boolean merge( JoinInfo other ){
            if (isOnSameOperands(other)){
                leftKeys.addAll(other.leftKeys);
                rightKeys.addAll(other.rightKeys);
                
                return true;
            } 
            
            if ( this.hasSameLeftOperand(other)){
                //We must merge the deepset right node
                if (rightOperand.isDescendentOf(other.rightOperand)){
                    return true;
                } else if (other.rightOperand.isDescendentOf(rightOperand)){
                    rightOperand = other.rightOperand;
                    return true;
                }
            }
            
            return false;
        }
        
        private boolean hasSameLeftOperand(Object alter){
            if (alter instanceof JoinInfo){
                return ((JoinInfo)alter).leftOperand == this.leftOperand;
            }
            return false;
        }
        
        private boolean isOnSameOperands( Object alter ){
            if (alter instanceof JoinInfo){
                // The left operands are compared by identity and the right operands with equals.
                return ((JoinInfo)alter).leftOperand == this.leftOperand && ((JoinInfo)alter).rightOperand.equals(this.rightOperand);
                
            }
            return false;
        }
        
        
        public int hashCode(){
            
           // Consistent with the identity equals below, because identical objects share both
           // operands.
           return  leftOperand.hashCode() + rightOperand.hashCode(); 
        }
        
        public boolean equals(Object obj){
            return super.equals(obj);
        }
        /**
         * Rebuilt on every call from the operands' current subnodes, so a union already
         * transformed by an earlier pair is described with its new branches.
         */
        private void  prepareNodeDescs() throws LeSelectException{
            leftNode = new LeafNodeDesc(leftOperand);
            leftNode.setJoinKeys(leftKeys);
            rightNode =  new LeafNodeDesc(rightOperand);
            rightNode.setJoinKeys(rightKeys);
        }

        boolean isProfitable() throws LeSelectException {
            // Must run before transform, which reads the leftNode.distributions filled here.
            prepareNodeDescs();
            leftNode.distributeWith(rightNode);
            return leftNode.isLeftPushable() && rightNode.isRightProfitable();
        }
        // JOIN SPEC:
        //An operand of a join, if it is a LeftOperand,
        //can be duplicated each time for row returned
        //by each 'other' operand of a join
        //A RightOperand is used, if it is avalaible
        //in all local sites that contain target LeftOperand
        //and does not require too much transfers  with other
        //LeftOperands.
        
        
        /**
         * Transform a simple or union leftUnionNode into another union leftUnionNode
         * implementing JOIN inside the unionNode
         * distribution.
         */
        UnionNode transform(UnionNode leftUnionNode, Disjunction disjForDuplicate, List equiJoins) throws LeSelectException{
            
            // Requires isProfitable to have run, because branches are built from
            // leftNode.distributions; the same union object is returned with new subnodes.
            PlanTree planTree = leftUnionNode.getPlanTree();
            PlanNode[] leftSubnodes = leftUnionNode.getSubnodes();
            
            //Compute the projections we need to do
            int nbInitialVars = leftUnionNode.getOutputVariables().size();
            
            // Right output variables used somewhere above the right operand, without duplicates
            // and in output order; each becomes an extra output column of every new branch.
            List neededProjections = new ArrayList();
            List rightUsedVariables = rightOperand.getParentChainUsedVariables();
            List rightOutputVars = rightOperand.getOutputVariables();
            
            Iterator it = rightOutputVars.iterator(); 
            while(it.hasNext()){
                PlanVariable var = (PlanVariable)it.next();
                if (rightUsedVariables.contains(var)){
                    if (!neededProjections.contains(var)){
                        neededProjections.add(var);
                    }
                }
            }
            
            //The set of subnodes constructed from leftSubnodes
            //and rightOperands
            List newLeftSubnodes = new ArrayList();
            // One new branch per recorded partner of each left branch; with the single partner
            // that isLeftPushable requires, the branch count stays the same.
            for(int iLeft = 0; iLeft < leftSubnodes.length; iLeft++){
                List joinNodes = leftNode.distributions[iLeft].joinNodes;
                for( int i=0; i < joinNodes.size(); i++){
                    PlanNode newSubnode = constructJoinSubnode(leftSubnodes[iLeft],
                            leftUnionNode, 
                            iLeft,
                            (OperandInfo)joinNodes.get(i),
                            leftKeys,
                            rightKeys,
                            disjForDuplicate,
                            equiJoins,
                            neededProjections);
                    newLeftSubnodes.add(newSubnode);
                }
            }
            
            //Orphanize  leftUnionNodes
            leftUnionNode.makeOrphan();
            PlanNode[] newSubNodes = (PlanNode[])newLeftSubnodes.toArray(new PlanNode[0]); 
            if (TraceLog.S.wouldTrace()){
                TraceLog.S("SUBNODES"+newSubNodes.length);
                for (int i= 0; i < newSubNodes.length; i++){
                    TraceLog.S("SUBNODE " +i+": "+newSubNodes[i]);
                }
            }
            
            //Attach them to leftUnion
            if (newSubNodes.length == 0){
                // The union has already been detached, and without any new branch the caller
                // receives null instead.
                return null;
            }
            leftUnionNode.setSubnodes(newSubNodes);
            // The union's outputs now end with one set variable per needed projection, after the
            // nbInitialVars original ones, because constructJoinSubnode projects left variables
            // first and right ones after; each new set variable is declared equivalent to the
            // right variable it carries.
            List newSetVariables = leftUnionNode.getOutputVariables();
            for(int i=0; i < neededProjections.size(); i++){
                PlanSetVariable newVar = (PlanSetVariable)newSetVariables.get(nbInitialVars+i);
                PlanVariable oldVar = (PlanVariable)neededProjections.get(i);
                planTree.addEquivalency(newVar, oldVar);
            }

            return leftUnionNode;
            
        }

        
        /**
         * Builds one branch of the rewritten union: the left branch, with the pipe nodes above its
         * keys lifted off, is joined with a clone of the partner. The lifted nodes and the new key
         * equalities go back on top, and a projection of this branch's union variables followed by
         * the needed right variables closes it.
         */
        private PlanNode constructJoinSubnode(PlanNode leftSubnode, 
                UnionNode leftUnion, 
                int subnodePos, 
                OperandInfo rightOperand, 
                List leftKeys, 
                List rightKeys, 
                Disjunction disjunctionToDuplicate, 
                List equiJoins,
                List neededProjections) throws LeSelectException{
            
            
            
            //Compute the list of variables out of leftSubodes corresponding to join pos that
            //have generated the leftOperand ; they will be used in project
            List unionOutputVars = leftUnion.getOutputVariables();
            
            List usedVars = new ArrayList();
            
            
            // usedVars takes this branch's variable from every union output in order, matching the
            // union's existing columns.
            for(int i=0; i<unionOutputVars.size(); i++){
                PlanSetVariable setVar = (PlanSetVariable)unionOutputVars.get(i);
                usedVars.add(setVar.getVariables()[subnodePos]);
            }
            
            //Get the planTree
            PlanTree planTree = leftSubnode.getPlanTree();
            
            //Compute the list of needed variables ou of right subnodes
            List usedRightVars = new ArrayList();
            int posRight = rightOperand.pos;
            // A plain right operand supplies neededProjections directly, while a union partner
            // supplies each one's variable at its branch index.
            if (posRight < 0){
                usedRightVars.addAll(neededProjections);
            } else {
                for(int i=0; i < neededProjections.size(); i++){
                    PlanSetVariable setVar = (PlanSetVariable)neededProjections.get(i);
                    usedRightVars.add(setVar.getVariables()[posRight]);
                }
            }
            
            //Push over projs
            PlanNode pushOver = leftSubnode;
            // Only one projection directly under the branch is skipped here; getDeepestPushNode
            // handles the deeper ones.
            if (pushOver instanceof ProjectionNode){
                pushOver = pushOver.getSubnodes()[0];
            }
            List subLeftKeys = new ArrayList();
            for(int i = 0; i < leftKeys.size(); i++){
                PlanSetVariable setVar = (PlanSetVariable)leftKeys.get(i); 
                subLeftKeys.add(setVar.getVariables()[subnodePos]);
            }
            
            List subRightKeys = new ArrayList();
            
            if (posRight < 0){
                for(int i=0; i < rightKeys.size(); i++){
                    subRightKeys.add((PlanVariable)rightKeys.get(i));
                }
                
            } else {
                for(int i=0; i < rightKeys.size(); i++){
                    PlanSetVariable setVar = (PlanSetVariable)rightKeys.get(i);
                    subRightKeys.add(setVar.getVariables()[rightOperand.pos]);
                }
            }
            
            //Add equiJoins
            //Check if join is not already given in equijoins
            List newDisjs = new ArrayList();
            // One equality per key pair, skipped when a filter equi-join already contains both set
            // variables. The template is copied, and all its variables are replaced by this
            // branch's left key and the partner's right key.
            for( int i=0; i < leftKeys.size(); i++){
                PlanSetVariable setLVar = (PlanSetVariable)leftKeys.get(i);
                // Typed as PlanVariable because a plain right operand has plain keys.
                PlanVariable setRVar = (PlanVariable)rightKeys.get(i);
                if (isInUpperTree(equiJoins, setLVar, setRVar) == false){                    
                    Disjunction newDisjunction  = disjunctionToDuplicate.duplicate();
                    List oldVars = new ArrayList();
                    List newVars = new ArrayList(2);
                    oldVars.addAll(newDisjunction.getVariables());
                    newVars.add((PlanVariable)subLeftKeys.get(i));
                    newVars.add((PlanVariable)subRightKeys.get(i));
                    if (TraceLog.S.wouldTrace()){
                        TraceLog.S("Replacing DDV "+oldVars+" by "+newVars);
                    }
                    newDisjunction.replaceVariables(oldVars, newVars);
                    newDisjs.add( newDisjunction );            
                }
            }
            
            List filters = new ArrayList();
            List evaluations = new ArrayList();
            List bindJoins = new ArrayList();
            //The right operand is cloned for each left subnode
            Localization rightLocale = rightOperand.otherOperand.getLocalization();
            
            // Lifts off filters, evaluations and bind joins that do not produce a left key, so the
            // new join sits as low as possible; the lifted nodes come back in deepest-first lists.
            pushOver = getDeepestPushNode(pushOver, subLeftKeys, rightLocale, evaluations, bindJoins, filters);
            pushOver.makeOrphan();
            NLJoinNode joinNode = planTree.createNLJoinNode();
            joinNode.setLeftSubnode( pushOver);
            // Each branch gets its own clone of the partner, so branches share no partner node;
            // projections on top of the clone are stripped.
            PlanNode rightSubnode = (PlanNode)rightOperand.otherOperand.clone();
            while (rightSubnode instanceof ProjectionNode){
                rightSubnode = ((PipeNode)rightSubnode).getSubnode();
            }
            joinNode.setRightSubnode(rightSubnode);
            // The join takes its inputs' localization only when both sides share it and either it
            // is a site or the wrapper can execute this join; otherwise the join keeps its default
            // localization.
            if (rightSubnode.getLocalization().equals(pushOver.getLocalization())){
                Localization locale = rightSubnode.getLocalization();
                if (locale.getIsSite()){
                    //All local operands can be modified !
                    joinNode.setLocalization(pushOver.getLocalization());
                } else {
                    CapabilitiesChecker checker = new CapabilitiesChecker( locale.getWrapperCapabilities(),
                            joinNode.getPlanTree().getCompCollation(),
                            joinNode.getPlanTree().getSortCollation() );
                    if (checker.canDoJoin(joinNode)) {
                        joinNode.setLocalization( pushOver.getLocalization() );
                    }
                }
            }
            pushOver = joinNode;
            // Lifted nodes are stacked back above the join in their original order, and the
            // duplicated key equalities then go into the topmost filter or into a new one.
            pushOver = addBJs( pushOver, bindJoins );
            pushOver = addEvals( pushOver, evaluations );
            pushOver = addFilters( pushOver, filters );
            pushOver = addDisjunctions( pushOver, newDisjs );
            
            Vector newProjVars = new Vector();
            newProjVars.addAll(usedVars);
            newProjVars.addAll(usedRightVars);
            
            // This column order defines the union's outputs: left variables first, then right
            // ones, which transform relies on to pair new set variables with neededProjections.
            ProjectionNode projectNode = planTree.createProjectionNode( newProjVars);

            projectNode.setSubnode( pushOver );

            pushOver.getLocalization();
            
            return projectNode;
        }
        
        /**
         * True when a single disjunction references both variables, checked with List.contains on
         * its variable list.
         */
        private boolean isInUpperTree( List upperEquiJoins, PlanVariable lVar, PlanVariable rVar ){
            for(int i=0; i < upperEquiJoins.size(); i++){
                Disjunction disj = (Disjunction)upperEquiJoins.get(i);
                List variables = disj.getVariables();
                if (variables.contains(lVar) && variables.contains(rVar)){
                    return true;
                }
            }
            
            return false;
        }
        
        
        
        /**
         * Walks the same three phases as getRootJoinTree but stops at the first evaluation that
         * computes a left key, or the first bind join whose left input lacks a left key, so the
         * keys exist below the new join. The node where the walk stops becomes the push point and
         * stays in place with its subtree.
         */
        private PlanNode getDeepestPushNode(PlanNode aPlanNode, List subLeftKeys, Localization rightLocale, List evaluations, List bindJoins, List filters ) throws LeSelectException{
            PlanNode node = aPlanNode;
            while (node instanceof FilterNode || node instanceof ProjectionNode){
                if (node instanceof FilterNode){
                    filters.add(0, node);
                }
               node = ((PipeNode)node).getSubnode();
            }
            
            while (node instanceof EvaluationNode || node instanceof ProjectionNode){
                if (node instanceof EvaluationNode){
                    
                    PlanVariable var = ((EvaluationNode)node).getVariable();
                    // An evaluation that produces a key must stay below the join, so the walk
                    // stops here.
                    if (subLeftKeys.contains(var)){
                        return node;
                    }
                    
                    evaluations.add(0, node);
                }
                node = ((PipeNode)node).getSubnode();
            }
            
            while (node instanceof BindJoinNode || node instanceof ProjectionNode){
                if (node instanceof BindJoinNode){
                    PlanNode leftNode = ((BindJoinNode)node).getLeftSubnode();
                    List leftOutputVars = leftNode.getOutputVariables();
                    
                    // A single missing key is enough to stop at this bind join.
                    for(int i=0; i < subLeftKeys.size(); i++){
                        
                        PlanVariable var = ((PlanVariable)subLeftKeys.get(i));
                        if (!leftOutputVars.contains(var)){
                            return node;
                        }
                    }
                    bindJoins.add(0, node);
                }
                node = node.getSubnodes()[0];
            }
            
            return node;
        }

        private DistributeJoinsOverUnions getOuterType() {
            return DistributeJoinsOverUnions.this;
        }
    }
            
      
    
}

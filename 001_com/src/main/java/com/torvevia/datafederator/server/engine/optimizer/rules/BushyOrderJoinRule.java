package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** 
 * This rule is dedicated to optimize N-ary join tree linked together with NLJoin and filtered by N-ary disjunctions.
 * The idea implemented is a greedy well fit between Query Optimization by Profitability (associated with some 
 * statistics we have on each filtered operand) and Star Schema join ordering too. In a first stage it tries to
 * remove all the single operand filter (OF) and path operand filters (POF). Then it evaluates each subtree already pushed 
 * and each remaining operand with pairs and tries to select the join pair which has the maximal "Reduction factor".
 * To compute a Reduction factor for a Pair it consideres that for each remaining disjunction:
 * - If this disjunction apply on a single Operand he is associated with his subtree    
 * - If this disjunction applies on two different operands:
 *                     If it is the first time we applies this disjunction on both of them
 *                     : create a pair P and instantiate the disjunction (and this is clearly not a PDF, POF)
 *                     else: we add the disjunction to the disjunction list of this pair
 *  - if a disjunction applies on N operands (N >2) (clearly this is a PDF) => we push his and
 *  this disjunction is pushed on a new subtree as soon as possible
 * The the most profitable pair is selected according to the math rules set for its subtrees and its disjunctions.
 * 
 */
public class BushyOrderJoinRule extends PsjRule implements InferencePlanRule { 

	
    private static double impactOnReductionFactorWhenInequality= 0.1;
	
    private static double impactOnReductionFactorWhenEquality = 0.9;
    
    private static double weightForEquality = 10;
    
    private static double inpactOfReducationFactorWhenAddFilter= 0.3; 
    /**
     * @return the name of the rule
     */
    public String getName() {
        return "BushyOrderJoinRule";
    }
    
    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.rules.PsjRule#doesFilter(PlanNode)
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        InferenceCookie theResult = null;
        boolean isActive = aPlanNode.getPlanTree().getOptimizerParameters().getProfitabilityBasedJoinOrdering();
        if (isActive && aPlanNode instanceof FilterNode) {
            Localization locale = aPlanNode.getLocalization();
            // Only local
            if (locale.getIsSite()) {
                theResult = new BushyOrderJoinRuleCookie();
            }
        }
        return theResult;
    }

    /**
     * 
     *  BUSHY JOIN ALGO
     *  
     *  Step0: ((NON JOIN PRED -> pushed on top))
     *  Step1:   Extract each operand: each subtree (= EvalOnVar,FilterOnVar)
     *  Step2:   Computes (for each unpushed disjunction) it operands on which it depend: operandRefs & evalRefs & constantEvalRefs
     *  Step3:   (Copy the doneList if global predicate OK)
     *  Setp4:   Repeat Step5 and Step6 until temp1 not empty
     *  Step5:     compute temp1= the list of all simple filter and not pushed  
     *  Step6:     pushes on operands all the filters in temp operands
     *  Step7:   compute the join matrix ( for each pair, the list of associated disjunctions)
     *  Step8:   pushes the most profitable join
     *  repeats step 5,6 , 7, 8 until nothing to do any more
     * From now: a basic rule: NLJ more than two inputs, as soon as we have evaluate their dependencies we can compose them.
     * @param aPlanNode
     * @param aCookie
     * @return input tree, but now well ordered using profitability
     * @throws LeSelectException
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {

        FilterNode theFilterNode = (FilterNode) aPlanNode;
        Localization locale = theFilterNode.getLocalization();
        List nlJoins = new ArrayList();
        List operands = new ArrayList();
        List disjunctions = new ArrayList();
        List evaluations = new ArrayList();
        
        // ------------------------------------------------------------------
        // STEP 0
        // ------------------------------------------------------------------
        //  ->extract global predicate (on remote tree)
        getPSJOperands(locale, theFilterNode, nlJoins,operands,evaluations, disjunctions);
        
        
        
        // At least one NLJoin is needed, otherwise there is no join order to choose and the rule
        // does not apply.
        if (nlJoins.size() < 1) {
            TraceLog.S("Not enough NLJoins found");            
            return null;
        }
        // The list of disjunctions controlled: 
        // if this list is empty and if there are more than two operand rules => we could not optimize anything
        // the idea here is to put all the non push enable disjunction (so all the global predicate) 
        // on top of the tree ( putting them in done)
        List disjInfos= new ArrayList(disjunctions.size());
        
        // Must run before the DisjunctionInfo loop so the added disjunctions also get ids and
        // references.
        addTCDisjunctions(disjunctions, aPlanNode.getPlanTree());
                
        // store each operand output var!
        List operandsOutputVars= new ArrayList(operands.size());
        for(int i=0; i<operands.size(); i++){
            operandsOutputVars.add(((PlanNode) operands.get(i)).getOutputVariables());
        }
        
        // All the eval that just access a constant(comes from meta) are considered as constant predicate
        Set constantEvaluationsIds= extractConstantEvaluations(evaluations);
                
        // ------------------------------------------------------------------
        // STEP 1
        // ALGO OF BUSHY JOIN 
        // ------------------------------------------------------------------
        // compute DisjunctionInfo and SubTreeInfo 
        // each DisjunctionInfo will record each operand Refs through subTrees
        // but subTrees will be only pushed when selected during Join matrix iterations!
        for(int i=0; i<disjunctions.size(); i++){
            disjInfos.add( new DisjunctionInfo(i,(Disjunction) disjunctions.get(i), operandsOutputVars,  
                    evaluations, constantEvaluationsIds, this));
        }
 
     
        // STEP 0
        // IN THIS ALGO WE ASSUME THAT VARIABLES"/EVALS ARE ALL PUSHDOWN
        // IF NOT THEY COME OTHER RULE!
             
        // take TC and Global predicate aside!
        List disjToPutOnTop= new ArrayList();
        for( Iterator it= disjInfos.iterator(); it.hasNext(); ){
            DisjunctionInfo disjI= (DisjunctionInfo) it.next();
            // A disjunction that touches no operand output (only constants or unresolved
            // variables) cannot be placed on a subtree and goes into the filter on top.
            if(disjI.operandRefs.size()==0){
                it.remove();
                disjToPutOnTop.add(disjI.disj);
            }
        }
        
        
        List subTreeInfos= new ArrayList(operands.size());
        // Each subtree starts with one operand, and list index equals operand id; merges later
        // break that equality, which is why references are refreshed every round.
        for(int i=0; i<operands.size(); i++){
            subTreeInfos.add(new SubTreeInfo((PlanNode) operands.get(i),i, (List) operandsOutputVars.get(i)));
        }
        
        // ------------------------------------------------------------------
        // STEP 2
        // Start root loop on all the disjunction but skipping those already pushed
        // ------------------------------------------------------------------
        while (hasOneDisjunctionNotPushed(disjInfos)) {
            // first refresh all the unpushed disjunction on current subTree
            refreshSubTreeReferencesInDisj(disjInfos, subTreeInfos);   
            
            // Find the disjunction candidate (the ones on which to push)
            List candidateDisjs= getCandidateDisjunctions(disjInfos);
            
            // An empty list still reaches get(0) below and throws; hasOneDisjunctionNotPushed
            // guarantees one unpushed disjunction, so this should not be empty.
            if( candidateDisjs.size()==0 ){
                TraceLog.Warning( "BUSHY ORDER: Cannot find candidate");
            }
            
            
            
            DisjunctionInfo disjI= (DisjunctionInfo) candidateDisjs.get(0);
            // All candidates share the minimal subtree count, so the first one decides which kind
            // of push handles the whole list.
            if(disjI.getNbSubTreeRefs()==1){
                pushSingleOperandDisjunctions(candidateDisjs, subTreeInfos, evaluations, locale);
            }else if(disjI.getNbSubTreeRefs()==2){
                pushMostProfitableJoin(candidateDisjs, subTreeInfos, evaluations, locale);
            }
            else{
                // Only this one disjunction is pushed; the other candidates with the same count
                // wait for the next round.
                pushDisjunctionOnMoreThanTwoOperand(disjI, subTreeInfos, evaluations, locale);
            }
        }
       

        PlanNode result= null;
        // create a table to store all the tables that have been pushed
        Set pushedEvaluations= new TreeSet();
        for(int i=0; i<subTreeInfos.size(); i++){
            SubTreeInfo subTreeInfo= (SubTreeInfo) subTreeInfos.get(i);
                  
            pushedEvaluations.addAll(subTreeInfo.evaluationsRefs);
        }
        
        // Put everything together, disjunction on top
        // iterates all and set evaluation which are in used if they haven't been pushed
        List remainingEvals= new ArrayList();
        for(int i=0; i<evaluations.size(); i++){
            EvaluationNode evalNode= (EvaluationNode) evaluations.get(i);
            // pushedEvaluations holds Integer indexes, so the lookup also boxes the index.
            if( ! pushedEvaluations.contains(new Integer(i))){
                remainingEvals.add(evalNode);
            }
        }
        
        
       // subTreeInfos must not be empty here; constructNLJTree reads element 0 without a check.
       result= constructNLJTree(subTreeInfos, remainingEvals, disjToPutOnTop, locale);
       // no need to test if n-ary is applicable on this node here because
        // no more involved rule
        result.markApplied(this);
        return new PlanNode[] {result};
    }

 
    /**
     * Collection all the disjunction affecting evaluation variable
     * having this variable on top: this variable is then treated as
     * a operand in our algorithm
     * 
     * @param evaluations: list of all the evaluations node from the tree
     * @return set of evaluations Id (logical operand!)
     */
    Set extractConstantEvaluations(List evaluations) {
        List constantEvalVariables= new ArrayList();
        Set constantEvalNodesIds= new TreeSet();
        
        // Goes from the last eval to the first, so an eval whose inputs are all earlier-found
        // constant vars is also constant. An eval with no used variables is constant, since the
        // inner loop never clears the flag.
        for(int i= evaluations.size()-1; i>=0; i--){
            EvaluationNode evalNode=  (EvaluationNode) evaluations.get(i);
            List inputVars= evalNode.getUsedVariables();
            boolean appliesOnConstant=true;
            for(int j= 0; j<inputVars.size(); j++){
                PlanVariable var= (PlanVariable) inputVars.get(j);
                if(!constantEvalVariables.contains(var)){
                    appliesOnConstant= false;
                    break;
                }                
            }
            if(appliesOnConstant){
                // Records the variable so later evals built only on it are also treated as
                // constant.
                constantEvalVariables.add(evalNode.getVariable());
                constantEvalNodesIds.add(new Integer(i));
            }
        }
        return constantEvalNodesIds;
    }


    /**
     * 
     * also TC in the computation
     * @param disjunctions
     */
    private void addTCDisjunctions(List disjunctions, PlanTree planTree) throws LeSelectException{
        
        // Also TC disjunctions
        FilterNode fakeFilter= planTree.createFilterNode((Disjunction) disjunctions.get(0));
        for(int i=1; i<disjunctions.size(); i++){
            fakeFilter.addDisjunction((Disjunction) disjunctions.get(i));
        }

        // Appends the derived (transitive closure) selections to the same list, so their ids
        // follow the original disjunctions.
        disjunctions.addAll(fakeFilter.getExtendedSelections());
        
    }
    /**
     * Constructs a NLJ left deep tree upon subtrees, and then push 
     * evaluations and disjunctions on top!
     * @param subTreeInfos
     * @param evaluations
     * @param disjToPushOnTop
     * @param locale
     * @return
     * @throws LeSelectException
     */
    private PlanNode constructNLJTree(List subTreeInfos, List evaluations, 
            List disjToPushOnTop, Localization locale) throws LeSelectException {
        PlanNode result = ((SubTreeInfo) subTreeInfos.get(0)).subTree;
                    
        PlanTree planTree = result.getPlanTree();

        for (int i = 1; i < subTreeInfos.size(); i++) {
            PlanNode rightSubnode = ((SubTreeInfo) subTreeInfos.get(i)).subTree;
            NLJoinNode nlJoin = planTree.createNLJoinNode();
            nlJoin.setIthSubnode(result, 0);
            nlJoin.setIthSubnode(rightSubnode, 1);
            nlJoin.setLocalization(locale);
            result = nlJoin;
        }
        if (evaluations == null) {
            return result;
        }        
        // evaluations need to be pushed down in the order!
        for (int i = evaluations.size() - 1; i >= 0; i--) {
            EvaluationNode evalNode = (EvaluationNode) evaluations.get(i);
            evalNode.makeOrphan();
            evalNode.setSubnode(result);
            result = evalNode;
        }
        
        if(disjToPushOnTop.size()>0){
            FilterNode filterNode= null;
            Disjunction disj= (Disjunction) disjToPushOnTop.get(0);
            // Top filters go into an existing filter node when the result already is one, to avoid
            // a second filter node.
            if(result instanceof FilterNode){
                filterNode= (FilterNode) result;
                filterNode.addDisjunction(disj);
            }
            else{
                filterNode= planTree.createFilterNode(disj);
                filterNode.setSubnode(result);
                result= filterNode;
            }
            
            // store recursively the othres
            for (int i = 1; i < disjToPushOnTop.size(); i++) {
                filterNode.addDisjunction((Disjunction) disjToPushOnTop.get(i));
            }
        }
            
        return result;
    }

    
    /**
     * Subtree indexes change after each merge, so unpushed disjunctions must recompute their
     * subtree refs before a candidate is chosen.
     */
    private void refreshSubTreeReferencesInDisj(List disjInfos, List subTreeInfos) {
        for(int i=0; i<disjInfos.size(); i++){
            DisjunctionInfo disjI=  (DisjunctionInfo) disjInfos.get(i);            
            if( !disjI.isPushed()){
                disjI.refreshSubTreeReferences(subTreeInfos);
            }
        }
    }
    

    /**
     * push the most profitable join dearched in candidateDisjs
     * @param candidateDisjs
     * @param subTreeInfos
     * @param allEvaluations
     * @param locale
     * @throws LeSelectException
     */
    private void pushMostProfitableJoin(List candidateDisjs, List subTreeInfos, List allEvaluations, Localization locale) throws LeSelectException {
        // select the pair of subtrees which give the best reduction factor
        Pair selectedPair= chooseSubtreesPair(candidateDisjs, subTreeInfos, allEvaluations);
        
        List toRemove= selectedPair.getSubTreeRefs();
        // Built before removeSubTrees, because the pair still holds the old indexes into
        // subTreeInfos.
        SubTreeInfo newSubTreeInfo= new SubTreeInfo(selectedPair, subTreeInfos, allEvaluations, locale);
        
        // remove old subTrrees and add the new one -> so they now are part of the newSubTree operandsRefs
        removeSubTrees(subTreeInfos, toRemove);
        
        markAsPushed(selectedPair.getDisjunctionInfos());  
       
        
        // The merged subtree goes to the front, so the new join is the left base when
        // constructNLJTree builds the left-deep tree.
        subTreeInfos.add(0, newSubTreeInfo);
    }

    
    private void pushSingleOperandDisjunctions(List candidates, List subTreeInfos, List evaluations,  Localization locale) throws LeSelectException{
        
        // don't care if d1 affects s1 and d2 affects the same s: apply both to this subtree
        for(int i=0; i<candidates.size(); i++){
           DisjunctionInfo disjI=  (DisjunctionInfo) candidates.get(i);
           // Candidates here all reference exactly one subtree, so the first ref is the only one.
           Integer indexSubTree=  (Integer) disjI.getSubTreeRefs().iterator().next();
           // List.get(Integer) unboxes to get(int), since List has no get(Object).
           SubTreeInfo subtree= (SubTreeInfo) subTreeInfos.get(indexSubTree); 
           subtree.addFilter(disjI, evaluations, locale);
           disjI.setPushed(true);
        }
    }
    /**
     * @param disjI
     * @param allSubTreeInfos
     * @param allEvaluations
     * @param locale 
     * @throws LeSelectException 
     */
    private void pushDisjunctionOnMoreThanTwoOperand(DisjunctionInfo disjI, List allSubTreeInfos, List allEvaluations, Localization locale) throws LeSelectException {
       
        // very trival least bush otpimisation strategy 
        Iterator it= disjI.getSubTreeRefs().iterator();
        List toMerge= new ArrayList();
                
        while(it.hasNext()){
            Integer indexSubTree= (Integer) it.next();
            toMerge.add(indexSubTree);
        }       
        // disjInfo factsthe merge of all these subtrees
        SubTreeInfo newSubTree= new SubTreeInfo(disjI, allSubTreeInfos, allEvaluations, locale);
        removeSubTrees(allSubTreeInfos,toMerge);
        // Appended at the end, unlike a pair merge which goes to the front.
        allSubTreeInfos.add(newSubTree);
        disjI.setPushed( true);
    }
   

    /**
     * deletes the provided subtrees from the list
     * @param allsubTrees
     * @param toRemoveIndexes
     */
    private void removeSubTrees(List allsubTrees, List toRemoveIndexes) {
        
        // Indexes are removed from highest to lowest so earlier removals don't shift the ones
        // still to remove; sorting changes the caller's list order.
        Collections.sort(toRemoveIndexes);
        for(int i= toRemoveIndexes.size()-1; i>=0; i--){
           allsubTrees.remove(((Integer) toRemoveIndexes.get(i)).intValue()); 
        }
    }

    /**
     *  marks the given disjunction as pushed
     * @param disjunctionInfos
     */
    private void markAsPushed(List disjunctionInfos) {
        for(int i=0; i<disjunctionInfos.size(); i++){
            DisjunctionInfo disjI= (DisjunctionInfo) disjunctionInfos.get(i);
            disjI.setPushed( true);
        }
    }


    /**
     * gets the lesser ref list of not pushed disjunctions
     * @param disjInfos
     * @return
     */
    List getCandidateDisjunctions(List disjInfos) {
        // Collects the unpushed disjunctions with the fewest subtree refs; entries are added at
        // the front, so after a lower minimum the first lastPos entries are exactly the new
        // minimum group.
        List minRefsFirst= new ArrayList();
        int min= -1;
        int lastPos=0;
        for(int i=0; i<disjInfos.size(); i++){
            DisjunctionInfo disjI=  (DisjunctionInfo) disjInfos.get(i);
            if(!disjI.isPushed()){
                int nbRefs= disjI.getNbSubTreeRefs();
                if( min==-1){
                    min= nbRefs;
                    minRefsFirst.add(0, disjI);
                    lastPos=1;
                }
                else if( nbRefs== min){
                    minRefsFirst.add( 0, disjI);
                    lastPos++;                    
                }
                else if( nbRefs < min){
                    // A new minimum resets lastPos to 1; the older, larger-count entries are left
                    // behind the prefix and are not copied.
                    minRefsFirst.add(0, disjI);
                    min= nbRefs;
                    lastPos=1;
                }               
            }
        }
     
        // Order is the reverse of disjInfos order, so candidates appear latest-first.
        List result= new ArrayList();
        for(int i=0; i<lastPos; i++){
            result.add(minRefsFirst.get(i));
        }
                
        return result;
    }

    
    /**
     * Creates a matrix of pair and for each pair consider all the disjunctions which are
     * relevant. Then choose the profitable one among all of them.
     * Exception: If a matrix has no pair (all others contain just one disjunction).
     * @param candidateDisjs is all the possible disjunction which has the same minimum number of refs (2).
     *  
     * @param allSubtrees
     * @return the pair with the most profitable disjunctions
     * @throws LeSelectException
     */
    private Pair chooseSubtreesPair(List candidateDisjs, List allSubtrees, List allEvaluations) throws LeSelectException {      
        HashMap pairs= new HashMap();
        
        for(int i=0; i<candidateDisjs.size(); i++){
            DisjunctionInfo disjI= (DisjunctionInfo) candidateDisjs.get(i);  
            List referencedSubTrees= disjI.getSubTreeRefs();
            // Only two-subtree disjunctions make pairs; the map merges disjunctions on the same
            // unordered subtree pair through Pair.equals/hashCode.
            if( disjI.getNbSubTreeRefs()==2 ){                
                // The reduction factors are computed here, before any disjunction is added, so
                // equalityDisjInfos is still empty and the inequality factor is always used.
                Pair pair= new Pair(referencedSubTrees, allSubtrees);
                
                Pair entry= (Pair) pairs.get( pair);
                if( entry==null){
                    entry= pair;
                    pairs.put( pair, pair);
                }
                entry.addDisjunction(disjI, allSubtrees,allEvaluations); 
            }               
        }
        
       
        // get the first in the pair by reduction factor for which it exists at least one equality
        // else get the lesser by the sum
        Set entries= pairs.entrySet(); 
        Iterator it= entries.iterator();
        Pair smallest= null;
        while(it.hasNext()){
            Pair current= (Pair) ((Map.Entry)it.next()).getValue();
            if( smallest== null){
                smallest= current;//pair
                continue;
            }                
            // compareTo ranks a pair with an equi-join first, then the higher
            // globalReductionFactor; on a tie the first pair in HashMap order stays.
            if(smallest.compareTo(current)> 0){
                smallest= current;
            }
        }          
        // Returns null if no candidate references exactly two subtrees.
        return smallest;
    }
   
    
    /**
     * An unordered pair of subtree indexes with the disjunctions joining them; the indexes are
     * only valid until the subtree list changes.
     */
    private class Pair implements Comparable{
        SubTreeInfo leftST;
        int leftIndex;
        SubTreeInfo rightST;
        int rightIndex;
        List equalityDisjInfos= new ArrayList();
        List otherDisjInfos= new ArrayList();
        double nbEqualityFilters= 0.0;
        double nbOtherReductionFactors= 0.0;
        double globalReductionFactor= 0.0;
        
        public String toString() {
            StringBuffer sb= new StringBuffer();
            sb.append("PAIR:");
            sb.append("\n LEFT ST: "+leftST);
            sb.append("\n RIGHT ST: "+rightST);
            return sb.toString();
            
        }
        /**
         * referenceSubtrees needs at least two entries; only the first two are used.
         */
        Pair( List referenceSubtrees, List allsubTrees){
            Iterator it= referenceSubtrees.iterator();
            leftIndex= ((Integer) it.next()).intValue();
            rightIndex= ((Integer) it.next()).intValue();
            leftST=  (SubTreeInfo) allsubTrees.get(leftIndex);
            rightST=  (SubTreeInfo) allsubTrees.get(rightIndex);
            computeReductionFactors();              
        }
        
        
        List getDisjunctionInfos(){
            List result= new ArrayList();
            result.addAll(equalityDisjInfos);
            result.addAll(otherDisjInfos);
            return result;            
        }
        
        void addDisjunction( DisjunctionInfo disjI, List allSubTrees, List evaluations) throws LeSelectException{   
                        
            
            if(     disjI.isEquiJoin(allSubTrees, evaluations)){
                 equalityDisjInfos.add( disjI);
            }
            else{
                otherDisjInfos.add( disjI);
            }
        }

        List getSubTreeRefs() {
            List res= new ArrayList();                        
            res.add(new Integer(leftIndex));
            res.add( new Integer(rightIndex));
            return res;
        }
        
        public boolean equals(Object other){
            if( !(other instanceof Pair)){
                return false;
            }
            Pair otherP= (Pair) other;
            return (( leftIndex==otherP.leftIndex && rightIndex==otherP.rightIndex) ||
             (leftIndex==otherP.rightIndex && rightIndex==otherP.leftIndex));                
        }
        
        public int hashCode() {
           // Symmetric in the two indexes, so (a,b) and (b,a) hash the same, as equals requires;
           // e.g. indexes 1 and 3 give 2*4=8.
           return (leftIndex+1)* (rightIndex+1);
        }

        /**
         * Takes the smaller of each side's counts, then scales it; e.g. counts 2 and 1 with
         * inequality give 1*0.1=0.1 equality and 10*0.1+other overall.
         */
        private void computeReductionFactors(){
            
            nbEqualityFilters= leftST.nbEqualityFilters;
            if( rightST.nbEqualityFilters< nbEqualityFilters){
                nbEqualityFilters= rightST.nbEqualityFilters;
            }
            
            nbOtherReductionFactors= leftST.nbOtherReductionFactors;
            if( rightST.nbOtherReductionFactors< nbOtherReductionFactors){
                nbOtherReductionFactors= rightST.nbOtherReductionFactors;
            }
            
            // impact reduction factor on computations
            if(equalityDisjInfos!=null && equalityDisjInfos.size()!=0){
                nbEqualityFilters*=impactOnReductionFactorWhenEquality;
                nbOtherReductionFactors*= impactOnReductionFactorWhenEquality;
            }else{
                nbEqualityFilters*=impactOnReductionFactorWhenInequality;
                nbOtherReductionFactors*= impactOnReductionFactorWhenInequality;
            }            
            // Equality filters weigh ten times more than other reduction factors.
            globalReductionFactor= weightForEquality*nbEqualityFilters+ nbOtherReductionFactors;
        }
        
        private boolean hasEquiJoin(){
            return equalityDisjInfos.size()>0;
        }
       
        
        /**
         * Sorts in descending order of benefit, so the smallest by compareTo is the most
         * profitable pair.
         */
        public int compareTo(Object arg0) {
            Pair other= (Pair) arg0;
            
            if(hasEquiJoin() && !other.hasEquiJoin()){
               return -1;
            }
            if( !hasEquiJoin() && other.hasEquiJoin()){
                return 1;
            }
            
            double thisReductionFactor= globalReductionFactor;
            
            double otherReductionFactor= other.globalReductionFactor;
            
            if(thisReductionFactor> otherReductionFactor){
                return -1;
            }
            if( thisReductionFactor< otherReductionFactor){
                return 1;
            }
            return 0;
        }
              
        
    }
    
    /**
     * @return true if there's is a non pushed disjunction
     */
    private boolean hasOneDisjunctionNotPushed(List disjInfos) {
        // if we could push eval we must iterate once more
        boolean notpushed= false;
        for(int i=0; i<disjInfos.size(); i++ ){
            DisjunctionInfo disjI= (DisjunctionInfo) disjInfos.get(i);
            if( !disjI.isPushed() ){
                return true;
            }
        }
        // notpushed is never set, so this branch never runs.
        if(notpushed){
            return true;
        }
        return false;
    }
    
   
    /**
     * Per-disjunction dependency info: which operands, evals and constant evals it reads, and
     * which current subtrees hold them.
     */
    class DisjunctionInfo{
        private BushyOrderJoinRule theruleItself;
        private Localization localization;
        private int id;
        private Set evaluationRefs;
        private Set constantEvaluationRefs;
        private Disjunction disj;
        private boolean isPushed;
        private Set operandRefs;
        private boolean isSimpleTerm=false;
        private Set leftOperandsRefs;
        private Set rightOperandsRefs;
        private Set leftSubTreeRefs;
        private Set rightSubTreeRefs;
        private Set leftEvaluationRefs;
        private Set leftConstantEvaluationRefs;
        private Set rightEvaluationRefs;
        private Set rightConstantEvaluationRefs;
        
        
        private List subTreeRefs= new ArrayList();
        
        int getId(){
            return id;
        }
        
        Disjunction getDisjunction(){
            return disj;
        }
        
        
        Set getReferencedOperands(){
            return operandRefs;
        }
        
        int getOperandsNumber(){
            return operandRefs.size();
        }
        
        Localization getLocalization(){
            return localization;
        }
        
        void setLocalization( Localization locale){
            localization= locale;
        }
        
        public String toString(){
            StringBuffer sb= new StringBuffer();   
            sb.append("\n(d"+id+" "+isPushed+":\n");
            sb.append("isSimpleTerm = "+isSimpleTerm+")");
            sb.append("disjunction = "+disj+")");
            sb.append("operands = "+operandRefs+")");
            sb.append("leftoperands = "+leftOperandsRefs+")");
            sb.append("rightoperands = "+rightOperandsRefs+")");
            sb.append("\n evaluations = "+evaluationRefs+")");
            sb.append("\n constant evaluations = "+constantEvaluationRefs+")");
            sb.append("\n leftevaluations = "+leftEvaluationRefs+")");
            sb.append("\n left Constant evaluations = "+leftConstantEvaluationRefs+")");
            sb.append("\n rightevaluations = "+rightEvaluationRefs+")");
            sb.append("\n rightConstantEvaluations = "+rightConstantEvaluationRefs+")");
            sb.append("\n subtrees = "+subTreeRefs+")");
            sb.append("\n leftsubtrees = "+leftSubTreeRefs+")");
            sb.append("\n rightsubtrees = "+rightSubTreeRefs+")");
            return sb.toString();
        }
        private DisjunctionInfo(int idDisj, Disjunction disjunction, List operandsOutputVars, 
                List evaluations, Set constantEvaluationIds, BushyOrderJoinRule theruleItself ) throws LeSelectException{
            this.disj= disjunction;
            this.id= idDisj;
            this.theruleItself= theruleItself;
            // Compute the inputIndex for each operand, don't care here of skipp?ed ones
            // note that a stable order for each operand is expected
            operandRefs= new LinkedHashSet();
            evaluationRefs= new TreeSet();
            constantEvaluationRefs= new TreeSet();
            
            // A single-term disjunction keeps its left and right sides apart so it can later be
            // told to be a two-sided join predicate.
            if (disjunction.countTerms() == 1) {
                // process each expression separately as we have to determine whether this term is a join predicate
                isSimpleTerm= true;
                Term term = disjunction.getTerm(0);
                Expression leftExpression= term.getLeftExpression();
                Expression rightExpression= term.getRightExpression();
                
                leftOperandsRefs= new LinkedHashSet();
                leftEvaluationRefs= new TreeSet();
                leftConstantEvaluationRefs= new TreeSet();
                computeRefs( leftExpression.getVariables(), operandsOutputVars,
                        evaluations, constantEvaluationIds, 
                        leftOperandsRefs, leftEvaluationRefs, leftConstantEvaluationRefs);
               
                rightOperandsRefs= new LinkedHashSet();
                rightEvaluationRefs= new TreeSet();
                rightConstantEvaluationRefs= new TreeSet();
                computeRefs( rightExpression.getVariables(), operandsOutputVars,
                        evaluations, constantEvaluationIds, 
                        rightOperandsRefs, rightEvaluationRefs, rightConstantEvaluationRefs);
                operandRefs.addAll(leftOperandsRefs);
                operandRefs.addAll(rightOperandsRefs);
                evaluationRefs.addAll(leftEvaluationRefs);
                evaluationRefs.addAll(rightEvaluationRefs);
                constantEvaluationRefs.addAll(leftConstantEvaluationRefs);
                constantEvaluationRefs.addAll(rightConstantEvaluationRefs);   
            }
            else{
                computeRefs(  disjunction.getVariables(),operandsOutputVars,
                        evaluations, constantEvaluationIds, operandRefs, evaluationRefs, constantEvaluationRefs);
            }      
            
        }
        
        /**
         * Automate the deep construction of dependency. 
         * ieval Node (B.C+1) on input var 0: 
         * ->first iteration => operandRef=0
         * ->secon iteration   refs the eval 2   
         * ->thrid iteration => refs the eval1, final loop
         * @param inputVariables
         * @param operandsOutputVars
         * @param evaluations
         * @param constantEvaluationIds
         * @param operandRefs
         * @param evaluationRefs
         * @param constantEvaluationRefs
         * @throws LeSelectException
         */
        void computeRefs( List inputVariables, List operandsOutputVars,
                List evaluations, Set constantEvaluationIds, 
                Set operandRefs, Set evaluationRefs, Set constantEvaluationRefs) throws LeSelectException{
                                
                         
            // Follows eval inputs level by level until a level yields no new variable; e.g. an
            // eval on B.C+1 refs the eval first, then its input operand.
            List delta=inputVariables;
            while( delta.size()>0){
                delta= constructInputIndexes(delta, evaluations,operandsOutputVars, 
                        constantEvaluationIds, operandRefs, evaluationRefs, constantEvaluationRefs);                
            }
        }
       
       
        
        /**
         * this method has a special aim: once creating the list
         * of input var for a special term it creates two indexes array one for evaluation
         * the other for operands. Note that the array store in input var is ordered
         * following the maximal number of var it can receive and that the order in the array is kept 
         * into the indexes array( so that the array stays linked to the input var order!!!!)
         * @param inputVariables
         * @param evaluations
         * @param operandsOutputVars
         * @param operandRefs: out
         * @param evaluationRefs:out
         */
        
        private List constructInputIndexes(List inputVariables, 
                List evaluations, List operandsOutputVars,Set allConstantEvaluationIds, 
                Set operandRefs, Set evaluationRefs,  Set constantEvaluationtRefs) throws LeSelectException{
            
            List newVariablesToExplore= new ArrayList();
            
            
            Iterator vi= inputVariables.iterator();
            while( vi.hasNext() ){  
                int evalIndex= -1;
                PlanVariable variable= (PlanVariable) vi.next();
                
                // refers to an evaluation node
                for(int id=0; id< evaluations.size(); id++){
                    EvaluationNode eval= (EvaluationNode) evaluations.get(id);
                    // A variable produced by an eval is traced through the eval's inputs and not
                    // looked up in operand outputs.
                    if(eval.getVariable().equals(variable)){
                        evalIndex= id;
                        Integer evalRef= new Integer(id);
                        if(allConstantEvaluationIds.contains(evalRef)){
                            constantEvaluationtRefs.add(evalRef);
                        }else{
                            evaluationRefs.add(evalRef);
                        }
                        
                        List inputs= eval.getUsedVariables();
                        for(int iI=0; iI<inputs.size(); iI++ ){
                            PlanVariable inputVar= (PlanVariable) inputs.get(iI);    
                            if( !newVariablesToExplore.contains(inputVar)){
                                newVariablesToExplore.add(inputVar);
                            }                           
                        }
                        break;
                    }
                }
                if( evalIndex< 0){
                    for(int id=0; id<operandsOutputVars.size(); id++){
                        List outputVars= (List) operandsOutputVars.get(id);
                        // Only the first operand that outputs the variable is referenced.
                        if(outputVars.contains(variable)){
                            operandRefs.add(new Integer(id));
                            break;
                        }                
                    }
                }
            }
            return newVariablesToExplore;
        }
        
       
        /**
         * it is often useful to have a disjunction unique references on subtrees
         * @param newSubTrees
         */
        void refreshSubTreeReferences(List newSubTrees){
                        
            // subTreeRefs is rebuilt from scratch because subtree indexes move after each merge.
            subTreeRefs.clear();
            for(int i=0; i<newSubTrees.size(); i++){
                SubTreeInfo subTreeInfo= (SubTreeInfo) newSubTrees.get(i);
                    
               if( hascommonOperands(operandRefs, subTreeInfo)){
                   subTreeRefs.add( new Integer(i));
               }
            }
           
            
            // For a single term, left and right subtree sets are kept apart too, for the two-sided
            // join test.
            if( isSimpleTerm){
                
                if( leftSubTreeRefs==null){
                    leftSubTreeRefs=new TreeSet();
                }
                else{
                    leftSubTreeRefs.clear();
                }
                for(int i=0; i<newSubTrees.size(); i++){
                    SubTreeInfo subTreeInfo= (SubTreeInfo) newSubTrees.get(i);
                    if( hascommonOperands(leftOperandsRefs, subTreeInfo)){
                        Integer subTreeIndex=  new Integer(i);
                        leftSubTreeRefs.add(subTreeIndex);
                        if(! subTreeRefs.contains(subTreeIndex)){
                            subTreeRefs.add(subTreeIndex);
                        }
                    }
                }
                
                if( rightSubTreeRefs==null){
                    rightSubTreeRefs=new TreeSet();
                }
                else{
                    rightSubTreeRefs.clear();
                }
                for(int i=0; i<newSubTrees.size(); i++){
                    SubTreeInfo subTreeInfo= (SubTreeInfo) newSubTrees.get(i);
                    if( hascommonOperands(rightOperandsRefs, subTreeInfo)){
                        Integer subTreeIndex= new Integer(i);
                        rightSubTreeRefs.add(subTreeIndex);
                        if(! subTreeRefs.contains(subTreeIndex)){
                            subTreeRefs.add(subTreeIndex);
                        }
                    }
                }                
                
            }
            
        }
        
        private boolean hascommonOperands(Set operandRefs, SubTreeInfo subTreeInfo) {
           
           // fix Me implement the intersection method
            Set operands= subTreeInfo.getOperandRefs();
            Iterator it= operands.iterator();
            while(it.hasNext()){
                if(operandRefs.contains(it.next())){
                    return true;
                }
            }
            return false;
        }
        
        public boolean isPushed() {
            return isPushed;
        }

        public void setPushed(boolean isPushed) {
            this.isPushed = isPushed;
        }

        public List getSubTreeRefs(){
            return subTreeRefs;
        }        
        

        public int getNbSubTreeRefs(){
            return subTreeRefs.size();
        }
        
        public int getSubTreeRef(int index){
            return ((Integer)subTreeRefs.get(index)).intValue();
        }
        
      
        /**
         * The arguments are not used; the result depends only on the disjunction and its current
         * refs.
         */
        public boolean isEquiJoin(List allSubtrees, List evaluations) throws LeSelectException{
            return ( disj.isEquality() && isTwoSideJoinPred()) ;
        }
         
        public boolean isSimpleEqualitySelection(){
            return isSimpleTerm && disj.isConstantBindingRelation();
        }
                   
        /**
         * note that d( e1; s1) applies on single operand only pusheable by the above algo
         * @return true if the related current disjunction is one operand filter on
         * two well knwon other subtrees
         */
        public boolean isTwoSideJoinPred() throws LeSelectException{
            // A two-sided join predicate is a single term whose left side lies in exactly one
            // subtree and right side in exactly one other.
            if( getNbSubTreeRefs()==2){

                return (isSimpleTerm) && 
					   leftSubTreeRefs.size()==1 && rightSubTreeRefs.size()==1;                
            }
            return false;
        }
    }
    
    /**
     *  DEFINITION: 
     *         SUBTREE= an unary flow (built by a subset of ordered operands!)
     *         built by: scanSubtree -> Eval * -> Filters *
     * Contains enough information to 
     * generate a full tree ( the flow) for all the evaluation which are pushed
     * inside ( need also to take care of localization). New evaluation node can be generated
     * we to push down PolymorphicOF. 
     * (note that when an evaluation call another one: But these calls signifies that non polymorphic feature
     *  are involved!)
     *
     */
    private class JoinEvalDistributionInfo{
        
        int subTreesIndexes[];
        SubTreeInfo subTrees[];
        Set[] evalsToPushRefs; // instance of disjunction evalrequest
        Set[] constantEvalsToPushRefs;
        List[] newEvalVars; // instance of disjunction core; 
        List[] oldEvalVars;
        List[] pushedEvalNodes;
        Disjunction disj;
        
        /**
         * Merges the per-side sets; a null slot means that side pushed no evals of this kind.
         */
        Set getAddedEvaluationRefs(){
            Set result= new TreeSet();
            for(int i=0; i<subTrees.length; i++){
                if( evalsToPushRefs[i]!=null ){
                    result.addAll(evalsToPushRefs[i]);
                }
            }
            return result;
        }
        
        Set getAddedConstantEvaluationRefs(){
            Set result= new TreeSet();
            for(int i=0; i<subTrees.length; i++){
                if(constantEvalsToPushRefs[i]!=null ){
                    result.addAll(constantEvalsToPushRefs[i]);
                }
            }
            return result;
        }
        
        /**
         * Copies each new old-to-new pair into the caller's lists, skipping old vars already
         * present, so the two lists stay aligned index by index.
         */
        void addChangedConstantEvalVariables(List oldEvals, List newEvals){
            for(int i=0; i<subTrees.length; i++){
                List oldCstEvals=  oldEvalVars[i];
                if( oldCstEvals!= null){
                    for(int j=0; j<oldCstEvals.size(); j++){
                        if(! oldEvals.contains(oldCstEvals.get(j))){
                            oldEvals.add(oldCstEvals.get(j));
                            newEvals.add(newEvalVars[i].get(j));
                        }
                    }
                }
            }
        }
          
        
        /**
         * Slot i matches disjI.subTreeRefs.get(i), so the subtree order follows the disjunction's
         * reference order.
         */
        JoinEvalDistributionInfo(DisjunctionInfo disjI, List allSubtrees) throws LeSelectException{
            newEvalVars= new List[disjI.getNbSubTreeRefs()];
            oldEvalVars= new List[disjI.getNbSubTreeRefs()];
            pushedEvalNodes= new List[disjI.getNbSubTreeRefs()];
            evalsToPushRefs= new Set[disjI.getNbSubTreeRefs()];
            constantEvalsToPushRefs= new Set[disjI.getNbSubTreeRefs()];
            subTrees= new SubTreeInfo[disjI.getNbSubTreeRefs()];
            subTreesIndexes= new int[disjI.getNbSubTreeRefs()];
            for(int i=0; i<disjI.getNbSubTreeRefs(); i++){
                Integer index= (Integer) disjI.subTreeRefs.get(i);
                subTrees[i]= (SubTreeInfo) allSubtrees.get(index);
                subTreesIndexes[i]=  index.intValue();
            }
        }
        
        void distributeEvalNodesOnHashPredicate(DisjunctionInfo disjI, List allSubtrees, List evaluations) throws LeSelectException{
            PlanTree planTree= subTrees[0].subTree.getPlanTree();
            
            
            // 1didentifies each side and associate each of them with the right position
            // doesn' know if planed or not: never pushed into a op already pushed
            List evalVariables= new ArrayList();
            for(int i=0; i<evaluations.size(); i++){
               evalVariables.add(((EvaluationNode) evaluations.get(i)).getVariable()); 
            }
            
            
            Term equiPred= disjI.disj.getTerm(0);
            Expression leftExp= equiPred.getLeftExpression();
            Expression rightExp= equiPred.getRightExpression();
            int leftST= ((Integer)disjI.leftSubTreeRefs.iterator().next()).intValue();
            int rightST= ((Integer)disjI.rightSubTreeRefs.iterator().next()).intValue();
            
            // Maps the left and right expression to slot 0 or 1 of this two-subtree info; this
            // assumes the disjunction has exactly one left and one right subtree, as
            // isTwoSideJoinPred checks.
            int leftPos=(  subTreesIndexes[0] ==leftST)?  0 : 1;
            int rightPos= ( subTreesIndexes[0] ==rightST) ?  0 : 1;
           
            
     
            Set evals=  new TreeSet();
            // need to compute old and new var for both subtree that need to know how to deal with their v           
            evals.addAll(disjI.leftConstantEvaluationRefs);
            evals.addAll(disjI.leftEvaluationRefs);            
            pushInputVars(leftExp.getVariables(),evalVariables,evaluations,  leftPos, disjI, planTree, evals);
            
            // The same set is reused for the right side, so it must be cleared first or left evals
            // would be pushed on the right too.
            evals.clear();
            evals.addAll(disjI.rightConstantEvaluationRefs);
            evals.addAll(disjI.rightEvaluationRefs);            
            pushInputVars(rightExp.getVariables(),evalVariables,evaluations,rightPos, disjI, planTree, evals);
         
            
            List oldLeftEvalVars=  oldEvalVars[leftPos]; // if current operation already got it as old var don't do it again
            List newLeftEvalVars= newEvalVars[leftPos];
            
            List oldRightEvalVars=  oldEvalVars[rightPos];
            List newRightEvalVars=  newEvalVars[rightPos];
            
            
            // Returns early only when neither side has changed its eval variables; the predicate
            // then keeps its original variables and no new disjunction is built.
            if(oldLeftEvalVars==null && newRightEvalVars==null ){
                return;
            }
            
            // Empty lists stand in for a side with no mapping, so replaceVariables always gets
            // four non-null lists.
            if( oldLeftEvalVars== null){     
                oldLeftEvalVars= new ArrayList();                
                newLeftEvalVars= new ArrayList();
            }
            
            if( oldRightEvalVars== null){
                oldRightEvalVars= new ArrayList();
                newRightEvalVars= new ArrayList();
            }
            
            
            
            // The term is rewritten in place and wrapped in a fresh disjunction; disjI.disj is
            // repointed, so later filtering uses the rewritten predicate.
            equiPred.replaceVariables(oldLeftEvalVars, newLeftEvalVars, oldRightEvalVars, newRightEvalVars);
            List newTerms= new ArrayList();
            newTerms.add(equiPred);
            Disjunction newDisj= planTree.createDisjunction(newTerms);
            disjI.disj= newDisj;
         
        }
       
        /**
         * Note that a constant variables is a eval beeing in other theor constant list 
         * @param expInputVars
         * @param allEvalVariables
         * @param evaluations
         * @param opI
         * @param disjI
         * @param planTree
         * @param allInputEvals
         */
        private void pushInputVars(List expInputVars, 
                List allEvalVariables, List evaluations, int opI, DisjunctionInfo disjI, 
                PlanTree planTree, Set allInputEvals) throws LeSelectException{
        
            Integer[] evalIndexes= (Integer[]) allInputEvals.toArray( new Integer[allInputEvals.size()]);
                    
            // important to do the root element first 
            // because when the 2nd side has a cst var which uses the evalNode we need to update it
            for(int i= evalIndexes.length-1; i>=0; i--){
                // don't deal with non pushed predicate variable yet?.. if var is used twice as subtree aparth to this
                
                 // we assume that the predicate has already applied to this opI:
                // still 3 possibilities we forgot to do:
                // those eval predicate (filter by a disjunction alredy pushed somewhere)
                // those constants var coming from evals already pushed, don't push the associated evalNode
                // those var wich need a eval node
                
               
                boolean isConstantEval= disjI.constantEvaluationRefs.contains(evalIndexes[i]);
                EvaluationNode evalNode= ((EvaluationNode) evaluations.get(evalIndexes[i]));
                PlanEvalVariable evalVar= evalNode.getVariable();
                List inputVars= evalNode.getUsedVariables();
                // special of FilterOnVar (evalNode keeps the same)
                if( isEvalProducedOnSide(opI, evalIndexes[i]) ){
                    // case 1: the eval has already applied on this side
                    if(isConstantEval){
                        // ici just todistribute the newconstantVar mapping
                        PlanVariable newVar= getNewEvalVariable(opI, evalVar);
                        if(oldEvalVars[opI]==null){
                            oldEvalVars[opI]= new ArrayList();
                            newEvalVars[opI]= new ArrayList();
                        }
                        if( !oldEvalVars[opI].contains(evalVar)){
                            oldEvalVars[opI].add(evalVar);
                            newEvalVars[opI].add(newVar);
                        }
                    }
                }
                else{                 
                    List newInputVars=new ArrayList();
                    List oldInputVars= new ArrayList();
                    for(int ivi=0; ivi<inputVars.size() ; ivi++){
                        PlanVariable var= (PlanVariable) inputVars.get(ivi);
                        int evalIndex= allEvalVariables.indexOf(var);
                        if( evalIndex>=0){

                            // if constant ->duplications
                            Integer evalRef=  new Integer(evalIndex);
                            boolean isConstantInput= disjI.constantEvaluationRefs.contains(evalRef);
                            if( isConstantInput){
                                PlanVariable newInputVar= getNewEvalVariable(opI, var);
                                // Keys on evalVar, not on the input var, so at most one pair is
                                // recorded per eval node.
                                if( !oldInputVars.contains(evalVar)){
                                    oldInputVars.add(evalVar);
                                    newInputVars.add(newInputVar);
                                }
                            }
                        }
                    }
                    
                    
                    // create an duplication of the eval
                    if(isConstantEval){
                        // From here on evalNode is the clone, while evalVar still names the
                        // original variable; the two are paired as old and new below.
                        evalNode= planTree.createArtificialEvaluationNode(   evalNode.getExpression().duplicateForEval());                        
                    }
                    
                    // modify variable
                    if( newEvalVars[opI]!=null &&  newEvalVars[opI].size()>0){
                        // update the expression of this node
                        Expression evalExp= evalNode.getExpression();
                        evalExp.replaceVariables(oldEvalVars[opI], newEvalVars[opI]);
                    }
                    if(isConstantEval){
                        
                        PlanVariable newEvalVar= evalNode.getVariable();
                        if( oldEvalVars[opI]==null){
                            oldEvalVars[opI]=   new ArrayList();
                            newEvalVars[opI]= new ArrayList();
                        }
                            
                        
                        oldEvalVars[opI].add(evalVar);
                        newEvalVars[opI].add(newEvalVar);
                        
                        if(constantEvalsToPushRefs[opI]==null){
                            constantEvalsToPushRefs[opI]= new TreeSet();
                        }
                        constantEvalsToPushRefs[opI].add(evalIndexes[i]);                        
                    }                
                    else{
                        
                        if(evalsToPushRefs[opI]==null){
                            evalsToPushRefs[opI]= new TreeSet();
                        }
                        evalsToPushRefs[opI].add(evalIndexes[i]);
                    }
                    
                    // update the list of evalNOde 
                    if( pushedEvalNodes[opI]== null){
                        pushedEvalNodes[opI]= new ArrayList();
                    }
                    pushedEvalNodes[opI].add(evalNode);           
                }                   
            }
        }
        
        private PlanVariable  getNewEvalVariable( int opI, PlanVariable var){
            
            int index=-1;
            if( oldEvalVars[opI]!=null ){
                index=  oldEvalVars[opI].indexOf(var); 
            }          
            if(index>=0){
                return (PlanVariable)newEvalVars[opI].get(index);
            }
            
            if(subTrees[opI].oldConstantEvals!= null ){
               index= subTrees[opI].oldConstantEvals.indexOf(var);
            }
            // If var is in neither mapping, index stays -1 and get(-1) throws
            // IndexOutOfBoundsException, so every constant eval var reached here must already be
            // mapped on side opI.
            return  (PlanVariable)subTrees[opI].newConstantEvals.get(index); 
        }
        
        /**
         *  true if this eval has already been pushed on top of that subtree
         * @param opI
         * @param evalRef
         */
        private boolean isEvalProducedOnSide(int opI,  Integer evalRef){
            
            // An eval counts as produced on a side when the subtree already holds it or it was
            // queued for this side earlier in the same distribution.
            return subTrees[opI].evaluationsRefs.contains(evalRef) || 
            subTrees[opI].constantEvaluationsRefs.contains(evalRef) ||
            (evalsToPushRefs[opI]!=null && evalsToPushRefs[opI].contains(evalRef))||
              (constantEvalsToPushRefs[opI]!=null && constantEvalsToPushRefs[opI].contains(evalRef));
        }
        
        
        /**
         * Both old/new lists alias the subtrees' own lists, so mappings added by pushInputVars
         * also grow oldConstantEvals/newConstantEvals of the original SubTreeInfo objects.
         */
        JoinEvalDistributionInfo(  Pair pair, List allEvaluations ) throws LeSelectException{
            
            pushedEvalNodes= new List[2];
            evalsToPushRefs= new Set[2];
            constantEvalsToPushRefs= new Set[2];
            subTrees= new SubTreeInfo[2];
            subTrees[0]= pair.leftST;
            subTrees[1]= pair.rightST;
            subTreesIndexes= new int[2];
            subTreesIndexes[0]= pair.leftIndex;
            subTreesIndexes[1]= pair.rightIndex;
            
            // Stores the operand constant var list: to change this var into the the right var
            newEvalVars= new List[2];
            oldEvalVars= new List[2];
            newEvalVars[0]= subTrees[0].newConstantEvals;
            oldEvalVars[0]= subTrees[0].oldConstantEvals;
            newEvalVars[1]= subTrees[1].newConstantEvals;
            oldEvalVars[1]= subTrees[1].oldConstantEvals;           
        }
        
        
        PlanNode computeNLJTreeOnPushedEvals(Localization locale) throws LeSelectException{
            PlanTree planTree= subTrees[0].subTree.getPlanTree();
            PlanNode result= subTrees[0].subTree;
            result= pushEvaluations(result, pushedEvalNodes[0]);
                        
            for (int i = 1; i < subTrees.length; i++) {
                PlanNode rightSubnode = subTrees[i].subTree;
                rightSubnode= pushEvaluations(rightSubnode, pushedEvalNodes[i]);
                NLJoinNode nlJoin= planTree.createNLJoinNode();
                nlJoin.setIthSubnode(result, 0);
                nlJoin.setIthSubnode(rightSubnode, 1);
                nlJoin.setLocalization(locale);
                result= nlJoin;
            }
            
            return result;
        }
        
        
        /**
         * The disj field is never assigned in the shown code, so this branch does nothing.
         */
        PlanNode computeNLJTree(Localization locale) throws LeSelectException{
            if( disj!=null){
                // there's the place to create and push the eval node
                
            }
            PlanTree planTree= subTrees[0].subTree.getPlanTree();
            PlanNode result= subTrees[0].subTree;

            for (int i = 1; i < subTrees.length; i++) {
                PlanNode rightSubnode = subTrees[i].subTree;
                NLJoinNode nlJoin= planTree.createNLJoinNode();
                nlJoin.setIthSubnode(result, 0);
                nlJoin.setIthSubnode(rightSubnode, 1);
                nlJoin.setLocalization(locale);
                result= nlJoin;
            }
            
            return result;
        }
        
       
        
        /**
         * Evals are stacked from the list's start, so the last added ends on top; pushInputVars
         * appends root evals first, so they end up lowest, under the evals that read them.
         */
        PlanNode pushEvaluations(PlanNode planNode, List evals) throws LeSelectException {
            PlanNode result = planNode;
           
            // don't change when we do become orphan only when subnode change!
            result.makeOrphan();
            if (evals == null) {
                return result;
            }        
            // evaluations need to be pushed down in the order!
            for (int i = 0; i < evals.size(); i++) {
                EvaluationNode evalNode = (EvaluationNode) evals.get(i);                
                evalNode.makeOrphan();
                evalNode.setSubnode(result);
                result = evalNode;
            }
            return result;
        }
       
        

       
        
    }
  
    
    /**
     * TODO: Note that we don't forget the filter algebra, the idea here
     * is ste save all relevant size on all properties
     *   size[filterEq(c,x)] = size[selectIn(x)].unique /size[x].unique 
     *
     */
     private class SubTreeInfo{
            
        /**
         * Eval and disjunction indexes refer to activate's evaluations and disjunctions lists; the
         * old/new constant eval lists are kept aligned by index.
         */
        Set evaluationsRefs= new LinkedHashSet();
        Set constantEvaluationsRefs= new LinkedHashSet();
        List oldConstantEvals= new ArrayList();
        List newConstantEvals= new ArrayList();
        List outputVariables= new ArrayList();
        Set operandRefs= new LinkedHashSet();
        Set disjunctionRefs= new LinkedHashSet();
        PlanNode subTree;
        double nbEqualityFilters= 0;
        double nbOtherReductionFactors= 0;
        
        /**
         * Uses the same factor of ten as weightForEquality.
         */
        double getGlobalReducationFactor(){
            return 10.0*nbEqualityFilters+ nbOtherReductionFactors; 
        }
     
        public String toString(){
            StringBuffer sb=new StringBuffer();
            sb.append("\n(ST ON "+operandRefs+")");
            return sb.toString();
        }
        
        // SubTree is created with only one operand: 1 ref
        private SubTreeInfo(PlanNode subTree, int operandId, List outputVars){
            // A filter or aggregate operand starts with one reduction factor, since it already
            // reduces its input.
            if(subTree instanceof FilterNode || subTree instanceof AggregateNode){
                nbOtherReductionFactors=1;
            }
                     
            this.subTree= subTree;
            operandRefs.add( new Integer(operandId));
            outputVariables.addAll(outputVars);
            
        }
        /**
         * This constructor takes a disjunction PDF which will be set in the oredre of the subTrees!
         * @param disjI: disjInfo of this disjunction
         * @param allSubTrees
         * @param allEvaluations
         * @param locale 
         * @throws LeSelectException
         */
        private SubTreeInfo(DisjunctionInfo disjI, List allSubTrees, List allEvaluations, Localization locale) throws LeSelectException{
           
            // - for pdf and pof
            JoinEvalDistributionInfo evalDistrib= new JoinEvalDistributionInfo( disjI, allSubTrees);            
            // Operands are joined in disjI.subTreeRefs order without moving evals; the disjunction
            // is added as a filter afterward.
            subTree= evalDistrib.computeNLJTree(  locale);

            operandRefs.addAll(disjI.operandRefs);
            
            // fixme: compute the evalRef (which varible are out)
            for(int i=0; i<disjI.getNbSubTreeRefs() ; i++){
                int sbtRef= disjI.getSubTreeRef(i);
                SubTreeInfo subtreeI= (SubTreeInfo) allSubTrees.get(sbtRef);
                evaluationsRefs.addAll(subtreeI.getEvaluationsRefs());
                constantEvaluationsRefs.addAll(subtreeI.constantEvaluationsRefs);
                
                oldConstantEvals.addAll(subtreeI.oldConstantEvals);
                newConstantEvals.addAll(subtreeI.newConstantEvals);
            }
            
            // after this one of clever distrigution
            addFilter(disjI, allEvaluations,  locale);           
        }
        
       
        
        SubTreeInfo(Pair pair, List allSubTrees, List allEvaluations, Localization locale) throws LeSelectException{
         
            JoinEvalDistributionInfo jdi= new JoinEvalDistributionInfo( pair, allEvaluations);
            List disjToPushUnderNotPushedEvaluations= new ArrayList();
            Iterator it;
            BushyOrderJoinRule theRuleitSelf=null;
            for(int i=0; i<pair.equalityDisjInfos.size(); i++){                
                DisjunctionInfo disjI= (DisjunctionInfo) pair.equalityDisjInfos.get(i);
                theRuleitSelf= disjI.theruleItself;
                jdi.distributeEvalNodesOnHashPredicate(disjI, allSubTrees, allEvaluations);
                disjToPushUnderNotPushedEvaluations.add(disjI.disj);
                disjunctionRefs.add(new Integer(disjI.id));
            }
            
            it= pair.otherDisjInfos.iterator();
            
            while(it.hasNext()){
                DisjunctionInfo disjI= (DisjunctionInfo) it.next();
                // Non-equality two-sided predicates go under the join filter like equi-joins and
                // leave otherDisjInfos, so the loop below does not filter them again.
                if( disjI.isTwoSideJoinPred()){
                    theRuleitSelf= disjI.theruleItself;
                    jdi.distributeEvalNodesOnHashPredicate(disjI, allSubTrees, allEvaluations);
                    disjToPushUnderNotPushedEvaluations.add(disjI.disj);
                    disjunctionRefs.add(new Integer(disjI.id));
                    disjI.setPushed(true);
                    it.remove();
                }
            }
            
            // Null if the pair has no two-sided predicate; the join is then built without a
            // filter.
            subTree= constructEquiJoinNode(jdi, theRuleitSelf,disjToPushUnderNotPushedEvaluations, locale);
            
            this.nbEqualityFilters= pair.nbEqualityFilters;
            this.nbOtherReductionFactors= pair.nbOtherReductionFactors;
            this.operandRefs.addAll(pair.leftST.operandRefs);
            this.operandRefs.addAll(pair.rightST.operandRefs);
            
            evaluationsRefs.addAll(pair.leftST.evaluationsRefs);
            evaluationsRefs.addAll(pair.rightST.evaluationsRefs);
                      
            evaluationsRefs.addAll(jdi.getAddedEvaluationRefs());
                        
            Set addedCst= jdi.getAddedConstantEvaluationRefs();               
            constantEvaluationsRefs.addAll(addedCst);
            
            jdi.addChangedConstantEvalVariables( oldConstantEvals, newConstantEvals);
            
           for(int i=0; i<pair.otherDisjInfos.size(); i++ ){
               DisjunctionInfo disjI= (DisjunctionInfo) pair.otherDisjInfos.get(i);
               addFilter(disjI, allEvaluations, locale);
           }
        }
        /**
         * Add a Filter disjunction by 
         *      1) Eventually instantiating a filteronVar (->constantVar) when disj involve parameter
         *      2) Instantiate a filterNode with a MergedOperand var
         *      3) Group all  relevant PolymorphicOF(or other evalnodes) which use this ConstantVar
         * @param disjI
         * @param evaluations
         * @param locale
         */
        void addFilter(DisjunctionInfo disjI, List evaluations, Localization locale) throws LeSelectException{
            if( disjI.isSimpleEqualitySelection()){
                // The first equality selection counts as 1, each further one adds 0.3, e.g. three
                // give 1.6.
                if( nbEqualityFilters==0){
                    nbEqualityFilters= 1;
                }
                else{
                    nbEqualityFilters+= inpactOfReducationFactorWhenAddFilter;
                }
            }
            else{
                nbOtherReductionFactors+=1;
            }
            
            PlanTree planTree= subTree.getPlanTree();
            
            // Constant evals are pushed first so later evals and the filter can use their new
            // variables.
            PlanNode newSubTree= pushConstantEvaluations(disjI, evaluations, locale);
                
            
            // TODO note that things para and non para should'nt be mixed together
            // create the update set
            // don'tpush evaluation twice!! and care about when they may depends on coming from the other
            // evaluation provoqued by the constant
            Integer[] evalIndexes= (Integer[]) disjI.evaluationRefs.toArray(new Integer[ disjI.evaluationRefs.size()]);
            // reverse order -> tree order
            for(int i= evalIndexes.length-1; i>=0; i--){
                // An eval already in this subtree is not pushed twice.
                if( evaluationsRefs.contains(evalIndexes[i])){
                    continue;
                }
                EvaluationNode evalNode= ((EvaluationNode) evaluations.get(evalIndexes[i]));
                evaluationsRefs.add(evalIndexes[i]);                
                // modify variable
		if( newConstantEvals.size()>0){
		    // update the expression of this node
		    Expression evalExp= evalNode.getExpression();
                    evalExp.replaceVariables(oldConstantEvals, newConstantEvals);
		       
		}
                evalNode.makeOrphan();
                evalNode.setSubnode(newSubTree);                    
                newSubTree= evalNode;                
            }           
            
            Disjunction newDisj= disjI.disj;
            if(newConstantEvals.size()>0){
                newDisj.replaceVariables(oldConstantEvals, newConstantEvals);
            }
            // not  a site near requirement in  order to  allow placing candidate
            Localization subLocale= newSubTree.getLocalization();
            // This tests newSubTree but casts subTree, so it only holds when no eval was pushed
            // above the filter.
            if(newSubTree instanceof FilterNode && subLocale.getIsSite() ){
                FilterNode filter= (FilterNode) subTree;
                filter.addDisjunction(disjI.disj);
                filter.markApplied(disjI.theruleItself);
            }
            else{
           
                FilterNode filter= planTree.createFilterNode(disjI.disj);
                filter.markApplied(disjI.theruleItself);
                filter.setLocalization(locale);
                filter.setSubnode(newSubTree);                    
                newSubTree= filter;
            }
                      
            // update all related info=from newDisj
            evaluationsRefs.addAll(disjI.evaluationRefs);
            disjunctionRefs.add(new Integer(disjI.id));
            subTree= newSubTree;
        }
        
       
        /**
         * Push constant evaluation, by duplicating them -> need to change the constantVariable but not the disjunction
         * @param disjI
         * @param evaluations
         * @param locale
         * @return
         * @throws LeSelectException
         */
        private PlanNode pushConstantEvaluations(DisjunctionInfo disjI, List evaluations, Localization locale) throws LeSelectException{
            PlanTree planTree= subTree.getPlanTree();
            PlanNode newSubTree= subTree;
            // push constant evaluations: create constant variables mapping
            Integer[] evalIndexes= (Integer[]) disjI.constantEvaluationRefs.toArray(new Integer[ disjI.constantEvaluationRefs.size()]);
            // Highest index first, matching the tree order used in addFilter.
            for(int i= evalIndexes.length-1; i>=0; i--){
                if( constantEvaluationsRefs.contains(evalIndexes[i])){
                    continue;
                }
                EvaluationNode evalNode= ((EvaluationNode) evaluations.get(evalIndexes[i]));
                // The shared eval is cloned, so each subtree has its own copy and output variable;
                // the mapping pairs the original variable with the clone's.
                evalNode= planTree.createArtificialEvaluationNode(evalNode.getExpression().duplicateForEval());
                // modify variable
		if( newConstantEvals.size()>0){
		    // update the expression of this node
		    Expression evalExp= evalNode.getExpression();
		    evalExp.replaceVariables(oldConstantEvals, newConstantEvals);
		}
                // update references
                oldConstantEvals.add(((EvaluationNode) evaluations.get(evalIndexes[i].intValue())).getVariable());
                newConstantEvals.add(evalNode.getVariable());
                constantEvaluationsRefs.add(evalIndexes[i]);
                // push
                evalNode.makeOrphan();
                evalNode.setSubnode(newSubTree);                    
                newSubTree= evalNode;
            }
            
            return newSubTree;
        }
                   
        
        /**
         * Once the pushed eval has been performed, we have to serve the subtree in the right shape.
         * without changing its original base (and potentialy if a subtree is silly this eqijoin should be there
         * to.
         * @param jdi
         * @param theRuleitSelf
         * @param equiPredicates
         * @param locale
         * @return
         * @throws LeSelectException
         */
        private PlanNode constructEquiJoinNode(JoinEvalDistributionInfo jdi, BushyOrderJoinRule theRuleitSelf, 
                List equiPredicates,  Localization locale) throws LeSelectException{
            PlanNode result= jdi.computeNLJTreeOnPushedEvals(locale);
            PlanTree planTree= result.getPlanTree();
            
            if(equiPredicates.size()>0){
                FilterNode filter= createFilterNode( planTree, equiPredicates);
                filter.markApplied(theRuleitSelf);
                filter.setSubnode(result);
                result= filter;
            }            
            return result;
        }
        
        private FilterNode createFilterNode( PlanTree planTree,  List disjs) throws LeSelectException{
            FilterNode filter= planTree.createFilterNode((Disjunction) disjs.get(0));
            for(int i=1; i<disjs.size(); i++){
                filter.addDisjunction( (Disjunction) disjs.get(i));
            }
            return filter;
        }
        
        public Set getDisjunctionRefs() {
            return disjunctionRefs;
        }
        public Set getEvaluationsRefs() {
            return evaluationsRefs;
        }

       

        /**
         * @return
         */
        public Set getOperandRefs() {
            return operandRefs;
        }

        /**
         * @return
         */
        public PlanNode getSubTree() {
            return subTree;
        }

    }
  
     
    private static class BushyOrderJoinRuleCookie implements InferenceCookie {
        BushyOrderJoinRuleCookie() {
        }
    }

    
}

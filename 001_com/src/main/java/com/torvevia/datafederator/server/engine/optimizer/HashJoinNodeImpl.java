/*
 * Represents an equi-join in the optimizer plan tree. It holds paired left and right key vectors,
 * a join type, a physical algorithm (hash, hash order preserving or merge) and a flag for which
 * side is the hash store. Cost and key analyses recurse into the two subnodes. Order handling runs
 * through doCanProduceOrder and then doPushOrder, which may switch the algorithm, swap the
 * children and record orderKeys and keysOrder; after that, later order requests are only checked
 * against the recorded order. toQueryPlan then builds an executable or submitable plan, handing
 * merge and order preserving cases to dedicated node classes.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * setFirstHashSide, doPushOrder and pushNullRejectedVars change the children, key vectors, join
 * type or algorithm of this node in place rather than building a new node.
 */
class HashJoinNodeImpl extends JoinNodeImpl implements HashJoinNode {


    /**
     * Join variables of the left subnode; entry i is equated with rightKeys entry i. Stored by
     * reference from setKeys and swapped with rightKeys whenever the children are exchanged, so
     * the pairs stay aligned with the children.
     */
    private Vector leftKeys;

    private Vector rightKeys;

    protected int joinType = HashJoinNode.OUTER_NONE; // join type: 5 inner, 10 left outer, 11 right outer, 12 full outer

    /**
     * for hash join only.
     */
    private int startLeftFirst = 1; // 1: the left table is the build table, 2: the right one

    private int algo = HashJoinNode.HASH_ALGO; //algo used. (0: hash join, 1: hash order preserving join, 2: merge join)

    /**
     * Null until an order is pushed; once set, doCanProduceOrder and doPushOrder only accept
     * requests whose keys equal this array exactly.
     */
    private PlanVariable orderKeys[]; // the keys on which this node is ordered

    /**
     * Parallel to orderKeys: printOrderInfo indexes both with one counter, so they must have the
     * same length.
     */
    private int keysOrder[]; // the order of the keys: 1 ASC, 0 IND, otherwise DESC


    /**
     * Getting info on the order of the subtree of the node
     * @return
     */
    protected boolean[] getOrderOnKeys(){
        // Entry i is true when keysOrder[i] is 0 or 1 and false for any other value, e.g.
        // keysOrder [1, 0, 2] gives [true, true, false]; null when no order has been pushed.
        if (keysOrder==null)
            return null;
        boolean result[] = new boolean[keysOrder.length];
        for (int i=0; i<keysOrder.length; i++){
            result[i] = keysOrder[i]==0 || keysOrder[i]==1;
        }
        return result;

    }

    protected PlanVariable[] getOrderKeys(){
        return orderKeys;
    }

    protected void printOrderInfo(String prefix, StringBuffer sb){
        // Each key prints after the prefix repeated twice and a direction label, e.g. "ASC a, DESC
        // b", with a line break between entries.
        if (orderKeys==null){
            sb.append("NO ORDER");
            return ;
        }
        sb.append("[\n");
        for (int i=0; i<orderKeys.length; i++){
            sb.append(prefix+prefix+(keysOrder[i]!=0? keysOrder[i]==1? "ASC " : "DESC " : "IND "));
            sb.append(orderKeys[i]);
            if (i<orderKeys.length-1){
                sb.append(", \n");
            }
        }
        sb.append(prefix +"\n]");
    }

    protected HashJoinNodeImpl(PlanNodeImpl           aParent,
                               PlanTreeImpl           aPlanTree,
                               Vector                 theLeftKeys,
                               Vector                 theRightKeys,
                               int                    joinType,
                               int                    algo,
                               int                    startLeftFirst,
                               PlanVariable           orderKeys[],
                               int keysOrder[]) throws LeSelectException {
        // Delegates to the five-argument constructor, which checks key sizes and sets the join
        // type, then overrides the defaults of algo and startLeftFirst; the order arrays are
        // stored as passed, not copied.
        this(aParent, aPlanTree, theLeftKeys, theRightKeys, joinType);
        this.algo = algo;
        this.startLeftFirst = startLeftFirst;
        this.keysOrder = keysOrder;
        this.orderKeys = orderKeys;
    }


    public int getAlgorithm() {
        return algo;
    }

    /**
     * Accessor to startLeftFirst. For information only.
     * @return if sidePos==0, whether the left side constitutes the store, otherwise whether the right side does
     **/

    public boolean hasStore(int sidePos){
        // Any sidePos other than 0 is treated as the right side; after a merge transformation
        // startLeftFirst is 0, so both sides answer false.
        if (sidePos==0){
            return (startLeftFirst ==  1);
        } else {
            return  (startLeftFirst == 2);
        }
    }

    /**
     * Chooses the side used as the hash store.
     * For inner joins the sides are swapped when needed; for outer joins
     * only the store side flag is changed.
     * @param storeLeft
     */
    public void setFirstHashSide(boolean storeLeft) throws LeSelectException {
        switch (joinType){
            case HashJoinNode.OUTER_NONE:
                // For an inner join the store is moved by exchanging the children, so
                // startLeftFirst keeps its value; e.g. startLeftFirst 1 with storeLeft false swaps
                // the sides, putting the former right child in the left, store, position.
                if ( (!storeLeft && startLeftFirst ==1) ||
                     ( storeLeft && startLeftFirst ==2) ){
                    reverseSides();
                }
                break;

            case HashJoinNode.OUTER_LEFT:
            case HashJoinNode.OUTER_RIGHT:
            case HashJoinNode.OUTER_FULL:
                // Exchanging the children of an outer join without changing its type would change
                // which side is preserved, so only the flag moves here.
                startLeftFirst = storeLeft? 1:2;
                break;
            default:
                throw NewOptimizerExceptionHelper.internalError("Not supported Join Type");
        }
    }

    private void reverseSides() throws LeSelectException{
        // Exchanges the two subnodes and the two key vectors together so leftKeys keeps describing
        // the left child; the join type is untouched, which is why it is only called for inner
        // joins.
        PlanNode[] subnodes = getSubnodes();
        PlanNode[] newSubnodes = new PlanNode[2];
        newSubnodes[0] = subnodes[1];
        newSubnodes[1] = subnodes[0];
        Vector tmp = leftKeys;
        leftKeys = rightKeys;
        rightKeys = tmp;
        setSubnodes(newSubnodes);
    }


    /**
     * {@inheritDoc} 
     */
    public final Vector getLeftKeys(){
        return leftKeys;
    }

    /**
     * {@inheritDoc} 
     */
    public final Vector getRightKeys(){
        return rightKeys;
    }

    /**
     * {@inheritDoc} 
     */
    public int getJoinType(){
        return joinType;
    }

    /**
     * {@inheritDoc} 
     */
    public boolean getIsOrdered() {
        return algo==HashJoinNode.HASH_HOP || algo==HashJoinNode.MERGE_JOIN;
    }


    /**
     * {@inheritDoc} 
     */
    public boolean hasOrderedTransformation(){
        return true;
    }


    /**
     * {@inheritDoc} 
     */
    public boolean isOrderedTransformationProfitable() throws LeSelectException{
        // The cardinality test runs first and the merge key adaptation only when it passes; both
        // must succeed.
        if (isProfitable(getLeftSubnode(), getRightSubnode())){
            return  canBeTransformedInMergeJoin();
        }
        return false;
    }


    private boolean isProfitable (PlanNode left, PlanNode right) throws LeSelectException{
        CostInfo leftCostInfo  = left.computeCost();
        CostInfo rightCostInfo  = right.computeCost();
        long leftCardinality = leftCostInfo.getCardinality();
        long rightCardinality = rightCostInfo.getCardinality();
        long minStoreCard = getPlanTree().getOptimizerParameters().getMinStoreCardForMergeJoin();
        long minTransfertCard = getPlanTree().getOptimizerParameters().getMinTransferCardForMergeJoin();
        // True when one side is above the store threshold and the other above the transfer
        // threshold, in either direction; both comparisons are strict. With store 1000 and
        // transfer 100, left 1000 and right 5000 fails the first clause (1000 is not above 1000)
        // but passes the second (5000 > 1000, 1000 > 100).
        return  (leftCardinality > minStoreCard &&  rightCardinality > minTransfertCard)
        || (rightCardinality > minStoreCard && leftCardinality > minTransfertCard);
    }


    /**
     * {@inheritDoc} 
     */
    public PlanVariable[] getOrderKeysForOrderedTransformation(){
        // Offers the left key vector in its current order, whatever the join type.
        return  (PlanVariable[]) getLeftKeys().toArray( new PlanVariable[0]);
    }


    /**
     * Method setKeys.
     * @param theLeftKeys
     * @param theRightKeys
     * @throws LeSelectException
     */
    public final void setKeys(Vector theLeftKeys, Vector theRightKeys) throws LeSelectException {
        // The vectors are stored before the size check, so on a mismatch the node already holds
        // them when the error is thrown; a null vector fails with NullPointerException at size().
        leftKeys = theLeftKeys;
        rightKeys = theRightKeys;

        // check the number of left and right keys are the same
        if (leftKeys.size() != rightKeys.size()) {
            throw NewOptimizerExceptionHelper.internalError("Left and right keys vectors' sizes must match");
        }
    }

    /**
     * Method getNodeType.
     * @return NodeType
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getNodeType()
     */
    public NodeType getNodeType() {
        return NodeType.HASH_JOIN;
    }

    /**
     * Method computeCost.
     * @return CostInfo
     * @throws LeSelectException
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#computeCost()
     */
    public final CostInfo computeCost() throws LeSelectException {

        // get the cost info for both subnodes.
        CostInfo theLeftSCI  = getLeftSubnode().computeCost();
        CostInfo theRightSCI = getRightSubnode().computeCost();

        // compute the cost of the join operation itself from the logarithms
        // of the cardinalities of both tables.

        double computationCost = Math.log(theLeftSCI.getCardinality())*Math.log(theRightSCI.getCardinality())* 1e-4;

        // sum all costs.
        computationCost += theLeftSCI.getCost();
        computationCost += theRightSCI.getCost();

        List filtersR = new ArrayList();
        List filtersL = new ArrayList();

        List joinKeyLeft = new ArrayList();
        List joinKeyRight = new ArrayList();
        // Duplicates are dropped before the key and distinct-value checks, so a variable used in
        // two equality pairs counts once; e.g. leftKeys [a, a, b] gives [a, b].
        for (int i = 0; i < leftKeys.size(); i++) {
            PlanVariable leftKey = (PlanVariable) leftKeys.get(i);
            if (!joinKeyLeft.contains(leftKey)) {
                joinKeyLeft.add(leftKey);
            }
        }
        for (int i = 0; i < rightKeys.size(); i++) {
            PlanVariable rightKey = (PlanVariable) rightKeys.get(i);
            if (!joinKeyRight.contains(rightKey)) {
                joinKeyRight.add(rightKey);
            }
        }
        // filtersL and filtersR are passed empty, so the subnode key tests see no extra filters
        // here.
        boolean areJoinKeyLeft =  getLeftSubnode().hasKey(joinKeyLeft, filtersL);
        boolean  areJoinKeyRight = getRightSubnode().hasKey(joinKeyRight, filtersR);

        long leftNbdistinct = computeNbOfDistinctValues(joinKeyLeft);
        long rightNbdistinct =  computeNbOfDistinctValues(joinKeyRight);

        long leftCardinality = theLeftSCI.getCardinality();
        long rightCardinality = theRightSCI.getCardinality();

        long cardinality=-1;
        CostInfo newCostInfo = null;
        // Each join type has its own estimator; only the inner join estimate also receives the
        // distinct-value counts.
        switch (joinType){
            case HashJoinNode.OUTER_NONE:
                cardinality = computeCardinalityForOuterNone(areJoinKeyLeft,leftNbdistinct,
                                                             areJoinKeyRight, rightNbdistinct,
                                                             leftCardinality, rightCardinality);
                break;
            case HashJoinNode.OUTER_LEFT:
                cardinality = computeCardinalityForLeftOuter(areJoinKeyLeft, areJoinKeyRight, leftCardinality, rightCardinality);
                break;
            case HashJoinNode.OUTER_RIGHT:
                cardinality = computeCardinalityForRightOuter(areJoinKeyLeft, areJoinKeyRight, leftCardinality, rightCardinality);
                break;
            case HashJoinNode.OUTER_FULL:
                cardinality = computeCardinalityForFullOuter(areJoinKeyLeft, areJoinKeyRight, leftCardinality, rightCardinality);
                break;

            default: throw NewOptimizerExceptionHelper.internalError("Executor doesn't know how to handle executable right outer joins ");

        }
        // The left subnode's CostInfo instance is reused: its cardinality and cost are overwritten
        // and the same object is returned.
        newCostInfo = theLeftSCI;

        newCostInfo.setCardinality(cardinality);
        newCostInfo.setCost(computationCost);

        return newCostInfo;
    }


    protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal) throws LeSelectException
    {
        PlanNodeImpl leftSubnode  = doGetLeftSubnode();
        PlanNodeImpl rightSubnode = doGetRightSubnode();

        // Merge and order preserving algorithms are realised by building a dedicated node with the
        // same keys, join type and recorded order, attaching the current children to it and
        // letting it produce the plan; no hash plan is built in those cases.
        if (algo == HashJoinNode.MERGE_JOIN){
            //if it is order based join, we transform to OBI and recursively calls toQueryPlan on it.
            OrderBasedEquiJoinNodeImpl opNode =
                new OrderBasedEquiJoinNodeImpl(parent, tree,
                                               leftKeys, rightKeys,
                                               joinType,
                                               orderKeys, keysOrder, getVariablesToRetain());
            opNode.setLeftSubnode(leftSubnode);
            opNode.setRightSubnode(rightSubnode);

            return opNode.toQueryPlan(theQPFactory, stillLocal);
        }

        if (algo == HashJoinNode.HASH_HOP){
            //if it is hash order preserving join, we transform to HOP and recursively calls toQueryPlan on it.
            HashOrderPreservingJoinNodeImpl opNode =
                new HashOrderPreservingJoinNodeImpl(parent, tree,
                                               leftKeys, rightKeys,
                                               joinType,
                                               orderKeys, keysOrder, getVariablesToRetain());
            opNode.setLeftSubnode(leftSubnode);
            opNode.setRightSubnode(rightSubnode);

            return opNode.toQueryPlan(theQPFactory, stillLocal);
        }

        // Otherwise: it is hash based join

        // generate the executables of subnodes.
        QueryPlan             leftSubplan  = subToQueryPlan(theQPFactory, stillLocal, leftSubnode);
        QueryPlan             rightSubplan = subToQueryPlan(theQPFactory, stillLocal, rightSubnode);

        // extract the vector containing output variables for both sub-nodes.
        Vector theBuildPlanOutputVector = leftSubnode.getOutputVariables();
        Vector theProbePlanOutputVector = rightSubnode.getOutputVariables();

        // build the vectors of keys idx for both children nodes.
        int nbKeys = leftKeys.size();
        int[] buildPlanIndices = new int[nbKeys];
        int[] probePlanIndices = new int[nbKeys];
        int[] conversionTypes = new int[nbKeys];
        Collation[] collations = new Collation[nbKeys];

        for (int indexKeys = 0; indexKeys < nbKeys; indexKeys++) {
            PlanVariable theKey = (PlanVariable)leftKeys.get(indexKeys);
            // indexOf relies on PlanVariable.equals; a left key that the left child does not
            // output is traced together with that output and the node before the error is thrown.
            int theIndice = theBuildPlanOutputVector.indexOf(theKey);
            if (theIndice < 0) {
				TraceLog.Error("LEFT KEY:" + theKey);
				TraceLog.Error("LEFT OUTPUT:" + theBuildPlanOutputVector);
				TraceLog.Error("NODE:" + this);
	
                throw NewOptimizerExceptionHelper.internalError("Left key not found in build plan output vector");
            }
            buildPlanIndices[indexKeys] = theIndice;
            int theBuildType = theKey.getType();
            
            theKey = (PlanVariable)rightKeys.get(indexKeys);
            theIndice = theProbePlanOutputVector.indexOf(theKey);
            if (theIndice < 0) {
                throw NewOptimizerExceptionHelper.internalError("Right key not found in probe plan output vector");
            }
            probePlanIndices[indexKeys] = theIndice;
            int theProbeType = theKey.getType();

            // get the type when comparing the keys
            int theCommonType = TypeCheck.binaryTypeConversion(theBuildType, 
			ExpressionNode.ExpressionNodeType.EQUAL, theProbeType); 

            if (theCommonType < 0)
            {
                    throw NewOptimizerExceptionHelper.internalError(
					"HashJoin between variables of incompatible type");
            }
            conversionTypes[indexKeys] = theCommonType;
            collations[indexKeys] = getPlanTree().getCompCollation();
        }

        // now that all has been built, build an Executable table
        // for this operation.
        if (stillLocal) {
            // Outer variants receive startLeftFirst==1 to say whether the left side is the hash
            // store; the inner variant gets no flag, since setFirstHashSide expresses the choice
            // for inner joins by swapping the children. An unknown join type yields null.
            return  joinType == HashJoinNode.OUTER_NONE? theQPFactory.genExecutableHashJoin(
                leftSubplan,
                rightSubplan,
                buildPlanIndices,
                probePlanIndices,conversionTypes, collations,
                computeColumnsToRetain()) :
            joinType == HashJoinNode.OUTER_LEFT? theQPFactory.genExecutableHashLeftOuterJoin(
                leftSubplan,
                rightSubplan,
                buildPlanIndices,
                probePlanIndices,
                startLeftFirst==1, conversionTypes, collations, computeColumnsToRetain()) :
            joinType == HashJoinNode.OUTER_RIGHT? theQPFactory.genExecutableHashRightOuterJoin(
                leftSubplan,
                rightSubplan,
                buildPlanIndices,
                probePlanIndices,
                startLeftFirst==1,conversionTypes, collations,  computeColumnsToRetain()):
            joinType == HashJoinNode.OUTER_FULL? theQPFactory.genExecutableHashFullOuterJoin(
                leftSubplan,
                rightSubplan,
                buildPlanIndices,
                probePlanIndices,
                startLeftFirst==1,conversionTypes, collations,  computeColumnsToRetain()):
               null;

        } else {
             // Submitable forms receive no collations, and the inner one also receives no
             // conversion types.
             return
                 joinType == HashJoinNode.OUTER_NONE? theQPFactory.genSubmitableHashJoin(
                leftSubplan,
                rightSubplan,
                buildPlanIndices,
                probePlanIndices,
                computeColumnsToRetain()):
            joinType == HashJoinNode.OUTER_LEFT? theQPFactory.genSubmitableHashLeftOuterJoin(
                leftSubplan,
                rightSubplan,
                buildPlanIndices,
                probePlanIndices,
                startLeftFirst==1, conversionTypes, computeColumnsToRetain()):
            joinType == HashJoinNode.OUTER_RIGHT? theQPFactory.genSubmitableHashRightOuterJoin(
                leftSubplan,
                rightSubplan,
                buildPlanIndices,
                probePlanIndices,
                startLeftFirst==1,conversionTypes, computeColumnsToRetain()):
            joinType == HashJoinNode.OUTER_FULL? theQPFactory.genSubmitableHashFullOuterJoin(
                leftSubplan,
                rightSubplan,
                buildPlanIndices,
                probePlanIndices,
                startLeftFirst==1,conversionTypes, computeColumnsToRetain()):
               null;

        }

    }


    /**
     * Method getUsedVariables.
     * @return List
     */
    public final List getUsedVariables() {
        // Concatenation of both key vectors; duplicates are kept.
        List theResult = new Vector();
        theResult.addAll(leftKeys);
        theResult.addAll(rightKeys);
        return theResult;
    }

    /**
     * Method equals.
     * @param alter
     * @return boolean
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object alter) {
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // HashJoinNodeImpl. Order arrays are compared element by element with Arrays.equals, where
        // two nulls count as equal.
        if (alter == null || !alter.getClass().equals(this.getClass())) {
            return false;
        }
        HashJoinNodeImpl alterHashJoinNode = (HashJoinNodeImpl) alter;
        return    leftKeys.equals(alterHashJoinNode.leftKeys)
        && rightKeys.equals(alterHashJoinNode.rightKeys)
        && java.util.Arrays.equals(keysOrder, alterHashJoinNode.keysOrder)
        && java.util.Arrays.equals(orderKeys, alterHashJoinNode.orderKeys)
        && algo == alterHashJoinNode.algo
        && joinType == alterHashJoinNode.joinType
        && startLeftFirst == alterHashJoinNode.startLeftFirst
        && super.equals(alter);


    }

    /**
     * Method hashCode.
     * @return int
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // Mixes in only the parent hash and the key vectors, a subset of what equals compares.
        int theResult =   super.hashCode() ^
                          leftKeys.hashCode() ^ rightKeys.hashCode();
        return theResult;
    }

    /**
     * Method toIndentedString.
     * @param prefix
     * @return String
     */
    protected String toIndentedString(String prefix) {


        // The header joins the two prefixes, e.g. a left outer hash join prints "(LOJHashJoin on "
        // and an inner merge join "(MergeJoin on "; children are nested with four more spaces of
        // indentation.
        StringBuffer sb = new StringBuffer();
        String joinTypePrefix = getJoinTypePrefix();
        String algoPrefix = getAlgoPrefix();
        sb.append(prefix + "(" + joinTypePrefix + algoPrefix + "Join on ");
        sb.append(getLocalization());
        sb.append("\n");
        sb.append(((PlanNodeImpl)getLeftSubnode()).toIndentedString(prefix + "    "));
        sb.append("\n");
        sb.append(((PlanNodeImpl)getRightSubnode()).toIndentedString(prefix + "    "));
        sb.append("\n");
        sb.append(prefix + "   algo: "+ algo);
        sb.append("\n");
        sb.append(prefix + "   leftKeys: "+ leftKeys);
        sb.append("\n");
        sb.append(prefix + "   rightKeys: "+ rightKeys);
        sb.append("\n");
        sb.append(prefix + " storeLeft :"+ startLeftFirst);
        sb.append("\n");
        if (orderKeys!=null){
            sb.append(prefix + "   orderedKeys: ");
            printOrderInfo(prefix, sb);
            sb.append("\n");
        }

        sb.append(prefix + "    {" + getVariablesToRetain() + "}");
        sb.append("\n");

        sb.append(prefix + ")");

        return sb.toString();


    }


    protected String getJoinTypePrefix() {
        // Inner joins and unrecognised types both give an empty prefix.
        String joinTypePrefix = "";
        switch (joinType){
            case HashJoinNode.OUTER_NONE:
                joinTypePrefix="";
                break;
            case HashJoinNode.OUTER_LEFT:
                joinTypePrefix="LOJ";
                break;
            case HashJoinNode.OUTER_RIGHT:
                joinTypePrefix="ROJ";
                break;
            case HashJoinNode.OUTER_FULL:
                joinTypePrefix="FOJ";
                break;
        }
        return joinTypePrefix;
    }

    protected String getAlgoPrefix() {
        // An unrecognised algo value gives an empty prefix.
        String algoPrefix="";
        switch(algo){
            case HashJoinNode.HASH_ALGO:
                algoPrefix="Hash";  //HASHED JOIN
                break;
            case HashJoinNode.HASH_HOP:
                algoPrefix="HOP";  //HASH ORDER PRESERVING JOIN.
                break;
            case HashJoinNode.MERGE_JOIN:
                algoPrefix="Merge";  //ORDERED JOIN .
                break;
        }
        return algoPrefix;
    }

    /**
     * Constructor HashJoinNodeImpl.
     * @param aPlanTree
     * @param theLeftKeys
     * @param theRightKeys
     * @param type
     * @throws LeSelectException
     */
    HashJoinNodeImpl(PlanTreeImpl aPlanTree,
                     Vector       theLeftKeys,Vector theRightKeys, int type)
            throws LeSelectException
    {
        // Builds a node with no parent.
        this(null, aPlanTree, theLeftKeys, theRightKeys, type);
    }

    /**
     * Constructor HashJoinNodeImpl.
     * @param aParent
     * @param aPlanTree
     * @param theLeftKeys
     * @param theRightKeys
     * @param type
     * @throws LeSelectException
     */
    HashJoinNodeImpl(PlanNodeImpl aParent,
                     PlanTreeImpl aPlanTree,
                     Vector theLeftKeys,
                     Vector theRightKeys, int type)
            throws LeSelectException
    {
        super(aParent, aPlanTree);
        // setKeys runs before joinType is assigned and throws if the key vectors differ in size;
        // startLeftFirst keeps its field default of 1.
        setKeys(theLeftKeys, theRightKeys);
        joinType = type;  //the algo is DEFAULT initialised

    }


    //=============================8=======================================
    // common treatments
    //=============================8=======================================

    /**
     * {@inheritDoc}
     */
    public boolean hasKey(List candidateKey, List filterList) throws LeSelectException {
        // The candidate key's cached state short-circuits: 1 means already known to be a key and 0
        // known not to be; any other value is computed below and then cached with setHasKey.
        CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filterList);
        int hasKey = possibleCandidateKey.hasKey();
        if (hasKey==1)
            return true;
        if (hasKey==0)
            return false;
        // A full outer join can null-extend either side, so no candidate key is accepted.
        if (joinType==HashJoinNode.OUTER_FULL){
            possibleCandidateKey.setHasKey(0);
            return false;
        }

        List joinKeyLeft = new ArrayList();
        List joinKeyRight = new ArrayList();
        List filtersLeft = new ArrayList();
        List filtersRight = new ArrayList();
        // The filters are split into per-side join variables and filters, and this join's own keys
        // are then appended without duplicates.
        distributeDisjunctions(filterList,joinKeyLeft,joinKeyRight, filtersLeft, filtersRight);
        for (int i = 0; i < leftKeys.size(); i++) {
            PlanVariable leftKey = (PlanVariable) leftKeys.get(i);
            if (!joinKeyLeft.contains(leftKey)) {
                joinKeyLeft.add(leftKey);
            }
        }
        for (int i = 0; i < rightKeys.size(); i++) {
            PlanVariable rightKey = (PlanVariable) rightKeys.get(i);
            if (!joinKeyRight.contains(rightKey)) {
                joinKeyRight.add(rightKey);
            }
        }
        // Both key vectors have the same size, so an empty left list here means there are no join
        // keys and no join variables taken from the filters.
        if (joinKeyLeft.size()==0){
            possibleCandidateKey.setHasKey(0);
            return false;
        }
        boolean  areJoinKeyLeft = getLeftSubnode().hasKey(joinKeyLeft,filtersLeft);
        boolean areJoinKeyRight = getRightSubnode().hasKey(joinKeyRight,filtersRight);
        // If neither side's join variables are unique on that side, rows can be multiplied on both
        // sides and no key survives the join.
        if (!areJoinKeyLeft && !areJoinKeyRight){
            possibleCandidateKey.setHasKey(0);
            return false;
        }
        //1) we split it.
        List varsR = new ArrayList();
        List varsL = new ArrayList();
        extractSideVars(candidateKey, varsL, varsR);

        // When the left join variables are unique on the left, each right row meets at most one
        // left row, so a key of the right subnode stays a key of the result; this holds for inner
        // and right outer joins, where right rows are not null-extended.
        if ( areJoinKeyLeft && (joinType == HashJoinNode.OUTER_NONE ||joinType == HashJoinNode.OUTER_RIGHT)  && varsR.size()>0){
            boolean keyOnRight =  getRightSubnode().hasKey(varsR, filtersRight);
            if (keyOnRight) {
                possibleCandidateKey.setHasKey(1);
                return true;
            }
        }

        // Mirror case: unique right join variables keep a key of the left subnode valid for inner
        // and left outer joins.
        if ( areJoinKeyRight && (joinType == HashJoinNode.OUTER_NONE ||joinType == HashJoinNode.OUTER_LEFT) && varsL.size()>0){
            boolean  keyOnLeft = getLeftSubnode().hasKey(varsL, filtersLeft);
            if (keyOnLeft){
                possibleCandidateKey.setHasKey(1);
                return true;
            }
        }

        possibleCandidateKey.setHasKey(0);
        return false;
    }



    public void getUnderlyingConstraints(PlanVariable var, List result) throws LeSelectException {
        // Inner joins use the parent class rule; a full outer join adds nothing.
        switch(joinType){
            case HashJoinNode.OUTER_NONE:
                super.getUnderlyingConstraints(var, result);
                break;
            case HashJoinNode.OUTER_LEFT:
            {
                /* we have to complete the constraint of the key of the cp with the inner key (built key)
                 */
                List cpOutput = getLeftSubnode().getOutputVariables();
                // var is mapped to an equal variable among the left outputs before recursing; if
                // none exists, the break also skips the right side.
                PlanVariable cpVar = var.searchEqualVariable(cpOutput);
                if (cpVar==null){
                    break;
                }
                getLeftSubnode().getUnderlyingConstraints(cpVar, result);
            }
            // fall through: the constraints of the right side are added as well
            case HashJoinNode.OUTER_RIGHT:
               {
                /* we have to complete the constraint of the key of the cp with the inner key (built key)
                 */
                List rightOutput = getRightSubnode().getOutputVariables();
                // The right side contributes only when var has an equal variable among its
                // outputs.
                PlanVariable rightVar = var.searchEqualVariable(rightOutput);
                if (rightVar!=null){
                    getRightSubnode().getUnderlyingConstraints(rightVar, result);
                }
            }
                break;
            case HashJoinNode.OUTER_FULL:
                break;
        }
    }


    //=============================8=======================================
    // Transform to Order Based Inner Join.
    //=============================8=======================================

    /**
     * Method canBeTransformedInHOPJoin.
     * we need 1) the order by needs to be compatible with the order of the join keys
     *         2) ?? profitability ... choose it any way ...
     * @param keys
     * @param orders
     * @return HOPJoinKeyInfo
     * @throws LeSelectException
     */
    private HOPJoinKeyInfo canBeTransformedInHOPJoin(PlanVariable keys[], int[] orders) throws LeSelectException {

        // Each side is checked on its own: the requested keys are rewritten into that side's join
        // keys, the side is asked whether it can produce the order, and the answer counts only if
        // every entry is non-negative and canDoHop accepts the join type and the other side's
        // size. Arrays start at -1, so a side with no check keys, as in a full outer join, reports
        // unsupported.
        PlanNode subnode = getLeftSubnode();
        PlanVariable[] leftCheckKeys =  constructCheckKeys(keys, 0);
        int resultLeft[] = new int[orders.length];
        java.util.Arrays.fill(resultLeft, -1);
        if (leftCheckKeys!=null){
            resultLeft =  canProduceOrder(subnode, leftCheckKeys, orders);
        }
        boolean orderOnLeft = supportAllOrders(resultLeft);
        forHOPdebug(keys, orders, leftCheckKeys, resultLeft, 0);
        boolean hopOrderOnRight = false;

        subnode = getRightSubnode();
        PlanVariable[] rightCheckKeys =  constructCheckKeys(keys, 1);
        int resultRight[] = new int[orders.length];
        java.util.Arrays.fill(resultRight, -1);
        if (rightCheckKeys!=null){
            resultRight =  canProduceOrder(subnode, rightCheckKeys, orders);
        }
        boolean orderOnRight = supportAllOrders(resultRight);
        forHOPdebug(keys, orders, rightCheckKeys, resultRight, 1);


        boolean hopOrderOnLeft = orderOnLeft && canDoHop(true);
        hopOrderOnRight = orderOnRight && canDoHop(false);

        return new  HOPJoinKeyInfo(hopOrderOnLeft,
                                     hopOrderOnRight,
                                     resultLeft,
                                     resultRight, leftCheckKeys, rightCheckKeys);

    }

    private void forHOPdebug(PlanVariable keys[], int orders[], PlanVariable checkKeys[], int pushOrder[], int side) {
        // The message strings are built only when tracing is on.
        if (TraceLog.S.wouldTrace()){
            TraceLog.S("ORDERSNB:" + orders.length);
            TraceLog.S("KEYSSNB:" + keys.length);
            if (checkKeys!=null)
                TraceLog.S("checkKeyNB:" + checkKeys.length);
            else
                TraceLog.S("checkKeyNB : 0");
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for (int i=0; i<pushOrder.length; i++){
                sb.append(" "+ pushOrder[i]+ " ");
            }
            sb.append("]");
            TraceLog.S("CANPRODUCEORDER ON" +  (side==0? "LEFT: ": "RIGHT: ") + sb);
        }
    }


    /**
     * Method canBeTransformedInMergeJoin.
     * in the order based inner join (the executor one) one of the subnode is an outer join (the other one) inner join.
     * @param keys
     * @param orders
     * @return MergeJoinKeyInfo
     * @throws LeSelectException
     */
    private MergeJoinKeyInfo canBeTransformedInMergeJoin(PlanVariable keys[], int[] orders) throws LeSelectException {
        //1) construct new order keys to be supported by subnodes (input ordersInfo order keys is sorted consistently)...
        OrdersInfo orderInfos = new OrdersInfo(keys, orders);

        // Order keys are turned into aligned left and right key vectors; null means some order key
        // is not a usable join key for this join type.
        Vector[] adaptedJoinKeys = constructCheckKeysForMerge(orderInfos.keys);

        if (adaptedJoinKeys==null){
            return null;
        }
        // checkOrders has one entry per join key: the requested directions first, then 0 for the
        // keys appended after them; e.g. two join keys ordered by one key with order [1] give [1,
        // 0].
        int[] checkOrders = new int[adaptedJoinKeys[0].size()];
        java.util.Arrays.fill(checkOrders, 0);
        //2) get the order preservation information for the merge join
        for (int i=0; i<orders.length; i++) {
            checkOrders[i] = orders[i];
        }

        //we assume the merge join will be made on the same order and in the same direction
        PlanNode subnode = getLeftSubnode();
        // Both children must be able to deliver the order on their own aligned keys; mergeOrders
        // then reconciles the two answers, and every position must end up non-negative.
        int[] resultLeft =    canProduceOrder(subnode, (PlanVariable[]) adaptedJoinKeys[0].toArray(new PlanVariable[adaptedJoinKeys[0].size()]), checkOrders);
        subnode = getRightSubnode();
        int[] resultRight =  canProduceOrder(subnode, (PlanVariable[]) adaptedJoinKeys[1].toArray(new PlanVariable[adaptedJoinKeys[1].size()]), checkOrders);

        int [] resultMerge = mergeOrders(resultLeft, resultRight, checkOrders.length);

        if (supportAllOrders(resultMerge)) {
            return new   MergeJoinKeyInfo(
                adaptedJoinKeys[0],
                adaptedJoinKeys[1], checkOrders);

        } else {
            return null;
        }
    }


    private boolean canBeTransformedInMergeJoin() throws LeSelectException{
        //TODO: deal with OJ !
        if (joinType == HashJoinNode.OUTER_FULL)
            return false;

        // A right outer join orders on its right keys, other joins on their left keys; every
        // requested order is 0, the value the keysOrder comment calls IND.
        PlanVariable[] keys = (PlanVariable[]) leftKeys.toArray(new PlanVariable[0]);
        if (joinType == HashJoinNode.OUTER_RIGHT) {
            keys = (PlanVariable[]) rightKeys.toArray(new PlanVariable[0]);
        }
        int[] orders = new int[keys.length];
        java.util.Arrays.fill(orders, 0);

        MergeJoinKeyInfo orderInfo = canBeTransformedInMergeJoin(keys, orders);
        return orderInfo != null;
    }

    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException{
        int [] result = new int[orders.length];
        java.util.Arrays.fill(result, -1);
        // Once an order has been pushed, only that recorded order is considered.
        if (keysOrder!=null){
            return checkCompatibilityOnAlreadyOrderSetJoin(keys, orders);
        }

        // A merge join is tried first, then an order preserving join; the result has orders.length
        // entries, with -1 meaning unsupported.
        MergeJoinKeyInfo ordersJoins = canBeTransformedInMergeJoin(keys, orders);

        // Only the first orders.length merge orders are returned; the remaining entries belong to
        // the join keys appended after the requested ones.
        if  (ordersJoins!=null && result.length <= ordersJoins.orders.length){
            int newOrders[] = ordersJoins.orders;
            for (int i=0; i<orders.length; i++)
                result[i] = newOrders[i];
            return result;
        }

        HOPJoinKeyInfo keyInfo =  canBeTransformedInHOPJoin(keys, orders);
        // When both sides could support an order preserving join, the right side's answer is
        // returned.
        if (keyInfo.canDoHOPRight){
            if (TraceLog.S.wouldTrace()){
                TraceLog.S("DO HOP RIGHT");
            }
            return  keyInfo.hopRightOrders;
        } else {
            if (keyInfo.canDoHOPLeft){
                if (TraceLog.S.wouldTrace()){
                    TraceLog.S("DO HOP Left");
                }
                return keyInfo.hopLeftOrders;
            }
        }
        return result;
    }

    private PlanVariable[] constructCheckKeys(PlanVariable[] orderKeys, int side) {
        if (joinType==HashJoinNode.OUTER_FULL)
            return null;
        // Maps each order key to this side's join key with the same pair index, e.g. leftKeys [a,
        // b], rightKeys [x, y], inner join, order key y, side 0: y is right key 1, so b is
        // checked. Only inner joins look in the other side's keys; order keys that are not join
        // keys pass through unchanged.
        PlanVariable[] checkKeys = new PlanVariable[orderKeys.length];
        Vector searchVector = (side==0? leftKeys: rightKeys);
        Vector equivalencyVector = null;

        if (joinType == HashJoinNode.OUTER_NONE) {
            equivalencyVector = (side==0? rightKeys: leftKeys);
        }
        for (int i=0; i<orderKeys.length; i++){
            int index = -1;
            //1) first check if the variable is in the keys of this side
            index = searchVector.indexOf(orderKeys[i]);
            if (index < 0 && equivalencyVector!=null){
                //2) else if it is not the case, we check if it is in the keys of the other side.
                 index = equivalencyVector.indexOf(orderKeys[i]);
            }
            if (index >= 0) {
                checkKeys[i] = (PlanVariable) searchVector.get(index);
            } else {
                checkKeys[i] = orderKeys[i];
            }
        }
        return checkKeys;
    }

    /**
     * this method should be called only if joinType is either inner, left outer join, right outer join
     * @param orderKeys
     * @return
     */
    private Vector[] constructCheckKeysForMerge(PlanVariable[] orderKeys) {
        if (joinType==HashJoinNode.OUTER_FULL)
            return null;
        // Works on clones so matched pairs can be removed; removing the same index from both keeps
        // the pairs aligned. With leftKeys [a, b], rightKeys [x, y] and order key y on an inner
        // join, pair 1 is taken first, giving [b, a] and [y, x]. A left outer join matches only
        // left keys, a right outer join only right keys, and a repeated order key finds its pair
        // gone and returns null.
        Vector[] result = new Vector[]{new Vector(leftKeys.size()), new Vector(rightKeys.size())};
        List copyOfLeftKeys = (List) leftKeys.clone();
        List copyOfRightKeys = (List) rightKeys.clone();

        for (int i=0; i<orderKeys.length; i++){
            int index = -1;
            if (joinType==HashJoinNode.OUTER_LEFT || joinType==HashJoinNode.OUTER_NONE){
                index = copyOfLeftKeys.indexOf(orderKeys[i]);
            }
            if (index < 0 && (joinType==HashJoinNode.OUTER_RIGHT || joinType==HashJoinNode.OUTER_NONE)){
                index = copyOfRightKeys.indexOf(orderKeys[i]);
            }
            if (index < 0) {
                TraceLog.S("MERGE KEY NOT FOUND" + orderKeys[i]);
                return null;
            }
            result[0].add(copyOfLeftKeys.remove(index));
            result[1].add(copyOfRightKeys.remove(index));


        }
        //complete the left and right keys
        result[0].addAll(copyOfLeftKeys);
        result[1].addAll(copyOfRightKeys);

        return result;
    }


    private int[] canProduceOrder(PlanNode subnode, PlanVariable[] keys, int[] orders) throws LeSelectException {
        int[] result = new int[orders.length];
        java.util.Arrays.fill(result, -1);
        List outputVars  = subnode.getOutputVariables();
        // If any key has no equal variable among the subnode outputs, all entries stay -1 and the
        // subnode is not asked.
        for (int i=0; i<keys.length; i++){
            PlanVariable var = keys[i].searchEqualVariable(outputVars);
            if (var==null){
                return result;
            }
        }
        return  subnode.canProduceOrder(keys, orders);
    }

    private boolean supportAllOrders(int[] result) {
        // True when every entry is non-negative; an empty array gives true.
        boolean res = true;
        for (int i=0; i<result.length; i++){
            res&= (result[i]>=0);
        }
        return res;
    }

    private int[] mergeOrders(int[] resultLeft, int[] resultRight, int len) {
        int[] result = new int[resultLeft.length];
        for (int i=0; i<len; i++){
            // A 0 on one side yields the other side's value; otherwise both must agree, else -1.
            // E.g. left [1, 0, 1] and right [0, 2, 2] give [1, 2, -1]. Positions from len onward
            // stay 0.
            result[i] = resultLeft[i]==0? resultRight[i] :
                        (resultRight[i]==0 || resultLeft[i]==resultRight[i]? resultLeft[i] : -1);      //TODO:ASC or DESC IND order checking impossible
        }
        return result;
    }

    private boolean canDoHop(boolean ordersOnLeft) throws LeSelectException{
        if (ordersOnLeft){
            // The ordered side must be the preserved side of an outer join, or the join must be
            // inner; the other side becomes the hash store and must be small enough.
            return (joinType==HashJoinNode.OUTER_NONE || joinType==HashJoinNode.OUTER_LEFT) &&
            isHopProfitable(getLeftSubnode(), getRightSubnode());
        } else{
            return (joinType==HashJoinNode.OUTER_NONE || joinType==HashJoinNode.OUTER_RIGHT) &&
            isHopProfitable(getRightSubnode(), getLeftSubnode());
        }
    }

    private boolean isHopProfitable(PlanNode sortedNode, PlanNode hashStoreNode) throws LeSelectException{
        CardinalityInfo cardInfo  = hashStoreNode.getCardinalityInfo();
        if (cardInfo==null){
            return false;
        }else {
            long maxHopStoreSize = getPlanTree().getOptimizerParameters().getMaxHopStoreSize();
            long cardinality = cardInfo.getCardinality();
            // A cardinality of -1 is rejected, and the bound is strict, so a store of exactly
            // maxHopStoreSize rows is refused.
            if (cardinality!=-1 && cardinality < maxHopStoreSize){
                return true;
            }
        }
        return false;
    }

    private int[] checkCompatibilityOnAlreadyOrderSetJoin(PlanVariable[] keys, int[] orders) {
        int[] falseResult = new int[orders.length];
        java.util.Arrays.fill(falseResult, -1);
        // keys must equal orderKeys element by element, in the same positions; directions are then
        // reconciled, e.g. recorded [1, 0] and requested [0, 2] give [1, 2], while recorded [1]
        // and requested [2] give [-1].
        if (java.util.Arrays.equals(orderKeys, keys)){
            return mergeOrders(keysOrder, orders, orders.length);
        }
        else return falseResult;
    }

    /**
     * Pushes the given order into this join, turning it into a merge join
     * or a hash order preserving join.
     */
    public PlanNode doPushOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {

        // An already ordered join is returned unchanged when the request is compatible and
        // otherwise rejected; doCanProduceOrder applies the same test, so callers should check
        // there first.
        if (keysOrder!=null){
            //check that the order is correct.
            int supportedOrder[] = checkCompatibilityOnAlreadyOrderSetJoin(keys, orders);
            if (supportAllOrders(supportedOrder)){
                return this;
            } else
                throw NewOptimizerExceptionHelper.internalError(" try do push an order on a subtree which does not support it");
        }

        MergeJoinKeyInfo ordersJoins = canBeTransformedInMergeJoin(keys, orders);

        // Both children receive the order on their aligned keys; the node becomes a merge join,
        // records the left aligned keys as its order keys and sets startLeftFirst to 0, so
        // hasStore reports no store.
        if (ordersJoins!=null && orders.length <= ordersJoins.orders.length){
            //transform this node in merge sort.
            PlanNode newLeftSubnode = getLeftSubnode().pushOrder(
                (PlanVariable[]) ordersJoins.leftKeys.toArray(new PlanVariable[ordersJoins.leftKeys.size()]),
                ordersJoins.orders);

            PlanNode newRightSubnode = getRightSubnode().pushOrder(
                (PlanVariable[]) ordersJoins.rightKeys.toArray(new PlanVariable[ordersJoins.rightKeys.size()]),
                ordersJoins.orders);
            algo = HashJoinNode.MERGE_JOIN;
            setLeftSubnode(newLeftSubnode);
            setRightSubnode(newRightSubnode);
            keysOrder = ordersJoins.orders;
            orderKeys = (PlanVariable[]) ordersJoins.leftKeys.toArray(new PlanVariable[ordersJoins.leftKeys.size()]);
            startLeftFirst = 0;
            return this;
        }

        HOPJoinKeyInfo keyInfo =  canBeTransformedInHOPJoin(keys, orders);

        boolean hopOrderOnLeft = keyInfo.canDoHOPLeft;
        boolean hopOrderOnRight = keyInfo.canDoHOPRight;
        if (!hopOrderOnLeft && !hopOrderOnRight){
            throw NewOptimizerExceptionHelper.internalError(" try do push an order on a subtree which does not support it");
        }
        // When both sides qualify, the left keeps the order if its cardinality is at most the
        // right's, e.g. left 100 and right 500 rows; missing cardinality info on either side also
        // keeps the left.
        if (hopOrderOnLeft && hopOrderOnRight){
            CardinalityInfo rightInfo = getRightSubnode().getCardinalityInfo();
            CardinalityInfo leftInfo = getLeftSubnode().getCardinalityInfo();
            if (rightInfo==null || leftInfo == null){
                hopOrderOnRight = false;
            } else {
               if (leftInfo.getCardinality() <= rightInfo.getCardinality()){
                   hopOrderOnRight = false;
               } else {
                   hopOrderOnLeft = false;
               }
            }
        }


        PlanNode newOrderSubnode = null;
        PlanNode[] newSubnodes;
        // The ordered left child is moved to the right position and the key vectors are swapped
        // with it; a left outer join becomes a right outer join so the same child stays preserved.
        if (hopOrderOnLeft){
            newOrderSubnode = getLeftSubnode().pushOrder(keyInfo.leftCheckKeys, orders);
            newSubnodes = new PlanNode[2];
            newSubnodes[0] = getRightSubnode();
            newSubnodes[1] = newOrderSubnode;
            Vector temp = leftKeys;
            leftKeys = rightKeys;
            rightKeys = temp;
            keysOrder = orders;
            orderKeys = keyInfo.leftCheckKeys;
            setSubnodes(newSubnodes);
            if (joinType==HashJoinNode.OUTER_LEFT)
                joinType =  HashJoinNode.OUTER_RIGHT;
        }
        // The ordered child stays on the right; both branches end with the unordered child on the
        // left, which startLeftFirst 1 marks as the hash store.
        if (hopOrderOnRight){
            newOrderSubnode = getRightSubnode().pushOrder(keyInfo.rightCheckKeys, orders);
            newSubnodes = new PlanNode[2];
            newSubnodes[0] = getLeftSubnode();
            newSubnodes[1] = newOrderSubnode;
            setSubnodes(newSubnodes);
             keysOrder = orders;
            orderKeys = keyInfo.rightCheckKeys;
        }
        algo = HashJoinNode.HASH_HOP;
        startLeftFirst = 1;
        return this;
    }


    public boolean  isPSJNode() {
        return true;
    }

    /**
     * Method canPushSelectionUnder.
     * @return boolean
     */
    public boolean canPushSelectionUnder() {
        return true;
    }

    /**
     * @param nullRejectedVars the variables which are null rejected (below).
     * @return this.
     */
    public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException{
        //OJ vars
        PlanNode outerRelations[] = new PlanNode[2];
        // outerRelations holds the null-extended sides: the left one for right and full outer
        // joins, the right one for left and full outer joins.
        if (joinType==HashJoinNode.OUTER_FULL || joinType==HashJoinNode.OUTER_RIGHT){
            outerRelations[0] = getLeftSubnode();
        }
        if (joinType==HashJoinNode.OUTER_FULL || joinType==HashJoinNode.OUTER_LEFT){
            outerRelations[1] = getRightSubnode();
        }
        for (int i=0; i<outerRelations.length; i++){
            // A null-rejected variable produced by a null-extended side removes that side's
            // null-extended rows, so the side stops counting as outer; e.g. a left outer join
            // whose right side produces a rejected variable becomes an inner join.
            if (outerRelations[i]!=null && outerRelations[i].produceSomeVariablesIn(nullRejectedVars)){
                outerRelations[i]=null;
            }
        }
        if (outerRelations[0]!=null && outerRelations[1]!=null){
            joinType = HashJoinNode.OUTER_FULL;
        } else {
            if (outerRelations[0]!=null && outerRelations[1]==null){
                joinType =  HashJoinNode.OUTER_RIGHT;
            } else {
                if (outerRelations[0]==null && outerRelations[1]!=null){
                    joinType =  HashJoinNode.OUTER_LEFT;
                } else {
                    joinType=  HashJoinNode.OUTER_NONE;
                }
            }
        }
        List leftNullrejected = new ArrayList();
       List rightNullrejected = new ArrayList();

        if (outerRelations[0]==null){
            // A side that is not null-extended passes down the rejected variables it produces; in
            // an inner join its join keys are added too, since a null key never satisfies the
            // equality, but a preserved side keeps its rows with null keys.
            leftNullrejected = getLeftSubnode().getProducedVariablesIn(nullRejectedVars);
            if (joinType== HashJoinNode.OUTER_NONE){
                for (int i=0; i<leftKeys.size(); i++){
                    if (!leftNullrejected.contains(leftKeys.get(i))){
                        leftNullrejected.add(leftKeys.get(i));
                    }
                }
            }

        } else {
            // A side that stays null-extended receives only its join keys, and only when the join
            // is not full outer: its rows reach the output only through a match, which a null key
            // cannot make.
            if (joinType!=HashJoinNode.OUTER_FULL){
                for (int i=0; i<leftKeys.size(); i++){
                    if (!leftNullrejected.contains(leftKeys.get(i))){
                        leftNullrejected.add(leftKeys.get(i));
                    }
                }
            }
        }
        if (outerRelations[1]==null){
            rightNullrejected = getRightSubnode().getProducedVariablesIn(nullRejectedVars);
            if (joinType== HashJoinNode.OUTER_NONE){
                for (int i=0; i<rightKeys.size(); i++){
                    if (!rightNullrejected.contains(rightKeys.get(i))){
                        rightNullrejected.add(rightKeys.get(i));
                    }
                }
            }

        } else {
            if (joinType!=HashJoinNode.OUTER_FULL){
                for (int i=0; i<rightKeys.size(); i++){
                    if (!rightNullrejected.contains(rightKeys.get(i))){
                        rightNullrejected.add(rightKeys.get(i));
                    }
                }
            }
        }


        PlanNode newLeftSubnode = getLeftSubnode().pushNullRejectedVars(leftNullrejected);
        PlanNode newRightSubnode = getRightSubnode().pushNullRejectedVars(rightNullrejected);
        setLeftSubnode(newLeftSubnode);
        setRightSubnode(newRightSubnode);
        // Only sides that are not null-extended report back, by appending to the caller's list
        // without duplicates.
        if (outerRelations[0]==null){
            for (int i=0; i<leftNullrejected.size(); i++){
                if (!nullRejectedVars.contains(leftNullrejected.get(i))){
                    nullRejectedVars.add(leftNullrejected.get(i));
                }
            }
        }
        if (outerRelations[1]==null){
            for (int i=0; i<rightNullrejected.size(); i++){
                if (!nullRejectedVars.contains(rightNullrejected.get(i))){
                    nullRejectedVars.add(rightNullrejected.get(i));
                }
            }
        }

        return this;
    }

    /**
     * Result of a merge check: left and right key vectors aligned pair by pair, with one order
     * entry per key.
     */
    private class MergeJoinKeyInfo{
        Vector leftKeys;
        Vector rightKeys;
        int[] orders;


        MergeJoinKeyInfo(Vector leftKeys, Vector rightKeys, int[] orders){
            this.leftKeys = leftKeys;
            this.rightKeys = rightKeys;
            this.orders = orders;
        }
    }


    /**
     * Result of the order preserving check for both sides: whether each side can be ordered, its
     * order answers and the rewritten keys to push into that side.
     */
    private class HOPJoinKeyInfo{
        boolean canDoHOPRight, canDoHOPLeft;
        int hopLeftOrders[], hopRightOrders[];
        PlanVariable leftCheckKeys[], rightCheckKeys[];


        HOPJoinKeyInfo(boolean canDoHOPLeft, boolean canDoHOPRight,int[] hopLeftOrders, int[] hopRightOrders,PlanVariable leftCheckKeys[], PlanVariable rightCheckKeys[] ){
            this.canDoHOPLeft = canDoHOPLeft;
            this.canDoHOPRight = canDoHOPRight;
            this.hopLeftOrders = hopLeftOrders;
            this.hopRightOrders = hopRightOrders;
            this.leftCheckKeys = leftCheckKeys;
            this.rightCheckKeys = rightCheckKeys;
        }
    }


    /**
     * Pairs the requested order keys with their directions for the merge check.
     */
    private class OrdersInfo {
        PlanVariable[] keys;
        int[] orders;
        OrdersInfo(PlanVariable[] keys, int[] orders){
            this.keys = keys;
            this.orders = orders;
        }

        void eliminateRedundantKeys(){
            Vector newKeys = new Vector(keys.length);
            Vector newOrders = new Vector(orders.length);
            for (int i=keys.length-1; i>=0; i--){
                boolean isRedundant = false;
                for (int j=i-1; j>=0; j--){
                    if (keys[i].equals(keys[j])){
                        isRedundant = true;
                        break;
                    }
                }
                if (!isRedundant){
                    newKeys.add(0, keys[i]);
                    newOrders.add(0, new Integer(orders[i]));
                }
            }
            keys = (PlanVariable[]) newKeys.toArray(new PlanVariable[newKeys.size()]);
            orders = new int[newOrders.size()];
            for (int i=0; i<newOrders.size(); i++){
                orders[i] = ((Integer) newOrders.get(i)).intValue();
            }
        }
    }

    public void enrichEquiSet(VariableQuotientSet equiSet){

        // Each key pair is recorded as equal, then every subnode adds its own equivalences.
        for (int i=0; i<leftKeys.size(); i++){
            PlanVariable leftVar  = (PlanVariable) leftKeys.get(i);
            PlanVariable rightVar = (PlanVariable) rightKeys.get(i);
            equiSet.add(leftVar, rightVar);
        }
        PlanNode[] subnodes = getSubnodes();
        for (int i=0; i<subnodes.length; i++){
            subnodes[i].enrichEquiSet(equiSet);
        }
    }


    /**
     * Adds the join keys to the useful variables.
     * @param inputVariables the variables from aboves
     */
    public void computeUsefulVariables( List inputVariables){
        // The caller's list is extended in place with both key vectors, duplicates included,
        // before the parent class processes it.
        inputVariables.addAll(leftKeys);
        inputVariables.addAll(rightKeys);
        super.computeUsefulVariables(inputVariables);
    }

    public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet){
        // Outer join pairs are left out, since a null-extended row does not carry equal key
        // values; the subnodes are still visited with enrichEquiSet.
        if (joinType ==     HashJoinNode.OUTER_NONE){
            enrichEquiSet(equiSet);
        } else{
            PlanNode[] subnodes = getSubnodes();
            for (int i=0; i<subnodes.length; i++){
                subnodes[i].enrichEquiSet(equiSet);
            }
        }
    }

    public void attachStatistics() {
        addOrReplaceAnnotation(new HashJoinStatisticsAnnotation(this, leftKeys, rightKeys, new ArrayList(),joinType));
    }


    protected String getJoinTypeString (){
        String type = "";

        // Inner joins give an empty string, so toAnnotationString then ends with a trailing space.
        switch (joinType){
            case HashJoinNode.OUTER_LEFT:
                type = "LEFT";
                break;
            case HashJoinNode.OUTER_RIGHT:
                type = "RIGHT";
                break;
            case HashJoinNode.OUTER_FULL:
                type = "FULL";
                break;
        }

        return type;

    }


    public String  toAnnotationString(){
        return super.toAnnotationString() + " " + getJoinTypeString();
    }



}

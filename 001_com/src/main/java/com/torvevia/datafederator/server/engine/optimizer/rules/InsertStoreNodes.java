package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.CacheNode;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferManagerParameters;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.JoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OrderedUnionNode;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.SetNode;
import com.torvevia.datafederator.server.engine.optimizer.StoreNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.sap.tracelog.TraceLog;

public class InsertStoreNodes implements InferencePlanRule
{
	private int maxCn;

	
	private int maxConcurrentMemOpForQuery = 0;
	
	/**
	 * Constructor.
	 */
	public InsertStoreNodes()
	{
		try{
			// Limit of concurrent memory operations; a failure to read it ends with a fatal error
			// rather than a partial rule.
			maxCn = BufferManagerParameters.getInstance().getMOP();
		} catch (LeSelectException lse) {
			TraceLog.Error(lse, "Error when initialazing the InsertstoreNode" );
			throw new LeSelectFatalError( lse.getMessage() );
		}
	}


	private void updateMaxConcurrentMemOpForQuery(int newMemOps){
		//already at max
		if(maxConcurrentMemOpForQuery == maxCn){
			return;
		}

		// Only raises the value, never lowers it; e.g. maxCn 4, current 2, new 7 gives 4.
		if(maxConcurrentMemOpForQuery < newMemOps){
			//would be a new max.
			//make sure it is no greater than maxCn
			if(newMemOps <= maxCn){
				maxConcurrentMemOpForQuery = newMemOps;
			}
			else {
				maxConcurrentMemOpForQuery = maxCn;
			}
		}
	}
	
	/*------------------------------------------------------------------------*/
	/* Nested Class(es)                                                       */
	/*------------------------------------------------------------------------*/
	private static class InsertStoreNodesCookie implements InferenceCookie {
		InsertStoreNodesCookie() {}
	}

	/*------------------------------------------------------------------------*/
	/* Implementing InferencePlanRule                                         */
	/*------------------------------------------------------------------------*/

	/* This routine give the name of the rule */
	public final String getName() {
		return "InsertStoreNodes";
	}

	/* This routine check to see if the rule can be activate on a node */
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException{
		InferenceCookie theResult = null;
		QueryContext queryContext = aPlanNode.getPlanTree().getQueryContext();
		if (queryContext instanceof ServerQueryContext) {
			// Only on site
			if( aPlanNode.getLocalization().getIsSite()){
				// Every memory-consuming node on a site counts for at least one concurrent
				// operation in the query context.
				if(aPlanNode.consumeMemory()){
					//memory consuming node
					//so this would be at least 1, and possibly more.
					updateMaxConcurrentMemOpForQuery(1);
					((ServerQueryContext)queryContext).updateMaxConcurrentMemOp(maxConcurrentMemOpForQuery);
				}
				// Only memory-consuming, non-bind joins and unions get a cookie and so trigger
				// activate.
				if((aPlanNode instanceof JoinNode) && !( aPlanNode instanceof BindJoinNode )&&  aPlanNode.consumeMemory()/*no bind join node and no cartesian join*/) {
					theResult = new InsertStoreNodesCookie();
				}
				else //Store node are not inserted - or recognized- in Bindnodes.
				         if( aPlanNode instanceof UnionNode  ) {
					theResult = new InsertStoreNodesCookie();
				}
			}
		}
		return theResult;
	}

	/* This routine activate the rule */
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine,
							   InferenceStrategy inferenceStrategy)
			throws LeSelectException {
		 PipeChainInfo infoChain 		      = new PipeChainInfo();
		 UnderHashStoreInfo hashStoreInfo     = new UnderHashStoreInfo();

		// The walk starts with empty chain info; the parent check tells whether one slot of the
		// limit is already taken above.
		setStoreNodes( aPlanNode, infoChain, hashStoreInfo,
				//is there a memory consuming node above aPlanNode?
				parentPipeChainConsumesMemory(aPlanNode));

		//update memoryOps
		((ServerQueryContext)aPlanNode.getPlanTree().getQueryContext()).updateMaxConcurrentMemOp(maxConcurrentMemOpForQuery);
		
		return new PlanNode[] { aPlanNode };
	}

	/**
	 * This returns true
	 * if anywhere above planNode, not separated from planNode by a memory structure,
	 * there is at least one pipe node which consumes memory.
	 * 
	 *   return false otherwise
	 */
	private boolean parentPipeChainConsumesMemory(PlanNode planNode){
		//the purpose is to know if the chain can be started with a store node,
		//i.e. if any parent node up the chain to a memory node consumes memory.

		//init to parent
		PlanNode parent = planNode.getParent();

		// Walks up through pipe and set nodes only; a cache node, a real store or any other node
		// type ends the chain, and virtual stores are skipped.
		while(parent != null){
			if(parent instanceof CacheNode){
				return false;
			}
			else if(parent instanceof StoreNode){
				StoreNode sn = (StoreNode)parent;
				// After a virtual store is skipped, the checks below apply to its parent in this
				// same pass, so that parent is tested before the loop moves up again.
				if(sn.isVirtual()){
					//no effect on the chain, skip it
					parent = parent.getParent();
				}
				else {
					return false;
				}
			}

			if( parent instanceof PipeNode){
				//memory consuming?
				if(parent.consumeMemory()){
					//shortcut - we can check up to and including
					return true;
				}
				else {
					//traverse to parent
				}
			}
			else if(parent instanceof SetNode){
				//traverse to parent
			}
			else {
				return false;
			}

			//move up
			parent = parent.getParent();
		}

		return false;
	}

	/*------------------------------------------------------------------------*/
	/* Store node placement                                                   */
	/*------------------------------------------------------------------------*/

	//internal partial recursive working method.
	private boolean setStoreNodes(PlanNode theNode ,
								  PipeChainInfo pipeChainInfo ,
								  UnderHashStoreInfo leftTreeInfo,
								  boolean hasMemoryConsumingParentPipeNode
								 )
			throws LeSelectException
	{
		/*********** LEAF NODES **************/
		Localization locale = theNode.getLocalization();

		//init result on the false value
		boolean result = false;

		updateMaxConcurrentMemOpForQuery(pipeChainInfo.getCN());

		// A non-local node is a leaf of the pipe chain; an access restriction with restricted
		// variables still counts as one pipe node, any other remote leaf resets the chain.
		if ( ! locale.isLocal() ) {
			if ( theNode instanceof AccessRestrictionNode ) {
                AccessRestrictionNode restrictionInstance = (AccessRestrictionNode) theNode;
				if ( restrictionInstance.hasRestrictedVariables() ) {
					// access restriction node with restriction
					// do nothing
					pipeChainInfo.nbPipeNodes++;

					updateMaxConcurrentMemOpForQuery(pipeChainInfo.getCN());

					return false;
				}
			}

			// access restriction node without restriction
			// leaf node which is not local and not a Store
			// or a distributed Cache Node
            pipeChainInfo.clear();
			return false;
		}

		/***********  HAS ONE SUBNODE  **************/
		if (theNode instanceof PipeNode) {
			PlanNode theSubnode = ((PipeNode) theNode).getSubnode();
			if(theSubnode == null) {
				/* Nothing under me... */
				return false;
			}
			/* Pass the info down */
			result = setStoreNodes(theSubnode, pipeChainInfo, leftTreeInfo, hasMemoryConsumingParentPipeNode);
			// Memory use is counted after the subtree is processed so that stores chosen below are
			// already reflected in the chain.
			if(theNode.consumeMemory()) {
				pipeChainInfo.incrementCPN();
				if(TraceLog.S.wouldTrace()) {
					TraceLog.S("SET ROOT" + theNode );
				}
			}

			updateMaxConcurrentMemOpForQuery(pipeChainInfo.getCN());
			return result;
		}

		/***********    ONLY THE LEFT SUBNODE IS PROCESSED    **************/
		if ( theNode instanceof BindJoinNode) {
			// For a bind join only the left input is searched; no stores are placed in its right
			// side.
			result = setStoreNodes( ((JoinNode)theNode).getLeftSubnode(), pipeChainInfo, leftTreeInfo, hasMemoryConsumingParentPipeNode);
			updateMaxConcurrentMemOpForQuery(pipeChainInfo.getCN());
			return result;
		}

		/*********** HAS TWO SUBNODES ***************/
		if(theNode instanceof JoinNode) {
			JoinNode theJoinNode			   = (JoinNode)theNode;
			boolean[] hasStoreNodesInSubtree = new boolean	  [2];
			UnderHashStoreInfo[] subHashStoreInfos =   new UnderHashStoreInfo[2];
			PipeChainInfo[]   subPipeChainInfos = 	new PipeChainInfo	[2];
			// iter on each side
			for(int i = 0 ; i < 2 ; i++ ){
				subHashStoreInfos[i] 			= new UnderHashStoreInfo();
				subPipeChainInfos[i] 			= new PipeChainInfo();
				hasStoreNodesInSubtree[i] 		= setStoreNodes(theJoinNode.getSubnodes()[i],
																subPipeChainInfos[i] //the pipe chain info.
																,subHashStoreInfos[i]//hash info.
																,hasMemoryConsumingParentPipeNode
															   );
			}
			/** PHASE I DECISION FOR THIS NODE
			 * store or virtual store nodes to add on the left and right sides
			 */
			PrepareJoin decisionInfo ;
			// hasStore tells which inputs already carry a store, and the case chosen decides how
			// each side's chain is weighed against the limit.
			if(theJoinNode.hasStore(0)) {
				if(theJoinNode.hasStore(1)) {
					decisionInfo = handleBothSideStoreJoin( theJoinNode, subHashStoreInfos, subPipeChainInfos, hasMemoryConsumingParentPipeNode);
				}else {
					decisionInfo = handleOneSideStoreJoin( 0 , theJoinNode, subHashStoreInfos, subPipeChainInfos, hasMemoryConsumingParentPipeNode);
				}
			}else {
				if(theJoinNode.hasStore(1)) {
					decisionInfo = handleOneSideStoreJoin( 1, theJoinNode, subHashStoreInfos, subPipeChainInfos, hasMemoryConsumingParentPipeNode);
				}else {
					decisionInfo = handleNoSideStoreJoin( theJoinNode, subHashStoreInfos, subPipeChainInfos, hasMemoryConsumingParentPipeNode);
				}
			}

			/** Phase II insert the store nodes decided in decisionInfo **/
			for(int side = 0 ; side < 2 ; side ++){
				//store node to add (always)
				if(decisionInfo.mustAddStore(side)) {
					addStoreNode(theJoinNode, side == 1);
				}
				else if(decisionInfo.mustAddVirtualStore(side)){
					addVirtualStoreNode(theJoinNode, side == 1);
				}
			}

			//update arguments
			//pipe
			pipeChainInfo.set(decisionInfo.pipeChainInfo);
			//hash
			leftTreeInfo.setHasRootStore ( decisionInfo.storeInfo.hasRootStore());

			/* Leave a trace that the Node has been tagged */
			theJoinNode.markApplied(this);

			// True when a store was added here or anywhere below, virtual stores not included.
			result =   decisionInfo.mustAddStore(0)
					|| decisionInfo.mustAddStore(1)
					|| hasStoreNodesInSubtree[0] || hasStoreNodesInSubtree[1];
			updateMaxConcurrentMemOpForQuery(pipeChainInfo.getCN());
			return result;
		}

		/* HANDLES UNION AND ORDERED UNION NODES */
		if ( theNode instanceof SetNode ) {

			if(theNode instanceof OrderedUnionNode){
				result = handleParallelSetNode( (SetNode)theNode,locale, pipeChainInfo, leftTreeInfo, hasMemoryConsumingParentPipeNode );
			}
			else
			{
				result = handleSequentialSetNode( (SetNode)theNode,locale, pipeChainInfo, leftTreeInfo, hasMemoryConsumingParentPipeNode );
			}

			updateMaxConcurrentMemOpForQuery(pipeChainInfo.getCN());
			return result;

		}

		/* NOT FILTERED	 */
		return false;
	}

	/**
	 *  this method treats the parallel processing of a setnode.
	 *
	 *
	 * @param theNode
	 * @param locale
	 * @param pipeChainInfo
	 * @param leftTreeInfo
	 * @param hasMemoryConsumingParentPipeNode
	 * @return true if a store node is inserted or one is at the root of a branch
	 * @throws LeSelectException
	 */
	private boolean handleParallelSetNode( SetNode theNode , Localization locale,
										   PipeChainInfo pipeChainInfo , UnderHashStoreInfo leftTreeInfo,
										   boolean hasMemoryConsumingParentPipeNode)
			throws LeSelectException {

		PipeChainInfo 	   test    = new PipeChainInfo();
		UnderHashStoreInfo leftInfo = new UnderHashStoreInfo();
		PlanNode[] 		subnodes   = theNode.getSubnodes();
		boolean   hasRootStorePipeNode = false;
		for(int i = 0 ; i < subnodes.length ; i++){
			test.clear();
			// Each branch is walked with no memory-consuming parent, since the limit for the union
			// as a whole is checked after the merge.
			setStoreNodes( subnodes[i],test, leftInfo,false);
			hasRootStorePipeNode |= leftInfo.hasRootStore();
			// Parallel branches run at once, so their chain counts are added, not maxed.
			pipeChainInfo.joinMerge(test);
		}


		/* If ChainInfo exceed the CN limit we store all the pipe nodes.
		* Basically, all branches of the Set Node are fully materialized.
		* Then a single Tuple reader gives data to the Set node
		*/

		int nbCN= pipeChainInfo.getCN();
		if(hasMemoryConsumingParentPipeNode)
			nbCN++;
		
		// Too many concurrent memory operations across parallel branches: every branch gets a
		// store directly under its first child, and the chain count is reset because each branch
		// is now cut.
		if( nbCN > maxCn ) {
			for(int i = 0 ; i < subnodes.length ; i++){
				
				// Assumes every branch has at least one subnode; the store goes below that first
				// child, not above the branch root.
				PlanNode subNodeUnderProjection = subnodes[i].getSubnodes()[0];
				
				PlanTree planTree = subNodeUnderProjection.getPlanTree();
				StoreNode storeNode = planTree.createStoreNode();
				subNodeUnderProjection.insertNodeUpon(storeNode);
			}
			hasRootStorePipeNode=true;
			pipeChainInfo.clear();
		}

		//report if we added a store (extensive or intensive)
		leftTreeInfo.setHasRootStore( hasRootStorePipeNode);

		return hasRootStorePipeNode;
	}


	private boolean handleSequentialSetNode( SetNode theNode , Localization locale,
											 PipeChainInfo pipeChainInfo , UnderHashStoreInfo leftTreeInfo,
											 boolean hasMemoryConsumingParentPipeNode)
			throws LeSelectException {

		
		PipeChainInfo 	   test    = new PipeChainInfo();
		UnderHashStoreInfo leftInfo = new UnderHashStoreInfo();
		PlanNode[] 		subnodes   = theNode.getSubnodes();
		boolean   hasRootStorePipeNode = false;
		for(int i = 0 ; i < subnodes.length ; i++){
			test.clear();
			setStoreNodes( subnodes[i],test, leftInfo,false);
			hasRootStorePipeNode |= leftInfo.hasRootStore();
			//only keep the longest branch info
			if(test.getCN()> pipeChainInfo.getCN()){
				pipeChainInfo.set(test);
			}
		}


		boolean insertStoreNode = false;
		/* store at the parent of this node
		 * if there is something down the tree
		 * with its own Materialization
		*/
		if( hasRootStorePipeNode) {
		
			// A store under a branch forces materialization above the set node, but only when the
			// set node has a parent to attach it to.
			insertStoreNode = theNode.getParent() != null;

		} else {
			int nbCN= pipeChainInfo.getCN();
			if(hasMemoryConsumingParentPipeNode)
				nbCN++;

			// If ChainInfo exceed the CN limit we store the set node output.
			if ( nbCN >maxCn ) {
				//add a store node above the set node
				insertStoreNode = theNode.getParent() != null;
			}
		}

		if(insertStoreNode) {
			
			// An existing virtual store above is turned into a real one and an existing cache node
			// already materializes, so no new node is inserted in either case.
			if(theNode.getParent().getNodeType() == NodeType.STORE){
				((StoreNode)theNode.getParent()).setVirtual(false);
			}
			else if(theNode.getParent().getNodeType() == NodeType.CACHE_NODE) {
			}
			else {
				PlanTree planTree = theNode.getPlanTree();
				StoreNode storeNode = planTree.createStoreNode();
				theNode.insertNodeUpon(storeNode);
			}
		}

		//report if we added a store (extensive or intensive)
		leftTreeInfo.setHasRootStore( hasRootStorePipeNode);

		return hasRootStorePipeNode;
	}


	private PrepareJoin handleBothSideStoreJoin( JoinNode theJoinNode, UnderHashStoreInfo[] subStoreInfos ,
												 PipeChainInfo[] subPipeChainInfos , boolean hasMemoryConsumingParentPipeNode){

		// One slot of the limit is kept for the memory-consuming pipe node above, so with maxCn 4
		// and such a parent a branch of 3 is already stored.
		int maxConcurrentNodes = maxCn;
		if(hasMemoryConsumingParentPipeNode)
			maxConcurrentNodes--;


		//both have store nodes
		boolean hasStoreNodeUnder =true;
		//INIT
		boolean [] addStoreNodeFlags 	= new boolean[2];
		boolean [] addVirtualStoreNodeFlags = new boolean[2];
		//end of init

		if(theJoinNode.consumeMemory()){
			//react to the same part for left and right
			if( subPipeChainInfos[0].getCN() >= maxConcurrentNodes ){
				//add a store on the left side
				addStoreNodeFlags[0]= true;
				hasStoreNodeUnder = true;
			}
			if(subStoreInfos[0].hasRootStore()){
				hasStoreNodeUnder = true;
			}

			if(subPipeChainInfos[1].getCN() >= maxConcurrentNodes){
				//---- for the right side of the joinNode
				addStoreNodeFlags[1]= true;
				hasStoreNodeUnder = true;
			}
			if(subStoreInfos[1].hasRootStore()){
				hasStoreNodeUnder = true;
			}
		}



		/**
		 * Up this node
		 */

		//info to the parent for left and right subtree
		UnderHashStoreInfo upperStoreInfo 	= new UnderHashStoreInfo	();
		upperStoreInfo.setHasRootStore( hasStoreNodeUnder);

		// A stored side restarts the chain at length 1; otherwise the join adds one to the branch
		// count, e.g. CN 2 gives 3.
		int lengthOfchainLeftNode
		= 	addStoreNodeFlags[0] ? 1
			:  	1 + subPipeChainInfos[0]		    .getCN();
		int lengthOfchainRightNode
		= 	addStoreNodeFlags[1] ? 1
			:  	1 + subPipeChainInfos[1]		    .getCN();

		//the longest pipe will be updated and returned.
		PipeChainInfo longestPipeChainInfo;
		// When both sides are cut by stores, a fresh chain is returned so nothing below leaks into
		// the parent's count.
		if( lengthOfchainLeftNode == 1 && lengthOfchainRightNode ==1) {
			longestPipeChainInfo = new PipeChainInfo();
		}
		else {
			//take the longest branch
			if( lengthOfchainRightNode > lengthOfchainLeftNode ){
				longestPipeChainInfo = subPipeChainInfos[1];
			}
			else {
				longestPipeChainInfo = subPipeChainInfos[0];
			}
		}
		// This increments the chosen child's own info object, which then becomes the parent's
		// chain through pipeChainInfo.set.
		longestPipeChainInfo.incrementCJN();

		return new PrepareJoin(longestPipeChainInfo,upperStoreInfo, addStoreNodeFlags,addVirtualStoreNodeFlags);
	}


	/**
	 *  Decides the store nodes to add to a join which has a store on one side only.
	 *
	 * @param storeSide
	 * @param theJoinNode
	 * @param subStoreInfos must be allocated off the caller
	 * @param subPipeChainInfos must be allocated off the caller
	 * @return the decision for this join node
	 */

	private PrepareJoin handleOneSideStoreJoin(int storeSide , JoinNode theJoinNode, UnderHashStoreInfo[] subStoreInfos , PipeChainInfo[] subPipeChainInfos,
				boolean hasMemoryConsumingParentPipeNode){
		//side without Store node
		int pipeSide = ( storeSide == 0 ? 1 : 0 );

		int maxConcurrentNodes = maxCn;
		if(hasMemoryConsumingParentPipeNode)
			maxConcurrentNodes--;

		//INIT
		boolean [] addStoreNodeFlags= new boolean[2];
		boolean [] addVirtualStoreNodeFlags = new boolean[2];
		//up
		boolean hasStoreNodeUnder =false;//end of init

		if( theJoinNode.consumeMemory() ){
			// -------------- FOR THE STORE SIDE-----------------
			if( subPipeChainInfos[storeSide].getCN() >= maxConcurrentNodes ){
				//add a store node
				addStoreNodeFlags[storeSide]= true;
				hasStoreNodeUnder = true;
			}
			if(subStoreInfos[storeSide].hasRootStore()){
				hasStoreNodeUnder = true;
			}

			// -------------- FOR THE PIPE SIDE-----------------
			if( subPipeChainInfos[pipeSide].getCN() >= maxConcurrentNodes ){
				addStoreNodeFlags[pipeSide]= true;
				hasStoreNodeUnder = true;
			}
			if(subStoreInfos[pipeSide].hasRootStore()){
				//else if there would be too much pipe nodes at the top of the join side without LES
				hasStoreNodeUnder = true;
				if(subStoreInfos[storeSide].hasRootStore() ){
					//put a LesStore Node on the pipe chain

					if( subPipeChainInfos[storeSide].getCN() >0) {
						// if we copy data : then add a les store node on the pipe side.
						//since the copy is costly.
						addStoreNodeFlags[pipeSide]= true;
					} else if(!addStoreNodeFlags[storeSide] ) {
						//use a simple VirtualLesStore
						addVirtualStoreNodeFlags[storeSide] = true;
					}
				}
				else
				{
					/* Otherwise put a Store node */
					if( ( subPipeChainInfos[pipeSide].getCN()+ subPipeChainInfos[storeSide].getCN() ) >= maxConcurrentNodes ){
						addStoreNodeFlags[pipeSide]= true;
					} else //switch immediately on internal mechanism..
					{
						addVirtualStoreNodeFlags[pipeSide] = true;
					}
				}
			}
		}

		UnderHashStoreInfo upperStoreInfo 	= new UnderHashStoreInfo	();
		upperStoreInfo.setHasRootStore( hasStoreNodeUnder);


		int lengthOfchainFromStoreNode
		= 	addStoreNodeFlags[storeSide]   ? 1
			:  	1 + subPipeChainInfos[storeSide]			.getCN();
		int lengthOfchainFromPipeNode
		= 	addStoreNodeFlags[pipeSide]    ? 1
			:  	1 + subPipeChainInfos[pipeSide]         	.getCN();

		//the longest pipe will be updated and returned.
		PipeChainInfo longestPipeChainInfo  ;
		if( lengthOfchainFromStoreNode == 1 && lengthOfchainFromPipeNode ==1) {
			longestPipeChainInfo = new PipeChainInfo();
		}
		else {
			// Ties go to the store side's chain.
			if( lengthOfchainFromPipeNode > lengthOfchainFromStoreNode ){
				longestPipeChainInfo = subPipeChainInfos[pipeSide];
			}
			else {
				longestPipeChainInfo = subPipeChainInfos[storeSide];
			}
		}
		longestPipeChainInfo.incrementCJN();

		return new PrepareJoin(longestPipeChainInfo,upperStoreInfo, addStoreNodeFlags,addVirtualStoreNodeFlags);
	}


	/**
	 * Decides the store nodes to add to a join which has no store on either side.
	 *
	 * @param theJoinNode
	 * @param subStoreInfos
	 * @param subPipeChainInfos
	 * @param hasMemoryConsumingParentPipeNode
	 * @return the decision for this join node
	 */
	private PrepareJoin handleNoSideStoreJoin( JoinNode theJoinNode, UnderHashStoreInfo[] subStoreInfos ,
												PipeChainInfo[] subPipeChainInfos,boolean hasMemoryConsumingParentPipeNode){

		int maxConcurrentNodes = maxCn;
		if(hasMemoryConsumingParentPipeNode)
			maxConcurrentNodes--;

		//INIT
		boolean [] addStoreNodeFlags		= new boolean[2];
		boolean [] addVirtualStoreNodeFlags = new boolean[2];
		//up
		boolean hasStoreNodeUnder =false;
		//end of init


		//Q& D: if the node consume memory, a chainLength of >= CN is always materialized.
		if (theJoinNode.consumeMemory() ){
			//if one of the two branches has materialized the result, then we should intensively materialize
			//note: one of them or one of the children of one of them.
			if( subPipeChainInfos[0] .getCN() >= maxConcurrentNodes ){
				//add a store node on the left
				addStoreNodeFlags[0]= true;
				hasStoreNodeUnder = true;
			}
			else if(subStoreInfos[0].hasRootStore()){
				hasStoreNodeUnder = true;
			}

			if( subPipeChainInfos[1].getCN() >= maxConcurrentNodes ){
				addStoreNodeFlags[1]= true;
				hasStoreNodeUnder = true;
			} else if( subStoreInfos[1].hasRootStore() ){
				// Unlike the left side, a rooted store under the right side gets a virtual store
				// here, and only when its chain stayed under the limit.
				addVirtualStoreNodeFlags[1] = true;
				hasStoreNodeUnder = true;
			}

			//both branches are pipe chains, then we may still exceed CN (Max Concurrent Operations)
			if( subPipeChainInfos[0] .getCN() +subPipeChainInfos[1] .getCN() >= maxConcurrentNodes ){
				addStoreNodeFlags[0]= true;//add on the left.
				// Sum check runs even when a side was already flagged, so both chains under the
				// limit can still force a store on the left only; e.g. maxCn 4 with chains 2 and 2
				// adds a left store.
				hasStoreNodeUnder = true;
			}


		}

		//up to parent
		UnderHashStoreInfo upperStoreInfo 	= new UnderHashStoreInfo	();
		upperStoreInfo.setHasRootStore( hasStoreNodeUnder);

		PipeChainInfo longestPipeChainInfo;
		// Neither side stored: the two chains run together, so their counts are merged and the
		// join itself counts once if it uses memory.
		if(!addStoreNodeFlags[0] && !addStoreNodeFlags[1]) {
			longestPipeChainInfo = subPipeChainInfos[0];
			longestPipeChainInfo.joinMerge(subPipeChainInfos[1]);

			if(theJoinNode.consumeMemory()){
				longestPipeChainInfo.incrementCJN();
			}

		}
		else if ( !addStoreNodeFlags[1]){
			longestPipeChainInfo = subPipeChainInfos[1];
			//after the store node..
			if(theJoinNode.consumeMemory()){
				subPipeChainInfos[1].incrementCJN();
			}
		}
		else if ( !addStoreNodeFlags[0]){
			if(theJoinNode.consumeMemory()){
				subPipeChainInfos[0].incrementCJN();
			}
			longestPipeChainInfo = subPipeChainInfos[0];
		}
		else {
			// Both sides stored: the chain restarts at this join, counting it as one pipe node
			// plus one join node when it uses memory.
			longestPipeChainInfo = new PipeChainInfo();
			if(theJoinNode.consumeMemory()){
				longestPipeChainInfo.incrementCJN();
			}
			longestPipeChainInfo.incrementCPN();
		}


		return new PrepareJoin(longestPipeChainInfo, upperStoreInfo
								, addStoreNodeFlags ,addVirtualStoreNodeFlags);
	}

	/*************************  ADDING STORE NODE  *********************/
	private  void addStoreNode(JoinNode theJoinNode , boolean right)
			throws LeSelectException {
		
		PlanTree planTree = theJoinNode.getPlanTree();
		StoreNode storeNode = planTree.createStoreNode();

		// A store or cache node already on that side makes the new store node unused, and nothing
		// is inserted.
		if(right) {
			// if there is already a Store Node don'tdo anything
			if( theJoinNode.getRightSubnode().getNodeType() == NodeType.STORE  ||
			    theJoinNode.getRightSubnode().getNodeType() == NodeType.CACHE_NODE ) {
				return;
			}

			theJoinNode.getRightSubnode().insertNodeUpon(storeNode);
		}
		else {
			// if there is already a Store Node don'tdo anything
			if( theJoinNode.getLeftSubnode().getNodeType() == NodeType.STORE  ||
			    theJoinNode.getLeftSubnode().getNodeType() == NodeType.CACHE_NODE ){
				return;
			}

			theJoinNode.getLeftSubnode().insertNodeUpon(storeNode);
		}
	}

	private  void addVirtualStoreNode(JoinNode theJoinNode , boolean right)
			throws LeSelectException {
		
		PlanTree planTree = theJoinNode.getPlanTree();
		StoreNode storeNode = planTree.createStoreNode();
		// Same placement rule as addStoreNode, but the inserted node is marked virtual.
		storeNode.setVirtual(true);
		if(right) {
			//no already a Store Node
			if( theJoinNode.getRightSubnode().getNodeType() == NodeType.STORE  ||
			    theJoinNode.getRightSubnode().getNodeType() == NodeType.CACHE_NODE ) {
				return;
			}else {
				theJoinNode.getRightSubnode().insertNodeUpon(storeNode);
			}
		}
		else {
			//no already a Store Node
			if ( theJoinNode.getLeftSubnode().getNodeType() == NodeType.STORE 
			|| 	 theJoinNode.getLeftSubnode().getNodeType() == NodeType.CACHE_NODE ){
				/* Do nothing else... */
    			return;
			}
			else {
				theJoinNode.getLeftSubnode().insertNodeUpon(storeNode);
			}
		}
	}
}

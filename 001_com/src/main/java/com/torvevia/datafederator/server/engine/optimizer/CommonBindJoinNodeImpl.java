package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Represents the smallest common parts
 * between BJ(new BJ generation) and DJ nodes.
 */

public class CommonBindJoinNodeImpl extends JoinNodeImpl implements BindJoinNode
{
	/**
	 * Slots in this array may be null. Every loop over it skips them, and toQueryPlan sizes its
	 * index array by counting only the non-null entries.
	 */
	protected PlanBindJoinVariable[] keys;
	/**
	 * Cleared by the constructor and by doResetCachedInfo; nothing in this class sets it back to
	 * true.
	 */
	private boolean upToDate;
	private boolean isOuter = false;

	/**
	 * Constructor for node with no subnodes attached;
	 *   subnodes are attached via a call to
	 *     {@link #initChildren}.
	 * @param aParent  the parent, if any, of this node
	 * @param aPlanTree the Tree in which the node belongs.
	 * @throws LeSelectException this exception is raised when external dependencies cannot be used into the optimizer.
	 */
	CommonBindJoinNodeImpl (final PlanNodeImpl aParent, final PlanTreeImpl aPlanTree)
			throws LeSelectException
	{
		super(aParent, aPlanTree);
		this.upToDate = false;
	}

	/**
	 * Constructor for node with no subnodes attached. Subnodes are attached via a call to
	 * {@link #initChildren}.
	 * @param aParent  the parent, if any, of this node
	 * @param aPlanTree the Tree in which the node belongs.
	 * @param isOuter - the type of the outer join
	 * @throws LeSelectException this exception is raised when external dependencies cannot be used into the optimizer.
	 */
	CommonBindJoinNodeImpl (final PlanNodeImpl aParent, final PlanTreeImpl aPlanTree, final boolean isOuter)
	throws LeSelectException
	{
		// Chains to the two-argument constructor so the base setup and the upToDate reset happen
		// before the outer flag is recorded.
		this(aParent, aPlanTree);
		this.isOuter = isOuter;
	}


	/**
	 * See {@link BindJoinNode#getBindJoinKeys}.
	 * @param bjKeys variables from the left side (inner side) for a BJ.
	 */
	protected void setBindJoinKeys(final PlanBindJoinVariable[] bjKeys)
	{
		this.keys = bjKeys;
	}

	/**
	 * Returns the associated join-variable-pairs
	 *   (and comparison operations) associated with this join.
	 * @return the join attributes (if any)
	 */
	protected PlanBindJoinVariable[] getBindJoinKeys ()
	{
		return keys;
	}


	/**
	 * Collects every BindJoinNode reachable from aPlanNode. The search stops at the first one
	 * found on each path, so nodes below it are not visited. A null subnode array is treated as a
	 * leaf.
	 */
	private void getUnderlyingBJ(final PlanNode aPlanNode, final Vector result)
	{
		if (aPlanNode instanceof BindJoinNode)
		{
			result.add(aPlanNode);
		}
		else
		{
			final PlanNode[] subNodes = aPlanNode.getSubnodes();
			if (subNodes != null)
			{
				for (int i = 0; i < subNodes.length; i++)
				{
					getUnderlyingBJ(subNodes[i], result);
				}
			}
		}
	}

	/**
	 * Returns the variables produced by this subtree, in no particular ordering.
	 * @return the produced variables
	 */
	protected Vector doGetOutputVariables ()
	throws LeSelectException
	{
		// Appends the right output onto the vector returned by the left subnode. Left columns come
		// first, and this order defines the column positions used by computeCTRWithProjection.
		final Vector theResult = getLeftSubnode().getOutputVariables();
		theResult.addAll(getRightSubnode().getOutputVariables());
		return theResult;
	}

	/**
	 * Same left-then-right order as above, written into the caller's list.
	 */
	protected void doGetOutputVariables(final java.util.List outputVariables ) throws LeSelectException {
		outputVariables.addAll( getLeftSubnode().getOutputVariables() ) ;
		outputVariables.addAll( getRightSubnode().getOutputVariables() ) ;
	}


	/**
	 * Search for the key that relates to the given right variabls.
	 * @param theVariable the variable to search about.
	 * @return the join variable pair related to the Right variable, null
	 * if not found.
	 */
	protected PlanBindJoinVariable searchKey(final PlanVariable theVariable){
		// Returns the first matching key. Null slots are skipped.
		for( int i = 0 ; i<keys.length ; i++ ){
			if(keys[i] != null){
				if ( ((PlanVariableImpl) keys[i]).equals( theVariable) )
					return keys[i] ;
			}
		}
		return null ;
	}

	/**
	 *  This method has to be called when some information used by the "doGet-something" methods have to be recomputed.
	 */
	protected void doResetCachedInfo()
	{
		if (TraceLog.S.wouldTrace())
			TraceLog.S("BJ:doResetCachedInfo");
		this.upToDate = false;
	}

	/** This method retrieves all left variables used as BindJoin keys
	 * @return List with variables.
	 */
	public final List getLeftKeyVariables ()
	{
		List result = new ArrayList() ;
		for( int i=0 ; i<keys.length ; i++ )
		{
			if (keys[i] != null)
				result.add(keys[i].getLeftVariable());
		}
		return result ;
	}

	/**
	 * Part of the process of turning a PlanTree into a QueryPlan: parameter-bundles
	 *   are extracted from the plan-tree to be filled with values
	 *     (e.g. {@link PlanLeafNode#ensureExpressionsOnly()})
	 *       before the creation of the executable query-plan (here - see below -
	 *         or via {@link PlanLeafNode#getQueryPlan()});
	 *           stores information for use..., e.g. in performing projections...
	 * @param theQPFactory the factory used for all this.
	 * @param stillLocal  true if no 'virtual views' come under this node
	 * @return the new query-plan for all of this
	 * @throws LeSelectException this executable query-plan could not be
	 */
	protected QueryPlan toQueryPlan (QueryPlanFactory theQPFactory, final boolean stillLocal)
			throws LeSelectException
	{
		final PlanNodeImpl leftSubnode = doGetLeftSubnode();
		final PlanNodeImpl rightSubnode = doGetRightSubnode();
		//Left part underlying BJ node or BJ-like node.
		final QueryPlan leftPlan = subToQueryPlan(theQPFactory, stillLocal, leftSubnode);

		//Right part: alway BJ node.
		final QueryPlan rightPlan = rightSubnode.toQueryPlan(theQPFactory, false);
		// The positions in these vectors become column indexes, so they must match the subplans'
		// output order.
		final Vector leftVariables = leftSubnode.getOutputVariables();
		final Vector rightVariables = rightSubnode.getOutputVariables();
		int nbKeys = 0 ;
		int indexColumns ;
		for (indexColumns = 0; indexColumns < this.keys.length; indexColumns++)
		{
			if (this.keys[indexColumns] != null)
				nbKeys++;
		}
		// Holds one entry per non-null key, in key order. For example, keys [k0, null, k1] give
		// two entries, each being the position of the key's left variable in the left output.
		final int[] keysIndexesForQPF = new int[nbKeys];
		indexColumns = 0 ;
		for (int i = 0; i < this.keys.length; i++)
		{
			final PlanBindJoinVariable theKey = this.keys[i];
			if( theKey != null ){
				final PlanVariable leftVar = ((theKey).getLeftVariable())
						.searchEqualVariable(leftVariables) ;
				final int indexInLSubtree = leftVariables
						.indexOf(leftVar) ;
				// The key's left variable must be produced by the left subtree, otherwise no
				// column can feed the bound side.
				if( indexInLSubtree<0 ){
					TraceLog.M( "ERROR NODE"+this );
					TraceLog.M( "NOT FOUND KEY"+(theKey).getLeftVariable() );
					throw NewOptimizerExceptionHelper.internalError("Key to access bound subnode  is unavailable");
				}
				final PlanVariable rightVar = ((theKey).getRightVariable())
						.searchEqualVariable(rightVariables) ;
				final int indexInRSubtree = rightVariables.indexOf(rightVar) ;
				// The right-side lookup only checks that the variable is present; its index is
				// never passed on.
				if( indexInRSubtree<0 ){
					TraceLog.M( "NOT FOUND KEY"+(theKey).getRightVariable() );
					throw NewOptimizerExceptionHelper.internalError("Key to access bound subnode  is unavailable");
				}
				keysIndexesForQPF[indexColumns++] = indexInLSubtree ;
			}
		}
		final Vector variablesToRetain = this.getVariablesToRetain() ;
		int[] columnsToRetain ;
		// With no retain list, columnsToRetain stays null, which keeps every column in its natural
		// order.
		if( variablesToRetain!=null ){
			columnsToRetain = computeCTRWithProjection(variablesToRetain, keys, leftVariables, rightVariables) ;
		}
		else
		{
			columnsToRetain = null ;
		}
		// Both variants get the same arguments; only the outer flag chooses the factory method.
		if (isOuter) {
			return theQPFactory.genExecutableLeftBindOuterJoin(leftPlan,
					rightSubnode.getLocalization().getSource(), rightPlan,
					keysIndexesForQPF, columnsToRetain);
		} else {
			return theQPFactory.genExecutableBindJoin(leftPlan,
					rightSubnode.getLocalization().getSource(), rightPlan,
					keysIndexesForQPF, columnsToRetain);
		}

	}

	/**
	 * Compute the columnToRetain in result of BJ.
	 * @param variablesToRetain List of variables defined as ColumnToRetain.
	 * @param keys array of BindJoinKeys.
	 * @param leftVariables: list of variables of the left subtree.
	 * @param rightVariables : list of variables of the right subtree.
	 * @return the values computed as integer array, or null if the columns are already in order.
	 */
	protected final int[] computeCTRWithProjection( Vector variablesToRetain,
			PlanBindJoinVariable[] keys,
			Vector leftVariables,
			Vector rightVariables )
	throws LeSelectException {
		// Output columns are numbered left first, then right. With 3 left and 2 right variables,
		// the right variable at index 1 becomes column 3 + 1 = 4.
		final int nbLeftVars = leftVariables.size() ;
		final int nbCTR = variablesToRetain.size() ;
		final int[] columnsToRetain = new int[nbCTR] ;

		// The mapping can be the identity only when every column of both sides is retained.
		boolean allSorted = ( nbCTR == nbLeftVars+rightVariables.size() ) ;

		for( int indexVTR=0 ; indexVTR<nbCTR ; indexVTR++ ){
				final PlanVariable theVariable = (PlanVariable)variablesToRetain.get(indexVTR) ;
				int indexInCTR ;
				final int indexInRSubtree = rightVariables.indexOf(theVariable) ;
				if( indexInRSubtree<0 ){
					int indexInLSubtree = leftVariables.indexOf(theVariable) ;
					// A variable found on neither side is resolved through its bind-join key to
					// the paired left variable. If no key matches, this is an internal error.
					if( indexInLSubtree<0 ) {// If the variable is not in the right subtree...
						final PlanBindJoinVariable key = this.searchKey(theVariable) ;
						if( key == null )
							throw NewOptimizerExceptionHelper.internalError("Key to access bound subnode  is unavailable");

						// ...then search into the left subtree relatively to the corresponding key ...
						indexInLSubtree = leftVariables.indexOf( key.getLeftVariable() );
					}
					indexInCTR = indexInLSubtree ;
				}
				else
					indexInCTR = nbLeftVars+indexInRSubtree ;

				// A single out-of-place column means the full index array must be returned.
				if( indexVTR!=indexInCTR ){
					allSorted = false ;
				}
				columnsToRetain[indexVTR] = indexInCTR ;
		}

		// Null tells the caller that the retained columns are already in natural order.
		return allSorted ? null : columnsToRetain ;
	}

	/**
	 * Returns a comprehensible string representation of this sub-tree of the query-plan-tree.
	 * This is an aid for tracing, debugging, informational/error messages, etc.
	 * @return  a simple string representation of this query-plantree-node
	 */
	protected String toIndentedString (final String prefix)
	{
		final StringBuffer sb = new StringBuffer();
        final List leftKeys = new ArrayList();
        final List rightKeys = new ArrayList();
		for (int i = 0; i < this.keys.length; i++)
		{
			if (this.keys[i] != null)
			{
				leftKeys.add(this.keys[i].getLeftVariable());
				rightKeys.add(this.keys[i].getRightVariable());
			}
		}
		sb.append(prefix + "(BindJoin");
		sb.append("\n");
		if (getLeftSubnode() != null)
			sb.append(((PlanNodeImpl) getLeftSubnode()).toIndentedString(prefix + "    "));
		else
			sb.append("NULL    ");

		sb.append("\n");
		if (getRightSubnode() != null)
			sb.append(((PlanNodeImpl) getRightSubnode()).toIndentedString(prefix + "    "));
		else
			sb.append("NULL    ");

		sb.append("\n");
		sb.append(prefix + "   BJleftKeys: " + leftKeys);
		sb.append(prefix + "   BJRightKeys: " + rightKeys);

		sb.append(prefix + "    {" + getVariablesToRetain() + "}");
        sb.append("\n");

		sb.append(prefix + ")");
		return sb.toString();
	}

	/** The stringified-type of this node. */
	public NodeType getNodeType() { return(NodeType.BIND_JOIN); }

	/**
	 * Computes the minimum (estimated) cost of evaluating the plan associated with this query-plan-node.
	 * @return the estimated minimum cost of evaluating the described plan
	 */
	public CostInfo computeCost()
			throws LeSelectException
	{

		// Starts from the left cost info, scaled by the right cardinality plus the right cost. The
		// cardinality set here is then replaced by computeCardinalityForOuterNone below.
		final CostInfo theInnerSCI = getLeftSubnode().computeCost();
		final CostInfo theOuterSCI = getRightSubnode().computeCost();
		theInnerSCI.multiplyCardinality(theOuterSCI.getCardinality());

		theInnerSCI.addCost(theOuterSCI.getCost());
		// Adds a small per-tuple factor on top of the summed costs.
		theInnerSCI.addTupleFactor(0.0001);
		final List filtersR = new ArrayList();
		final List filtersL = new ArrayList();

		final List joinKeyLeft = new ArrayList();
		List joinKeyRight = new ArrayList();

		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i] != null)
			{
				joinKeyLeft.add(keys[i].getLeftVariable());
				joinKeyRight.add(keys[i].getRightVariable());
			}
		}

		// The filter lists are filled by hasKey but are not read afterwards here.
		final boolean areJoinKeyLeft = getLeftSubnode().hasKey(joinKeyLeft, filtersL);
		final boolean areJoinKeyRight = getRightSubnode().hasKey(joinKeyRight, filtersR);
		long cardinality;

		long leftNbdistinct = computeNbOfDistinctValues(joinKeyLeft);
		long rightNbdistinct = computeNbOfDistinctValues(joinKeyRight);

		final long leftCardinality = theInnerSCI.getCardinality();
		final long rightCardinality = theOuterSCI.getCardinality();

		cardinality = -1;
		cardinality = computeCardinalityForOuterNone(areJoinKeyLeft, leftNbdistinct, areJoinKeyRight, rightNbdistinct, leftCardinality, rightCardinality);
		theInnerSCI.setCardinality(cardinality);
		return theInnerSCI;

	}

	/**
	 * Returns the variables used by this node, in no particular ordering.
	 * @return the used variables
	 */
	public List getUsedVariables()
	{
		final Vector theResult = new Vector();

		for( int indexKeys=0, nbKeys=this.keys.length
		; indexKeys<nbKeys
		; indexKeys++ )
		{
			final PlanBindJoinVariable aKey = this.keys[indexKeys];
			if( aKey != null ){
				theResult.add(aKey.getLeftVariable());
				theResult.add(aKey.getRightVariable());
				if (TraceLog.S.wouldTrace())
					TraceLog.S("Use:" + aKey);
			}
		}

		return theResult;
	}

	/** See {@link GraphNode#equals(java.lang.Object)}. */
	public boolean equals(final Object alter)
	{
		// Requires the exact same class, so different subclasses never compare equal.
		// Arrays.equals compares keys element by element, null slots included.
		return    (alter != null)
		&&  alter.getClass().equals(this.getClass())
		&&  Arrays.equals(this.keys,((CommonBindJoinNodeImpl)alter).keys)
		&&  super.equals(alter);
	}

	/** See {@link GraphNode#hashCode()}. */
	public int hashCode()
	{
		// Rotating left by 3 after each key makes the result depend on key order as well as key
		// content.
		int theResult = super.hashCode();
		for( int indexKeys=0, nbKeys=this.keys.length
		; indexKeys<nbKeys
		; indexKeys++ )
		{
			final PlanVariable theKey = (PlanVariable)this.keys[indexKeys];
			if( theKey != null )
				theResult ^= theKey.hashCode();
			theResult = (theResult << 3)
			| (theResult >> 27);
		}
		return theResult;
	}

	public boolean hasKey(final List candidateKey, final List filters)
	throws LeSelectException {

		// The candidate key caches a tri-state. A value of 1 means it is known to be a key and 0
		// means known not to be one; anything else is computed below and then stored.
		final CandidateKey possibleCandidateKey = this.getPossibleKey(candidateKey,filters);
		final int hasKey = possibleCandidateKey.hasKey();
		if(hasKey == 1)
			return true;
		if(hasKey == 0)
			return false;

		final List joinKeyLeft = new ArrayList();
		List joinKeyRight = new ArrayList();
		final List nfiltersL = new ArrayList();
		final List nfiltersR = new ArrayList();

		for (int i = 0; i < this.keys.length; i++)
		{
			if (this.keys[i] != null)
			{
				joinKeyLeft.add(this.keys[i].getLeftVariable());
				joinKeyRight. add(this.keys[i].getRightVariable());
			}
		}
		final boolean areJoinKeyLeft = getLeftSubnode().hasKey(joinKeyLeft,nfiltersL);
		final boolean areJoinKeyRight = getRightSubnode().hasKey(joinKeyRight, nfiltersR);

		// If neither side's join variables form a key, the candidate is recorded as not a key.
		if (!areJoinKeyLeft && !areJoinKeyRight){
			possibleCandidateKey.setHasKey(0) ;
			return false;
		}

		final List varsR = new ArrayList();
		final List varsL = new ArrayList();
		this.extractSideVars(candidateKey, varsL, varsR);

		//If computing the key of the left and right again must return true, then the built key is also one,
		//that's also true for not including only one side.
		if (areJoinKeyLeft)
		{
			// When the left join variables are a key, only the right-side part of the candidate
			// decides the result.
			final boolean keyOnRight =  getRightSubnode().hasKey(varsR, nfiltersR);
			if (keyOnRight){
				possibleCandidateKey.setHasKey(1) ;
				return true;
			}
			possibleCandidateKey.setHasKey(0) ;
			return false;
		}
		else
		{
			// Otherwise the right join variables are a key, so only the left-side part decides.
			final boolean keyOnLeft = getLeftSubnode().hasKey(varsL, nfiltersL);
			if (keyOnLeft){
				possibleCandidateKey.setHasKey(1) ;
				return true;
			}
			possibleCandidateKey.setHasKey(0) ;
			return false;
		}
	}

	public boolean isPSJNode(){
		return false ;
	}

	public boolean canPushSelectionUnder()
	{
		return false;
	}

	public PlanNode pushNullRejectedVars( final List nullRejectedVars )
	throws LeSelectException
	{
		// Left key variables are also treated as null-rejected. The result is pushed into subnode
		// 0 (the left side), and the additions are then merged back into the caller's list without
		// duplicates.
		final List leftNullRejectedVars = getLeftSubnode().getProducedVariablesIn(nullRejectedVars);
		for( int i=0 ; i<keys.length ; i++ )
		{
			if (keys[i] != null)
				leftNullRejectedVars.add(keys[i].getLeftVariable());
		}

		final PlanNode result = defaultPushNullRejectedVars(leftNullRejectedVars, 0);

		for ( int i=0; i<leftNullRejectedVars.size(); i++){
			if (!nullRejectedVars.contains(leftNullRejectedVars.get(i)))
				nullRejectedVars.add(leftNullRejectedVars.get(i));
		}

		return result;
	}

	/**
	 * here, only push predicates on the left subnode
	 */
	public Disjunction pushOnLeftSubnode( Disjunction disjToPush )
	throws LeSelectException
	{
		final List disjVariables = disjToPush.getVariables() ;

		final PlanNode leftSubnode = this.getLeftSubnode() ;
		final List leftOutputVars = leftSubnode.getOutputVariables() ;
		// Returned unchanged when the left side already produces every variable.
		if( leftOutputVars.containsAll(disjVariables) ){
			return disjToPush ;
		}
		else {
			final List oldVariables = disjToPush.getVariables() ;
			final List newVariables = new ArrayList( oldVariables.size() ) ;
			final Iterator it = oldVariables.iterator() ;
			PlanVariable var ;
			while( it.hasNext() ){
				var = (PlanVariable)it.next() ;
				// Each variable is mapped either to an equal left output variable or, through a
				// key, to its left counterpart.
				PlanVariable pushedVar = var.searchEqualVariable( leftOutputVars ) ;
				if( pushedVar==null )
					pushedVar = getLeftEquivalentVariable( var ) ;
				// If any variable has no left equivalent, the disjunction cannot be pushed, and
				// null is returned.
				if( pushedVar==null )
					return null ;
				newVariables.add(pushedVar) ;
			}
			// Works on a duplicate so the caller's disjunction is left unchanged.
			final Disjunction disjToPushOnLeft = disjToPush.duplicate() ;
			disjToPushOnLeft.replaceVariables( oldVariables, newVariables ) ;
			return disjToPushOnLeft ;
		}
	}

	private PlanVariable getLeftEquivalentVariable( final PlanVariable var ){
		for( int i=0 ; i<keys.length ; i++ )
			if( keys[i]!=null && keys[i].equals(var) ){
				return keys[i].getLeftVariable() ;
			}
		return null ;
	}

	public void enrichEquiSet(final VariableQuotientSet equiSet)
	{
		PlanVariable leftVar ;
		PlanVariable rightVar ;
		// Each non-null key pair is recorded as equal before the subnodes add their own pairs.
		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i] != null)
			{
				leftVar = keys[i].getLeftVariable() ;
				rightVar = keys[i].getRightVariable() ;
				equiSet.add( leftVar, rightVar ) ;
			}
		}
		final PlanNode[] subnodes = getSubnodes() ;
		for( int i=0 ; i<subnodes.length ; i++ )
			(subnodes[i]).enrichEquiSet( equiSet ) ;

	}

	public void computeUsefulVariables( final List inputVariables ){
		// Unlike the other methods, this one tolerates a null key array and then only delegates to
		// the superclass.
		if( keys!=null )
			for( int i=0 ; i<keys.length ; i++ )
		if( keys[i]!=null )
		{
			inputVariables.add(keys[i].getLeftVariable()) ;
			inputVariables.add(keys[i].getRightVariable()) ;
		}

		super.computeUsefulVariables(inputVariables);
	}
	public void enrichEquiSetWithoutOJ(final VariableQuotientSet equiSet)
	{
		PlanVariable leftVar ;
		PlanVariable rightVar ;
		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i] != null)
			{
				leftVar = keys[i].getLeftVariable() ;
				rightVar = keys[i].getRightVariable() ;
				equiSet.add( leftVar, rightVar ) ;
			}
		}
		final PlanNode[] subnodes = getSubnodes() ;
		for( int i=0 ; i<subnodes.length ; i++ )
			(subnodes[i]).enrichEquiSetWithoutOJ( equiSet ) ;

	}

	public void attachStatistics ()
	{
		final List leftKeys = new ArrayList() ;
		final List rightKeys = new ArrayList() ;

		// Only non-null keys contribute, so leftKeys and rightKeys stay aligned pair by pair.
		for (int i=0 ; i<keys.length; i++)
		{
			if (keys[i] != null)
			{
				final PlanVariable leftVar = keys[i].getLeftVariable() ;
				final PlanVariable rightVar = keys[i].getRightVariable() ;

				leftKeys.add( leftVar ) ;
				rightKeys.add( rightVar ) ;
			}
		}

		this.addOrReplaceAnnotation(new HashJoinStatisticsAnnotation(this,leftKeys,rightKeys,
				new ArrayList(), HashJoinNode.OUTER_NONE)) ;
	}
	
	public boolean isOuter() {
		return this.isOuter;
	}


}

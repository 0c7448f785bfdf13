package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Estimated statistics for one plan node: cardinality, per-column distinct values, keys,
 * equivalent variables and constrained variables. Operators update them in place. -1 means unknown
 * everywhere.
 */
public class StatisticsForDependentColumns
{

    private CardinalityInfo cardinalityInfo;
    
    private List distinctValueInfos;

    private List keys; // key has the same meaning as in relational database. It
                        // is a list of list of PlanVariable's

    private List constrainedVars;

    protected VariableQuotientSet equiSet;

    public StatisticsForDependentColumns(List distinctValueInfos, List keys, CardinalityInfo cardinalityInfo,
	    VariableQuotientSet equiSet, List constrainedVars)
    {
	this.distinctValueInfos = distinctValueInfos;
	this.keys = keys;
	this.cardinalityInfo = cardinalityInfo;
	this.equiSet = equiSet;
	this.constrainedVars = constrainedVars;
    }

    public StatisticsForDependentColumns()
    {
	distinctValueInfos = new ArrayList();
    }

    /**
     * Produces a deep copy of these statistics
     */
    public StatisticsForDependentColumns duplicate()
    {
	// This deep copy clones dvis, cardinality, equivalence set and constraints. The key lists are
	// shared.
	List newdistinctValueInfos = null;
	if (distinctValueInfos != null)
	{
	    newdistinctValueInfos = new ArrayList();
	    for (int i = 0; i < distinctValueInfos.size(); i++)
	    {
		DistinctValuesInfo dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
		newdistinctValueInfos.add(dvi.clone());
	    }
	}

	List newKeys = null;
	if (keys != null)
	{
	    newKeys = new ArrayList();
	    newKeys.addAll(keys); // Keys are considered as immutable
	}

	CardinalityInfo newcardinalityInfo = null;
	if (cardinalityInfo != null)
	{
	    newcardinalityInfo = (CardinalityInfo) cardinalityInfo.clone();
	}
	else
	{
	    // A null cardinality is replaced by a fresh CardinalityInfo, so the copy always has one.
	    newcardinalityInfo = new CardinalityInfo();
	}

	VariableQuotientSet newEquiSet = null;
	if (equiSet != null)
	{
	    newEquiSet = (VariableQuotientSet) equiSet.clone();
	}

	List newConstrainedVars = null;
	if (constrainedVars != null)
	{
	    newConstrainedVars = new ArrayList();
	    for (int i = 0; i < constrainedVars.size(); i++)
	    {
		ConstrainedVariable cv = (ConstrainedVariable) constrainedVars.get(i);
		newConstrainedVars.add(cv.clone());
	    }
	}

	return new StatisticsForDependentColumns(newdistinctValueInfos, newKeys, newcardinalityInfo, newEquiSet,
		newConstrainedVars);
    }

    /**
     * @return these statistics in annotated format: &lt;cardinality&gt; &lt;KEYS&gt; &lt;CTVs&gt; &lt;DVIs&gt;
     */
    public String toAnnotationString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("<" + cardinalityInfo);
	
	if ((keys != null) && (keys.size() > 0))
	{
	    sb.append("> <KEYS(").append(keys.size()).append(") [");
	    for (int i = 0; i < keys.size(); i++)
	    {
		if (i > 0)
		{
		    sb.append("] [");
		}
		List cKey = (List) keys.get(i);
		for (int j = 0; j < cKey.size(); j++)
		{

		    if (j > 0)
		    {
			sb.append(", ");
		    }
		    sb.append(((PlanVariable) cKey.get(j)).toAnnotationString());
		}
	    }
	    sb.append("]");
	}
	else
	{
	    sb.append("> <NO KEYS");
	}
	
	if ((constrainedVars != null) && (constrainedVars.size() > 0))
	{
	    sb.append("> <CTVs(").append(constrainedVars.size()).append(") [");
	    for (int i = 0; i < constrainedVars.size(); i++)
	    {
		if (i > 0)
		{
		    sb.append("] [");
		}
		sb.append(((ConstrainedVariable) constrainedVars.get(i)).toAnnotationString());
	    }
	    sb.append("]");
	}
	else
	{
	    sb.append("> <NO CTVs");
	}
	
	if ((distinctValueInfos != null) && (distinctValueInfos.size() > 0))
	{
	    sb.append("> <DVIs(" + distinctValueInfos.size() + ") [");
	    for (int i = 0; i < distinctValueInfos.size(); i++)
	    {
		if (i > 0)
		{
		    sb.append("] [");
		}
		sb.append(((DistinctValuesInfo) distinctValueInfos.get(i)).toAnnotationString());
	    }
	    sb.append("]");
	}
	else
	{
	    sb.append("> <NO DVIs>");
	}
	return sb.toString();
    }

    /**
     * Transform these statistics to take into account a group by on groupByKeys
     * variables. The given keys represent the variables to be use in the group
     * by key.
     * 
     * @param groupByKeys
     *                The group by keys
     * @return <code>true</code> when the group by is taken into
     *         account, <code>false</code> when the statistics are empty
     */
    public boolean transformOnGroupBy(List groupByKeys)
    {
	// An empty input gives no result rows, so the statistics stay unchanged and the caller gets
	// false.
	if (cardinalityInfo.getCardinality() == 0)
	{
	    //return "empty" statistics: return false so that optimizer will be safe (not eliminate anything ... )
	    return false;
	}

	// Update constrained variables
	List newConstrainedVariables = new ArrayList();
	for (int i = 0; i < groupByKeys.size(); i++)
	{
	    PlanVariable var = (PlanVariable) groupByKeys.get(i);
	    ConstrainedVariable cv = getEqConstrainedVar(var);
	    if (cv != null)
	    {
		newConstrainedVariables.add(cv);
	    }
	}
	// Only constrained variables reachable from a group-by variable are kept. Each one is
	// duplicated for that variable by getEqConstrainedVar.
	constrainedVars = newConstrainedVariables;

	// Update distinct values info
	for (Iterator iterator = distinctValueInfos.iterator(); iterator.hasNext();)
	{
	    DistinctValuesInfo dvi = (DistinctValuesInfo) iterator.next();
	    PlanVariable var = dvi.getVariable();
	    if (!groupByKeys.contains(var))
	    {
		iterator.remove();
	    }
	}

	// update equal set
	if (equiSet != null)
	{
	    equiSet = equiSet.produceReducedQuotientSet(groupByKeys);
	}

	// update keys
	if (keys != null)
	{
	    List newKeys = new ArrayList();
	    for (int i = 0; i < keys.size(); i++)
	    {
		List newKey = getIncludedKey((List) keys.get(i), groupByKeys);
		if (newKey != null)
		{
		    newKeys.add(newKey);
		}
	    }
	    // A key survives only when all its variables, or variables equivalent to them, are in the
	    // group by. If none survive, the group-by list itself becomes the only key below.
	    keys = newKeys.size() > 0 ? newKeys : null;
	}

	if (keys == null)
	{
	    keys = new ArrayList();
	    keys.add(groupByKeys);
	}
	
	// With a single surviving column, the result has exactly one row per distinct value.
	if (distinctValueInfos.size() == 1)
	{
	    //special case for easy to see if we have only one column in the result of a group by
	    //we still have the condition that cardinality will have to be less or equal than one
	    
	    DistinctValuesInfo dvi = ((DistinctValuesInfo) distinctValueInfos.get(0));
	    ColumnInfo ci = dvi.getColumnInfo();
            // once the group by is done, each distinct value will lead to a 
            //single row in the result (several could be in the combination but this is ok because the its possible cardinality is the number of distinct value
            ci.setNbResultsOnEqSel(1);
	    if (ci.getNbDistinctValues() != ColumnInfo.NOT_DEFINED)
	    {
	    	cardinalityInfo.setCardinality(ci.getNbDistinctValues());
	    }
	    else
	    {
	    	cardinalityInfo.setCanBeLess(true);
	    }
	    return true;
	}

	// update distinct value info and cardinality
	long maxCardinality = 1;
	for (int i = 0; i < distinctValueInfos.size(); i++)
	{
	    DistinctValuesInfo dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
	    ColumnInfo ci = dvi.getColumnInfo();
	    long nbDistinctValues = ci.getNbDistinctValues();
	    if (nbDistinctValues == -1)
	    {
		maxCardinality = -1;
		break;
	    }

	    // The cardinality bound is the product of the distinct counts, capped by the current
	    // cardinality. With counts 10 and 20 the bound is 200, or 150 if only 150 rows exist. An
	    // unknown count gives -1. A product that overflows to negative passes the cap test
	    // unnoticed.
	    maxCardinality = maxCardinality * nbDistinctValues;
	    if (maxCardinality > cardinalityInfo.getCardinality())
	    {
		maxCardinality = cardinalityInfo.getCardinality();
		break;
	    }
	}

	if ((maxCardinality != -1) && (maxCardinality != 0))
	{
	    if (cardinalityInfo.getCardinality() == -1)
	    {
		cardinalityInfo.setCardinality(maxCardinality);
		return true;
	    }
	    // update columnInfo.nbResultsOnSelection
	    if (maxCardinality < cardinalityInfo.getCardinality())
	    {
		// Per-value row counts are scaled by the ratio of new to old cardinality. 1000 rows
		// reduced to 200 gives 0.2, so 10 rows per value become 2. Values that truncate to 0 are
		// raised to 1.
		double factor = maxCardinality / ((double) cardinalityInfo.getCardinality());
		cardinalityInfo.setCardinality(maxCardinality);
		for (int i = 0; i < distinctValueInfos.size(); i++)
		{
		    DistinctValuesInfo dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
		    ColumnInfo ci = dvi.getColumnInfo();
		    long nbResultOnEqSel = ci.getNbResultsOnEqSel();
		    long newNbREsultOnEqSel = (long) (nbResultOnEqSel * factor);
		    if (newNbREsultOnEqSel==0)
			newNbREsultOnEqSel=1;
		    ci.setNbResultsOnEqSel(newNbREsultOnEqSel);
		}
	    }
	}
	else
	{
	    cardinalityInfo.setCanBeLess(true);
	}

	return true;
    }

    /**
     * Compute and store the statistics of the natural join of these two
     * statistics
     * 
     * @param rightStatistics
     *                The statistics of the right table
     */
    public void mergeOnInnerJoin(StatisticsForDependentColumns rightStatistics, List leftKeys, List rightKeys)
    {
    	
    	// When either side is empty, both sides' dvis are kept but reset to 1/1 and cardinality is
    	// set to 0. This branch must run first, because later steps divide by distinct counts.
    	if ((cardinalityInfo.getCardinality() == 0) || (rightStatistics.cardinalityInfo.getCardinality() == 0))
    	{  
    		//no result on one of both sides -> all the statistics of the right side become 'of empty statistics'
    		//all the left statistics are removed
    		//if one side of the join is really empty, then the join result will also be empty (otherwise we could keep the other side as an empty statistics!)
    		//there is no need to do more precise: the statistics of the table will be considered of no interest as they lead anycase to empty answers
    		constrainedVars = new ArrayList();
    		keys = new ArrayList();
    		distinctValueInfos.addAll(rightStatistics.getDistinctValueInfos());
    		distinctValueInfos = updateDvisForEmpty(distinctValueInfos);
    		equiSet = null;
        	cardinalityInfo.setCardinality(0);
    		return;
    	}
    	
		// Constraints from both sides still hold after an inner join, so they are concatenated.
		// The same variable may then have two entries.
		if (rightStatistics.constrainedVars != null)
		{
		    if (constrainedVars == null)
		    {
		    	constrainedVars = new ArrayList();
		    }
		    constrainedVars.addAll(rightStatistics.constrainedVars);
		}		

		// compute the keys for the join
		List newKeys = computeKeyOnInnerJoin(rightStatistics, leftKeys, rightKeys);
		
		// prepare data for computing the new cardinality
		DistinctValuesInfo[] leftkeydvis = new DistinctValuesInfo[leftKeys.size()];
		// Both arrays are sized from leftKeys. leftKeys and rightKeys must therefore be the same
		// length and paired by index.
		DistinctValuesInfo[] rightkeydvis = new DistinctValuesInfo[leftKeys.size()];
		long[] newleftNbdv = new long [leftKeys.size()];
		long[] newrightNbdv= new long[leftKeys.size()];
		//compute joining key attributes statistics
		prepareKeysDviForJoin(leftKeys, rightKeys, rightStatistics, leftkeydvis, rightkeydvis, newleftNbdv, newrightNbdv);
		
		//now compute the cardinality information and update all the joining key dvis		
		CardinalityInfo newCardinality = computeNewCardinality(newleftNbdv,leftKeys, leftkeydvis,rightStatistics, rightKeys,rightkeydvis);
				
		// now update both sides, with the information given in newleftNbdv and newrightNbdv and newCardinality
		
		//1. update the key .nbds
		//2.  random selection update, with update of nbremdr for all
		updateDvisOfOneSide(leftkeydvis, leftKeys, newleftNbdv, distinctValueInfos, newCardinality.getCardinality());
		
		//for the right side, I need first to copy all the dvis of the right side, as they could be the same as the left side ..
		List mergedRightdvis = new ArrayList();
		DistinctValuesInfo[] mergedRightkeydvis = new DistinctValuesInfo[rightkeydvis.length];
		for (int i=0;i<rightkeydvis.length;i++)
		{
		    // The right key dvis are cloned so that updating them cannot change rightStatistics.
		    // That would matter when both sides share dvi objects.
		    mergedRightkeydvis[i] = (DistinctValuesInfo) rightkeydvis[i].clone(); 
		    mergedRightdvis.add(mergedRightkeydvis[i]);
		}
		for (int i = 0; i < rightStatistics.distinctValueInfos.size(); i++)
		{
		    DistinctValuesInfo dvi = rightStatistics.getDistinctValueInfo(i);
		    PlanVariable var = dvi.getVariable();
		    if (!rightKeys.contains(var))
		    {
		    	mergedRightdvis.add(dvi.clone());
		    }
		}		
		updateDvisOfOneSide(mergedRightkeydvis, rightKeys, newrightNbdv, mergedRightdvis, newCardinality.getCardinality());

		distinctValueInfos.addAll(mergedRightdvis);
		
		// update cardinality information
		this.cardinalityInfo = newCardinality;
		// The flag on the new cardinality is only widened here, never cleared.
		if (this.cardinalityInfo.canBeLess() || rightStatistics.cardinalityInfo.canBeLess())
		{
		    this.cardinalityInfo.setCanBeLess(true);
		}

		this.keys = newKeys;
		
		// equal set info
		if (this.equiSet == null)
		{
		    this.equiSet = new VariableQuotientSet();
		}
		if (rightStatistics.equiSet != null)
		{
		    this.equiSet.merge(rightStatistics.equiSet);
		}
		// Each joined pair becomes equivalent, so later key checks can use either variable.
		for (int i=0;i<leftKeys.size();i++)
		{
			this.equiSet.add((PlanVariable) leftKeys.get(i), (PlanVariable) rightKeys.get(i));
		}
	
    }

    /**
     * Compute and store the statistics of the cartesian product of these two
     * statistics
     * 
     * @param rightStatistics
     *                The statistics of the right table
     */
    public void mergeOnCartesianProduct(StatisticsForDependentColumns rightStatistics)
    {
    	if ((cardinalityInfo.getCardinality() == 0) || (rightStatistics.cardinalityInfo.getCardinality() == 0))
    	{
    		//no result on one of both sides -> the product is empty
    		constrainedVars = new ArrayList();
    		keys = new ArrayList();
    		distinctValueInfos.addAll(rightStatistics.getDistinctValueInfos());
    		distinctValueInfos = updateDvisForEmpty(distinctValueInfos);
    		equiSet = null;
        	cardinalityInfo.setCardinality(0);
    		return;
    	}

		if (rightStatistics.constrainedVars != null)
		{
		    if (constrainedVars == null)
		    {
		    	constrainedVars = new ArrayList();
		    }
		    constrainedVars.addAll(rightStatistics.constrainedVars);
		}

		// no key survives a cartesian product
		List newKeys = null;

		List mergedRightdvis = new ArrayList();
		for (int i = 0; i < rightStatistics.distinctValueInfos.size(); i++)
		{
		    DistinctValuesInfo dvi = rightStatistics.getDistinctValueInfo(i);
		    mergedRightdvis.add(dvi.clone());
		}

		long leftCardinality = cardinalityInfo.getCardinality();
		long rightCardinality = rightStatistics.cardinalityInfo.getCardinality();

		// each row of one side is repeated once for each row of the other side
		if (leftCardinality != -1)
		{
		    for (int i = 0; i < mergedRightdvis.size(); i++)
		    {
		    	DistinctValuesInfo dvi = (DistinctValuesInfo) mergedRightdvis.get(i);
		    	// In a product every right value repeats once per left row, so 3 rows per value
		    	// with 10 left rows become 30. An unknown count on the other side makes every
		    	// per-value row count unknown.
		    	dvi.multiplyNbOfResultsOnEqSel(leftCardinality);
		    }
		}
		else
		{
		    for (int i = 0; i < mergedRightdvis.size(); i++)
		    {
		    	DistinctValuesInfo dvi = (DistinctValuesInfo) mergedRightdvis.get(i);
		    	dvi.updateNbOfResultsOnEqSel(-1);
		    }
		}

		if (rightCardinality != -1)
		{
		    for (int i = 0; i < distinctValueInfos.size(); i++)
		    {
		    	DistinctValuesInfo dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
		    	dvi.multiplyNbOfResultsOnEqSel(rightCardinality);
		    }
		}
		else
		{
		    for (int i = 0; i < distinctValueInfos.size(); i++)
		    {
		    	DistinctValuesInfo dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
		    	dvi.updateNbOfResultsOnEqSel(-1);
		    }
		}

		long newCardinality = -1;
		if ((leftCardinality != -1) && (rightCardinality != -1))
		{
		    // This product is not checked for overflow.
		    newCardinality = leftCardinality * rightCardinality;
		}

		distinctValueInfos.addAll(mergedRightdvis);

		// update cardinality information
		cardinalityInfo.setCardinality(newCardinality);
		// canBeLess is set only when both sides have it, and then only if this side already had it
		// set. The statement never changes the flag.
		if (cardinalityInfo.canBeLess() && rightStatistics.cardinalityInfo.canBeLess())
		{
		    cardinalityInfo.setCanBeLess(true);
		}

		this.keys = newKeys;

		// equal set info
		if (this.equiSet == null)
		{
		    this.equiSet = new VariableQuotientSet();
		}
		if (rightStatistics.equiSet != null)
		{
		    this.equiSet.merge(rightStatistics.equiSet);
		}
    }
    
    /**
     * Looks up the dvis of the join keys on both sides and computes, for each pair of join keys,
     * the number of distinct values remaining after the join (the minimum of both sides when known).
     */
    private void prepareKeysDviForJoin(List leftKeys, List rightKeys, StatisticsForDependentColumns rightStatistics, DistinctValuesInfo[] leftkeydvis, DistinctValuesInfo[] rightkeydvis, long[] newleftNbdv, long[] newrightNbdv)
    {
		for (int i=0;i<leftKeys.size();i++)
		{
			leftkeydvis[i] = getDistinctValueOn((PlanVariable) leftKeys.get(i));
			rightkeydvis[i] = rightStatistics.getDistinctValueOn((PlanVariable) rightKeys.get(i));
			if (leftkeydvis[i]==null)
			{
				TraceLog.Warning("Error when computing statistics");
				newleftNbdv[i] = -1;
			}
			else
			{
				newleftNbdv[i] = leftkeydvis[i].getNbDistinctValues();
			}
			if (rightkeydvis[i]==null)
			{
				TraceLog.Warning("Error when computing statistics");
				newrightNbdv[i] = -1;
			}
			else
			{
				newrightNbdv[i] = rightkeydvis[i].getNbDistinctValues();
			}
			// Each side's distinct count is capped by the other side's, because a value must
			// appear on both sides to survive the join. An unknown side (-1) takes the known
			// value, so with 100 left and 30 right both become 30. If both are -1, both stay -1.
			if ((newleftNbdv[i]==-1) || ((newrightNbdv[i]!=-1) && (newleftNbdv[i]>newrightNbdv[i])))
			{
				//the number of distinct values should be updated on the left side to take this predicate into account
				newleftNbdv[i]=newrightNbdv[i];
			}
			// This runs after the left cap, so newleftNbdv may already hold the right value. The
			// final pair is always the minimum of the known counts, or -1 if neither is known.
			if ((newrightNbdv[i]==-1) || ((newleftNbdv[i]!=-1) && (newrightNbdv[i]>newleftNbdv[i])))
			{
				//same the other way
				newrightNbdv[i]=newleftNbdv[i];
			}
		}
    }
    
    /**
     * Check whether or not the left and right join variables include some keys on each side.
     * 
     * @param rightStatistics: the statistics of the other table
     * @param leftKeys: on the left side, the list of variables involved in the join
     * @param rightKeys: on the right side, the list of variables involved in the join
     * @return the keys of both sides when the join is on keys of both sides, null otherwise
     */
    private List computeKeyOnInnerJoin(StatisticsForDependentColumns rightStatistics, List leftKeys, List rightKeys)
    {
		boolean joinOnLeftKeys = includeKey(leftKeys);
		boolean joinOnRightKeys = rightStatistics.includeKey(rightKeys);
		List result = null;
		if (joinOnLeftKeys && joinOnRightKeys)
		{
			result = new ArrayList();
			result.addAll(keys);
			result.addAll(rightStatistics.keys);
		}
		return result;
    }
    

    /**
     * Check whether or not the join variables include some keys on both sides of a one side outer join.
     * 
     * @param nullProdStatistics: the statistics of the other table
     * @param nullPresKeys: on the null preserving side, the list of variables involved in the join
     * @param nullProdKeys: on the null producing side, the list of variables involved in the join
     * @return the keys of the null preserving side when both sides join on keys, null otherwise
     */
    private List computeKeyOnOneSideOuterJoin(StatisticsForDependentColumns nullProdStatistics, List nullPresKeys, List nullProdKeys)
    {
		boolean joinOnNullPresKeys = includeKey(nullPresKeys);
		boolean joinOnNullProdKeys = nullProdStatistics.includeKey(nullProdKeys);
		List result = null;
		if (joinOnNullPresKeys)
		{
			//if the null producing may have more than one row on the join key, 
			//could be dangerous to remove duplicates on any side
			if (joinOnNullProdKeys)
			{
				result = new ArrayList();
				result.addAll(keys);
				//the left side is preserved fully
			}
		}
		return result;
    }
    
    /**
     * Given new .nbdv for the keys, the dvis of one side of the join are updated:
     * (1) if no key can be used for the reduction, only the keys are updated with their new number of distinct values
     * (2) otherwise the key with the highest reduction factor is used to update all other dvis of that side,
     *     then the keys are updated with their new number of distinct values
     * @param keydvis: dv of all keys on one side
     * @param keys: the join variables of that side
     * @param newNbdv: the new number of distinct values of each key on that side
     * @param alldvis: a list of all dvis
     * @param newCardinality: the new cardinality used to update the number of results on equality selection
     */
    private void updateDvisOfOneSide(DistinctValuesInfo[] keydvis, List keys, long[] newNbdv, List alldvis, long newCardinality)
    {
    	// With no usable key (-1), the non-key dvis are left untouched and only the key dvis get
    	// their new counts.
    	int keyIndex = chooseKeyForReduction(keydvis, newNbdv);
    		    	
    	if (keyIndex==-1)
    	{
    		//cardinality predicates, do them all separately
    		for (int i=0;i<keydvis.length;i++)
    		{
    			adjustDviOfJoinKey(keydvis[i], newNbdv[i], newCardinality);
    		}
    		return;
    	}
    	
		// The column info is read before the key dvis are updated below. The non-key adjustment
		// must see the pre-join distinct count, so this step must run first.
		ColumnInfo ciOfSelection = keydvis[keyIndex].getColumnInfo();    	
		//now I can use this colInfo to answer the number of distinct values info and the nbResult for all other vars
		for (int i=0;i<alldvis.size();i++)
		{
			DistinctValuesInfo dvi = (DistinctValuesInfo) alldvis.get(i);
			if (!keys.contains(dvi.getVariable()))
			{
				adjustDviOfNonJoinKey(dvi, ciOfSelection, newNbdv[keyIndex], newCardinality);
			}
		}
		//now update the keys
		for (int i=0;i<keydvis.length;i++)
		{
			adjustDviOfJoinKey(keydvis[i], newNbdv[i], newCardinality);
		}	    
    }

    private void  adjustDviOfNonJoinKey(DistinctValuesInfo dvi, ColumnInfo ciOfSelection, long newNbDistinct, long newCardinality)
    {
		dvi.getColumnInfo().updateAccordingToSelectionOn(ciOfSelection, newNbDistinct);
		
		//compute the resulting number of selected rows for that key
		long newNbResultsOnEqSel = -1;
			if ((newCardinality != -1) && (dvi.getNbDistinctValues() != -1))
			{
			    long nbd = dvi.getNbDistinctValues();
			    if (nbd == 0)
			    {
			    	TraceLog.Warning("Found a variable with zero distinct values");
			    	nbd = 1;
			    }
			    // Rows per value are the new cardinality divided by the distinct count. 1000 rows
			    // over 250 values gives 4. A zero count is treated as 1 to avoid division by zero.
			    // A quotient of 0 is raised to 1 because each value present has at least one row.
			    newNbResultsOnEqSel = newCardinality / nbd;
			    if (newNbResultsOnEqSel == 0)
			    {
			    	//eg no match for some rows cause the full numbDistinctValues can not be selected, it means that the join can lead to new values
			    	//or the dvi.nbd was still unknown
			    	newNbResultsOnEqSel = 1;			    	
			    }
			}
		dvi.getColumnInfo().setNbResultsOnEqSel(newNbResultsOnEqSel);
    }
       
    private void  adjustDviOfJoinKey(DistinctValuesInfo dvi, long newNbDistinct, long newCardinality)
    {
		dvi.getColumnInfo().setNbDistinctValues(newNbDistinct);
		
		long newNbResultsOnEqSel = -1;
		//compute the resulting number of selected rows for that key
		if ((newCardinality != -1) && (dvi.getNbDistinctValues() != -1))
		{
		    // Same derivation as for non-key dvis. A key whose new distinct count is 0 would
		    // divide by zero here, because this path has no guard.
		    newNbResultsOnEqSel = newCardinality / dvi.getNbDistinctValues();
		    if (newNbResultsOnEqSel == 0)
		    {
		    	//eg no match for some rows cause the full numbDistinctValues can not be selected, it means that the join can lead to new values
		    	//or the dvi.nbd was still unknown
		    	newNbResultsOnEqSel = 1;			    	
		    }
		}
		dvi.getColumnInfo().setNbResultsOnEqSel(newNbResultsOnEqSel);	
    }
    
    
    /**
     * @param keyDvis
     * @return the minimum multiplication factor of all the dvi passed
     */
    private long computeMinimalMultiplicationFactor(DistinctValuesInfo[] keyDvis)
    {
		// Returns the smallest known rows-per-value among the keys, or -1 if none is known.
		long mf = -1;
		for (int i = 0; i < keyDvis.length; i++)
		{
		    DistinctValuesInfo dvi = keyDvis[i];
		    if (dvi != null)
		    {
				long nmf = dvi.getNbResultsOnEqSel();
				if (nmf != -1)
				{
				    if (mf == -1)
				    {
				    	mf = nmf;
				    }
				    else if (mf > nmf)
				    {
				    	mf = nmf;
				    }
				}
		    }
		}
		return mf;
    }

    /**
     * @param keyDvis
     * @param newDistinctValues
     * @return the index of the dvi in the given array which will be the most reduced 
     */
    private int chooseKeyForReduction(DistinctValuesInfo[] keyDvis, long[] newDistinctValues)
    {
		double reductionFactor=0.0;
		int index = -1;
		for (int i=0;i<keyDvis.length;i++)
		{
			long nbd = keyDvis[i].getNbDistinctValues();
			if (nbd!=-1)
			{
				// The reduction factor is new / old distinct values, so the largest factor is the
				// key least reduced. For example 30/100 = 0.3 beats 10/100 = 0.1. Keys with
				// unknown counts are skipped. The result is -1 when every count is unknown, or
				// when every ratio is 0 or below.
				double newReductionFactor = newDistinctValues[i] / (double) nbd;
				if (newReductionFactor > reductionFactor)
				{
					reductionFactor = newReductionFactor;
					index =i;
				}
			}
		}
		return index;
    }
    
    
    /**
     * This is the old version, now unused
     * 
     * Compute and store the statistics of the natural join of these two
     * statistics on a single pair of join variables.
     * The number of distinct values of the join variable is the minimum of both sides.
     * 
     * @param rightStatistics
     *                The statistics of the right table
     */
    private void mergeOnInnerJoin(StatisticsForDependentColumns rightStatistics, PlanVariable leftKey, PlanVariable rightKey)
    {
		double selectivityOnEqualityJoin = 0.6;
		
		// cardinality info
		boolean leftHasLowerNbDistinctValues = true;
	
		// computes new values first for distinctValues and keys, then
		// substitute into the columnInfos to derive resulting nbOfResults
		
		// distinct value info
		long newNbDistinct = getDistinctValueOn(leftKey).getColumnInfo().getNbDistinctValues();
		long rightNbDistinct = rightStatistics.getDistinctValueOn(rightKey).getColumnInfo().getNbDistinctValues();
		if (newNbDistinct == -1)
		{
		    newNbDistinct = rightNbDistinct;
		}
		else if ((rightNbDistinct != -1) && (newNbDistinct > rightNbDistinct))
		{
		    newNbDistinct = rightNbDistinct;
		    leftHasLowerNbDistinctValues = false;
		}
	
		// computes new number of results when new number of distinct value is
		// not known
		if (newNbDistinct == -1)
		{
		    if ((getCardinalityInfo().getCardinality() == -1)
			    || (rightStatistics.getCardinalityInfo().getCardinality() == -1))
		    {
		    	getCardinalityInfo().setCardinality(-1);
		
				List rightDVIs = rightStatistics.getDistinctValueInfos();
				for (int i = 0; i < rightDVIs.size(); i++)
				{
				    distinctValueInfos.add(rightStatistics.getDistinctValueInfo(i).clone());
				}

				for (int i = 0; i < distinctValueInfos.size(); i++)
				{
				    ColumnInfo ci = ((DistinctValuesInfo) distinctValueInfos.get(i)).getColumnInfo();
				    ci.setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
				}
				return;
		    }
		    long newCardinality = (long) (getCardinalityInfo().getCardinality()
			    * rightStatistics.getCardinalityInfo().getCardinality() * selectivityOnEqualityJoin);
	
		    if (newCardinality == 0)			
			{
		    	newCardinality = 1;
			}
		    //first update the pred given above
		    double leftFactor = getCardinalityInfo().getCardinality() / newCardinality;
		    
		    for (int i = 0; i < distinctValueInfos.size(); i++)
		    {
				DistinctValuesInfo dvi = getDistinctValueInfo(i);
				dvi.multiplyNbOfResultsOnEqSel(leftFactor);
		    }
	
		    double rightFactor = rightStatistics.getCardinalityInfo().getCardinality() / newCardinality;
		    List rightDVIs = rightStatistics.getDistinctValueInfos();
		    for (int i = 0; i < rightDVIs.size(); i++)
		    {
				DistinctValuesInfo dvi = (DistinctValuesInfo) rightStatistics.getDistinctValueInfo(i).clone();
				dvi.multiplyNbOfResultsOnEqSel(rightFactor);
				distinctValueInfos.add(dvi);
		    }
	
		    return;
		}
	
		long newCardinality = -1;
		if ((getCardinalityInfo().getCardinality() == -1)
			|| (rightStatistics.getCardinalityInfo().getCardinality() == -1))
		{
		    newCardinality = -1;
		}
		else
		{
		    long mfl = rightStatistics.getDistinctValueOn(rightKey).getColumnInfo().getNbResultsOnEqSel();
		    long mfr = getDistinctValueOn(leftKey).getColumnInfo().getNbResultsOnEqSel();
	
		    long largerMf = (mfl > mfr) ? mfl : mfr;
		    newCardinality = largerMf * newNbDistinct;
		    if (newCardinality < 0)
		    {
		    	newCardinality = -1;
		    }
		}
		
		if (!leftHasLowerNbDistinctValues)
		{
		    computeEffectOnColumnSelection(leftKey, newNbDistinct);
		}
		//first update the pred given above
		double leftFactor = getCardinalityInfo().getCardinality() / newCardinality;
		for (int i = 0; i < distinctValueInfos.size(); i++)
		{
		    DistinctValuesInfo dvi = getDistinctValueInfo(i);
		    if (newCardinality != -1)
		    {
		    	dvi.multiplyNbOfResultsOnEqSel(leftFactor);
		    }
		    else
		    {
		    	dvi.getColumnInfo().setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
		    }
		}
	
		double rightFactor = rightStatistics.getCardinalityInfo().getCardinality() / newCardinality;
		ColumnInfo oldRightColumnInfo = rightStatistics.getDistinctValueOn(rightKey).getColumnInfo();
		List rightDVIs = rightStatistics.getDistinctValueInfos();
		//first adjust the predicate among each column: check for pb
		for (int i = 0; i < rightDVIs.size(); i++)
		{
		    DistinctValuesInfo dvi = (DistinctValuesInfo) rightStatistics.getDistinctValueInfo(i).clone();
		    if (dvi.getVariable().equals(rightKey))
		    {
				dvi.getColumnInfo().setNbDistinctValues(newNbDistinct);
				if (newCardinality != -1)
				{
			    	dvi.multiplyNbOfResultsOnEqSel(rightFactor);
				}
				else
				{
				    dvi.getColumnInfo().setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
				}
		    }
		    else
		    {
				if (leftHasLowerNbDistinctValues)
				{
				    ColumnInfo ci = dvi.getColumnInfo();
				    ci.updateAccordingToSelectionOn(oldRightColumnInfo, newNbDistinct);
				}
				if (newCardinality != -1)
				{
				    dvi.multiplyNbOfResultsOnEqSel(rightFactor);
				}
				else
				{
				    dvi.getColumnInfo().setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
				}
		    }
		    distinctValueInfos.add(dvi);
		}
		
    }


    /**
     * @param candidateKey
     * @return true when the given candidateKey is a superkey of this key.
     */
    private boolean includeKey(List candidateKey)
    {
    	// A null key list means nothing can be a superkey.
    	if (keys==null)
    	{
    		return false;
    	}
		for (int i = 0; i < getKey().size(); i++)
		{
		    List currentKey = (List) getKey().get(i);
		    if (includeKey(candidateKey, currentKey))
		    {
		    	return true;
		    }
		}
		return false;
    }

    /**
     * @param candidateKey
     * @param currentKey
     * @return true if candidateKey is a superkey of currentKey
     */	
    private boolean includeKey(List candidateKey, List currentKey)
    {
		for (int j = 0; j < currentKey.size(); j++)
		{
		    PlanVariable varKey = (PlanVariable) currentKey.get(j);
		    // A missing key variable can be replaced by any variable in its equivalence class. It
		    // fails when the class is null or absent from the candidate.
		    if (!candidateKey.contains(varKey))
		    {
		    	//the original key could have been extended with equivalent attributes
		    	Set equiVarKeys = null;
				if (equiSet != null)
				{
					equiVarKeys = equiSet.get(varKey);
				}
				if (equiVarKeys != null)
				{
				    Iterator iEquiVarKeys = equiVarKeys.iterator();
				    boolean found = false;
				    while (iEquiVarKeys.hasNext())
				    {
						if (candidateKey.contains(iEquiVarKeys.next()))
						{
						    found = true;
						    break;
						}
				    }
				    if (!found)
				    {
				    	return false;
				    }
				}
				else
				{
				    return false;
				}
		    }
		}
		return true;
    }
    private List getIncludedKey(List oldKey, List groupByKey)
    {
		List result = new ArrayList();
	
		for (int j = 0; j < oldKey.size(); j++)
		{
		    PlanVariable varKey = (PlanVariable) oldKey.get(j);
		    // A key maps to group-by variables, directly or through equivalents, without
		    // duplicates. If any variable cannot be mapped, the key is dropped (null).
		    PlanVariable gk = varKey.searchEqualVariable(groupByKey);
		    if (gk != null)
		    {
				if (!result.contains(gk))
				{
						result.add(gk);
				}
		    }
		    else
		    {
		    	Set equiVarKeys = null;
				if (equiSet != null)
				{
				    equiVarKeys = equiSet.get(varKey);
				}
				if (equiVarKeys != null)
				{
				    Iterator iEquiVarKeys = equiVarKeys.iterator();
				    while (iEquiVarKeys.hasNext())
				    {
						PlanVariable eqvar = (PlanVariable) iEquiVarKeys.next();
						gk = eqvar.searchEqualVariable(groupByKey);
						if (gk != null)
						{
						    break;
						}
				    }
				    if (gk != null)
				    {
						if (!result.contains(gk))
						{
						    result.add(gk);
						}
						continue;
				    }
				}
		
				if (gk == null)
				{
				    return null;
				}
		    }
		}
		return result;
    }
    
    private CardinalityInfo computeNewCardinality(long[] newleftNbdv, List leftKeys, DistinctValuesInfo[] leftKeyDvis, StatisticsForDependentColumns rightStatistics, List rightKeys,DistinctValuesInfo[] rightKeyDvis)
    {
		boolean joinOnLeftKeys = includeKey(leftKeys);
		boolean joinOnRightKeys = rightStatistics.includeKey(rightKeys);

		if (joinOnLeftKeys)
		{
			if(joinOnRightKeys)
			{
				return computeNewCardinalityTwoSidesKey(newleftNbdv, leftKeys, leftKeyDvis,rightStatistics, rightKeys,rightKeyDvis);
			}
			else
			{
				return computeNewCardinalityOneSideKey(newleftNbdv, this, leftKeys, leftKeyDvis,rightStatistics, rightKeys,rightKeyDvis);
			}
		}
		else
		{
			if(joinOnRightKeys)
			{
				return computeNewCardinalityOneSideKey(newleftNbdv, rightStatistics, rightKeys, rightKeyDvis, this, leftKeys, leftKeyDvis);
			}
			else
			{
				return computeNewCardinalityNoSideKey(newleftNbdv, leftKeys, leftKeyDvis,rightStatistics, rightKeys,rightKeyDvis);
			}
		}
    }
    
    
    private CardinalityInfo computeNewCardinalityOneSideKey(long[] newleftNbdv, StatisticsForDependentColumns leftStatistics,List leftKeys, DistinctValuesInfo[] leftKeyDvis, StatisticsForDependentColumns rightStatistics, List rightKeys,DistinctValuesInfo[] rightKeyDvis)
    {
    	int leftIndex = chooseKeyForReduction(leftKeyDvis, newleftNbdv);
    	long mfl = computeMinimalMultiplicationFactor(rightKeyDvis);
    	
    	double leftCardinality = leftStatistics.getCardinalityInfo().getCardinality();
    	boolean canComputeLeft = (leftCardinality!=-1) && (mfl!=-1) && (leftIndex!=-1);
    	
    	// The new distinct counts passed here are the left-side ones. prepareKeysDviForJoin makes
    	// left and right agree whenever at least one side was known, so the right keys can be
    	// scored with them.
    	int rightIndex = chooseKeyForReduction(rightKeyDvis, newleftNbdv);
    	double rightCardinality= rightStatistics.getCardinalityInfo().getCardinality();
    	boolean canComputeRight = (rightCardinality!=-1) && (rightIndex!=-1);
    	
    	long card = -1;
    	boolean canBeLess = false;
    	if (canComputeLeft)
    	{
    		// Uses the right side's smallest rows-per-key-value (mfl) scaled by the key's survival
    		// ratio. With left cardinality 1000, mfl 2, new nbdv 50 and old nbdv 100: 1000 * 2 *
    		// 50 / 100 = 1000. The double arithmetic keeps the product from overflowing long
    		// before the cast.
    		card = (long) (leftCardinality * mfl *  newleftNbdv[leftIndex]  / leftKeyDvis[leftIndex].getNbDistinctValues());
    		if (card==0) 
    		{
    			card=1;
    		}
    	}
    	else if (canComputeRight)
    	{
    		// Scales the right cardinality by the key's survival ratio. With right cardinality
    		// 400, new nbdv 50 and old nbdv 200: 400 * 50 / 200 = 100. A result that truncates to
    		// zero is raised to 1, so a non-empty join is never reported as empty.
    		card = (long) (rightCardinality * newleftNbdv[rightIndex] / rightKeyDvis[rightIndex].getNbDistinctValues());
    		if (card==0) 
    		{
    			card=1;
    		}    		
    	}
    	else if (rightCardinality!=-1)
    	{
    		// Neither side gives a ratio, so the right cardinality is only an upper bound and
    		// canBeLess is set.
    		card = (long) rightCardinality;
    		canBeLess = true;
    	}
    	return new CardinalityInfo(card, canBeLess); 
    }
    
    private CardinalityInfo computeNewCardinalityTwoSidesKey(long[] newleftNbdv, List leftKeys, DistinctValuesInfo[] leftKeyDvis, StatisticsForDependentColumns rightStatistics, List rightKeys,DistinctValuesInfo[] rightKeyDvis)
    {

    	int leftIndex = chooseKeyForReduction(leftKeyDvis, newleftNbdv);
    	double leftCardinality = getCardinalityInfo().getCardinality();
    	boolean canComputeLeft = (leftCardinality!=-1) && (leftIndex!=-1);
    	long newCardinalityFromLeft = -1;
    	if (canComputeLeft)
    	{
    		// This is long arithmetic, multiplied before dividing. With 1000 rows, 40 new and 80
    		// old distinct values: 1000 * 40 / 80 = 500. A very large cardinality times nbdv can
    		// overflow long.
    		newCardinalityFromLeft = getCardinalityInfo().getCardinality() * newleftNbdv[leftIndex]  / leftKeyDvis[leftIndex].getNbDistinctValues();
    		if (newCardinalityFromLeft==0) 
    		{
    			newCardinalityFromLeft=1;
    		}
    	}
    	
    	int rightIndex = chooseKeyForReduction(rightKeyDvis, newleftNbdv);
    	double rightCardinality= rightStatistics.getCardinalityInfo().getCardinality();
    	boolean canComputeRight = (rightCardinality!=-1) && (rightIndex!=-1);
    	long newCardinalityFromRight = -1;
    	if (canComputeRight)
    	{
    		newCardinalityFromRight = rightStatistics.getCardinalityInfo().getCardinality() * newleftNbdv[rightIndex] / rightKeyDvis[rightIndex].getNbDistinctValues();
    		if (newCardinalityFromRight==0) 
    		{
    			newCardinalityFromRight=1;
    		}    		
    	}
    	
    	// checking: if both sides are keys, then they can find one single match
    	// and correpond to a 1-1 relationship exactly.
    	// so, in this case, we can use the two possible cardinality and just take the minimum 
    	if ((newCardinalityFromLeft!=-1) && (newCardinalityFromRight!=-1))
    	{
    		if (newCardinalityFromLeft < newCardinalityFromRight)
    		{
    			return new CardinalityInfo(newCardinalityFromLeft, false);
    		}
    		return new CardinalityInfo(newCardinalityFromRight, false);
    	}
    	
    	if (newCardinalityFromLeft!=-1)
    	{
    		return new CardinalityInfo(newCardinalityFromLeft, false);
    	}
    	if (newCardinalityFromRight!=-1)
    	{
    		return new CardinalityInfo(newCardinalityFromRight, false);
    	}
    	// No ratio is available, so the smaller known cardinality is an upper bound on a
    	// key-to-key join, flagged with canBeLess.
    	if ((rightCardinality!=-1) && (leftCardinality!=-1))
    	{
    		//so that we pick the minimum as only one side could be fully selected 
    		if (leftCardinality < rightCardinality)
    		{
    			return new CardinalityInfo((long) leftCardinality, true);
    		}
    		return new CardinalityInfo((long) rightCardinality, true);
    	}
    	if (leftCardinality!=-1)
    	{
    		return new CardinalityInfo((long) leftCardinality, true);
    	}
    	if (rightCardinality!=-1)
    	{
    		return new CardinalityInfo((long) rightCardinality, true);
    	}
    	//none of the cardinalities is known
        return new CardinalityInfo(-1, false);
    }
    
    private CardinalityInfo computeNewCardinalityNoSideKey(long[] newleftNbdv, List leftKeys,DistinctValuesInfo[] leftKeyDvis, StatisticsForDependentColumns rightStatistics, List rightKeys,DistinctValuesInfo[] rightKeyDvis)
    {
    	//norm 3 or use the selection factor = preferred way to compute the resulting cardinality
	    double selectivityOnEqualityJoin = 0.6;
	    
		// compute minimal multiplication factor on both sides	
		long mfr = computeMinimalMultiplicationFactor(leftKeyDvis);
		long mfl = computeMinimalMultiplicationFactor(rightKeyDvis);
		// Takes the larger of the two minimal multiplication factors. When the left factor (mfr)
		// is -1, the right one is taken even if it is also -1. The null test below then sends that
		// case to the selectivity fallback.
		long largerMf = (mfr == -1 || (mfr < mfl)? mfl : mfr);
		
		long maxNewDistinctValue = -1;
		// Takes the largest per-key distinct count. A single unknown key (-1) makes the whole
		// result unknown.
		for (int i=0;i<newleftNbdv.length;i++)
		{
			if (newleftNbdv[i]==-1)
			{
				maxNewDistinctValue = -1;
				break;
			}
			if ((maxNewDistinctValue==-1)||(maxNewDistinctValue < newleftNbdv[i]))
			{
				maxNewDistinctValue = newleftNbdv[i];
			}
		}
	    
		//computes new number of results when new number of distinct value is not known
    	long newCardinality = -1;
    	boolean canBeLess = false;
		if ((maxNewDistinctValue==-1) || (largerMf == -1))
		{
		    if ((getCardinalityInfo().getCardinality() == -1) ||
		    		(rightStatistics.getCardinalityInfo().getCardinality() == -1))	
		    {
		    	//no choices than to keep the cardinality unknown
		    }
		    else
		    {
			    // The fallback multiplies the cardinalities of both sides by the fixed
			    // selectivity. With 100 and 50 rows: 100 * 50 * 0.6 = 3000. The result is raised
			    // to 1 if it truncates to 0, and canBeLess is set because it is a guess.
			    newCardinality = (long) (getCardinalityInfo().getCardinality() * rightStatistics.getCardinalityInfo().getCardinality() * selectivityOnEqualityJoin);		
			    if (newCardinality == 0)			
				{
			    	newCardinality = 1;
				}
			    canBeLess=true;
		    }		    	
		}
		else
		{		
			// Each surviving key value yields about largerMf rows, so 50 values * 4 = 200. This
			// product is not checked for overflow.
			newCardinality = maxNewDistinctValue * largerMf;
		}
    	return new CardinalityInfo(newCardinality, canBeLess);
    }
    
    
    
    /**
     * Compute and store the statistics of the full outer join of these two statistics.
     * The inner part of the join is estimated as an inner join, then the rows of both sides are added.
     * 
     * @param rightStatistics the statistics of the right side
     * @param leftKeys the join variables of the left side
     * @param rightKeys the join variables of the right side
     */
    public void mergeOnFullOuterJoin(StatisticsForDependentColumns rightStatistics, List leftKeys, List rightKeys)
    {
	
		if ((cardinalityInfo.getCardinality() == 0) && (rightStatistics.cardinalityInfo.getCardinality() == 0))
		{
		    constrainedVars = new ArrayList();
		    keys = new ArrayList();
		    distinctValueInfos.addAll(rightStatistics.getDistinctValueInfos());
		    distinctValueInfos = updateDvisForEmpty(distinctValueInfos);
		    equiSet = null;
		    return;
		}
		
		if (cardinalityInfo.getCardinality() == 0)
		{
		    //return a copy of the right statistics, because this is the correct result in this case ..		    
		    StatisticsForDependentColumns rightStat = rightStatistics.duplicate();
		    // When the left side is empty, the left dvis are reset to 1/1 and clones of the right
		    // dvis are appended. Cardinality is taken from the right side.
		    cardinalityInfo.setCardinality(rightStat.cardinalityInfo.getCardinality());
		    constrainedVars = null; 
		    keys = new ArrayList();
		    this.distinctValueInfos = updateDvisForEmpty(this.distinctValueInfos);
		    this.distinctValueInfos.addAll(rightStat.distinctValueInfos);
		    this.equiSet = rightStat.equiSet;
		    return;
		}
	
		if (rightStatistics.cardinalityInfo.getCardinality() == 0)
		{
		    constrainedVars = null;
		    keys = new ArrayList();
		    // The preserving left rows remain, so the left cardinality is unchanged. Only reset
		    // right dvis are added.
		    List rightDvis = updateDvisForEmpty(rightStatistics.distinctValueInfos);
		    distinctValueInfos.addAll(rightDvis);
		    return;
		}
	
		//In a full join, no constrained variables can be kept, because the rightside and left side attributes could be "out of these constraints" any
		constrainedVars = null; 
		
		// compute the inner join part without changing the original statistics
		List newkeys = new ArrayList();
		//first update the distinct values and number of distinct value of the keys
		DistinctValuesInfo[] leftkeydvis = new DistinctValuesInfo[leftKeys.size()];
		DistinctValuesInfo[] rightkeydvis = new DistinctValuesInfo[leftKeys.size()];
		long[] newrightNbdv= new long[leftKeys.size()];
	
		long[] newLeftNbdv = new long[leftKeys.size()];
		
		prepareKeysDviForJoin(leftKeys, rightKeys, rightStatistics, leftkeydvis, rightkeydvis, newLeftNbdv, newrightNbdv);
		CardinalityInfo innerJoinCardinality = computeNewCardinality (newLeftNbdv, leftKeys, leftkeydvis,rightStatistics, rightKeys,rightkeydvis); 
	
		List mergedRightdvis = new ArrayList();
		DistinctValuesInfo[] mergedRightkeydvis = new DistinctValuesInfo[rightkeydvis.length];
		for (int i=0;i<rightkeydvis.length;i++)
		{
		    mergedRightkeydvis[i] = (DistinctValuesInfo) rightkeydvis[i].clone(); 
		    mergedRightdvis.add(mergedRightkeydvis[i]);
		}
		for (int i = 0; i < rightStatistics.distinctValueInfos.size(); i++)
		{
		    DistinctValuesInfo dvi = rightStatistics.getDistinctValueInfo(i);
		    PlanVariable var = dvi.getVariable();
		    if (!rightKeys.contains(var))
		    {
			    mergedRightdvis.add(dvi.clone());
		    }
		}		
		
		long rightCard = rightStatistics.getCardinalityInfo().getCardinality();
		// Right dvis are scaled using the inner result versus the right cardinality, and left dvis
		// the same way with the left cardinality.
		updateDvisOfNullPreservingSide(mergedRightdvis, innerJoinCardinality.getCardinality(), rightCard);
				
		long leftCard = this.cardinalityInfo.getCardinality();
		updateDvisOfNullPreservingSide(distinctValueInfos, innerJoinCardinality.getCardinality(), leftCard);
		distinctValueInfos.addAll(mergedRightdvis);
		
		if ((leftCard == -1) || (rightCard == -1))
		{
		    cardinalityInfo.setCardinality(-1);
		}
		else
		{
		    // The full outer join is estimated as the inner part plus all rows of both sides. With
		    // 50 inner, 100 left and 80 right the result is 230.
		    cardinalityInfo.setCardinality(innerJoinCardinality.getCardinality() + leftCard + rightCard);
		}
		if (cardinalityInfo.canBeLess() && rightStatistics.cardinalityInfo.canBeLess())
		{
		    cardinalityInfo.setCanBeLess(true);
		}
	
		this.keys = newkeys;
		if (this.equiSet == null)
		{
		    this.equiSet = new VariableQuotientSet();
		}
		if (rightStatistics.equiSet != null)
		{
		    this.equiSet.merge(rightStatistics.equiSet);
		}
    }
    
    /**
     * Compute and store the statistics of the one side outer join of these statistics (null preserving side)
     * with the given statistics (null producing side).
     * 
     * @param rightStatistics the statistics of the null producing side
     * @param leftKeys the join variables of the null preserving side
     * @param rightKeys the join variables of the null producing side
     */
    public void mergeOnOneSideOuterJoin(StatisticsForDependentColumns rightStatistics, List leftKeys, List rightKeys)
    {

		if (this.cardinalityInfo.getCardinality() == 0)
		{
			this.constrainedVars = new ArrayList();
			this.keys = new ArrayList();
			// With an empty preserving side the join is empty. All dvis become 1/1 and the
			// cardinality stays 0.
			this.distinctValueInfos.addAll(rightStatistics.getDistinctValueInfos());
			this.distinctValueInfos = updateDvisForEmpty(this.distinctValueInfos);
			this.equiSet = null;
			return;
		}
		if (rightStatistics.cardinalityInfo.getCardinality() == 0)
		{
		    //return the left statistics with the added right statistics
		    List rightDvi = updateDvisForEmpty(rightStatistics.getDistinctValueInfos());
		    // With an empty producing side, every preserving row appears once, padded with nulls.
		    // The left statistics stand unchanged.
		    distinctValueInfos.addAll(rightDvi);
		    return;
		}
	
		// update possible key information
		List newKeys = computeKeyOnOneSideOuterJoin(rightStatistics, leftKeys, rightKeys);
		
		//first update the distinct values and number of distinct value of the keys
		DistinctValuesInfo[] leftkeydvis = new DistinctValuesInfo[leftKeys.size()];
		DistinctValuesInfo[] rightkeydvis = new DistinctValuesInfo[leftKeys.size()];
		long[] newrightNbdv= new long[leftKeys.size()];
	
		long[] newLeftNbdv = new long[leftKeys.size()];
		
		prepareKeysDviForJoin(leftKeys, rightKeys, rightStatistics, leftkeydvis, rightkeydvis, newLeftNbdv, newrightNbdv);
		CardinalityInfo innerJoinCardinality = computeNewCardinality(newLeftNbdv, leftKeys, leftkeydvis,rightStatistics, rightKeys,rightkeydvis); 
	
		List mergedRightdvis = new ArrayList();
		DistinctValuesInfo[] mergedRightkeydvis = new DistinctValuesInfo[rightkeydvis.length];
		for (int i=0;i<rightkeydvis.length;i++)
		{
		    mergedRightkeydvis[i] = (DistinctValuesInfo) rightkeydvis[i].clone(); 
		    mergedRightdvis.add(mergedRightkeydvis[i]);
		}
		for (int i = 0; i < rightStatistics.distinctValueInfos.size(); i++)
		{
		    DistinctValuesInfo dvi = rightStatistics.getDistinctValueInfo(i);
		    PlanVariable var = dvi.getVariable();
		    if (!rightKeys.contains(var))
		    {
			    mergedRightdvis.add(dvi.clone());
		    }
		}		
		// Only the null-producing side goes through the key reduction. Preserving-side dvis are
		// only scaled.
		updateDvisOfOneSide(mergedRightkeydvis, rightKeys, newrightNbdv, mergedRightdvis, innerJoinCardinality.getCardinality());
		
		distinctValueInfos.addAll(mergedRightdvis);
				
		long nullPreservingCard = this.cardinalityInfo.getCardinality();
		updateDvisOfNullPreservingSide(distinctValueInfos, innerJoinCardinality.getCardinality(), nullPreservingCard);
		
		// An unknown part falls back to the preserving side's cardinality, which may itself be -1.
		if ((innerJoinCardinality.getCardinality() == -1) || (nullPreservingCard == -1))
		{
		    cardinalityInfo.setCardinality(nullPreservingCard);
		}
		else if (innerJoinCardinality.getCardinality() == nullPreservingCard)
		{
		    cardinalityInfo.setCardinality(innerJoinCardinality.getCardinality());
		}
		else
		{
		    cardinalityInfo.setCardinality(innerJoinCardinality.getCardinality()+nullPreservingCard);
		}
		if (cardinalityInfo.canBeLess())
		{
		    cardinalityInfo.setCanBeLess(true);
		}
	
		this.keys = newKeys;
		if (this.equiSet == null)
		{
		    this.equiSet = new VariableQuotientSet();
		}
		if (rightStatistics.equiSet != null)
		{
		    this.equiSet.merge(rightStatistics.equiSet);
		}
    }

    /**
     * @param alldvis
     * @param newCardinality: cardinality of the inner join
     * @param curCardinality: cardinality of the null preserving side
     */
    private void updateDvisOfNullPreservingSide(List alldvis, long newCardinality, long curCardinality)
    {
    	if ((newCardinality != -1) && (curCardinality != -1))
		    {
		        double mf = 1;
		        if (newCardinality != curCardinality)
			    {
		        	// The factor is 1 + inner/preserving. With 200 inner-join rows and 100
		        	// preserving rows it is 3. When the two cardinalities are equal it stays 1.
		        	mf = 1 + (double) newCardinality / curCardinality;
			    }
				for (int i = 0; i < alldvis.size(); i++)
				{
				    DistinctValuesInfo dvi = (DistinctValuesInfo) alldvis.get(i);
				    dvi.multiplyNbOfResultsOnEqSel(mf);
				}
		    }
    }


    /**
     * @param dvis
     * @return copies of this dvi but which is set to 1 for both fields, as they are not quite important for an empty statistics
     */
    private List updateDvisForEmpty(List dvis)
    {	
		List newDvis = new ArrayList();
		for (int i = 0; i < dvis.size(); i++)
		{
		    DistinctValuesInfo dvi = (DistinctValuesInfo)dvis.get(i);
		    DistinctValuesInfo newDvi = (DistinctValuesInfo)dvi.clone();
		    ColumnInfo colInfo = newDvi.getColumnInfo();
		    colInfo.setNbDistinctValues(1);
		    colInfo.setNbResultsOnEqSel(1);
		    newDvis.add(newDvi);
		}
		return newDvis;
    }

        
    public boolean hasIndex(PlanVariable var)
    {
	DistinctValuesInfo dvi = getDistinctValueOn(var);
	if (dvi == null)
	{
	    return false;
	}
	return dvi.hasIndex();
    }

    
    /**
     * @param subnodeStatsI
     * @param setVars
     * @return the statistics: proper for one set node
     */
    public static StatisticsForDependentColumns mergeForUnion(StatisticsForDependentColumns[] subnodeStatsI, List setVars)
    {
    	List subnodesS = new ArrayList();
		for (int i = 0; i < subnodeStatsI.length; i++)
		{
		    subnodesS.add(subnodeStatsI[i]);
		}
	    // No branches gives an empty result with cardinality 0.
	    if (subnodesS.size() == 0)
	    {
		CardinalityInfo newCard = new CardinalityInfo();
		newCard.setCardinality(0);
		// Keys, equivalence set and constraints are null here. Callers must handle null lists.
		return new StatisticsForDependentColumns(new ArrayList(), null, newCard, null, null);
	    }
	    
	    StatisticsForDependentColumns[] subnodeStats = new StatisticsForDependentColumns[subnodesS.size()];
	    for (int i = 0; i < subnodesS.size(); i++)
	    {
	    	subnodeStats[i] = (StatisticsForDependentColumns) subnodesS.get(i);
	    }
	
	    List newDvis = computeDistinctValueInfo(setVars, subnodeStats);
	    
	    List newKeys = new ArrayList();
	    List commonKeys = computeCommonKeys(subnodeStats, setVars);
	    // Common keys are extended with each variable whose intervals are disjoint across
	    // branches. That variable tells apart rows from different branches, which would otherwise
	    // collide across the union. With no disjoint variables, no key is produced.
	    if (commonKeys.size() >0)
	    {
	    	// it may be a key due to a pruning predicate on the disjoint variables
	    	List disjointVars = computeDisjointVariables(setVars, subnodeStats);
			// now add all these disjoint column variables to the key, in as many keys as the original
			for (int i = 0; i < commonKeys.size(); i++)
			{
			    List key = (List) commonKeys.get(i);
			    //the key alone is added only once when it already contains the disjoint variable
			   boolean simpleKeyIsAdded = false;
			    for (int j = 0; j < disjointVars.size(); j++)
			    {
			    	List newKey = new ArrayList();
			    	newKey.addAll(key);
			    	PlanSetVariable setDisjointVar = (PlanSetVariable) disjointVars.get(j); 
			    	// If the key already holds the disjoint variable, the plain key is added only
			    	// once, even when several disjoint variables match.
			    	if (!newKey.contains(setDisjointVar))
			    	{
			    		newKey.add(setDisjointVar);
						newKeys.add(newKey);
			    	}
			    	else if (!simpleKeyIsAdded)
			    	{
			    		newKeys.add(newKey);
			    		simpleKeyIsAdded = true;
			    	}
			    }
			}
    	}
	
	    List newConstrainedVariables = getCommonConstrainedVariables(subnodeStats, setVars);
	    CardinalityInfo cardinality = new CardinalityInfo();
	    boolean shouldBeKeptNotDefined = false;
	    boolean canBeLess = true;
	    // One unknown branch cardinality makes the total -1 for good. Otherwise known
	    // cardinalities are summed, for example 100 + 50 = 150.
	    for (int i=0;i<subnodeStats.length;i++)
	    {
	    	long card = subnodeStats[i].cardinalityInfo.getCardinality();
	    	if (card==-1)
	    	{
	    		shouldBeKeptNotDefined = true;
	    		cardinality.setCardinality(card);
	    	}
	    	else if (!shouldBeKeptNotDefined) 
	    	{
	    		if (cardinality.getCardinality()==-1)
	    		{
	    			cardinality.setCardinality(card);
	    		}
	    		else
	    		{
	    			cardinality.setCardinality(card + cardinality.getCardinality());
	    		}	    		
	    	}
	    	//only if all sub nodes can be lees the total node can be less
	    	if (!subnodeStats[i].cardinalityInfo.canBeLess())
	    	{
	    		canBeLess=false;	    		
	    	}
	    }
	    if (canBeLess)
	    {
	    	cardinality.setCanBeLess(true);
	    }
	    //the equiset is left to null
	    return new StatisticsForDependentColumns(newDvis, newKeys, cardinality, null, newConstrainedVariables);
    }

    /**
     * @param subnodeStats
     * @param setVars
     * @return the set of constrained variables common for all sub nodes 
     */
    private static List getCommonConstrainedVariables(StatisticsForDependentColumns[] subnodeStats, List setVars)
    {
    	List res =new ArrayList();
	    for (int i = 0; i < setVars.size(); i++)
	    {
	    	PlanSetVariable setVar = (PlanSetVariable) setVars.get(i);
	    	
	    	Intervals intervals = null;
	    	boolean canBeConstrained = true;
	    	for (int subnodeIndex=0; subnodeIndex<subnodeStats.length; subnodeIndex++)
	    	{	    
	    		// setVar.getVariables() is indexed by branch. It must hold one entry per subnode,
	    		// in the same order as subnodeStats.
	    		PlanVariable subVar = setVar.getVariables()[subnodeIndex];
	    		ConstrainedVariable cv = subnodeStats[subnodeIndex].getEqConstrainedVar(subVar);    
	
	    		if (cv==null)
	    		{
	    			canBeConstrained = false;
	    			break;
	    		}
	    		Intervals subIntervals = cv.getIntervals();
	    		
	    		if (intervals==null)
	    		{
	    			intervals = subIntervals;
	    		}
	    		else
	    		{
	    			// Intervals are narrowed to the common part, since a union guarantees only
	    			// what every branch guarantees. This mutates the first branch's duplicated
	    			// interval object. An empty intersection drops the constraint.
	    			intervals.intersect(subIntervals);
	    			if (intervals.isEmpty())
	    			{
	    				canBeConstrained = false;
	    				break;
	    			}
	    		}
	    	}
	    	if (canBeConstrained)
	    	{
	    		if ((intervals!=null) && (!intervals.isEmpty()))
	    		{
	    			res.add(new ConstrainedVariable(setVar, intervals));
	    		}
	    	}
	    }
	    return res;
    }
    
    
    /**
     * @param var
     * @return the dvi of the given variable, if any
     */
    private DistinctValuesInfo getDistinctValuesInfo(PlanVariable var)
    {
    	// This is the same as getDistinctValueOn, except that it tolerates a null list.
    	if (distinctValueInfos==null)
    	{
    		return null;
    	}
	    for (int i = 0; i < distinctValueInfos.size(); i++)
	    {
	    	DistinctValuesInfo dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
	    	if (dvi.getVariable().equals(var))
	    	{
	    		return dvi;
	    	}
	    }
    	return null;
    }
    
    /**
     * @param subnodeStats
     * @param setVars
     * @return a list containing only the new computed keys (on the setvars) that all sub nodes verify considering their own subvars
     */
    private static List computeCommonKeys(StatisticsForDependentColumns[] subnodeStats, List setVars)
    {
    	List res = new ArrayList();
    	
		// Candidates come from the first branch only. A key is kept only if every other branch
		// also has a key included in it.
		List candidateSubKeys = subnodeStats[0].keys;
    	if (candidateSubKeys==null)
    	{
    		return res;
    	}
		for (int i = 0; i < candidateSubKeys.size(); i++)
		{
		    List subKey = (List) candidateSubKeys.get(i);
		    
		    List setVarKey = computeSetVarKey(setVars, subKey, 0);
		    if (setVarKey != null)
		    {
				boolean iscommonKey = true;
				for (int subNodeIndex = 1; subNodeIndex < subnodeStats.length; subNodeIndex++)
				{
				    if (!subnodeStats[subNodeIndex].hasKey(setVarKey))
				    {
						iscommonKey = false;
						break;
				    }
				}
				if (iscommonKey)
				{
				    res.add(setVarKey);
				}
		    }
		}
		return res;
    }

    public boolean hasKey(List vars)
    {
    	if (keys==null)
    	{
    		return false;
    	}
	    for (int i =0;i<keys.size();i++)
	    {
		List key = (List) keys.get(i);
		if (vars.containsAll(key))
		{
		    return true;
		}
	    }
	    return false;
    }
    
    /**
     * @param setVars
     * @param subKey
     * @param subnodeIndex the index of the subnode in the setvars
     * @return the key composed of the set variables of the given setVars list with respect to the index subnodeIndex.
     * Returns null if a variable could not have been found 
     */
    private static List computeSetVarKey(List setVars, List subKey, int subnodeIndex)
    {
    	List res = new ArrayList();
	    for (int i = 0; i < subKey.size(); i++)
	    {
	    	PlanVariable subKeyVar = (PlanVariable) subKey.get(i);
	    	PlanSetVariable crSetVar = null;
	    	for (int j = 0; j < setVars.size(); j++)
	    	{
	    		PlanSetVariable setVar = (PlanSetVariable) setVars.get(j);
	    		PlanVariable subVar = setVar.getVariables()[subnodeIndex];
	    		if (subVar.equals(subKeyVar))
	    		{
	    			crSetVar = setVar;
	    			break;
	    		}
	    	}
	    	if (crSetVar == null)
	    	{
	    		return null;
	    	}
	    	res.add(crSetVar);
	    }
	    return res;    	
    }


    /**
     * @return the set variables whose constrained intervals are disjoint among the sub nodes
     */
    private static List computeDisjointVariables(List setVars, StatisticsForDependentColumns[] subnodeStats)
    {
    	List result = new ArrayList();
    	
    	for (int i = 0; i < setVars.size(); i++)
    	{
    	    PlanSetVariable setVar = (PlanSetVariable) setVars.get(i);
    	    Intervals[] subIntervals = new Intervals[subnodeStats.length];	    
    	    for (int j=0; j<subnodeStats.length; j++)
    	    {	    	
        		PlanVariable subVar = setVar.getVariables()[j];
        		ConstrainedVariable cv = subnodeStats[j].getEqConstrainedVar(subVar);
        		if (cv==null)
        		{
        		    // An unconstrained branch leaves its slot and the following slots null.
        		    // UnionPruningVariable receives the partly filled array.
        		    break;
        		}
        		Intervals subIntervals2 = cv.getIntervals();
        		subIntervals[j] = subIntervals2;
    	    }
    	    
    		UnionPruningVariable pv = new UnionPruningVariable(setVar, subIntervals);
    		if (pv.isOnDisjointIntervals())
    		{
    		    result.add(setVar);
    		}
    	}
    	return result;
    }
    
    
    /**
     * @return the dvis of the given set variables, summed over all sub nodes
     */
    private static List computeDistinctValueInfo(List setVars, StatisticsForDependentColumns[] subnodeStats)
    {
    	List res = new ArrayList();
    	for (int i = 0; i < setVars.size(); i++)
    	{
    		long nbDistinct = 0;
    		long nbResOnSel = 0;
    		boolean hasOneDvi = true;    		
    	    PlanSetVariable setVar = (PlanSetVariable) setVars.get(i);
    	    for (int j=0; j<subnodeStats.length; j++)
    	    {	    	
        		PlanVariable subVar = setVar.getVariables()[j];
        		DistinctValuesInfo dvi = subnodeStats[j].getDistinctValuesInfo(subVar);
        		if (dvi==null)
        		{
        		    //if one column has no dvi, then we do not know how to define the statistics 
        			hasOneDvi=false;
        		    break;
        		}
        		ColumnInfo ci = dvi.getColumnInfo();
        		// Distinct counts and per-value row counts are summed over branches, for example
        		// 10 + 20 = 30. That is an upper bound, since values may repeat across branches.
        		// Any -1 makes the result -1 for good. A column missing in any branch gets no dvi
        		// at all.
        		if ((nbDistinct==ColumnInfo.NOT_DEFINED) || (ci.getNbDistinctValues()==ColumnInfo.NOT_DEFINED))
        		{
        			nbDistinct = ColumnInfo.NOT_DEFINED;
        		}
        		else
        		{
        			nbDistinct+=ci.getNbDistinctValues();
        		}
        		if ((nbResOnSel==ColumnInfo.NOT_DEFINED) || (ci.getNbResultsOnEqSel()==ColumnInfo.NOT_DEFINED))
        		{
        			nbResOnSel = ColumnInfo.NOT_DEFINED;
        		}
        		else
        		{
        			nbResOnSel+=ci.getNbResultsOnEqSel();
        		}
    	    }
    	    if (hasOneDvi)
    	    {
    	    	ColumnInfo newci = new ColumnInfo();
    	    	newci.setNbDistinctValues(nbDistinct);
    	    	newci.setNbResultsOnEqSel(nbResOnSel);
    	    	res.add(new DistinctValuesInfo(setVar, newci));
    	    }
    	}
    	return res;
    }

    public List getDistinctValueInfos()
    {
	return distinctValueInfos;
    }
    
    /**
     * @param index
     *                of the dvi in this list
     * @return the dvi at the given index in these statistics
     */
    public DistinctValuesInfo getDistinctValueInfo(int index)
    {
	return((DistinctValuesInfo) distinctValueInfos.get(index));
    }
    /**
     * @param dvi
     *                the dvi to add to these statistics
     */
    public void addDistinctValuesInfo(DistinctValuesInfo dvi)
    {
    	distinctValueInfos.add(dvi);
    }

    public List getKey()
    {
	return keys;
    }

    public List getAllUsefulVariables()
    {
	List result = new ArrayList();
	for (int i = 0; i < distinctValueInfos.size(); i++)
	{
	    DistinctValuesInfo dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
	    result.add(dvi.getVariable());
	}
	return result;
    }
    
    /**
     * @param variable
     * @return the distinct value info computed on the given variable
     */
    public DistinctValuesInfo getDistinctValueOn(PlanVariable variable)
    {
	// Lookup is by equals. The first match wins if a variable appears twice.
	for (int i = 0; i < distinctValueInfos.size(); i++)
	{
	    DistinctValuesInfo distinctValueInfo = (DistinctValuesInfo) distinctValueInfos.get(i);
	    if (variable.equals(distinctValueInfo.getVariable())) // Comparaison with equals
	    {
		return distinctValueInfo;
	    }
	}
	return null;
    }

    /**
     * Once these statistics are corrects, it computes the effect on them of a new selection operator (=
     * filter) on given the given selected variables.
     * 
     * @param disjunctions:
     *                The disjunction composing the conditions
     */
    public void computeEffectOnFilter(List disjunctions)
    {

    	//perform the optimization only if it applies to a non empty table
    	if (cardinalityInfo.getCardinality() != 0)
    	{

    		// extract information useful for the present statistics from the disjunctions
    		List remainingPredicates = new ArrayList();
    		List parametrizedBindingPredicates = new ArrayList();
    		List producedConstrainedVars = extractConstrainedVars(disjunctions, remainingPredicates, parametrizedBindingPredicates);
    		List singleValueConstrainedVars = new ArrayList();
    		
    		// 1. for all produced constrained vars or VBR: takes into account that only the interesting values will be kept
    		List ctvars = new ArrayList();
    		boolean hasAdditionPreds = false;
    		for (int i = 0; i < producedConstrainedVars.size(); i++)
    		{
    		    ConstrainedVariable ctv = (ConstrainedVariable) producedConstrainedVars.get(i);
    		    if (ctv.isSingleValue())
    		    {
    		    	singleValueConstrainedVars.add(ctv);
    		    }
    		    long nbValues = ctv.getNumberOfValues();
    		    // A constraint that admits no values is treated as one value, so the filter never
    		    // yields a zero cardinality.
    		    if (nbValues==0)
    		    {
    		    	nbValues = 1;
    		    }
    		    // Unknown value counts (-1) cannot reduce the statistics. They only mark the
    		    // cardinality as an upper bound.
    		    if (nbValues != -1)
    		    {
    		        ctvars.add(ctv.getVariable());
    		        computeEffectOnColumnSelection(ctv.getVariable(), nbValues);
    		    }
    		    else
    		    {
    		    	hasAdditionPreds=true;
    		    }
    		}
    		for (int i = 0; i < parametrizedBindingPredicates.size(); i++)
    		{
    			Disjunction disj = (Disjunction) parametrizedBindingPredicates.get(i);
    			PlanVariable var = disj.getVariables().get(0);
    			// A parameter binding fixes one value per execution. It is applied only when a
    			// constant constraint has not already been applied to that variable.
    			if (var.searchEqualVariable(ctvars) == null)
    			{
    				computeEffectOnColumnSelection(var, 1);
    				ctvars.add(var);
    			}
    		}

    		//  2. for all other binary var equality predicates only (like var1 = var2 ... from an ORs ...):
    		for (int i = 0; i < remainingPredicates.size(); i++)
    		{
    		    Disjunction disj = (Disjunction) remainingPredicates.get(i);
    		    if (disj.isSimpleVariableEquality())
    		    {
	    			List vars = disj.getVariables();
	    			PlanVariable leftVar = (PlanVariable) vars.get(0);
	    			PlanVariable rightVar = (PlanVariable) vars.get(1);
	    			// Equality of a variable with itself gives no information and is skipped.
	    			if (!leftVar.equals(rightVar))
	    	    	{
	    				computeEffectTwoColumnsEqualityPredicate(leftVar, rightVar);
	    	    	}
    		    }
    		    else
    		    {
    		    	hasAdditionPreds=true;
    		    }
    		}

    		if (hasAdditionPreds)
    		{
    			cardinalityInfo.setCanBeLess(true);
    		}
    		
    		// keep the inherited constrained variables as well
    		if (constrainedVars != null)
    		{
    			for (int i=0;i<constrainedVars.size();i++)
    			{
    				ConstrainedVariable cv = (ConstrainedVariable) constrainedVars.get(i);
    				// Only single-value constraints from this filter are kept, merged with the
    				// inherited ones without duplicates. Multi-value intervals from this filter
    				// are dropped.
    				if (!singleValueConstrainedVars.contains(cv))
    				{
    					singleValueConstrainedVars.add(cv);
    				}
    			}
    		}
    		constrainedVars = singleValueConstrainedVars;
    	}
    }
    

    /**
     *
     * @param disjunctions: the predicates to analyse
     * @param remainingDisjunctions: receives the predicates on more than one variable
     * @param parametrizedBindingPredicates: receives the parametrized constant binding predicates on a single variable
     * 
     * @return a list of constrained variables built from the non parametrized predicates on a single variable
     */
    private List extractConstrainedVars(List disjunctions, List remainingDisjunctions, List parametrizedBindingPredicates)
    {
		List result = new ArrayList();
		List foundVariables = new ArrayList();
		//associate a unique index for each variable found in the predicate list	
		HashMap constrainedVariables = new HashMap();
	
		for (int i = 0; i < disjunctions.size(); i++)
		{
		    Disjunction disj = (Disjunction) disjunctions.get(i);
		    if (disj.getVariables().size() == 1)
			{
			    PlanVariable var = disj.getVariables().get(0);
			    if (!disj.isParametrized())
			    {
					// Predicates are grouped by variable through an index into foundVariables.
					// Predicates on the same variable are combined as a conjunction into one set
					// of intervals.
					int index = foundVariables.indexOf(var);
					if (index<0)
					{
					    index = foundVariables.size();
					    foundVariables.add(var);
					}
					Integer key = new Integer(index);
					List entry = (List) constrainedVariables.get(key);
					if (entry==null)
					{
					    entry = new ArrayList();
					    constrainedVariables.put(key, entry);
					}
					entry.add(disj);
			    }
			    else
			    {
					if (disj.isConstantBindingRelation())
					{
					    //add this predicate to the list of set.
					    parametrizedBindingPredicates.add(disj);
					}
			    }
			}
		    else
		    {
			remainingDisjunctions.add(disj);
		    }
		}
		
		for (Iterator it = constrainedVariables.keySet().iterator(); it.hasNext();)
		{
		    Integer index = (Integer) it.next();
		    List entry = (List) constrainedVariables.get(index);
		    Intervals intervals = Intervals.computeIntervalsFromConj(entry);
		    
		    // A conjunction for which computeIntervalsFromConj returns null produces no
		    // constrained variable.
		    if (intervals != null)
			{
			    PlanVariable newCvar = (PlanVariable) foundVariables.get(index.intValue());
			    result.add(new ConstrainedVariable(newCvar, intervals));
			}
		}
		return result;
    }

    /**
     * Correct the given statistics to consider the fact that when a constrained predicate occurs on the given var,...
     * the statistics should take into account that only these nbDistinct values will be kept ...
     * @param variable
     * @param nbDistinct
     */
    public void computeEffectOnColumnSelection(PlanVariable variable, long nbDistinct)
    {
		DistinctValuesInfo dvi = getDistinctValueOn(variable);
	
		if (dvi == null)
		{
		    return;
		}
		
		// The column info is copied before the loop changes the selected dvi. The other dvis and
		// the cardinality must use the pre-filter distinct count.
		ColumnInfo updateCi = (ColumnInfo) dvi.getColumnInfo().clone();

		for (int i = 0; i < distinctValueInfos.size(); i++)
		{
		    dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
		    if (dvi.getVariable().equals(variable))
		    {
			dvi.updateNbDistinctValue(nbDistinct);		    
		    }
		    else
		    {
		    	ColumnInfo ci = dvi.getColumnInfo();
		    	ci.updateAccordingToSelectionOn(updateCi, nbDistinct);
		    }
		}
		//global update of the number of rows represented in this statistics
		long oldnbd = updateCi.getNbDistinctValues();
		// Cardinality is reduced using the old and new distinct counts of the filtered column.
		cardinalityInfo.reduceCardinalityOnFilter(oldnbd, nbDistinct);
    }

    
    public void computeEffectTwoColumnsEqualityPredicate(PlanVariable leftVar, PlanVariable rightVar)
    {
    	DistinctValuesInfo leftDvi = getDistinctValueOn(leftVar);
    	DistinctValuesInfo rightDvi= getDistinctValueOn(rightVar);
    	
    	if (equiSet == null)
    	{
    		equiSet = new VariableQuotientSet();
    	}
    	// Equivalence is recorded even when a dvi is missing, so key inclusion still sees it.
    	equiSet.add(leftVar, rightVar);
    	
    	if ((leftDvi==null) || (rightDvi==null))
    	{
    		return;
    	}
    	
    	long leftNbD = leftDvi.getNbDistinctValues();
    	long rightNbD = rightDvi.getNbDistinctValues();
    	
    	DistinctValuesInfo dviToReduce = leftDvi;
    	DistinctValuesInfo fixedDvi = rightDvi;
    	
    	// If one count is unknown, it takes the other's value and nothing else changes.
    	if (leftNbD == -1)
    	{
    		leftDvi.updateNbDistinctValue(rightNbD);   // here: the number of values = equal set size is propagated from the right (number of values not modified)
    		return;
    	}
    	else if (rightNbD == -1)
    	{
    		rightDvi.updateNbDistinctValue(leftNbD);   // here: the number of values = equal set size is propagated from the left (number of values not modified)
    		return;
    	}
    	else if (rightNbD == leftNbD)
    	{
    		return;
    	}
    	else if (rightNbD > leftNbD)
    	{
			dviToReduce = rightDvi;
		    fixedDvi = leftDvi;
    	}
    	ColumnInfo updateCi = (ColumnInfo) dviToReduce.getColumnInfo().clone();

		long newNbDistinct = fixedDvi.getNbDistinctValues(); 		

		for (int i = 0; i < distinctValueInfos.size(); i++)
		{
		    DistinctValuesInfo dvi = (DistinctValuesInfo) distinctValueInfos.get(i);
		    if (dvi.getVariable().equals(dviToReduce.getVariable()))
		    {
				dvi.updateNbDistinctValue(newNbDistinct);		    
		    }
		    else if (dvi.getVariable().equals(fixedDvi.getVariable()))
		    {
				ColumnInfo ci = dvi.getColumnInfo();
		    	ci.updateAccordingToSelectionOnIndependentVar(updateCi, newNbDistinct);
		    }
		    else
		    {
		    	ColumnInfo ci = dvi.getColumnInfo();
		    	ci.updateAccordingToSelectionOn(updateCi, newNbDistinct);
		    }
		}
    }

    /**
     * Compute the effect on these statistics of the evaluation "evalVariable" := Function(...,inputVar,...)
     * == an insert in these statistics
     * 
     * @param evalVariable the evaluated variable to add to these statistics
     * @param planTree the plan tree used to compute a possible constraint on the evaluated variable
     * @return true if the operation could be made, false when an input variable has no dvi
     */
    public boolean addEvaluation(PlanEvalVariable evalVariable, PlanTree planTree) throws LeSelectException
    {
	// An empty input still gets a dvi for the new variable, at 1/1, so later lookups find it.
	if (cardinalityInfo.getCardinality() == 0)
	{
	    //no version of the statistics can be done except for the new variable, we just say anyway that there is "one" distinct count
	    ColumnInfo ci = new ColumnInfo();
	    ci.setNbDistinctValues(1);
	    ci.setNbResultsOnEqSel(1);
	    distinctValueInfos.add(new DistinctValuesInfo(evalVariable, ci));
	    return true;
	}

	List inputVariables = evalVariable.getExpression().getVariables();
	List inputDistinctInfo = new ArrayList();
	
	for (int i = 0; i < inputVariables.size(); i++)
	{
	    PlanVariable variable = (PlanVariable) inputVariables.get(i);
	    DistinctValuesInfo varDistinctInfo = getDistinctValueOn(variable);
	    if (varDistinctInfo == null)
	    {
	    	return false;
	    }
	    inputDistinctInfo.add(varDistinctInfo);
	}
	
	if (inputVariables.size() == 1)
	{
	    DistinctValuesInfo sdvi = (DistinctValuesInfo) inputDistinctInfo.get(0);
	    // A function of a single column is given that column's statistics.
	    distinctValueInfos.add(new DistinctValuesInfo(evalVariable, (ColumnInfo) sdvi.getColumnInfo().clone()));
	}
	else
	{
	    if (inputVariables.size() == 0)
	    {
		// a constant expression: a single distinct value shared by all rows
		ColumnInfo ci = new ColumnInfo();
		ci.setNbDistinctValues(1);
		// A constant has one value shared by every row, so rows per value equal the cardinality,
		// which may be -1.
		ci.setNbResultsOnEqSel(cardinalityInfo.getCardinality());
		distinctValueInfos.add(new DistinctValuesInfo(evalVariable, ci));
	    
	    }
	    else
	    {
	    	//the returning number of rows seem unknown
	    	ColumnInfo ci = new ColumnInfo();
	    	ci.setNbDistinctValues(ColumnInfo.NOT_DEFINED);
	    	ci.setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
	    	distinctValueInfos.add(new DistinctValuesInfo(evalVariable, ci));
	    }
	}
	ConstrainedVariable cv = ConstrainedVariable.computeConstraintVariable(planTree, evalVariable);
	    if (cv!=null)
	    {
	    	if (constrainedVars==null)
	    	{
	    		constrainedVars = new ArrayList();
	    	}
	    	constrainedVars.add(cv);
	    }
	return true;
    }
    

    /**
     * @param var
     * @return the constrained variable of the given parameter var, if any
     */
    
    private ConstrainedVariable getEqConstrainedVar(PlanVariable var)
    {
    	// Matches the variable itself or any variable equivalent to a constrained one.
    	if ((constrainedVars==null) || (constrainedVars.size()==0))
    	{
    		return null;
    	}
    	ConstrainedVariable res=null;
        for (int i =0;i<constrainedVars.size();i++)
        {
            ConstrainedVariable cv = (ConstrainedVariable) constrainedVars.get(i);
            if (cv.getVariable().equals(var))
            {
                res = cv;
                break;
            }
            if (equiSet!=null)
            {
	            Set equiVars = equiSet.get(cv.getVariable());
	            if (equiVars!=null)
	            {
	                Iterator it = equiVars.iterator();
	                while (it.hasNext())
	                {
	                	PlanVariable eqv = (PlanVariable) it.next();
	                	if (eqv.equals(var))
	                	{
	                		res = cv;
	                		break;
	                	}
	                }
	                if (res!=null)
	                {
	                    break;
	                }
	            }
            }
        }
        if (res!=null)
        {
        	// constrained variables can not be shared between variables
        	return res.duplicate(var);
        }
        return null;
    }

 
    public CardinalityInfo getCardinalityInfo()
    {
	return cardinalityInfo;
    }

    public List getConstrainedVars()
    {
    	return this.constrainedVars;
    }
    
    /**
     * @param vars
     *                A list of PlanVariables
     * @return the maximal number of distinct values among the given variables,
     *         at least 1
     */
    public long getMaximalNumberOfDistinctValue(List vars)
    {
		long nbDistinctValueInfo = 1;
		for (int i = 0; i < vars.size(); i++)
		{
		    PlanVariable var = (PlanVariable) vars.get(i);
		    DistinctValuesInfo dvi = this.getDistinctValueOn(var);
		    
		    if (dvi != null)
		    {
				long currentNbd = dvi.getNbDistinctValues();
				// Unknown counts (-1) never win, and the result is always at least 1.
				if (currentNbd > nbDistinctValueInfo)
				{
				    nbDistinctValueInfo = currentNbd;
				}
		    }
		}
		return nbDistinctValueInfo;
    }

   
    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("\n CARD:" + cardinalityInfo);
	sb.append("\n DVIS:" + distinctValueInfos);
	sb.append("\n KEYS:" + keys);
	sb.append("\n CTVs:" + constrainedVars);

	return sb.toString();
    }
}

/*
 * Plans a bind join whose right side is a table read with values taken from the left side's
 * output. The constructor turns the per-column input keys into left/right variable pairs. Each
 * right variable stands for the table column at that same position. Cost estimation, equality,
 * hashing, used variables and statistics all read these pairs. Building the query plan maps every
 * bound column to a position in the left output, decides which joined columns to keep and in what
 * order, and passes all of this to the plan factory with the table's source.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

class BindJoinNodeImpl
    extends CommonBindJoinNodeImpl
{
    private boolean upToDate;
    
    /**
     * This QueryTable represents the access Location to retrieve the data.
     */ 
	protected final QueryTable table;	

	public final NodeType getNodeType() { return NodeType.BIND_JOIN; }
	
    public final CostInfo computeCost() throws LeSelectException
    {
        // The left subnode's cost info is adjusted and returned. Its cardinality becomes left
        // times right, the right cost is added, and then a fixed per-key reduction is applied.
        CostInfo theInnerSCI = getLeftSubnode().computeCost();
        CostInfo theOuterSCI = getRightSubnode().computeCost();
        
        theInnerSCI.multiplyCardinality(theOuterSCI.getCardinality());
        theInnerSCI.addCost(theOuterSCI.getCost());
        theInnerSCI.addTupleFactor(0.0001);
        // after BJ, cardinality is reduced to 60% per key (constant choice ..)
        double selectivity = 1;
        int nbKeys = keys.length;
        for (int indexKeys=0; indexKeys<nbKeys; indexKeys++)
        {
          // Every slot of keys counts, bound or not. Three slots give 0.6^3 = 0.216, so a 100-row
          // left and a 50-row right estimate 5000 * 0.216 = 1080 rows.
          selectivity *= 0.6;
	    } 
      theInnerSCI.multiplyCardinality(selectivity);
      return theInnerSCI;
    }
    
    /**
     * <p>
     * Bind join implementation 
     * <p>
     * The CTR semantic is an ordered list of the columns defined by the order of the 
     * left subtree columns 
     * then by the order of the right subtrees column.
     * When a bind join is on equality for an internal column, the result may 
     * be extracted on the left subtree instead of on the right subtree.
     */
    protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory,
                                     boolean stillLocal)
        throws LeSelectException
    {
        PlanNodeImpl leftSubnode = doGetLeftSubnode();
        PlanNodeImpl rightSubnode = doGetRightSubnode();
        // Only the left plan may stay local; the right subnode is always asked for a non-local
        // plan.
        QueryPlan leftPlan = subToQueryPlan(theQPFactory, stillLocal, leftSubnode);
        QueryPlan rightPlan = rightSubnode.toQueryPlan(theQPFactory, false);

        Vector leftVariables = leftSubnode.getOutputVariables();
        int nbLeftVars = leftVariables.size();
        Vector rightVariables = rightSubnode.getOutputVariables();

        int nbTableVariables = table.getTableMetaData().getColumnCount(); 

        // compute keys for generating the right QPF
        int nbKeys = 0;
        int indexColumns;
        // Bound columns are counted over the table's column count, so keys needs at least that
        // many entries.
        for (indexColumns = 0; indexColumns < nbTableVariables; indexColumns++)
        {
          if (keys[indexColumns] != null)
            nbKeys++;
        }

        // b. keysOfLeftSubtree = leftSubTreeVariablesindexesOfKeys
        int[] keysIndexesForQPF      = new int[nbKeys]; // with keys only
        int[] keysIndexesInTable     = new int[nbTableVariables]; // with keys and nulls
        int indexKeys = 0;
        // Maps each bound column to where its value sits in the left output. With keys [null, kA,
        // kB], kA at left position 2 and kB at position 0, this gives keysIndexesInTable [-1, 2,
        // 0] and keysIndexesForQPF [2, 0].
        for (indexColumns = 0; indexColumns < nbTableVariables; indexColumns++)
        {
            PlanBindJoinVariable theKey = keys[indexColumns];
            
            if (theKey != null)
            { 
                // The left variable is looked up through searchEqualVariable and then located by
                // indexOf. If no position is found, the key cannot be fed and planning stops with
                // an internal error.
                PlanVariable var = theKey.getLeftVariable().searchEqualVariable(leftVariables);
                int indexInLSubtree = leftVariables.indexOf(var);
                if (indexInLSubtree < 0)
                {
                    TraceLog.M("NOT FOUND KEY" +  theKey.getLeftVariable());
                    throw NewOptimizerExceptionHelper.internalError( 
                        "Key to access bound table in BJ is unavailable");
                }
                keysIndexesInTable[indexColumns] = indexInLSubtree;
                keysIndexesForQPF[indexKeys++]   = indexInLSubtree;
            } else {
                keysIndexesInTable[indexColumns] = -1;
            }
        }
        
        // 2. do the join
        int[] columnsToRetain;
        Vector variablesToRetain = getVariablesToRetain();
        // With no retained-variable list, the plain left-then-right layout is used; otherwise the
        // retained variables decide which columns are kept and in what order.
        if (variablesToRetain == null)
        {
            columnsToRetain =
                computeCTRWithoutProjection(nbLeftVars, rightVariables, keysIndexesInTable);
        }
        else
        {
            columnsToRetain =
                computeCTRWithProjection(variablesToRetain, keys, leftVariables, rightVariables, keysIndexesInTable);
        }

        // TODO maybe: add ctr result a=b
        return theQPFactory.genExecutableBindJoin(
                   leftPlan, table.getSource(), rightPlan, keysIndexesForQPF, columnsToRetain);
    }
    
   /**
     * key variables are actually columns and belong to both nodes if they are not null
     */
    final protected int[] computeCTRWithoutProjection(int nbLeftVars, Vector rightVariables, int[] keysIndexesInTable)
        throws LeSelectException
    {
        // nbCTR may include key variables twice
        int nbCTR = nbLeftVars+rightVariables.size();
        int[] columnsToRetain = new int[nbCTR];
        boolean allSorted = true; 
        
        // 1. variables of the left subtree are coming before the ones of the right one
        int indexCTR;
        // Builds the identity mapping: left positions first, then right positions offset by
        // nbLeftVars. Every right output must be a PlanTableVariable, or the cast fails.
        for (indexCTR = 0; indexCTR < nbLeftVars; indexCTR++)
        {
            columnsToRetain[indexCTR] = indexCTR;
        }
        
        // 2. variables of the right subtree comes after.
        for (int indexTableVars = 0; indexCTR < nbCTR; indexCTR++, indexTableVars++)
        {
            PlanTableVariable theVariable = (PlanTableVariable) rightVariables.get(indexTableVars);

            int indexInRSubtree = rightVariables.indexOf(theVariable);
            int indexInCTR = nbLeftVars+indexInRSubtree;
            columnsToRetain[indexCTR] = indexInCTR;
        }

        // allSorted is never cleared in this method, so it always returns null. That is the same
        // value computeCTRWithProjection returns when no reordering is needed.
        return allSorted ? null : columnsToRetain;
    }

    final protected int[] computeCTRWithProjection(Vector variablesToRetain, 
                                                   PlanBindJoinVariable[] keys,
                                                   Vector leftVariables,
                                                   Vector rightVariables,
                                                   int[] keysIndexesInTable)
        throws LeSelectException
    {
        int nbLeftVars = leftVariables.size();
        int nbCTR =  variablesToRetain.size();
        int[] columnsToRetain = new int[nbCTR];
        // Identity is only possible when every left and right column is retained. With left [a, b]
        // and right [c], retaining [a, b, c] gives [0, 1, 2] and so null, while retaining [c, a]
        // gives [2, 0].
        boolean allSorted = (nbCTR == (nbLeftVars+rightVariables.size()));

        for (int indexVTR=0; indexVTR < nbCTR; indexVTR++)
        {
            PlanVariable theVariable = (PlanVariable)variablesToRetain.get(indexVTR);

            int indexInCTR;
            // The right output is searched first, so a variable present on both sides resolves to
            // its right column.
            int indexInRSubtree = rightVariables.indexOf(theVariable);
            if (indexInRSubtree < 0)
            {
                int indexInLSubtree = leftVariables.indexOf(theVariable);
                if (indexInLSubtree < 0)
                {
                    // A variable found in neither output may be a bound table column. In that case
                    // the value is read from the left column of its key's left variable.
                    PlanBindJoinVariable key =  searchKey(theVariable);
                    if (key == null)
                    {                        throw NewOptimizerExceptionHelper.internalError(
                        "Key to access bound table in BJ is unavailable");
                    }
                    indexInLSubtree = leftVariables.indexOf(key.getLeftVariable());
                }
                indexInCTR = indexInLSubtree;
            }
            else
            {
                indexInCTR = nbLeftVars+indexInRSubtree;
            }
            if (indexVTR != indexInCTR)
              allSorted = false;

            columnsToRetain[indexVTR] = indexInCTR;
        }
        return allSorted ? null : columnsToRetain;
    }

    /**
     * Implementation based on keys
     */
    public final List getUsedVariables()
    {
        // Each bound slot adds its left variable and then its right variable, so the list holds
        // pairs in column order and unbound slots add nothing.
        Vector theResult = new Vector();
        int nbKeys = keys.length;
        for (int indexKeys=0; indexKeys<nbKeys; indexKeys++)
        {
          PlanBindJoinVariable aKey = keys[indexKeys];
          if(aKey != null)
          {
            theResult.add(aKey.getLeftVariable());
            theResult.add(aKey.getRightVariable());
            if (TraceLog.S.wouldTrace()) TraceLog.S("Use:" + aKey);
          }
        }
        
        return theResult;
    }

    public boolean equals(Object alter)
    {
      if ((alter == null) || (! alter.getClass().equals(this.getClass())))
        return false; // nope
        
      return Arrays.equals(keys, ((BindJoinNodeImpl)alter).keys) && super.equals(alter);
    }

    public final int hashCode()
    {
      // Like the bind access hash, except that each key hash is incremented by one before the XOR.
      int theResult = super.hashCode();
      int nbKeys = keys.length;

      for (int indexKeys=0; indexKeys<nbKeys; indexKeys++)
      {
        PlanVariable theKey = keys[indexKeys];
        if(theKey != null)
          theResult ^= theKey.hashCode() +1;
        theResult = theResult << 3 | theResult >> 27; // bitwise rotation to left
      }
      return theResult;
    }



 
	BindJoinNodeImpl (
		PlanTreeImpl aPlanTree,
		PlanVariable[] inKeys,
		QueryTable aTable)
	  throws LeSelectException
	{
        this(null, aPlanTree, inKeys, aTable);
	}
	
    BindJoinNodeImpl (
    	PlanNodeImpl aParent,
    	PlanTreeImpl aPlanTree,
        PlanVariable[] inKeys,
        QueryTable aTable)
      throws LeSelectException
    {
        super(aParent, aPlanTree);

        // keys gets the input's length. Each input slot's index becomes the table column number of
        // its right variable.
        keys = new PlanBindJoinVariable[inKeys.length];
        
        //fill variables for future operations
        for (int indexKey=0; indexKey<inKeys.length; indexKey++)
        {
    		if(inKeys[indexKey] == null)
    		{
    			keys[indexKey] = null;
    		} else {
    	        //create virtual bind table variable
    	        PlanTableVariable rightKey = new PlanTableVariableImpl(aTable, indexKey, getPlanTree());
    			// The pair's right side is a new table variable for aTable at this column, and its
    			// left side is the caller's variable.
    			keys[indexKey] = new PlanBindJoinVariableImpl(inKeys[indexKey],rightKey, aPlanTree);
    		}
        }

        table = aTable;

        upToDate = false;
    }


    public boolean hasKey(List candidateKey, List filters) throws LeSelectException {
      // Always answers false, whatever candidate key or filters are passed.
      return false;
    }
    
    public void attachStatistics() {
        List leftKeys = new ArrayList();
        List rightKeys = new ArrayList();
        
        // Collects the left and right variables of each bound slot into parallel lists, so
        // position i in both lists refers to the same key.
        for (int i=0; i < keys.length; i++) {
            if (keys[i] != null) {
                PlanVariable leftVar = keys[i].getLeftVariable();
                PlanVariable rightVar = keys[i].getRightVariable();
                leftKeys.add(leftVar);
                rightKeys.add(rightVar);
            }
        }
        
        // Passes the pairs to HashJoinStatisticsAnnotation with an empty fourth list and
        // OUTER_NONE, through addOrReplaceAnnotation.
        addOrReplaceAnnotation( new HashJoinStatisticsAnnotation( this, leftKeys, rightKeys, new ArrayList(), HashJoinNode.OUTER_NONE));
    }
}

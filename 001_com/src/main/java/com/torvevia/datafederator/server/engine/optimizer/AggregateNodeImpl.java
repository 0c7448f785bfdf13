/*
 * Models the aggregate operator of a query plan, turning all rows of its single subnode into one
 * row of aggregate values, one per PlanAggregatVariable held in aggregateVars. The optimizer's
 * questions about output and used variables, cost, column statistics, keys and duplicates are
 * answered as for that single row. The constructors and setAggregateVariables bind each variable
 * to a plan tree. toQueryPlan finds each aggregate's input variable in the subnode's output and
 * asks the QueryPlanFactory for an executable or submittable aggregate. Cloning copies the
 * variable vector and deep-clones the subnodes, re-parenting them to the copy.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class is the implementation of the Aggregate node in the plan (should be undestood at the
 * operator level).
 */
class AggregateNodeImpl extends PipeNodeImpl implements AggregateNode
{
    /** Whether this node is untrusted; an untrusted node reports no key. */
    boolean isUntrusted = false;

    public NodeType getNodeType()
    {
        return NodeType.AGGREGATE;
    }

    /**
     * Getter.
     *
     * @return <code>true</code> if the aggregate has to be ordered.
     */
    public boolean getIsOrdered()
    {
        return isOrdered;
    }

    public boolean hasOrderedTransformation()
    {
        return false;
    }

    /**
     * Setter.
     *
     * @throws LeSelectException if more that one distinct variables in aggregate.
     */
    public void setOrdered() throws LeSelectException
    {
        // Ordering is refused once two or more aggregates carry a DISTINCT clause; with zero or
        // one the flag is simply set. For example, COUNT(DISTINCT a) with SUM(DISTINCT b) counts 2
        // and throws.
        if (getNumberOfDistinctVariables() > 1) {
            throw NewOptimizerExceptionHelper.internalError("cannot make ordered "
                + " aggregate with more than one distinct variable");
        }

        isOrdered = true;
    }

    public boolean consumeMemory()
    {
        // True as soon as one aggregate variable has a DISTINCT clause; aggregates without any
        // DISTINCT report no memory use.
        if (getNumberOfDistinctVariables() > 0)
            return true;
        else
            return false;
    }
    
    protected Vector doGetOutputVariables() throws LeSelectException
    {
    	// A new Vector is filled, so callers may change the returned list without altering
    	// aggregateVars.
    	Vector outputVariables = new Vector();
    	outputVariables.addAll(aggregateVars);
    	return outputVariables;
    }

    protected void doGetOutputVariables(List theOutput) throws LeSelectException
    {
        theOutput.addAll(aggregateVars);
    }

    public List getUsedVariables()
    {
        // One input variable per aggregate, in aggregate order; if two aggregates read the same
        // input, it appears twice.
        List theResult = new Vector();

        for (int i = 0; i < aggregateVars.size(); i++) {
            PlanAggregatVariable theAggVar = (PlanAggregatVariable) aggregateVars.get(i);

            theResult.add(theAggVar.getInputVariable());
        }

        return theResult;
    }

    public List getAggregateVariables()
    {
        // Returns the live vector, not a copy, so changes made by the caller alter this node.
        return aggregateVars;
    }

    public int getNumberOfDistinctVariables()
    {
        // Counts aggregates whose DISTINCT clause is set; the result lies between 0 and the number
        // of aggregates.
        int result = 0;
        for (int i = 0; i < aggregateVars.size(); i++) {
            PlanAggregatVariable current = (PlanAggregatVariable) aggregateVars.get(i);
            if (current.getDistinctClause()) {
                ++result;
            }
        }
        return result;
    }

    public void setAggregateVariables(Vector aggregateVars)
    {
        // The vector is taken by reference, then each element is rebound to this node's plan tree;
        // every element must be a PlanVariable or the cast fails.
        this.aggregateVars = aggregateVars;
        for (int i = 0; i < aggregateVars.size(); i++) {
            PlanVariable v = (PlanVariable) aggregateVars.get(i);
            v.setPlanTree(getPlanTree());
        }
    }

    // because ordered is used to force ordered aggregate
    boolean isOrdered;
    Vector aggregateVars; // contains PlanAggregatVariable
    boolean isArtificial = false;

    public CostInfo computeCost() throws LeSelectException
    {
        // The CostInfo returned by the subnode is reused: only cardinality (forced to 1) and tuple
        // size are overwritten, the subnode's other figures stay.
        CostInfo theSubnodeCI = getSubnode().computeCost();
        theSubnodeCI.setCardinality(1);
        theSubnodeCI.setTupleSize(computeTupleSize());

        return theSubnodeCI;
    }

    public ColumnInfo getColumnInfo(PlanVariable variable)
        throws LeSelectException
    {
        // Whichever variable is asked, its column in the single result row has one distinct value,
        // an equality selection matches one row, and no index is reported.
        ColumnInfo result = new ColumnInfo();

        result.setNbDistinctValues(1);
        result.setNbResultsOnEqSel(1);
        result.setHasIndex(false);

        return result;
    }

    protected String toIndentedString(String indent)
    {
        StringBuffer sb = new StringBuffer();
        // Renders "(Aggregate On <localization>", the subnode indented four more spaces, then the
        // AGG and RETAIN lines and a closing parenthesis.
        sb.append(indent + "(Aggregate On  ");
        sb.append(this.getLocalization());
        sb.append("\n");
        if (getSubnode() != null) {
            sb.append(((PlanNodeImpl) getSubnode()).toIndentedString(indent + "    "));
        } else {
            sb.append(indent + "NULL CHILDREN");
        }

        sb.append("\n");
        sb.append(indent + "AGG[" + getAggregateVariables() + "]\n");
        sb.append(indent + "    RETAIN{" + getVariablesToRetain()
            + "}");
        sb.append("\n");
        sb.append(indent + ")");
        return sb.toString();
    }

    AggregateNodeImpl(PlanNodeImpl aParent, Vector theVariables)
    	throws LeSelectException
    {
        super(aParent);

        this.aggregateVars = theVariables;

        // Variables join the parent's plan tree only when a parent is given; through the
        // one-argument constructor they keep whatever plan tree they already had.
        if (aParent != null) {

            for (int i = 0; i < theVariables.size(); i++) {
                PlanVariable v =
                    (PlanVariable) theVariables.get(i);
                v.setPlanTree(aParent.getPlanTree());
            }
        }
    }

    AggregateNodeImpl(Vector theVariables)
    	throws LeSelectException
    {
        this(null, theVariables);
    }

    AggregateNodeImpl(PlanTreeImpl aPlanTree, PlanNodeImpl aParent, Vector theVariables)
    	throws LeSelectException
    {
        super(aParent, aPlanTree);

        this.aggregateVars = theVariables;

        // Unlike the parent-only constructor, the variables are bound to the given plan tree even
        // when aParent is null.
        for (int i = 0; i < theVariables.size(); i++) {
            PlanVariable v = (PlanVariable) theVariables.get(i);
            v.setPlanTree(aPlanTree);
        }
    }
    
    AggregateNodeImpl(PlanTreeImpl aPlanTree, PlanNodeImpl aParent, Vector theVariables, boolean isArtificial2)
	throws LeSelectException
	{
	    super(aParent, aPlanTree);
	
	    this.aggregateVars = theVariables;
	
	    for (int i = 0; i < theVariables.size(); i++) {
	        PlanVariable v = (PlanVariable) theVariables.get(i);
	        v.setPlanTree(aPlanTree);
	    }
	    
	    // Apart from this flag, this constructor behaves like the three-argument one.
	    this.isArtificial = isArtificial2;
	}

    public final PlanNode shallowClone()
    {
    	// Do the standard clone first
    	AggregateNodeImpl theResult = (AggregateNodeImpl) super.shallowClone();
    	
    	// Then rebuild the aggregateVars field as a new vector so the copy does not share it
    	if (theResult.aggregateVars != null) {
    		// Prepare the vector that will be set in place of aggregateVars
    		Vector theVariables = new Vector();	
    		int nbVars = this.aggregateVars.size();    		
	        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
	        	// Add non-null variables only
	        	PlanAggregatVariable theVar = (PlanAggregatVariable) this.aggregateVars.get(indexVars);
	        	if (theVar != null)
	        		theVariables.add(theVar);
	        }	        
	        // Only the vector is new; the variable objects are shared with the original, and null
	        // entries are dropped, so the copy may hold fewer variables.
	        theResult.aggregateVars = theVariables;
    	}

        return theResult;
    }    
    
    public Object clone()
    {
    	// First do a standard clone
        AggregateNodeImpl theCopy = (AggregateNodeImpl) shallowClone();

        // Then clone the underlying subnode or subnodes
        PlanNodeImpl[] theSubnodes =
                doGetSubnodes().clone();

        // Iterates over a copy of the subnode array, so replacing entries with clones leaves the
        // original node's array untouched.
        int nbSubnodes = theSubnodes.length;

        for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
            PlanNodeImpl theOriginalSubnode = theSubnodes[indexSubnodes];

            if (theOriginalSubnode != null) {
                PlanNodeImpl theSubnode = (PlanNodeImpl) theOriginalSubnode.clone();
                // Each cloned subnode is re-parented to the copy before being installed; null
                // slots stay null.
                theSubnode.setParent(theCopy);
                theSubnodes[indexSubnodes] = theSubnode;
            }
        }

        try {
            theCopy.doSetSubnodes(theSubnodes);
        } catch (LeSelectException theLSE) {
			// clone declares no checked exceptions, so the LeSelectException from doSetSubnodes is
			// rethrown wrapped in an OptimizerException.
			throw new OptimizerException(
					"LeSelectException caught in clone! [" + theLSE + "]");
        }

        return theCopy;
    }

    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
        throws LeSelectException
    {
        // The requested orders come back unchanged and keys are ignored, so any order is reported
        // as producible.
        int[] result = new int[orders.length];

        for (int i = 0; i < orders.length; i++) {
            result[i] = orders[i];                  
        }

        return result;
    }

    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
        throws LeSelectException
    {
        return this;
    }

    public boolean hasKey(List candidateKey, List filters)
        throws LeSelectException
    {
        // Any candidate key with any filters is accepted unless the node has been marked
        // untrusted.
        return !isUntrusted;
    }

    public boolean returnsEmptyResult() throws LeSelectException
    {
        // Always false, whatever the subnode returns.
        return false;
    }

    public void getUnderlyingConstraints(PlanVariable var, List result)
        throws LeSelectException
    {
    }

    public List getProducedVariables()
    {
        List result = new ArrayList();

        // A new list of the aggregate variables, the same ones doGetOutputVariables reports.
        result.addAll(aggregateVars);

        return result;
    }

    public boolean removeDuplicates()
    {
        return true;
    }

    public boolean removeDuplicates(List variables)
    {
        // True for any list of variables, including an empty one.
        return true;
    }

    public boolean isDuplicateSensitive()
    {

        // Only an aggregate that is duplicate-sensitive and has no DISTINCT clause makes the node
        // sensitive; a DISTINCT aggregate never counts.
        for (int indexAgg = 0; indexAgg < aggregateVars.size(); indexAgg++) {
            PlanAggregatVariable theAggVar =
                (PlanAggregatVariable) aggregateVars.get(indexAgg);

            if (theAggVar.isDuplicateSensitive()
                && !theAggVar.getDistinctClause()) {

                return true;
            }
        }

        return false;
    }

    public boolean isPSJNode()
    {
        return false;
    }

    public boolean canPushSelectionUnder()
    {
        return false;
    }

    public PlanNode pushNullRejectedVars(List nullRejectedVars)
        throws LeSelectException
    {
        // The parent's null-rejected variables are not passed down; the subnode gets a fresh empty
        // list and is replaced by the node it returns.
        List newNullrejectedVars = new ArrayList();

        PlanNode newSubnode = getSubnode().pushNullRejectedVars(newNullrejectedVars);
        setSubnode(newSubnode);

        return this;
    }

    public void attachProjA() throws LeSelectException
    {
        // Under a set node the annotation keeps all output variables; otherwise it keeps
        // variablesToRetain when set, and falls back to the three-argument form when neither
        // applies.
        if (this.isChildOfSetNode()) {
            addOrReplaceAnnotation(new ProjectionsAnnotation(getAggregateVariables(), getUsedVariables(),
                                                       new ArrayList(), getOutputVariables()));
        } else if (variablesToRetain != null) {
            addOrReplaceAnnotation(new ProjectionsAnnotation(getAggregateVariables(), getUsedVariables(),
                                                       new ArrayList(), variablesToRetain));
        } else {
            addOrReplaceAnnotation( new ProjectionsAnnotation(getAggregateVariables(), getUsedVariables(),
                                                            new ArrayList()));
        }
    }

    public void setUntrusted(boolean untrusted)
    {
        this.isUntrusted = untrusted;
    }

    public boolean isUntrusted()
    {
        return isUntrusted;
    }
    
    public QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal)
    throws LeSelectException
{
        // The parallel arrays below are indexed like aggregateVars, one slot per aggregate.
        int[] columnsToRetain = computeColumnsToRetain();
        PlanNodeImpl subnode = doGetSubnode();
        QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal, subnode);
        Vector theSubPlanOutputVector = subnode.getOutputVariables();
        int nbAggVars = aggregateVars.size();
        int subPlanIndices[] = new int[nbAggVars];
        int conversionTypes[] = new int[nbAggVars];
        Collation[] collations = new Collation[nbAggVars];
        int aggregateFunctions[] = new int[nbAggVars];
        boolean distinctClauses[] = new boolean[nbAggVars];

        for (int indexVars = 0; indexVars < nbAggVars; indexVars++) {
            PlanAggregatVariable theAggVar =
                (PlanAggregatVariable) aggregateVars.get(indexVars);

            PlanVariable theInputVar = theAggVar.getInputVariable();

            // Position found by equality in the subnode's output; for output [a, b, c] an
            // aggregate on c gets index 2. A missing input yields -1, which logs the node and
            // raises an internal error.
            int theIndice = theSubPlanOutputVector.indexOf(theInputVar);
            if (TraceLog.S.wouldTrace())
               TraceLog.S("POSITION de: " + theInputVar + " is" + theIndice);
           
            if (theIndice < 0) {
            	TraceLog.M("ERROR IN NODE:" + this);
                throw NewOptimizerExceptionHelper.internalError("input aggregate variable not found "
                    + "in sub planoutput vector");
            }

            subPlanIndices[indexVars] = theIndice;
            aggregateFunctions[indexVars] = theAggVar.getAggregateFunction();
            distinctClauses[indexVars] = theAggVar.getDistinctClause();

            conversionTypes[indexVars] = theInputVar.getType();
            // Every aggregate gets the plan tree's comparison collation, whatever its input type.
            collations[indexVars] = getPlanTree().getCompCollation();
        }

        // The local executable form receives conversion types and collations; the submittable form
        // omits both and passes false.
        if (stillLocal) {
            return theQPFactory.genExecutableAggregate(subQP,
                subPlanIndices, aggregateFunctions,
                distinctClauses,
                conversionTypes, collations, columnsToRetain);
        } else {
            return theQPFactory.genSubmitableAggregate(subQP,
                subPlanIndices, aggregateFunctions,
                distinctClauses, columnsToRetain, false);
        }
}
        
    /**
     * An aggregate node computes none of the useful variables requested by parent nodes, so the
     * subnode is asked with an empty list.
     */
	public void computeUsefulVariables(List inputVariables) {
		List list = new ArrayList();
		getSubnode().computeUsefulVariables(list);
	}
	
    public void attachStatistics() {
    	// Replaces any earlier statistics annotation with one that reports a single row.
    	addOrReplaceAnnotation(new AggregateStatisticsAnnotation(this));
    }
    
    public boolean equals(Object alter)
    {
        // The classes must match exactly, so an instance of a subclass never equals this one;
        // aggregateVars are then compared as vectors, where order matters, before the inherited
        // fields.
        if (alter == null || !alter.getClass().equals(this.getClass()))
            return false;

        AggregateNodeImpl alterAggNode = (AggregateNodeImpl) alter;

        boolean theResult = (alterAggNode != null)
            && this.aggregateVars.equals(alterAggNode.aggregateVars)
            && super.equals(alter);

        return theResult;
    }

    public int hashCode()
    {
        // Combines the inherited hash with aggregateVars, the field equals also compares, so equal
        // nodes hash alike.
        int theResult = super.hashCode() ^ aggregateVars.hashCode();

        return theResult;
    }

    public String toAnnotationString() {
        Localization locale = getLocalization();
        String localeS = "";
        // The localization text is printed only when it is not a site; otherwise the brackets stay
        // empty, giving the node type name followed by "AO[]".
        if (!locale.getIsSite()) {
            localeS = locale.toString();
        }
        
		String addinfo = "";
        return getNodeType().getName() + "AO" + "[" + localeS + "]" + addinfo + "";
    }  
}

/*
 * Represents a GROUP BY aggregation in an optimizer plan tree: rows of the subnode are grouped on
 * groupByVars and the inherited aggregate variables are computed, with group columns placed before
 * aggregate columns in the output. The optimizer asks whether an ordered variant is possible and
 * worthwhile through canProduceOrder and isOrderedTransformationProfitable. doPushOrder then
 * pushes the required ordering into the subnode, reorders groupByVars to match and sets isOrdered.
 * prepareInputForSubnode is the shared helper that turns requested order keys into subnode keys:
 * the requested keys, then the remaining group variables, then at most one distinct-aggregate
 * input. Cost, column information, key detection, constraints and null rejection are answered for
 * group variables by delegating to the subnode, and toQueryPlan maps every variable to a subplan
 * column index to build the physical plan.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.DevTrace;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GroupByAggregateNodeImpl extends AggregateNodeImpl implements GroupByAggregateNode {

    /**
     * Grouping variables, each a PlanVariable; their order is the column order of the group part
     * of the output and, after doPushOrder, the order the subnode is sorted on. The constructors
     * and setGroupByVariables store the Vector they receive, and doPushOrder replaces it with a
     * new one.
     */
    Vector groupByVars;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode#hasOrderedTransformation()
	 */
	@Override
    public boolean hasOrderedTransformation() {
        // Every group-by node reports that an ordered transformation exists; whether it can
        // actually be applied is decided by prepareInputForSubnode and
        // isOrderedTransformationProfitable.
        return true;
    }

   
    @Override
    public boolean removeDuplicates(List variables) {
        // With a single grouping variable the answer is true without looking at variables;
        // otherwise every grouping variable must be in the list, so groupBy [a,b] with variables
        // [a] gives false.
        if (groupByVars.size() == 1)
            return true;

        for (int i = 0; i < groupByVars.size(); i++) {
            PlanVariable key = (PlanVariable) groupByVars.get(i);
            if (!variables.contains(key)) {
                if (DevTrace.DEBUG.wouldTrace()) 
                    DevTrace.Debug("TESTG" + variables + " NOT CONTAINS " + key);
                return false;
            }
        }
        return true;
    }

    /**
     * Decides for an ordered transformation or not: the ordered
     * transformation is done only if the group by variables can be pushed
     * down and the number of distinct groups reaches the parameter
     * minCardForGroupByTransformation.
     */
    @Override
    public boolean isOrderedTransformationProfitable() throws LeSelectException {
        // if there is one variable that can not be pushed
        // we can not do an ordered group by on it

        PlanVariable[] keys = (PlanVariable[]) groupByVars.toArray(new PlanVariable[0]);
        // All group variables are requested with order 0, so this only asks whether some ordering
        // over the whole group key can be formed; two different distinct-aggregate inputs make the
        // input undefined and the answer false.
        int[] orders = new int[keys.length];
        Arrays.fill(orders, 0);
        GroupByAggregateNodeImpl.InputForSubnode input = prepareInputForSubnode(keys, orders);

        if (!input.isDefined())
            return false;

        // A threshold of 0 accepts every definable ordered transformation without consulting
        // statistics.
        if (getPlanTree().getOptimizerParameters().getMinCardForGroupByTransformation() == 0) {
            return true;
        }

        StatisticsForDependentColumns stat = getStatistics();
        // The group estimate is the maximal distinct count over subKeys, which include any
        // distinct-aggregate input; without statistics it stays 1, so a threshold of 100 is never
        // reached, while statistics giving 250 would pass it.
        ColumnInfo groupInfo = new ColumnInfo();
        groupInfo.setNbDistinctValues(1L);
        if (stat != null) {
            long maxNbDistinct = stat.getMaximalNumberOfDistinctValue(input.subKeys);
            groupInfo.setNbDistinctValues(maxNbDistinct);
        }

        /*
         * Without statistics, the number of distinct values is defaulted to
         * one.
         */

        return getPlanTree().getOptimizerParameters().getMinCardForGroupByTransformation() <= groupInfo.getNbDistinctValues();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode#getOrderKeysForOrderedTransformation()
     */
    @Override
    public PlanVariable[] getOrderKeysForOrderedTransformation() {
        // The current order of the group variables, which after doPushOrder starts with the keys
        // that were pushed.
        return (PlanVariable[]) groupByVars.toArray(new PlanVariable[0]);
    }

    @Override
    public boolean isArtificial() {
        return isArtificial;
    }

    @Override
    public boolean consumeMemory() {
        // An ordered node reports no memory consumption; the unordered one does.
        if (isOrdered)
            return false;
        return true;
    }

    @Override
    public List getGroupByVariables() {
        // Returns the stored Vector itself, so changes made by a caller change this node's
        // grouping.
        return groupByVars;
    }

    // / Sets the group by variables of the group by aggregate.
    // / @param groupByVars the group by variables (PlanVariable), as
    // vector
    @Override
    public void setGroupByVariables(Vector groupByVars) {
        // The Vector is stored as given and each variable is bound to this node's plan tree.
        this.groupByVars = groupByVars;
        // consistency Check
        for (int i = 0; i < groupByVars.size(); i++) {
            PlanVariable v = (PlanVariable) groupByVars.get(i);
            v.setPlanTree(getPlanTree());
        }
    }

    @Override
    public final NodeType getNodeType() {
        // The ordered flag alone chooses the node type, so it must be set before the type is read,
        // as doPushOrder does before returning.
        if (isOrdered)
            return NodeType.ORDERED_GROUP_BY_AGGREGATE;
        else
            return NodeType.GROUP_BY_AGGREGATE;
    }

    @Override
    protected Vector doGetOutputVariables() throws LeSelectException {
        // Group variables come first and aggregate variables after them; the list overload below
        // uses the same order, so both describe the same output column positions.
        final Vector aggregateVariables = super.doGetOutputVariables();
        final Vector outputVariables = new Vector();
        outputVariables.addAll(groupByVars);
        outputVariables.addAll(aggregateVariables);
        return outputVariables;
    }

    @Override
    protected void doGetOutputVariables(List outputVariables) throws LeSelectException {
        outputVariables.addAll(groupByVars);
        super.doGetOutputVariables(outputVariables);
    }

    @Override
    public final List getUsedVariables() {
        // Group variables are appended to the list the superclass returns, so they count as used
        // by this node alongside the aggregate inputs.
        List theResult = super.getUsedVariables();
        for (int i = 0; i < groupByVars.size(); i++) {
            PlanVariable theGroupVar = (PlanVariable) groupByVars.get(i);
            theResult.add(theGroupVar);
        }
        return theResult;
    }

    @Override
    public CostInfo computeCost() throws LeSelectException {
        // Starts from the subnode's cost and overrides only cardinality and tuple size on that
        // returned object.
        CostInfo theSubnodeCI = getSubnode().computeCost();
        // Cardinality estimation : sum of the distinct values of each group by
        // variable (-1 if one is unknown)
        long nbDistinct = 0;
        // Estimated groups are the sum of the group variables' distinct counts; once any is
        // NOT_DEFINED the sum stays -1 for the rest of the loop, even if later counts are known.
        for (int i = 0; i < groupByVars.size(); i++) {
            PlanVariable groupVar = (PlanVariable) groupByVars.get(i);
            ColumnInfo ci = getSubnode().getColumnInfo(groupVar);
            if (ci.getNbDistinctValues() == ColumnInfo.NOT_DEFINED)
                nbDistinct = -1;
            else
                nbDistinct = (nbDistinct == -1) ? -1 : (nbDistinct + ci.getNbDistinctValues());
        }
        // Caps the estimate at 90% of the input plus one: with 1000 input rows the cap is 901, so
        // distinct counts 50 and 20 give 70, a sum of 2000 gives 901, and an unknown sum also
        // gives 901.
        long subnodeCardinality = (long) (theSubnodeCI.getCardinality() * 0.9) + 1;
        long newCardinality = nbDistinct;
        if ((newCardinality == -1) || ((subnodeCardinality > 0) && (newCardinality > subnodeCardinality)))
            newCardinality = subnodeCardinality;
        theSubnodeCI.setCardinality(newCardinality);

        theSubnodeCI.setTupleSize(computeTupleSize());
        return theSubnodeCI;

    }

    /**
     * Returns the column information for the passed variable.
     * 
     * @param variable
     * @throws LeSelectException
     *             if the column information cannot be determined.
     */
    @Override
    public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
        ColumnInfo result;

        // Only group variables carry column information through the aggregation; the passed
        // variable is matched against groupByVars with searchEqualVariable.
        PlanVariable var = variable.searchEqualVariable(groupByVars);

        if (var != null) {
            result = getSubnode().getColumnInfo(var);

            // With one group variable each value appears in exactly one output row, so an equality
            // selection on it yields one result.
            if (groupByVars.size() == 1)
                result.setNbResultsOnEqSel(1L);
        } else {
            // Aggregate outputs and unmatched variables get a descriptor with unknown counts and
            // no index.
            result = new ColumnInfo();
            result.setNbDistinctValues(ColumnInfo.NOT_DEFINED);
            result.setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
            result.setHasIndex(false);
        }
        return result;
    }

    /**
     * Builds the physical plan: the subnode is converted first, then every aggregate input and
     * group variable is resolved to its index in the subnode's output, and finally a factory
     * method is chosen. When stillLocal, an executable plan is built, ordered or not by
     * getIsOrdered, with collations and conversion types; otherwise a submittable plan receives
     * only indices, functions, distinct flags, retained columns and the ordered flag.
     */
    @Override
    public QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal) throws LeSelectException {

        final int[] columnsToRetain = computeColumnsToRetain();

        final PlanNodeImpl subnode = doGetSubnode();

        final QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal, subnode);

        // vector of the subplan : because we search some indices
        final Vector theSubPlanOutputVector = subnode.getOutputVariables();

        // AGG VARIABLES
        List aggregateVars = super.getAggregateVariables();
        // Parallel arrays indexed by position in aggregateVars: subplan column of the input,
        // aggregate function, distinct flag, input type and comparison collation.
        int nbAggVars = aggregateVars.size();
        int[] subPlanIndices = new int[nbAggVars];
        int[] conversionTypes = new int[nbAggVars];

        int[] aggregateFunctions = new int[nbAggVars];
        boolean[] distinctClauses = new boolean[nbAggVars];

        Collation[] aggregateCollations = new Collation[nbAggVars];

        for (int indexVars = 0; indexVars < nbAggVars; indexVars++) {
            PlanVariable theVar = (PlanVariable) aggregateVars.get(indexVars);
            // Entries that are not PlanAggregatVariable are only traced, so their slots keep the
            // defaults 0, false and null.
            if (theVar instanceof PlanAggregatVariable) {
                PlanAggregatVariable theAggVar = (PlanAggregatVariable) theVar;
                // First, find the subscript within the subplan Output variables
                // :
                final PlanVariable theInputVar = theAggVar.getInputVariable();
                final int theIndice = theSubPlanOutputVector.indexOf(theInputVar);
                // The aggregate input must be a column of the subplan output; otherwise the
                // variable is logged and planning stops with an internal error.
                if (theIndice < 0) {
                     TraceLog.M("AGG INPUT VAR: " + theInputVar);
                    
                    throw NewOptimizerExceptionHelper.internalError("input aggregate variable not found in sub plan output vector: "                               
						);

                } else {
                    if (TraceLog.S.wouldTrace())
                        TraceLog.S("POSITION de: " + theInputVar + " is" + theIndice);
                }
                // Then initialize the corresponding plan evaluator.
                subPlanIndices[indexVars] = theIndice;
                // DISTINCT is handed to the evaluator only for duplicate-sensitive aggregates; for
                // the others the distinct flag is passed as false.
                aggregateFunctions[indexVars] = theAggVar.getAggregateFunction();

                // Idiot test to avoid wrong info in distinct... order without
                // data qualifications
                distinctClauses[indexVars] = theAggVar.getDistinctClause() && theAggVar.isDuplicateSensitive();

                // The input variable's type is used as the conversion type, and every aggregate
                // uses the plan tree's current comparison collation.
                conversionTypes[indexVars] = theInputVar.getType();
                aggregateCollations[indexVars] = getPlanTree().getCompCollation(); // current
                // comparison
                // collation

            }

            else
                if (TraceLog.S.wouldTrace())
                    TraceLog.S("UNEXPECTED AGG:" + theVar);
        }
        // GROUP BY : VARIABLES
        // This variable list is always 'non null'
        int nbGroupByVars = groupByVars.size();
        // Group variables are located in the subplan output the same way, each with the plan
        // tree's comparison collation; a missing one is logged together with the whole output
        // vector before the internal error.
        int[] groupByIndices = new int[nbGroupByVars];
        Collation[] groupByCollations = new Collation[nbGroupByVars];
        for (int indexVars = 0; indexVars < nbGroupByVars; indexVars++) {
            PlanVariable theInputVar = (PlanVariable) groupByVars.get(indexVars);
            // Compute Indexes
            final int theIndice = theSubPlanOutputVector.indexOf(theInputVar);

            if (TraceLog.S.wouldTrace())
                TraceLog.S("POSITION de: " + theInputVar + " is" + theIndice);

            if (theIndice < 0) {
                TraceLog.M("GP INPUT VAR: " + theInputVar);
                TraceLog.M("GP INPUT VAR: " + theSubPlanOutputVector);
                                
                throw NewOptimizerExceptionHelper.internalError("group by variable not found "
                        + "in sub plan output vector");
                
            }
            groupByIndices[indexVars] = theIndice;
            groupByCollations[indexVars] = getPlanTree().getCompCollation();
        }
        // End Group By Vectors adjustement

        if (stillLocal)
            if (getIsOrdered())
                return theQPFactory.genExecutableOrderedGroupByAggregate(subQP, subPlanIndices, aggregateFunctions,
                        distinctClauses, aggregateCollations, groupByIndices, groupByCollations, conversionTypes,
                        columnsToRetain);
            else
                return theQPFactory.genExecutableGroupByAggregate(subQP, subPlanIndices, aggregateFunctions,
                        distinctClauses, aggregateCollations, groupByIndices, groupByCollations, conversionTypes,
                        columnsToRetain);
        else
            return theQPFactory.genSubmitableGroupByAggregate(subQP, subPlanIndices, aggregateFunctions,
                    distinctClauses, groupByIndices, columnsToRetain, getIsOrdered());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#equals(java.lang.Object)
     */
    public final boolean equals(Object alter) {
        boolean isEqual = false;
        // Equality needs the exact same runtime class, the same ordered flag, equal aggregate and
        // group variable lists in the same order, and superclass equality.
        if ((alter != null) && (alter.getClass().equals(this.getClass()))) {
            GroupByAggregateNodeImpl alterAggNode = (GroupByAggregateNodeImpl) alter;
            isEqual = ((isOrdered == alterAggNode.getIsOrdered()) && getAggregateVariables().equals(
                    alterAggNode.getAggregateVariables()) && groupByVars.equals(alterAggNode.getGroupByVariables()) && super
                    .equals(alter));

        }
        return isEqual;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#hashCode()
     */
    public final int hashCode() {
        // Group variables are mixed into the superclass hash with XOR; nodes that are equal have
        // equal group lists, so this part agrees with equals.
        int theResult = super.hashCode();
        theResult ^= groupByVars.hashCode();

        return theResult;
    }

    // ////////////////////////////////////////////////////////////////////
    // PRINT
    // / Debug Function
    protected final String toIndentedString(String prefix) {
        // Debug rendering: node name and localization, the subnode indented by four more spaces or
        // NULL CHILDREN, then aggregates, retained variables and group variables.
        StringBuffer sb = new StringBuffer();
        String name = isOrdered ? "OrderedGroup By Aggregate" : "Group By Aggregate";
        sb.append(prefix + name + " On  "); // On Loc
        sb.append(getLocalization());
        sb.append("\n");
        if (getSubnode() != null)
            sb.append(((PlanNodeImpl) getSubnode()).toIndentedString(prefix + "    "));
        else
            sb.append(prefix + "NULL CHILDREN");
        sb.append("\n");

        sb.append(prefix + "AGG[" + getAggregateVariables() + "]\n");
        sb.append(prefix + "  RETAIN{" + getVariablesToRetain() + "}");

        sb.append("\n");
        sb.append(prefix + "GROUP BY " + "    {" + groupByVars + "}");
        sb.append("\n");
        sb.append(prefix + ")");

        return sb.toString();
    }

    /**
     * Group variables are bound to the parent's plan tree only when a parent is given; the
     * two-argument constructor passes null, so it binds none of them.
     */
    GroupByAggregateNodeImpl(PlanNodeImpl aParent, Vector theAggVariables, Vector theGroupByVariables)
            throws LeSelectException {
        super(aParent, theAggVariables);
        groupByVars = theGroupByVariables;
        if (aParent != null) {
            // consistency Check
            for (int i = 0; i < theGroupByVariables.size(); i++) {
                PlanVariable v = (PlanVariable) theGroupByVariables.get(i);
                v.setPlanTree(aParent.getPlanTree());
            }
        }
    }

    GroupByAggregateNodeImpl(Vector theAggVariables, Vector theGroupByVariables) throws LeSelectException {
        this(null, theAggVariables, theGroupByVariables);
    }

    /**
     * Each group variable is bound to the explicitly given plan tree rather than to one taken from
     * the parent.
     */
    GroupByAggregateNodeImpl(PlanTreeImpl aPlanTree, PlanNodeImpl aParent, Vector theAggVariables,
            Vector theGroupByVariables) throws LeSelectException {
        super(aPlanTree, aParent, theAggVariables);
        groupByVars = theGroupByVariables;
        // consistency Check
        for (int i = 0; i < theGroupByVariables.size(); i++) {
            PlanVariable v = (PlanVariable) theGroupByVariables.get(i);
            v.setPlanTree(aPlanTree);
        }
    }

    GroupByAggregateNodeImpl(PlanTreeImpl aPlanTree, PlanNodeImpl aParent, Vector theAggVariables,
            Vector theGroupByVariables, boolean isArtificial) throws LeSelectException {
        super(aPlanTree, aParent, theAggVariables, isArtificial);
        groupByVars = theGroupByVariables;
        // consistency Check
        for (int i = 0; i < theGroupByVariables.size(); i++) {
            PlanVariable v = (PlanVariable) theGroupByVariables.get(i);
            v.setPlanTree(aPlanTree);
        }
    }

    /**
     * Like the previous constructor but also sets the ordered flag, so a node can be created
     * already ordered.
     */
    GroupByAggregateNodeImpl(PlanTreeImpl aPlanTree, PlanNodeImpl aParent, Vector theAggVariables,
            Vector theGroupByVariables, boolean isArtificial, boolean isOrdered) throws LeSelectException {
        super(aPlanTree, aParent, theAggVariables, isArtificial);
        groupByVars = theGroupByVariables;
        this.isOrdered = isOrdered;
        // consistency Check
        for (int i = 0; i < theGroupByVariables.size(); i++) {
            PlanVariable v = (PlanVariable) theGroupByVariables.get(i);
            v.setPlanTree(aPlanTree);
        }
    }

    /**
     * Every result slot stays -1 unless prepareInputForSubnode accepts the keys and the subnode
     * can order on the whole extended key list, including the added group and distinct keys; one
     * -1 from the subnode rejects all keys.
     */
    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        int[] result = new int[keys.length];
        Arrays.fill(result, -1);

        GroupByAggregateNodeImpl.InputForSubnode inputForSubnode = prepareInputForSubnode(keys, orders);

        if (!inputForSubnode.isDefined())
            return result;

        PlanNode subnode = getSubnode();
        if (subnode == null)
            throw NewOptimizerExceptionHelper.internalError("group by on null chlidren");

        // ask subnode to see if it can produce order ...
        int[] subresult = subnode.canProduceOrder((PlanVariable[]) inputForSubnode.subKeys.toArray(new PlanVariable[0]),
                inputForSubnode.subOrders);

        // do we find a positive answer for all keys in the result array
        for (int i = 0; i < subresult.length; i++)
            if (subresult[i] == -1)
                return result;

        // all values are OK : return the result
        for (int i = 0; i < keys.length; i++) {
            // subKeys begin with the requested keys in the same order, so slot i of the subnode's
            // answer belongs to keys[i]; answers for the added keys were needed only for the
            // rejection check.
            result[i] = subresult[i];
        }
        return result;
    }

    /**
     * Rewrites this node to be ordered on keys: the subnode is detached, asked to produce the
     * extended order, and the node returned by pushOrder is attached in its place.
     */
    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        GroupByAggregateNodeImpl.InputForSubnode inputForSubnode = prepareInputForSubnode(keys, orders);
        if (!inputForSubnode.isDefined())
            throw NewOptimizerExceptionHelper.internalError("group by on null chlidren");

        PlanNode subnode = getSubnode();
        if (subnode == null)
            throw NewOptimizerExceptionHelper.internalError("group by on null chlidren");
        subnode.makeOrphan();

        PlanNode newSubnode = subnode.pushOrder((PlanVariable[]) inputForSubnode.subKeys.toArray(new PlanVariable[0]),
                inputForSubnode.subOrders);
        setSubnode(newSubnode);

        // we may have to change the order of group by variable to use this oder
        Vector newGroupByVector = new Vector();
        // Pushed keys move to the front in key order and the other group variables follow in their
        // old order, so groupBy [a,b,c] with keys [c,a] becomes [c,a,b]; the removals edit the
        // stored Vector before it is replaced.
        for (int i = 0; i < keys.length; i++) {
            int groupByVarPos = groupByVars.indexOf(keys[i]);
            if (groupByVarPos >= 0) {
                PlanVariable groupByVar = (PlanVariable) groupByVars.remove(groupByVarPos);
                newGroupByVector.add(groupByVar);
            }
        }
        newGroupByVector.addAll(groupByVars);

        groupByVars = newGroupByVector;

        // Setting the flag switches getNodeType, consumeMemory and toQueryPlan to their ordered
        // variants.
        isOrdered = true;
        return (PlanNode) (this);
    }

    /**
     * Decides whether candidateKey identifies rows of this node: a group key covered by the
     * candidate suffices unless the node is marked untrusted; otherwise the question is narrowed
     * and passed to the subnode. candidateKey and filters are edited in place.
     */
    public boolean hasKey(List candidateKey, List filters) throws LeSelectException {

        if (groupByVars == null)
            throw NewOptimizerExceptionHelper.internalError("group by with no group variables");

        // if group by vars are in the candidate key, then there is a key
        // in this node
        boolean isSubset = true;
        for (Iterator it = groupByVars.iterator(); it.hasNext();) {
            PlanVariable var = (PlanVariable) it.next();
            if (!candidateKey.contains(var)) {

                isSubset = false;
                break;
            }
        }

        // If it is not contradictory with previously compute key, it
        // means that there is a key
        if (isSubset && !isUntrusted)
            return true;

        // we continue exploring coming to subnode only with variable
        // from the group by variable
        for (Iterator it = candidateKey.iterator(); it.hasNext();) {
            // Only group variables pass through the aggregation, so other candidate columns are
            // dropped and an empty remainder means no key; filters not applying on the group
            // variables are dropped the same way before asking the subnode.
            PlanVariable var = (PlanVariable) it.next();
            if (!groupByVars.contains(var))
                it.remove();
        }

        if (candidateKey.size() == 0)
            return false;

        PlanNode subnode = getSubnode();
        if (subnode == null)
            throw NewOptimizerExceptionHelper.internalError("group by on null chlidren");

        // remove all filters that do not apply to subnode
        for (Iterator it = filters.iterator(); it.hasNext();) {
            Disjunction disj = (Disjunction) it.next();
            if (!disj.appliesOn(groupByVars))
                it.remove();
        }

        return subnode.hasKey(candidateKey, filters);
    }

    public boolean returnsEmptyResult() throws LeSelectException {
        // The node is reported empty exactly when its subnode is, and false when it has no
        // subnode.
        if (getSubnode() != null)
            return getSubnode().returnsEmptyResult();
        else
            return false;
    }

    public void getUnderlyingConstraints(PlanVariable var, List result) throws LeSelectException {
        // Constraints on a group variable are those of the matching subnode column; other
        // variables, such as aggregate outputs, go to the superclass.
        PlanVariable sVar = var.searchEqualVariable(groupByVars);
        if (sVar != null) {
            PlanNode subnode = getSubnode();
            subnode.getUnderlyingConstraints(sVar, result);
        } else
            super.getUnderlyingConstraints(var, result);
    }

    // prepare input for subnode when pushing order
    private GroupByAggregateNodeImpl.InputForSubnode prepareInputForSubnode(PlanVariable[] keys, int[] orders) {
        // input variable added for duplicate or count distinct : the variable
        // that is aggregate in distinct
        // in that case, it has to be part of ordering of values

        List aggregateVars = getAggregateVariables();
        // Collects the single input of DISTINCT duplicate-sensitive aggregates, whose values must
        // also be ordered inside each group; two such aggregates over different inputs cannot
        // share one ordering, so the result is undefined.
        PlanVariable inputVarForDuplicateSensitive = null;
        for (int indexAgg = 0; indexAgg < aggregateVars.size(); indexAgg++) {
            PlanAggregatVariable theAggVar = (PlanAggregatVariable) aggregateVars.get(indexAgg);

            if (theAggVar.getDistinctClause() && theAggVar.isDuplicateSensitive()) {

                PlanVariable inputVar = theAggVar.getInputVariable();
                if (inputVarForDuplicateSensitive == null)
                    inputVarForDuplicateSensitive = inputVar;
                else if (!inputVarForDuplicateSensitive.equals(inputVar))
                    return new GroupByAggregateNodeImpl.InputForSubnode(null, null);
            }
        }
        int additionalKeyForDistinct = (inputVarForDuplicateSensitive == null) ? 0 : 1;

        int nbSubKeys = groupByVars.size() + additionalKeyForDistinct;

        List subKeys = new ArrayList();
        int[] subOrders = new int[nbSubKeys];
        Arrays.fill(subOrders, 0);

        // Requested keys must be distinct group variables or the result is undefined; this keeps i
        // below groupByVars.size(), so subOrders cannot overflow.
        for (int i = 0; i < keys.length; i++) {
            if (!groupByVars.contains(keys[i]))
                return new GroupByAggregateNodeImpl.InputForSubnode(null, null);
            if (subKeys.contains(keys[i]))
                return new GroupByAggregateNodeImpl.InputForSubnode(null, null);
            subKeys.add(keys[i]);
            subOrders[i] = orders[i];
        }
        // The other group variables follow, then the distinct input, all with order 0: groupBy
        // [a,b], keys [b] with order 1 and distinct input x give subKeys [b,a,x] and orders
        // [1,0,0].
        for (int i = 0; i < groupByVars.size(); i++) {
            if (!subKeys.contains(groupByVars.get(i)))
                subKeys.add(groupByVars.get(i));
        }

        if (inputVarForDuplicateSensitive != null)
            subKeys.add(inputVarForDuplicateSensitive);

        // Because the keys are distinct group variables, subKeys.size() equals nbSubKeys and the
        // copy takes every slot.
        int[] resOrders = new int[subKeys.size()];
        for (int i = 0; i < resOrders.length; i++) {
            resOrders[i] = subOrders[i];
        }

        return new GroupByAggregateNodeImpl.InputForSubnode(subKeys, resOrders);
    }

    /**
     * Result of prepareInputForSubnode; a null subKeys marks a request the node cannot satisfy,
     * and subOrders is then null too.
     */
    private class InputForSubnode {
        List subKeys;
        int[] subOrders;

        InputForSubnode(List subKeys, int[] subOrders) {
            this.subKeys = subKeys;
            this.subOrders = subOrders;
        }

        boolean isDefined() {
            return subKeys != null;
        }
    }

    public boolean isPSJNode() {
        return false;
    }

    public boolean canPushSelectionUnder() {
        return true;
    }

    /**
     * Only group variables matching a null-rejected variable are passed to the subnode; that list
     * is read again after the subnode's call, and entries that are group variables and not already
     * in the caller's list are added to it, so the caller sees rejection known to hold above the
     * aggregation.
     */
    public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException {
        List newNullRejectedVars = new ArrayList();
        for (int i = 0; i < groupByVars.size(); i++) {
            PlanVariable groupVar = (PlanVariable) groupByVars.get(i);
            PlanVariable searchVar = groupVar.searchEqualVariable(nullRejectedVars);
            if (searchVar != null) {
                // this group by var belongs to list of pushed null rejected
                // vars
                newNullRejectedVars.add(groupVar);
            }
        }

        PlanNode newSubnode = getSubnode().pushNullRejectedVars(newNullRejectedVars);

        // add all variables that are not already in rejected vars and
        // that are group by ones
        for (int i = 0; i < newNullRejectedVars.size(); i++) {
            if (!nullRejectedVars.contains(newNullRejectedVars.get(i))
                    && groupByVars.contains(newNullRejectedVars.get(i)))
                nullRejectedVars.add(newNullRejectedVars.get(i));
        }

        setSubnode(newSubnode);
        return this;
    }

    // /@Agg [add group by variables] for completude
    public void attachProjA() throws LeSelectException {
        // Under a set node all output variables are retained, when an upper projection set
        // variablesToRetain those are retained, and otherwise no retain list is given.
        if (isChildOfSetNode())
            // output only for select projections
            addOrReplaceAnnotation(new ProjectionsAnnotation(getAggregateVariables(), getUsedVariables(),
                    getGroupByVariables(), getOutputVariables()));
        else if (variablesToRetain != null)
            // for upper projections
            addOrReplaceAnnotation(new ProjectionsAnnotation(getAggregateVariables(), getUsedVariables(),
                    getGroupByVariables(), variablesToRetain));
        else {
            addOrReplaceAnnotation(new ProjectionsAnnotation(getAggregateVariables(), getUsedVariables(),
                    getGroupByVariables()));
        }
    }

    /**
     * inputVariables is ignored: the subnode is told that only the group variables are needed.
     */
    public void computeUsefulVariables(List inputVariables) {
        // only the group by variables are passed to the subnode
        List list = new ArrayList();
        list.addAll(groupByVars);
        getSubnode().computeUsefulVariables(list);
    }

    public void attachStatistics() {
        addOrReplaceAnnotation(new GroupByStatisticsAnnotation(this, getGroupByVariables(), getAggregateVariables()));
    }

    public String toAnnotationString() {
        // Localization is shown only when it is not a site, and addinfo is always empty.
        Localization locale = getLocalization();
        String localeS = "";
        if (!locale.getIsSite())
            localeS = locale.toString();

        String addinfo = "";

        return (getNodeType().getName() + "GB" + "[" + localeS + "]" + addinfo);
    }

}

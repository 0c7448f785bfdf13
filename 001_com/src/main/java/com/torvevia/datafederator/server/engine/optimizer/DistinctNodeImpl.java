/*
 * Represents a duplicate-removal operator in the optimizer's plan tree. It is keyed on a Vector of
 * PlanVariable keys, and those keys are also its whole output. Cost and column statistics come
 * from the single subnode and are adjusted for the key set. toQueryPlan removes repeated keys,
 * builds the subnode plan recursively, then maps each key to its index in the subnode output to
 * produce either an executable (local) or a submittable distinct plan. Ordering requests are
 * checked and pushed by putting the requested keys first, and a pushed order replaces this node
 * with an ordered group-by on the same keys.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Distinct Node is used to represent the distinct operator in the query plan.
 * It holds a Vector of keys on which the duplicates are removed.
 */
final class DistinctNodeImpl extends PipeNodeImpl implements DistinctNode
{
    public final NodeType getNodeType()
    {
        return NodeType.DISTINCT;
    }

    /**
     * Always true: every distinct node reports that it consumes memory.
     */
    public boolean consumeMemory()
    {
        return true;
    }

    /**
     * Returns the Key list
     * 
     * @return the keys
     */
    public final Vector getKeys()
    {
        // Returns the live field, not a copy, so changes through it affect output variables, cost
        // and plan generation.
        return keys;
    }

    /**
     * Sets the Key list
     * 
     * @param newKeys
     */
    public final void setKeys(Vector newKeys)
    {
        // Stores the Vector by reference; unlike the constructors, it does not bind the variables
        // to a plan tree.
        keys = newKeys;
    }

    protected Vector doGetOutputVariables() throws LeSelectException
    {
        // Output variables are exactly the keys, in key order, including any repeats that
        // toQueryPlan has not yet removed.
        Vector theResult = new Vector();
        doGetOutputVariables(theResult);
        return theResult;
    }

    protected void doGetOutputVariables(List outputVariables)
            throws LeSelectException
    {
        outputVariables.addAll(keys);
    }

    /**
     * Starts from the subnode's CostInfo and overwrites its cardinality and tuple size; the object
     * returned is the one the subnode produced.
     */
    public final CostInfo computeCost() throws LeSelectException
    {
        // cost of a distinct = cost of the underlying tree.
        // let's make the
        // hypothesis that a distinct eliminates
        // 10% of the data

        CostInfo theSubnodeCI = getSubnode().computeCost();

        // When the localization cannot optimize, a tuple factor of 0.0001 is added to the subnode
        // cost before the cardinality is estimated.
        if (!getLocalization().canOptimize())
        {
            theSubnodeCI.addTupleFactor(0.0001d);
            // minimizes this cost.
        }

        // Output cardinality is the sum of the per-key distinct-value counts reported by the
        // subnode, and one undefined count sets -1 and stops the loop. Example: keys with 40 and
        // 25 distinct values give 65.
        long nbDistinct = 0;
        for (int i = 0; i < keys.size(); i++)
        {
            PlanVariable groupVar = (PlanVariable) keys.get(i);
            ColumnInfo ci = getSubnode().getColumnInfo(groupVar);
            if (ci.getNbDistinctValues() == ColumnInfo.NOT_DEFINED)
            {
                nbDistinct = -1;
                break;
            }
            else
            {
                nbDistinct = nbDistinct == -1 ? nbDistinct : nbDistinct
                        + ci.getNbDistinctValues();
            }
        }

        long newCardinality = nbDistinct;

        if (newCardinality == -1)
        { // nbDistinctValues not known
            // Fallback when any key lacks statistics: 90% of the subnode cardinality, truncated to
            // a long, so 1000 rows give 900 and 7 rows give 6.
            newCardinality = (long) (theSubnodeCI.getCardinality() * 0.9);
        }
        theSubnodeCI.setCardinality(newCardinality);

        // The tuple size is recomputed for this node's own output instead of keeping the
        // subnode's.
        theSubnodeCI.setTupleSize(computeTupleSize());

        return theSubnodeCI;
    }

    public ColumnInfo getColumnInfo(PlanVariable variable)
            throws LeSelectException
    {
        // Finds the key equal to the requested variable, and the statistics are then taken from
        // the subnode for that key.
        PlanVariable var = variable.searchEqualVariable(keys);

        ColumnInfo result = getSubnode().getColumnInfo(var);

        // With a single key, each output value occurs once, so an equality selection on it yields
        // one row.
        if (var != null && keys.size() == 1)
        {
            result.setNbResultsOnEqSel(1);
        }

        return result;
    }

    final protected QueryPlan toQueryPlan(QueryPlanFactory theQPFactory,
            boolean stillLocal) throws LeSelectException
    {
        // First, remove the duplicated keys so that each variable is
        // represented only once.

        Vector newKeys = new Vector();
        // Removes repeated keys by equals while keeping first-occurrence order, so [a, b, a]
        // becomes [a, b]. The field is replaced, so every later call sees the reduced list.
        for (int i = 0; i < keys.size(); i++)
        {
            if (!newKeys.contains(keys.get(i)))
            {
                newKeys.add(keys.get(i));
            }
        }
        keys = newKeys;

        // Computed before the subnode is turned into a plan; null means no column reduction was
        // requested.
        int[] columnsToRetain = computeColumnsToRetain();
        PlanNodeImpl subnode = doGetSubnode();
        // recursive call of toQueryPlan on the subnode
        QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal, subnode);

        // now looks for the indexes of the columns (keys) in that subnode
        // output
        Vector theSubPlanOutputVector;
        int nbKeys;
        int indexKeys;
        int[] subPlanIndices;
        int[] conversionTypes;
        Collation[] collations;
        theSubPlanOutputVector = subnode.getOutputVariables();
        // ... of PlanVariable's!
        nbKeys = keys.size();
        // Three parallel arrays, one entry per key: its position in the subnode output, its type
        // for conversion, and the plan tree's comparison collation, which is the same for every
        // key.
        subPlanIndices = new int[nbKeys]; // keys ==> indices
        conversionTypes = new int[nbKeys];
        collations = new Collation[nbKeys];
        for (indexKeys = 0; indexKeys < nbKeys; indexKeys++)
        {
            PlanVariable theKey = (PlanVariable) keys.get(indexKeys);
            // indexOf compares by equals; a key that is absent from the subnode output makes the
            // tree inconsistent and raises an internal error.
            int theIndice = theSubPlanOutputVector.indexOf(theKey);
            if (theIndice < 0)
            {
                throw NewOptimizerExceptionHelper
                        .internalError("key not found in distinct node sub plan output vector");
            }
            subPlanIndices[indexKeys] = theIndice;
            conversionTypes[indexKeys] = theKey.getType();
            collations[indexKeys] = getPlanTree().getCompCollation();
        }

        if (columnsToRetain == null)
        { // => No key must be reduced
            // Without a retain list, exactly the key columns are kept, so key indices {2, 0} also
            // become the retained columns.
            columnsToRetain = subPlanIndices;
        }

        // Local plans receive the type and collation arrays for execution in the engine;
        // submittable plans receive only column indices.
        if (stillLocal)
        {
            return theQPFactory.genExecutableDistinct(subQP, subPlanIndices,
                    conversionTypes, collations, columnsToRetain);
        }
        else
        {
            return theQPFactory.genSubmitableDistinct(subQP, subPlanIndices,
                    columnsToRetain);
        }
    }

    /**
     * Gets the list of used variables.
     */
    public final List getUsedVariables()
    { // keys
        // A fresh list, so callers may change it without touching keys.
        List theResult = new Vector();
        theResult.addAll(keys);
        return theResult;
    }

    /**
     * Compares the receiver with a candidate object. Two distinct nodes must
     * have the same keys list, their subnodes must be structurally identical.
     */
    public final boolean equals(Object alter)
    {
        // Requires an exact class match rather than instanceof, so a node of any other class never
        // compares equal.
        if ((alter == null) || (!alter.getClass().equals(getClass())))
        {
            return false;
        }

        DistinctNodeImpl alterDistinctNode = (DistinctNodeImpl) alter;
        // Key order matters, because Vector.equals compares element by element.
        return keys.equals(alterDistinctNode.keys) && super.equals(alter);
    }

    /**
     * Computes the hashcode of the current object.
     */
    public final int hashCode()
    {
        // Combines the same two parts as equals, the inherited state and the key list, so equal
        // nodes hash alike.
        return super.hashCode() ^ keys.hashCode();
    }

    /**
     * Creates an indented string representation of the current Node.
     */
    protected final String toIndentedString(String prefix)
    {
        StringBuffer sb = new StringBuffer();
        // Layout: a header with the localization, the subnode indented by four spaces, the key
        // list, the retained variables in braces, then a closing parenthesis.
        sb.append(prefix + "(Distinct on ");
        sb.append(getLocalization());
        sb.append("\n");
        sb.append(((PlanNodeImpl) getSubnode()).toIndentedString(prefix
                + "    "));
        sb.append("\n");
        sb.append(prefix + "    " + keys);
        sb.append("\n");
        // varsToRetain has been introduced to destroy columns that are
        // useless up the tree.
        sb.append(prefix + "    {" + getVariablesToRetain() + "}");
        sb.append("\n");
        sb.append(prefix + ")");
        return sb.toString();
    }

    /**
     * Constructor.
     */
    DistinctNodeImpl(PlanNodeImpl aParent, Vector theVariables)
            throws LeSelectException
    {
        super(aParent);
        // Keys are bound to the parent's plan tree only when a parent is given. The Vector is kept
        // by reference either way.
        if (aParent != null)
        {
            for (int i = 0; i < theVariables.size(); i++)
            {
                PlanVariable v = (PlanVariable) theVariables.get(i);
                v.setPlanTree(aParent.getPlanTree());
            }
        }
        keys = theVariables;
    }

    /**
     * Constructor.
     */
    DistinctNodeImpl(PlanTreeImpl aPlanTree, Vector theVariables)
            throws LeSelectException
    {
        // Delegates with a null parent.
        this(aPlanTree, null, theVariables);
    }

    DistinctNodeImpl(PlanTreeImpl aPlanTree, PlanNodeImpl aParent,
            Vector theVariables) throws LeSelectException
    {
        super(aParent, aPlanTree);
        // Every key is bound to the given plan tree, whether or not a parent is given.
        for (int i = 0; i < theVariables.size(); i++)
        {
            PlanVariable v = (PlanVariable) theVariables.get(i);
            v.setPlanTree(aPlanTree);
        }
        keys = theVariables;
    }

    /**
     * {@inheritDoc}
     */
    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException
    {
        // One slot per requested order, where -1 means the order cannot be produced; any failure
        // returns this array with every slot still -1.
        int[] result = new int[orders.length];
        Arrays.fill(result, -1);

        InputForSubnode input = prepareInputForSubnode(keys, orders);

        if (!input.isDefined())
        {
            return result;
        }

        // The subnode is asked about the full reordered key list, which is longer than the request
        // when other distinct keys were appended.
        int[] subresult = getSubnode().canProduceOrder(
                (PlanVariable[]) input.subKeys
                        .toArray(new PlanVariable[] {}), input.subOrders);

        // One key the subnode cannot order makes the whole answer negative.
        for (int i = 0; i < subresult.length; i++)
        {
            if (subresult[i] == -1)
            {
                return result;
            }
        }

        // Only the first keys.length entries are copied; prepareInputForSubnode puts the requested
        // keys first and in request order, so these slots match the request.
        for (int i = 0; i < keys.length; i++)
        {
            result[i] = subresult[i];
        }

        return result;
    }

    private InputForSubnode prepareInputForSubnode(PlanVariable[] keys,
            int[] orders)
    {
        // Builds the subnode request: requested keys first, then every other distinct key. A
        // requested key that is not a distinct key, or that is repeated, gives an undefined input.
        List subKeys = new ArrayList();

        // Sized to the key count, and appended keys keep order 0. Example: keys [a, b, c] and
        // request [c] with order 1 give subKeys [c, a, b] and subOrders [1, 0, 0].
        int[] subOrders = new int[this.keys.size()];
        Arrays.fill(subOrders, 0);

        for (int i = 0; i < keys.length; i++)
        {
            if (!this.keys.contains(keys[i]) || subKeys.contains(keys[i]))
            {
                return new InputForSubnode(null, null);
            }
            subKeys.add(keys[i]);
            subOrders[i] = orders[i];
        }

        for (int i = 0; i < this.keys.size(); i++)
        {
            if (!subKeys.contains(this.keys.get(i)))
            {
                subKeys.add(this.keys.get(i));
            }
        }

        // Trimmed to the subKeys length, which is shorter than subOrders only when keys still
        // holds repeated variables.
        int[] resOrders = new int[subKeys.size()];
        System.arraycopy(subOrders, 0, resOrders, 0, resOrders.length);

        return new InputForSubnode(subKeys, resOrders);
    }

    /**
     * {@inheritDoc}
     */
    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException
    {
        // Detaches the subnode, pushes the reordered key list into it, and puts the result under a
        // new ordered group-by whose group keys are this node's keys and whose first list is
        // empty. The new node is returned as this node's replacement.
        PlanTree planTree = getPlanTree();

        InputForSubnode inputForSubnode = prepareInputForSubnode(keys, orders);

        // Only requests that prepareInputForSubnode accepts can be pushed; any other request is an
        // internal error.
        if (!inputForSubnode.isDefined())
        {
            throw NewOptimizerExceptionHelper
                    .internalError("inconsistent push order on distinct node");
        }

        PlanNode subnode = getSubnode();

        if (subnode == null)
        {
            throw NewOptimizerExceptionHelper
                    .internalError("distinct node  on no children");
        }
        // makeOrphan detaches the subnode from this node before it is given to the new group-by
        // through setSubnode.
        subnode.makeOrphan();

        PlanNode newSubnode = subnode
                .pushOrder(
                        (PlanVariable[]) inputForSubnode.subKeys
                                .toArray(new PlanVariable[] {}),
                        inputForSubnode.subOrders);

        GroupByAggregateNode newNode = planTree
                .createOrderedGroupByAggregateNode(new Vector(),
                        this.keys);

        newNode.setSubnode(newSubnode);

        return newNode;
    }

    /**
     * Holds the reordered key list and its order values; a null key list marks a request that
     * cannot be met.
     */
    private class InputForSubnode
    {
        List subKeys;
        int[] subOrders;

        InputForSubnode(List subKeys, int[] subOrders)
        {
            this.subKeys = subKeys;
            this.subOrders = subOrders;
        }

        boolean isDefined()
        {
            return subKeys != null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasKey(List candidateKey, List filters)
            throws LeSelectException
    {
        // The answer is cached on the CandidateKey from getPossibleKey: 1 means true, 0 means
        // false, and any other value means not yet computed.
        CandidateKey possibleCandidateKey = getPossibleKey(candidateKey,
                filters);

        // return the cached result if we already used this algorithm
        int hasKey = possibleCandidateKey.hasKey();
        if (hasKey == 1)
        {
            return true;
        }

        if (hasKey == 0)
        {
            return false;
        }

        if (keys == null)
        {
            TraceLog.S("NO KEYS IN DISTINCT NODE");
            throw NewOptimizerExceptionHelper
                    .internalError("distinct with no keys");
        }
        Iterator it = keys.iterator();
        // If every distinct key is in the candidate, the candidate covers the whole output row and
        // is a key. Example: keys [a, b] and candidate [a, b, c] give true. An empty key list also
        // passes this test.
        boolean isSubset = true;
        while (it.hasNext())
        {
            PlanVariable var = (PlanVariable) it.next();
            if (!candidateKey.contains(var))
            {
                isSubset = false;
                break;
            }
        }

        if (isSubset)
        {
            possibleCandidateKey.setHasKey(1);
            return true;
        }

        // Otherwise the candidate may still be a key of the input; the subnode's answer is cached
        // and returned.
        PlanNode subnode = getSubnode();
        if (subnode == null)
        {
            throw NewOptimizerExceptionHelper
                    .internalError("distinct node  on no children");
        }

        boolean subNodeHasKey = subnode.hasKey(candidateKey, filters);
        possibleCandidateKey.setHasKey(subNodeHasKey ? 1 : 0);
        return subNodeHasKey;
    }

    /**
     * {@inheritDoc}
     */
    public void getUnderlyingConstraints(PlanVariable var, List result)
            throws LeSelectException
    {
        PlanNode subnode = getSubnode();

        subnode.getUnderlyingConstraints(var, result);
    }

    /**
     * {@inheritDoc}
     */
    public final PlanNode shallowClone()
    {
        DistinctNodeImpl theCopy = (DistinctNodeImpl) super.shallowClone();
        // Gives the copy its own Vector so that replacing or changing keys on one node leaves the
        // other unchanged. Vector.clone is shallow, so the PlanVariable objects are shared.
        theCopy.keys = (Vector) keys.clone();
        return theCopy;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasOrderedTransformation()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOrderedTransformationProfitable()
            throws LeSelectException
    {
        // With a minimum of zero, the method returns true without consulting statistics.
        if (getPlanTree().getOptimizerParameters()
                .getMinCardForGroupByTransformation() == 0)
        {
            // limit at 0 means to disable it.
            return true;
        }
        // make a group by to estimate the number of groups.
        StatisticsForDependentColumns stat = getStatistics();
        // Defaults to one group when no statistics exist. Example: a minimum of 500 and an
        // estimate of 800 distinct key combinations give true; without statistics the estimate
        // stays 1, and any minimum above 1 gives false.
        ColumnInfo groupInfo = new ColumnInfo();
        groupInfo.setNbDistinctValues(1);

        // calculate statistics of group by

        if (stat != null)
        {
            long maxNbDistinct = stat.getMaximalNumberOfDistinctValue(keys);
            groupInfo.setNbDistinctValues(maxNbDistinct);
        }

        // test number of distinct
        return getPlanTree().getOptimizerParameters()
                .getMinCardForGroupByTransformation() <= groupInfo
                .getNbDistinctValues();
    }

    /**
     * {@inheritDoc}
     */
    public PlanVariable[] getOrderKeysForOrderedTransformation()
    {
        // The keys in their current order are the sort keys for the ordered transformation.
        return (PlanVariable[]) keys.toArray(new PlanVariable[keys.size()]);
    }

    public boolean removeDuplicates()
    {
        return true;
    }

    public boolean removeDuplicates(List variables)
    {
        // A single key returns true whatever the list holds.
        if (keys.size() == 1)
        {
            return true;
        }

        // At least one distinct variable is not part of the list -> the
        // duplicates have to be kept.
        for (int i = 0; i < keys.size(); i++)
        {
            PlanVariable key = (PlanVariable) keys.get(i);
            if (!variables.contains(key))
            {
                return false;
            }
        }

        // All values of the distinct happened in the list. the duplicates
        // can be removed by the operator.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDuplicateSensitive()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPSJNode()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canPushSelectionUnder()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public PlanNode pushNullRejectedVars(List nullRejectedVars)
            throws LeSelectException
    {
        // Collects the keys that have an equal variable in nullRejectedVars and pushes only those
        // into the subnode.
        List newNullRejectedVars = new ArrayList();

        for (int i = 0; i < keys.size(); i++)
        {
            PlanVariable keyVar = ((PlanVariable) keys.get(i));
            PlanVariable searchVar = keyVar
                    .searchEqualVariable(nullRejectedVars);
            if (searchVar != null)
            {
                newNullRejectedVars.add(keyVar);
            }
        }

        PlanNode newSubnode = getSubnode().pushNullRejectedVars(
                newNullRejectedVars);

        // The caller's list is changed in place: pushed keys that it lacks are appended to it.
        for (int i = 0; i < newNullRejectedVars.size(); i++)
        {
            // the new null rejected variable must not be present in
            // the original null rejected variables and must be one of
            // the variables returned by the distinct.
            if (!nullRejectedVars.contains(newNullRejectedVars.get(i)))
            {
                if (keys.contains(newNullRejectedVars.get(i)))
                {
                    nullRejectedVars.add(newNullRejectedVars.get(i));
                }
            }
        }
        // The push may return a different subnode. This node stays in place and is returned.
        setSubnode(newSubnode);

        return this;
    }

    public void attachProjA() throws LeSelectException
    {
        // Projection depends on context: under a set node the full output is kept, otherwise the
        // retain list if one was computed, otherwise the used variables.
        if (isChildOfSetNode())
        // Ensure that keys are projected down.
        {
            addOrReplaceAnnotation(new ProjectionsAnnotation(null, null, keys,
                    getOutputVariables()));
        }
        else if (variablesToRetain != null)
        {
            addOrReplaceAnnotation(new ProjectionsAnnotation(null, null, keys,
                    variablesToRetain));
        }
        else
        {
            addOrReplaceAnnotation(new ProjectionsAnnotation(null,
                    getUsedVariables(), keys));
        }
    }

    public void computeUsefulVariables(List inputVariables)
    {
        List list = new ArrayList();
        // A fresh list holding just the keys is passed to the subnode.
        list.addAll(keys);
        getSubnode().computeUsefulVariables(list);
    }

    @Override
    public void attachStatistics()
    {
        // Statistics are annotated as for a group-by on the keys.
        addOrReplaceAnnotation(new GroupByStatisticsAnnotation(this, keys, null));
    }

    private Vector keys;

}

/*
 * Plan node that evaluates analytic functions over its single subnode. It merges the partition and
 * ordering keys of all functions into one shared key array, so that each function's partition keys
 * form a prefix of that array and its order-by keys are the rest. The short constructor builds the
 * shared array in fillUpInfo, starting from the function with the most keys and swapping keys as
 * the other functions are checked, and records where each function's partition prefix ends.
 * toQueryPlan maps the keys and function inputs to column positions in the subnode's output and
 * splits the shared keys into per-function partition and order-by arrays for the runtime plan. The
 * other methods answer optimizer queries: output variables are the analytic results ahead of the
 * superclass's variables, cost comes from the subnode, and no ordering can be produced or pushed
 * through this node.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.AnalyticFunctionRepository;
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
 * Plan node computing analytic functions over partitions of the rows of its subnode.
 */
public class AnalyticPartitionByNodeImpl extends PipeNodeImpl implements AnalyticPartitionByNode {
    /**
     * Shared key list for all functions: a partition prefix followed by ordering keys, aligned
     * slot for slot with keysOrder.
     */
    private PlanVariable[] keys;

    /**
     * One order per shared key: 0 marks a partition key, 1 ascending and 2 descending, as
     * printOrder reads them.
     */
    private int[] keysOrder;

    /**
     * Per function, the index of its last key with order 0, or -1 when it has none; the partition
     * prefix length is this value plus one.
     */
    private int[] lastPartitionKeys;

    /**
     * The analytic functions computed here; each is also an output variable of this node.
     */
    private PlanAnalyticVariable[] analyticVariables;

    /**
     * Constructor
     * 
     * @param aPlanTree
     * @param keys
     * @param keysOrder
     * @param lastPartitionKeys
     * @param analyticVariables
     * @throws LeSelectException
     */

    public AnalyticPartitionByNodeImpl(PlanTreeImpl aPlanTree, PlanVariable[] keys, int[] keysOrder, int[] lastPartitionKeys, PlanAnalyticVariable[] analyticVariables)
            throws LeSelectException {
        // The arrays are stored as given, not copied, and are not checked against each other; this
        // constructor does not run fillUpInfo.
        super(aPlanTree);
        this.keys = keys;
        this.keysOrder = keysOrder;
        this.lastPartitionKeys = lastPartitionKeys;
        this.analyticVariables = analyticVariables;
    }

    /**
     * Builds a new list on each call, so changes to it do not touch the node's array.
     */
    public List getAnalyticVariables() {
        List theResult = new ArrayList();
        for (int i = 0; i < this.analyticVariables.length; i++) {
            theResult.add(this.analyticVariables[i]);
        }
        return theResult;

    }

    /**
     * Returns a new array holding the same PlanVariable objects, so reordering it leaves the node
     * unchanged.
     */
    public PlanVariable[] getKeys() {
        PlanVariable[] theResult = new PlanVariable[keys.length];
        for (int i = 0; i < keys.length; i++) {
            theResult[i] = keys[i];
        }
        return theResult;
    }

    /**
     * Returns a copy, so callers cannot alter the node's orders.
     */
    public int[] getOrders() {
        int[] theResult = new int[keysOrder.length];
        for (int i = 0; i < keysOrder.length; i++) {
            theResult[i] = keysOrder[i];
        }
        return theResult;
    }

    /**
     * Needs at least one analytic variable; fillUpInfo sizes the arrays from the function with the
     * most keys and fills them.
     */
    public AnalyticPartitionByNodeImpl(PlanTreeImpl aPlanTree, PlanAnalyticVariable[] analyticVariables) throws LeSelectException {
        super(aPlanTree);
        this.analyticVariables = analyticVariables;
        // Allocated before fillUpInfo, which writes one entry per function into it.
        this.lastPartitionKeys = new int[analyticVariables.length];
        fillUpInfo();
    }

    private void fillUpInfo() throws LeSelectException {
        // first explore the key information of functions. We use the one with most keys as template
        int maxSize = 0;
        int keyid = 0;
        for (int iv = 0; iv < analyticVariables.length; iv++) {
            // Strict comparison keeps the first function on ties; if every function has zero keys,
            // the first function is the template.
            if (analyticVariables[iv].keyVariablesCount() > maxSize) {
                maxSize = analyticVariables[iv].keyVariablesCount();
                keyid = iv;
            }
        }
        // The key arrays are sized from the template.
        keys = new PlanVariable[maxSize];
        keysOrder = new int[maxSize];
        // Ends as the index of the template's last key with order 0, or -1 if it has none; orders
        // [0,0,1] give 1, a two-key partition prefix.
        int partitionCount = -1;
        for (int i = 0; i < analyticVariables[keyid].keyVariablesCount(); i++) {
            keys[i] = analyticVariables[keyid].getKeyVariable(i);
            keysOrder[i] = analyticVariables[keyid].getOrder(i);
            if (keysOrder[i] == 0) {
                partitionCount = i;
            }
        }
        lastPartitionKeys[keyid] = partitionCount;
        // ok we have the first guy, populate local keys and orders.
        for (int iv = 0; iv < analyticVariables.length; iv++) {
            // Each other function is checked key by key: its i-th key must end up in shared slot
            // i, and any mismatch that a swap cannot repair raises the same internal error.
            if (iv != keyid) {
                partitionCount = -1;
                boolean hasOrder = false;
                for (int i = 0; i < analyticVariables[iv].keyVariablesCount(); i++) {
                    int order = analyticVariables[iv].getOrder(i);
                    // A function may only use keys that the template also has; a key found in no
                    // slot is an error.
                    int index = getMatchingVariable(analyticVariables[iv].getKeyVariable(i));
                    if (order == 0) {
                        partitionCount = i;
                    } else {
                        hasOrder = true;
                    }
                    if (index == -1) {
                        throw NewOptimizerExceptionHelper.internalError(" inconsistent partitions/order for analytic functions");
                    } else {
                        // Key already in place: a non-zero order fills a slot the template left at
                        // 0 and must agree with a slot already set; an order of 0 leaves the slot
                        // as it is.
                        if (index == i) {
                            if (order != 0) {
                                if (keysOrder[index] == 0) {
                                    keysOrder[index] = order;
                                } else if (order != keysOrder[index]) {
                                    throw NewOptimizerExceptionHelper.internalError(" inconsistent partitions/order for analytic functions");
                                }
                            }
                        } else {
                            // The key sits further right in a slot still marked as partition, so
                            // it is swapped into slot i. Slots left of i are already matched to
                            // this function's earlier keys, and an ordered slot cannot move, so
                            // either case fails.
                            if (keysOrder[index] == 0 && index > i) {
                                // Example: shared keys [a,b,c] with orders [0,0,1] and a function
                                // keyed [b(0)]. b is found at 1, which is greater than 0, so
                                // moveKey(1,0) gives [b,a,c] with orders [0,0,1], and this
                                // function's lastPartitionKeys entry is 0.
                                moveKey(index, i);
                                if (order != 0) {
                                    // After moveKey, the moved key sits at i, so the order lands
                                    // on that slot.
                                    keysOrder[i] = order;
                                }
                            } else {
                                throw NewOptimizerExceptionHelper.internalError(" inconsistent partitions/order for analytic functions");
                            }
                        }
                    }
                }
                lastPartitionKeys[iv] = partitionCount;
                // A function with any ordering key must list every shared key, because toQueryPlan
                // gives it all keys after its partition prefix as order-by keys.
                if (hasOrder == true) {
                    if (analyticVariables[iv].keyVariablesCount() != keys.length) {
                        throw NewOptimizerExceptionHelper.internalError(" inconsistent partitions/order for analytic functions");
                    }
                }
            }
        }

    }

    /**
     * Swaps a key and its order together so that keys and keysOrder stay aligned.
     */
    private void moveKey(int from, int to) {
        PlanVariable oldk = keys[from];
        int oldO = keysOrder[from];
        keys[from] = keys[to];
        keysOrder[from] = keysOrder[to];
        this.keys[to] = oldk;
        this.keysOrder[to] = oldO;
    }

    /**
     * Linear search with PlanVariable.equals; the first matching slot wins, and -1 means no key
     * matches.
     */
    private int getMatchingVariable(PlanVariable var) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(var)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#getNodeType()
     */
    public final NodeType getNodeType() {

        return NodeType.ANALYTIC_PARTITION_BY;
    }

    /**
     * @see Object#equals(Object)
     */
    public final boolean equals(Object alter) {

        // Requires the exact same class, so no subclass instance is equal; the arrays are compared
        // element by element.
        if (alter == null || !alter.getClass().equals(this.getClass())) {
            return false;
        }

        AnalyticPartitionByNodeImpl alterP = (AnalyticPartitionByNodeImpl) alter;
        return super.equals(alter) && Arrays.equals(keys, alterP.keys) && Arrays.equals(keysOrder, alterP.keysOrder)
                && Arrays.equals(lastPartitionKeys, alterP.lastPartitionKeys) && Arrays.equals(analyticVariables, alterP.analyticVariables);
    }

    /**
     * Use super class hashcode and xor with the keys, their orders and the analytic variables hash codes.
     * 
     * @see Object#hashCode()
     * @see PlanNodeImpl#hashCode()
     */
    public final int hashCode() {

        int theResult = super.hashCode();

        // XOR ignores order, so permuting keys together with their orders gives the same hash;
        // equals still tells such nodes apart.
        for (int i = 0; i < keys.length; i++) {
            theResult ^= keys[i].hashCode() ^ keysOrder[i];
        }
        for (int i = 0; i < analyticVariables.length; i++) {
            theResult ^= analyticVariables[i].hashCode();
        }
        return theResult;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#toQueryPlan(QueryPlanFactory,
     *      boolean)
     */
    public QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal) throws LeSelectException {

        // The inherited computeColumnsToRetain result is passed unchanged to both plan factories.
        int[] columnsToRetain = computeColumnsToRetain();

        PlanNodeImpl subnode = doGetSubnode();

        // The subnode is translated first so the runtime plan wraps it; its output vector fixes
        // the column positions used below.
        QueryPlan subQP = subToQueryPlan(theQPFactory, stillLocal, subnode);

        Vector theSubPlanOutputVector = subnode.getOutputVariables();

        // Translate OutputVariables into column indexes.
        int[] subPlanIndices;
        {
            int nbKeys = keys.length;

            subPlanIndices = new int[nbKeys];

            for (int indexKeys = 0; indexKeys < nbKeys; indexKeys++) {

                PlanVariable theKey = keys[indexKeys];

                int theIndice = -1;
                // Each key maps to the position of the first equal variable in the subnode's
                // output; a key the subnode does not output is an internal error.
                for (int i = 0; i < theSubPlanOutputVector.size(); i++) {
                    PlanVariable v = (PlanVariable) theSubPlanOutputVector.get(i);
                    if (v.equals(theKey)) {
                        theIndice = i;
                        break;
                    }
                }
                if (theIndice < 0) {
                    throw NewOptimizerExceptionHelper.internalError("Order by: key not found in sub plan output vector");
                }
                subPlanIndices[indexKeys] = theIndice;
            }
        }
        // Munge the keys order into something that the runtime understands.
        boolean[] orders = new boolean[keysOrder.length];
        // Orders 0 (partition) and 1 (ascending) become true and anything else becomes false; for
        // example [0,1,2] gives [true,true,false].
        for (int i = 0; i < keysOrder.length; i++) {
            if (keysOrder[i] <= 1) orders[i] = true;
            else
                orders[i] = false;
        }

        // Parallel arrays indexed by function position; computeFunctionInfo fills one slot of each
        // per function.
        short functionIds[] = new short[analyticVariables.length];
        Collation functionCollations[] = new Collation[functionIds.length];

        int[][] partitionIndexes = new int[functionIds.length][];
        int[][] orderByIndexes = new int[functionIds.length][];
        boolean[][] orderByOrder = new boolean[functionIds.length][];

        int[][] columnIndexes = new int[functionIds.length][];

        Collation[][] partitionCollations = new Collation[functionIds.length][];
        Collation[][] orderByCollations = new Collation[functionIds.length][];

        for (int i = 0; i < analyticVariables.length; i++) {
            computeFunctionInfo(analyticVariables[i], i, theSubPlanOutputVector,
                    orders, subPlanIndices, functionIds, partitionIndexes, orderByIndexes, orderByOrder, columnIndexes, functionCollations, partitionCollations, orderByCollations);
        }
        // Local execution also receives the collations; the submitable form is built without them.
        if (stillLocal) {
            return theQPFactory.genExecutableAnalyticPartitionBy(subQP, functionIds, functionCollations, columnIndexes, partitionIndexes, partitionCollations, orderByIndexes, orderByOrder,
                    orderByCollations, columnsToRetain);
        } else {
            return theQPFactory.genSubmitableAnalyticPartitionBy(subQP, functionIds, columnIndexes, partitionIndexes, orderByIndexes, orderByOrder, columnsToRetain);
        }

    }

    /**
     * Fills slot pos of each parallel array for one function: its id, the subnode columns of its
     * inputs, and its split of the shared key columns into a partition prefix and an order-by
     * suffix. Every entry uses the plan tree's comparison collation.
     */
    private void computeFunctionInfo(PlanAnalyticVariable var, int pos, Vector theSubPlanOutputVector, boolean[] orders, int[] subPlanKeyIndices, short[] functionIds, int[][] partitionIndexes,
            int[][] orderByIndexes, boolean[][] orderByOrder, int[][] columnIndexes, Collation[] functionCollations, Collation[][] partitionCollations, Collation[][] orderByCollations)
            throws LeSelectException {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("KEYS:" + Arrays.toString(subPlanKeyIndices));
        }
        functionIds[pos] = var.getFunctionId();
        List inputVariables = var.getVariables();
        // Each input variable maps to the first equal column of the subnode output; a missing
        // input is an internal error.
        columnIndexes[pos] = new int[inputVariables.size()];
        for (int indexV = 0; indexV < columnIndexes[pos].length; indexV++) {
            PlanVariable v = (PlanVariable) inputVariables.get(indexV);
            int theIndice = -1;
            for (int i = 0; i < theSubPlanOutputVector.size(); i++) {
                PlanVariable cv = (PlanVariable) theSubPlanOutputVector.get(i);
                if (cv.equals(v)) {
                    theIndice = i;
                    break;
                }
            }
            if (theIndice < 0) {
                throw NewOptimizerExceptionHelper.internalError("Partition by: input not found in sub planoutput vector");
            }
            columnIndexes[pos][indexV] = theIndice;
        }

        functionCollations[pos] = getPlanTree().getCompCollation();
        // With lastPartitionKeys at -1 the prefix is empty and every shared key becomes an
        // order-by key.
        int partitionSize = lastPartitionKeys[pos] + 1;
        partitionIndexes[pos] = new int[partitionSize];
        partitionCollations[pos] = new Collation[partitionSize];
        for (int i = 0; i < partitionSize; i++) {
            partitionIndexes[pos][i] = subPlanKeyIndices[i];
            partitionCollations[pos][i] = getPlanTree().getCompCollation();
        }
        // Example: five shared keys and lastPartitionKeys[pos] = 1 give partition columns from
        // keys 0 and 1, and order-by columns from keys 2 to 4 with their direction flags.
        int sizeOrder = orders.length - partitionSize;
        orderByIndexes[pos] = new int[sizeOrder];
        orderByOrder[pos] = new boolean[sizeOrder];
        orderByCollations[pos] = new Collation[sizeOrder];
        for (int i = partitionSize; i < orders.length; i++) {
            orderByIndexes[pos][i - partitionSize] = subPlanKeyIndices[i];
            orderByOrder[pos][i - partitionSize] = orders[i];
            orderByCollations[pos][i - partitionSize] = getPlanTree().getCompCollation();
        }
    }

    /**
     * Prints out this node (with indentation), its subnode, the analytic functions, the keys order
     * and the variables to retain.
     * 
     * @param prefix
     *        The prefix is a String of indentation spaces to print before this node
     * @return String A string representation of the node
     */
    protected final String toIndentedString(String prefix) {
        StringBuffer sb = new StringBuffer();
        PlanNodeImpl theSubnode = (PlanNodeImpl) getSubnode();

        sb.append(prefix + "(Analytic on ");
        sb.append(getLocalization());

        if (theSubnode != null) {
            sb.append("\n");
            sb.append(theSubnode.toIndentedString(prefix + "    "));
        }

        sb.append("\n");
        // All function names go on one line, each in brackets with the indentation inside them.
        for (int i = 0; i < analyticVariables.length; i++) {

            sb.append("[");
            sb.append(prefix + "    " + AnalyticFunctionRepository.getFunctionName(analyticVariables[i].getFunctionId()));
            sb.append("]");
        }
        sb.append("\n");
        sb.append(prefix + "    " + printOrder());
        sb.append("\n");
        sb.append(prefix + "    " + "{" + this.getVariablesToRetain() + "}");
        sb.append("\n");
        sb.append(prefix + ")");
        return sb.toString();
    }

    /**
     * Labels each shared key by its order: 1 is ASC, 2 is DESC, and anything else, including
     * partition keys with order 0, is UNSP.
     */
    private String printOrder() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < keysOrder.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys[i] + " ");
            if (keysOrder[i] == 1) {
                sb.append("ASC");
            } else if (keysOrder[i] == 2) {
                sb.append("DESC");
            } else {
                sb.append("UNSP");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * @see PlanNodeImpl#consumeMemory()
     */
    public boolean consumeMemory() {

        return false;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNodeImpl#computeCost()
     */
    public final CostInfo computeCost() throws LeSelectException {
        // The node's cost is exactly the subnode's cost; the analytic step adds nothing.
        return getSubnode().computeCost();
    }

    /**
     * Analytic results get undefined distinct-value and equality-selectivity statistics and no
     * index; any other variable is answered by the subnode.
     */
    public ColumnInfo getColumnInfo(PlanVariable variable) throws LeSelectException {
        for (int i = 0; i < analyticVariables.length; i++) {
            if (analyticVariables[i].equals(variable)) {
                ColumnInfo result = new ColumnInfo();
                result.setNbDistinctValues(ColumnInfo.NOT_DEFINED);
                result.setNbResultsOnEqSel(ColumnInfo.NOT_DEFINED);
                result.setHasIndex(false);
                return result;
            }
        }
        return getSubnode().getColumnInfo(variable);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.CompositePlanNodeImpl#doGetSubnodes()
     */
    public final PlanNodeImpl[] doGetSubnodes() {
        // Zero or one subnode, matching what doSetSubnodes accepts.
        PlanNodeImpl theSubnode = doGetSubnode();
        if (theSubnode == null) {
            return new PlanNodeImpl[0];
        }

        return new PlanNodeImpl[] { theSubnode };
    }

    /**
     * @throws LeSelectException
     * @see CompositePlanNodeImpl#doSetSubnodes(PlanNodeImpl[])
     */
    protected final void doSetSubnodes(PlanNodeImpl[] newSubnodes) throws LeSelectException {

        // One subnode sets it, an empty array clears it, and more than one is an internal error.
        if (newSubnodes.length == 1) {

            setSubnode(newSubnodes[0]);
        } else if (newSubnodes.length == 0) {
            setSubnode(null);
        } else {
            // More than one subnode: there must be an error upstream
            throw NewOptimizerExceptionHelper.internalError("setSubnodes: Analytic Partition by requires zero or one subnode");
        }
    }

    /**
     * @throws LeSelectException
     * @see CompositePlanNodeImpl#doGetOutputVariables()
     */
    protected final Vector doGetOutputVariables() throws LeSelectException {

        // Analytic results come first, then the superclass's variables; the list overload below
        // keeps the same order.
        Vector theResult = new Vector();

        for (int i = 0; i < analyticVariables.length; i++) {
            theResult.add(analyticVariables[i]);
        }
        theResult.addAll(super.doGetOutputVariables());

        return theResult;
    }

    /**
     * @throws LeSelectException
     * @see CompositePlanNodeImpl#doGetOutputVariables()
     */
    protected final void doGetOutputVariables(List/* <PlanVariable> */outputVariables) throws LeSelectException {

        for (int i = 0; i < analyticVariables.length; i++) {
            outputVariables.add(analyticVariables[i]);
        }
        super.doGetOutputVariables(outputVariables);
    }

    /*
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#getUsedVariables()
     */
    public final List getUsedVariables() {
        // Keys first, then each function's inputs; a variable used in several places appears
        // several times.
        List theResult = new ArrayList();

        for (int i = 0; i < keys.length; i++) {
            theResult.add(keys[i]);
        }

        for (int i = 0; i < this.analyticVariables.length; i++) {
            theResult.addAll(analyticVariables[i].getVariables());
        }
        return theResult;
    }

    /**
     * Returns -1 for every requested order, one entry per element of orders.
     */
    protected int[] doCanProduceOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        // This node cannot produce any of the requested orders.
        int[] result = new int[orders.length];
        Arrays.fill(result, -1);
        return result;
    }

    protected PlanNode doPushOrder(PlanVariable[] keys, int[] orders) throws LeSelectException {
        // Because doCanProduceOrder refuses every order, pushing one here is an internal error.
        throw NewOptimizerExceptionHelper.internalError("Order cannot be pushed on Partition");
    }

    /**
     * Candidate keys or filters involving the analytic variables are not handled by the subnode.
     */
    public boolean hasKey(List candidateKey, List filters) throws LeSelectException {
        // getPossibleKey holds a cached answer: 1 and 0 are returned at once, and any other value
        // means it must still be computed.
        CandidateKey possibleCandidateKey = getPossibleKey(candidateKey, filters);
        int hasKey = possibleCandidateKey.hasKey();
        if (hasKey == 1) {
            return true;
        } else if (hasKey == 0) {
            return false;
        }
        PlanNode subnode = getSubnode();
        if (subnode == null) {
            throw NewOptimizerExceptionHelper.internalError("order on null children");
        }

        // A candidate key that contains an analytic result cannot be checked below this node, so
        // the answer is cached as 0.
        for (Iterator it = candidateKey.iterator(); it.hasNext();) {
            PlanVariable v = (PlanVariable) it.next();

            for (int i = 0; i < analyticVariables.length; i++) {
                if (analyticVariables[i].equals(v)) {
                    possibleCandidateKey.setHasKey(0);
                    return false;
                }
            }

        }

        // Filters that mention an analytic result are removed from the caller's own filters list
        // through the iterator; the remaining filters go to the subnode.
        for (Iterator it = filters.iterator(); it.hasNext();) {
            List vars = ((Disjunction) it.next()).getVariables();
            boolean contains = false;
            for (int i = 0; i < analyticVariables.length; i++) {
                if (vars.contains(analyticVariables[i])) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                it.remove();
            }
        }
        boolean subNodeHasKey = subnode.hasKey(candidateKey, filters);
        // Caches the subnode's answer as 1 or 0 so later calls return early.
        possibleCandidateKey.setHasKey((subNodeHasKey) ? 1 : 0);
        return subNodeHasKey;
    }

    public boolean returnsEmptyResult() throws LeSelectException {
        return false;
    }

    /**
     * Adds nothing to result for any variable.
     */
    public void getUnderlyingConstraints(PlanVariable var, List result) {
    }

    public List getProducedVariables() {
        List result = new ArrayList();
        // Guards against an unset analytic array, returning an empty list then.
        if (analyticVariables != null) {
            for (int i = 0; i < analyticVariables.length; i++) {
                result.add(analyticVariables[i]);
            }
        }
        return result;
    }

    public boolean removeDuplicates() {
        return false;
    }

    public boolean removeDuplicates(List/* <PlanVariable> */variables) {
        return false;
    }

    /**
     * Reported as true, so duplicate rows are treated as affecting this node's results.
     */
    public boolean isDuplicateSensitive() {
        return true;
    }

    public boolean isPSJNode() {

        return false;
    }

    public boolean canPushSelectionUnder() {
        return false;
    }

    /*
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#pushNullRejectedVars(java.util.List)
     */
    public PlanNode pushNullRejectedVars(List nullRejectedVars) throws LeSelectException {
        // The subnode gets a new empty list instead of nullRejectedVars, and the node it returns
        // replaces the current subnode.
        List newNullrejectedVars = new ArrayList();
        PlanNode newSubnode = getSubnode().pushNullRejectedVars(newNullrejectedVars);
        setSubnode(newSubnode);
        return this;
    }

    public void computeUsefulVariables(List inputVariables) {
        List list = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            list.add(keys[i]);
        }
        // Only the shared keys are passed to the subnode as useful; inputVariables is not read.
        getSubnode().computeUsefulVariables(list);
    }

    /*
     * @see com.torvevia.datafederator.server.engine.optimizer.PlanNode#attachStatistics()
     */
    public void attachStatistics() {
        // Attaches a TransparentStatisticsAnnotation built from this node through
        // addOrReplaceAnnotation.
        addOrReplaceAnnotation(new TransparentStatisticsAnnotation(this));
    }

}

/*
 * Plans a star semi join: the single subnode is the fact, and each SemiJoinImpl in semiJoins ties
 * one cached dimension (a CacheReferenceNodeImpl) to the fact through paired fact keys and
 * dimension cache-reference keys. The optimizer builds the list with addSemiJoin and
 * removeDimension, while doSetSubnode, doSetSubnodes and setFact keep every entry's fact pointing
 * at the current subnode. Output variables, cost, column info and constraints are all taken from
 * the fact, so the dimensions filter but add no columns. toQueryPlan combines the fact plan, the
 * dimension plans, key positions and the strategies from getStrategies into one executable
 * partial-distinct-and-semi-join plan.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

// Should we add a new Pipe node type ?
// What to do with statistics ? We may need a separate set of statistics
// per semi join and annotate each semi join node (Node -> candidates keys
// -> probability/factors and such)
public class StarSemiJoinNodeImpl extends PipeNodeImpl implements
        StarSemiJoinNode {

    /**
     * One entry per dimension; an entry's list position is also its index in every per-dimension
     * array that toQueryPlan passes to the query plan factory.
     */
    List<SemiJoinImpl> semiJoins = new ArrayList<SemiJoinImpl>();
    /**
     * Null until the first getStrategies call, which fills it once; later edits to semiJoins or to
     * the fact do not recompute it.
     */
    private SemiJoinStrategy[] strategies;

    public StarSemiJoinNodeImpl(final PlanTreeImpl aPlanTree)
            throws LeSelectException {
        super(aPlanTree);
    }

    /**
     * Answers -1 for each requested order whatever the keys; for three orders the result is {-1,
     * -1, -1}.
     */
    @Override
    protected int[] doCanProduceOrder(final PlanVariable[] keys,
            final int[] orders) throws LeSelectException {
        int[] result = new int[orders.length];
        Arrays.fill(result, -1);
        return result;

    }

    /**
     * Returns null for any keys and orders.
     */
    @Override
    protected PlanNode doPushOrder(final PlanVariable[] keys, final int[] orders)
            throws LeSelectException {
        return null;
    }

    @Override
    protected Vector doGetOutputVariables() throws LeSelectException {
        Vector theResult = new Vector();
        doGetOutputVariables(theResult);
        return theResult;
    }

    /**
     * Only the fact's variables are output; the dimensions contribute none.
     */
    @Override
    protected void doGetOutputVariables(final List outputVariables)
            throws LeSelectException {
        PlanNode fact = getSubnode();
        outputVariables.addAll(fact.getOutputVariables());
    }

    /**
     * Each semi join holds its own reference to the fact, so every entry is repointed whenever the
     * subnode changes.
     */
    @Override
    protected void doSetSubnode(final PlanNodeImpl newSubnode) {
        super.doSetSubnode(newSubnode);
        for (SemiJoinImpl sj : semiJoins) {
            sj.setFact(newSubnode);
        }
    }

    /**
     * Only the first element of the new subnodes is treated as the fact.
     */
    @Override
    protected void doSetSubnodes(final PlanNodeImpl[] newSubnodes)
            throws LeSelectException {
        super.doSetSubnodes(newSubnodes);
        for (SemiJoinImpl sj : semiJoins) {
            sj.setFact(newSubnodes[0]);
        }
    }

    /**
     * Collects the fact keys and then the dimension keys of every semi join in order of first
     * appearance, skipping any already present by equals; with key pairs (a, x) and (a, y) the
     * result is a, x, y.
     */
    @Override
    public final List<PlanVariable> getUsedVariables() {
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        for (SemiJoinImpl sj : semiJoins) {
            PlanVariable[] vars = sj.getFactKeys();
            for (PlanVariable var : vars) {
                if (!result.contains(var)) { result.add(var); }
            }
            PlanCacheReferenceVariable[] vars2 = sj.getDimKeys();
            for (PlanCacheReferenceVariable var : vars2) {
                if (!result.contains(var)) { result.add(var); }
            }
        }
        return result;
    }

    @Override
    public boolean returnsEmptyResult() throws LeSelectException {
        return false;
    }

    /**
     * Prints the indented fact, then each dimension followed by one "factKey = cacheReference"
     * line per key position; the inner loop runs over the fact keys, so each semi join needs at
     * least as many dimension keys.
     */
    @Override
    protected String toIndentedString(final String prefix) {
        PlanNodeImpl fact = doGetSubnode();
        StringBuffer sb = new StringBuffer();
        sb.append("SemiJoin");
        sb.append(getLocalization());
        sb.append("\n");
        sb.append(fact.toIndentedString(prefix + "    "));
        sb.append("\n");
        for (int i = 0; i < semiJoins.size(); i++) {
            SemiJoinImpl sj = semiJoins.get(i);
            sb.append(sj.getDimension().toIndentedString(prefix + "    "));
            PlanVariable[] factKeys = sj.getFactKeys();
            PlanCacheReferenceVariable[] dimKeys = sj.getDimKeys();
            for (int j = 0; j < sj.getFactKeys().length; j++) {
                sb.append("\n");
                sb.append(prefix + factKeys[j] + " = "
                        + dimKeys[j].getCacheReference());
            }
        }
        sb.append("\n");
        sb.append(prefix + "    {" + getVariablesToRetain() + "}");
        sb.append("\n");
        sb.append(prefix + ")");
        return sb.toString();
    }

    @Override
    public boolean consumeMemory() {
        return false;
    }

    /**
     * The tri-state answer lives on the candidate key returned by getPossibleKey; once it is 1 or
     * 0 the subnode is not asked again, otherwise the subnode's answer is recorded there as 1 or
     * 0.
     */
    @Override
    public boolean hasKey(final List candidateKey, final List filters)
            throws LeSelectException {
        PlanNode subnode = getSubnode();
        // Without a fact there is nothing to ask, so this is raised as an internal error rather
        // than answered with false.
        if (subnode == null) {
            TraceLog.M("[OPT]  msg:store node  on no children; ON" + this);
            throw NewOptimizerExceptionHelper
                    .internalError("store node  on no children");
        }
        CandidateKey possibleCandidateKey = getPossibleKey(candidateKey,
                filters);
        // 1: key known to exist, 0: known not to exist, otherwise unknown
        int hasKey = possibleCandidateKey.hasKey();
        if (hasKey == 1) { return true; }
        if (hasKey == 0) { return false; }
        boolean subNodeHasKey = subnode.hasKey(candidateKey, filters);
        possibleCandidateKey
                .setHasKey(subNodeHasKey ? 1 : 0);
        return subNodeHasKey;
    }

    /**
     * Builds four arrays indexed like semiJoins: the dimension plans, fact key positions in the
     * fact's output variables, dimension key positions in the cache node's output variables, and
     * each dimension's maximum cardinality. For example, fact output (a, b, c) with fact keys (c,
     * a) gives positions {2, 0}. The IN-list limit is read for the first dimension key of the
     * first semi join only, so at least one semi join with at least one key must exist when this
     * runs.
     */
    @Override
    protected QueryPlan toQueryPlan(final QueryPlanFactory theQPFactory,
            final boolean stillLocal) throws LeSelectException {
        // get the fact
        PlanNodeImpl fact = doGetSubnode();
        QueryPlan[] executableDims = new QueryPlan[semiJoins.size()];
        int[][] indexesInFact = new int[semiJoins.size()][];
        int[][] indexesInDim = new int[semiJoins.size()][];
        int[] maxDimensionCardinalities = new int[semiJoins.size()];
        QueryPlan factPlan = fact.toQueryPlan(theQPFactory);

        Vector<PlanVariable> factOutputVars = fact.getOutputVariables();
        for (int index = 0; index < semiJoins.size(); index++) {
            SemiJoinImpl semiJoin = semiJoins.get(index);
            CacheReferenceNodeImpl dim = semiJoin.getDimension();
            Vector cacheOutputVector = dim.getCacheNode().getOutputVariables();
            executableDims[index] = dim.toQueryPlan(theQPFactory);
            indexesInFact[index] = computeIndexes(factOutputVars, semiJoin.getFactKeys());
            indexesInDim[index] = new int[semiJoin.getDimKeys().length];
            for (int i = 0; i < semiJoin.getDimKeys().length; i++) {
                // dimVars contains Cache references variables
                // we must extract the real projected variables form the cache
                // Node
                PlanCacheReferenceVariable planCacheReferenceVariable = semiJoin
                        .getDimKeys()[i];

                // A dimension key only references a cache column, so its position is looked up by
                // the referenced variable in the cache node's output; a miss is an internal error
                // because the factory needs a real column index.
                PlanVariable cache = planCacheReferenceVariable
                        .getCacheReference();
                indexesInDim[index][i] = cacheOutputVector.indexOf(cache);
                if (indexesInDim[index][i] < 0) { throw NewOptimizerExceptionHelper
                        .internalError("reference variable of  dimension cache variable not Found "); }

            }
            maxDimensionCardinalities[index] = semiJoin.getMaxCardinality();
        }
        // Both limits come from the capabilities of the fact's source, checked with the plan
        // tree's comparison and sort collations.
        CapabilitiesChecker checker = new CapabilitiesChecker(getFact()
                .getLocalization().getWrapperCapabilities(),
                getPlanTree().getCompCollation(),
                getPlanTree().getSortCollation());
        int inPredicateMaxLength = checker
                .getInPredicateMaxLength(semiJoins.get(0).getDimKeys()[0]);
        int maxQueryCount = checker.getMaxSemiJoinFactQuery();
        // Positions of the variables to keep, passed as the factory's last argument.
        int[] variables = computeColumnsToRetain();
        return theQPFactory.genExecutablePartialDistinctAndSemiJoin(factPlan,
                executableDims, indexesInFact, indexesInDim,
                getPlanTree().getCompCollation(), getStrategies(),
                maxQueryCount, inPredicateMaxLength, maxDimensionCardinalities,
                variables);
    }

    /**
     * Maps each variable in vars to its position in the output vector, matched by equals through
     * Vector.indexOf; a variable absent from the vector is logged together with the whole vector
     * and raised as an internal error instead of being returned as -1.
     */
    private int[] computeIndexes(final Vector<PlanVariable> theBuildPlanOutputVector, final PlanVariable[] vars)
            throws LeSelectException {
        int[] res = new int[vars.length];
        for (int i = 0; i < vars.length; i++) {
            PlanVariable theKey = vars[i];
            // Build keys is a PlanVariable, search the same instance in
            // output vector
            int theIndice = theBuildPlanOutputVector.indexOf(theKey);
            if (theIndice < 0) {
                TraceLog.Error("THE KEY:" + theKey);
                TraceLog.Error("THE OUTPUT:" + theBuildPlanOutputVector);
                throw NewOptimizerExceptionHelper
                        .internalError("Left key not found in build plan output vector");
            }
            res[i] = theIndice;
        }
        return res;
    }

    /**
     * Attaches a TransparentStatisticsAnnotation built on this node; the cost below is likewise
     * taken straight from the fact.
     */
    @Override
    public void attachStatistics() throws LeSelectException {
        addOrReplaceAnnotation(new TransparentStatisticsAnnotation(this));
    }

    @Override
    public boolean canPushSelectionUnder() {
        return true;
    }

    @Override
    public CostInfo computeCost() throws LeSelectException {
        return getSubnode().computeCost();
    }

    @Override
    public void enrichEquiSet(final VariableQuotientSet equiSet) {
        getSubnode().enrichEquiSet(equiSet);
    }

    @Override
    public ColumnInfo getColumnInfo(final PlanVariable variable)
            throws LeSelectException {
        return getSubnode().getColumnInfo(variable);
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.STAR_SEMI_JOIN_NODE;
    }

    @Override
    public void getUnderlyingConstraints(final PlanVariable var, final List result)
            throws LeSelectException {
        getSubnode().getUnderlyingConstraints(var, result);
    }

    @Override
    public boolean isDuplicateSensitive() {
        return false;
    }

    /**
     * Unlike StoreNodeImpl, this node does not report itself as a PSJ node.
     */
    @Override
    public boolean isPSJNode() {
        return false;
    }

    @Override
    public PlanNode pushNullRejectedVars(final List nullRejectedVars)
            throws LeSelectException {
        return defaultPushNullRejectedVars(nullRejectedVars);
    }

    @Override
    public boolean removeDuplicates() {
        return false;
    }

    @Override
    public boolean removeDuplicates(final List variables) {
        return false;
    }

    /**
     * Returns the keys of the first semi join whose dimension equals dim, or null when none
     * matches; getFactKeys below does the same for the fact side.
     */
    @Override
    public PlanCacheReferenceVariable[] getDimensionKeys(final PlanNode dim) {
        for (SemiJoinImpl sj : semiJoins) {
            if (sj.getDimension().equals(dim)) { return sj.getDimKeys(); }
        }
        return null;
    }

    @Override
    public PlanVariable[] getFactKeys(final PlanNode dim) {
        for (SemiJoinImpl sj : semiJoins) {
            if (sj.getDimension().equals(dim)) { return sj.getFactKeys(); }
        }
        return null;
    }

    /**
     * Dimensions come back in semiJoins order, the same order used for the plan arrays in
     * toQueryPlan.
     */
    @Override
    public PlanNode[] getDimensions() {
        PlanNode[] dims = new PlanNode[semiJoins.size()];
        for (int i = 0; i < dims.length; i++) {
            dims[i] = semiJoins.get(i).getDimension();
        }
        return dims;
    }

    @Override
    public PlanNode getFact() {
        return getSubnode();
    }

    /**
     * Pairs factVars.get(i) with dimVars.get(i), so dimVars must be at least as long as factVars
     * and any extra dimension variables are ignored. The new entry takes the current subnode as
     * its fact; the subnode setters above repoint it later.
     */
    @Override
    public void addSemiJoin(final CacheReferenceNodeImpl dimension,
            final List<PlanVariable> factVars,
            final List<PlanCacheReferenceVariable> dimVars, final int maxCardinality) {
        SemiJoinImpl sj = new SemiJoinImpl();
        sj.setDim(dimension);
        sj.setFact(doGetSubnode());
        sj.setMaxCardinality(maxCardinality);
        semiJoins.add(sj);
        for (int i = 0; i < factVars.size(); i++) {
            sj.addKeys(factVars.get(i), dimVars.get(i));
        }
    }

    /**
     * Matching entries are gathered first and removed afterwards, because removing inside the
     * for-each loop would throw ConcurrentModificationException; every entry with an equal
     * dimension is removed, not just the first.
     */
    @Override
    public void removeDimension(final PlanNode dim) {
        List<SemiJoinImpl> toRemove = new ArrayList<SemiJoinImpl>();
        for (SemiJoinImpl sj : semiJoins) {
            if (sj.getDimension().equals(dim)) {
                toRemove.add(sj);
            }
        }
        semiJoins.removeAll(toRemove);
    }

    /**
     * The cast requires fact to be a PlanNodeImpl.
     */
    @Override
    public void setFact(final PlanNode fact) throws LeSelectException {
        setSubnode(fact);
        for (SemiJoinImpl sj : semiJoins) {
            sj.setFact((PlanNodeImpl) fact);
        }
    }

    /**
     * Returns the live list, so changes made by the caller change this node's semi joins.
     */
    public List<SemiJoinImpl> getSemiJoinList() {
        return semiJoins;
    }

    /**
     * The result keeps the order of the supported list: supported (MULTI_VALUE_BINDING,
     * TEMP_TABLE, MONO_VALUE_BINDING) and preferred (MONO_VALUE_BINDING, MULTI_VALUE_BINDING) give
     * MULTI_VALUE_BINDING, MONO_VALUE_BINDING. An empty intersection is cached as an empty array,
     * not null.
     */
    @Override
    public SemiJoinStrategy[] getStrategies() throws LeSelectException {
        if (strategies == null) {
            // Get the supported strategies
            List<SemiJoinStrategy> supportedStrategies = getSupportedSemijoinStrategies();

            // Get the preferred strategies
            CapabilitiesChecker checker = new CapabilitiesChecker(getFact()
                    .getLocalization().getWrapperCapabilities(),
                    getPlanTree().getCompCollation(),
                    getPlanTree().getSortCollation());
            List<SemiJoinStrategy> preferredStrategies = checker.getPreferredStrategies();

            // keep the common strategies
            supportedStrategies.retainAll(preferredStrategies);
            strategies = new SemiJoinStrategy[supportedStrategies.size()];
            supportedStrategies.toArray(strategies);
        }
        return strategies;
    }

    /**
     * A strategy is offered only when every fact key of every semi join passes that strategy's
     * capability test; each labelled break ends its scan at the first failing key. With no semi
     * joins all three are offered, in the order multi-value binding, temp table, mono-value
     * binding.
     */
    private List<SemiJoinStrategy> getSupportedSemijoinStrategiesForJDBC()
            throws LeSelectException {
        List<SemiJoinStrategy> strategyList = new ArrayList<SemiJoinStrategy>(3);

        // Test Multi value strategy
        CapabilitiesChecker checker = new CapabilitiesChecker(getFact()
                .getLocalization().getWrapperCapabilities(),
                getPlanTree().getCompCollation(),
                getPlanTree().getSortCollation());
        boolean supportMultiValueBinding = true;
        multiValueCheck: for (SemiJoinImpl semijoin : semiJoins) {
            PlanVariable[] factKeys = semijoin.getFactKeys();
            for (PlanVariable var : factKeys) {
                // An IN-list maximum length of zero for any key rules out multi-value binding.
                if (checker.getInPredicateMaxLength(var) == 0) {
                    supportMultiValueBinding = false;
                    break multiValueCheck;
                }
            }
        }
        if (supportMultiValueBinding) {
            strategyList.add(SemiJoinStrategy.MULTI_VALUE_BINDING);
        }

        // Test temp table
        boolean supportTempTable = true;
        tempTableCheck: for (SemiJoinImpl semijoin : semiJoins) {
            PlanVariable[] factKeys = semijoin.getFactKeys();
            for (PlanVariable var : factKeys) {
                if (!checker.canDoTempTableSemiJoin(var)) {
                    supportTempTable = false;
                    break tempTableCheck;
                }
            }
        }
        if (supportTempTable) {
            strategyList.add(SemiJoinStrategy.TEMP_TABLE);
        }

        boolean supportMonoValueBinding = true;
        monoValueCheck: for (SemiJoinImpl semijoin : semiJoins) {
            PlanVariable[] factKeys = semijoin.getFactKeys();
            for (PlanVariable var : factKeys) {
                if (!checker.canDoEqualityPredicate(var)) {
                    supportMonoValueBinding = false;
                    break monoValueCheck;
                }
            }
        }
        if (supportMonoValueBinding) {
            strategyList.add(SemiJoinStrategy.MONO_VALUE_BINDING);
        }

        return strategyList;
    }

    private List<SemiJoinStrategy> getSupportedSemijoinStrategiesForNWBI()
            throws LeSelectException {
        // modifiable copy, the caller filters it with retainAll
        return new ArrayList<SemiJoinStrategy>(Arrays
                .asList(new SemiJoinStrategy[] { SemiJoinStrategy.MULTI_VALUE_BINDING }));
    }

    /**
     * XML sources get no strategy, so getStrategies yields an empty array for them.
     */
    private List<SemiJoinStrategy> getSupportedSemijoinStrategiesForXML()
            throws LeSelectException {
        return new ArrayList<SemiJoinStrategy>(0);
    }

    /**
     * The first matching kind of the fact's localization decides; a source that is none of the
     * three gets an empty list.
     */
    private List<SemiJoinStrategy> getSupportedSemijoinStrategies()
            throws LeSelectException {
        if (getFact().getLocalization().isRelational()) {
            return getSupportedSemijoinStrategiesForJDBC();
        } else if (getFact().getLocalization().isNWBI()) {
            return getSupportedSemijoinStrategiesForNWBI();
        } else if (getFact().getLocalization().isXML()) {
            return getSupportedSemijoinStrategiesForXML();
        } else {
            return new ArrayList<SemiJoinStrategy>(0);
        }
    }
}

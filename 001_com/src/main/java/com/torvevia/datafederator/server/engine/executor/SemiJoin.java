package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.engine.executor.semijoin.BindingParameter;
import com.torvevia.datafederator.server.engine.executor.semijoin.BindingParameterManager;
import com.torvevia.datafederator.server.engine.executor.semijoin.EmptyResultStrategy;
import com.torvevia.datafederator.server.engine.executor.semijoin.ExecutionStrategy;
import com.torvevia.datafederator.server.engine.executor.semijoin.MonoValueBindAccessStrategy;
import com.torvevia.datafederator.server.engine.executor.semijoin.MultiValueBindAccessStrategy;
import com.torvevia.datafederator.server.engine.executor.semijoin.SkipStrategy;
import com.torvevia.datafederator.server.engine.executor.semijoin.TemporaryTableStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.List;

/**
 * A SemiJoin is a node that joins a fact with dimensions, choosing at <b>execution</b> time, from the dimension
 * cardinalities, how the dimension values are passed to the fact side.
 * <p>
 * It is not a join node but it acts as one relatively to the execution tree ...
 */
public class SemiJoin extends ExecutableNode {

    /**
     * The current state
     */
    private enum State {
        START, NEXT, END, CLOSED
    }

    /**
     * Factory to create plan
     */
    private QueryPlanFactory queryPlanFactory;

    /**
     * fact side and dimension join key indexes
     */
    private int[][] factJoinKeyIndexes, dimensionJoinKeyIndexes;

    /**
     * index of the distinct values in the fact subquery of the semi-join
     */
    private int[] bindingVariableIndexes;

    /**
     * type of values to bind, one per binding variable
     */
    private int[] bindingValueTypes;

    /**
     * The fact side, direct access to the fact subtree
     */
    private AbstractSubmit fact;

    /**
     * The dimension inputs.
     */
    private BlockingNode[] dimensions;

    /**
     * The variables holding exposed values of the fact.
     */
    private ValueHolder[] factSideInputVariables;

    /*
     * Strategy
     */
    private ExecutionStrategy strategy;

    /**
     * Manager of binding parameters
     */
    private BindingParameterManager bindingParameterManager;

    /**
     * List of supported strategies, in order of preference
     */
    private List<SemiJoinStrategy> supportedStrategies;

    /**
     * Maximum number of queries allowed for the binding strategies
     */
    private int maxQueryCount;

    /**
     * Maximum of values to bind for each executed query.
     */
    private int maxValuePerBinding;

    /**
     * Current state
     */
    private State state;

    /**
     * Constructor
     * 
     * @param queryPlanFactory
     *            : factory to create plans
     * @param queryContext
     *            : query context
     * @param fact
     *            : fact side of this join
     * @param dimensions
     *            : dimension side of this join.
     * @param factJoinKeyIndexes
     *            : The indexes of the join keys for fact output variables.
     * @param dimensionJoinKeyIndexes
     *            : The indexes of the join keys for dimension output variables.
     * @param collation
     *            : unused
     * @param columnsToRetain
     *            : The index of the columns to retain
     * @throws LeSelectException
     */
    public SemiJoin(QueryPlanFactory queryPlanFactory, int id, ServerQueryContext queryContext, Submit fact,
            BlockingNode[] dimensions, int[][] factJoinKeyIndexes, int[][] dimensionJoinKeyIndexes, Collation collation,
            int[] columnsToRetain, SemiJoinStrategy[] strategies, int maxQueryCount, int maxValuePerBinding)
            throws LeSelectException {
        super(id, queryContext);

        this.queryPlanFactory = queryPlanFactory;
        this.factJoinKeyIndexes = factJoinKeyIndexes;
        this.dimensionJoinKeyIndexes = dimensionJoinKeyIndexes;
        this.fact = fact;
        this.dimensions = dimensions;
        supportedStrategies = Arrays.asList(strategies);
        this.maxQueryCount = maxQueryCount;
        this.maxValuePerBinding = maxValuePerBinding;

        // The total number of binding columns across all dimensions. Each dimension contributes as
        // many columns as it has join keys.
        int bindingColumnCount = 0;
        for (int dim = 0; dim < dimensionJoinKeyIndexes.length; dim++) {
            bindingColumnCount += dimensionJoinKeyIndexes[dim].length;
        }

        bindingVariableIndexes = new int[bindingColumnCount];
        bindingValueTypes = new int[bindingColumnCount];

        int bindingIndex = 0;
        for (int i = 0; i < dimensions.length; i++) {
            // The binding columns are laid out dimension by dimension in fact join key order. Each
            // column's type is taken from the fact output at that index. This assumes that
            // factJoinKeyIndexes[i] and dimensionJoinKeyIndexes[i] have the same length.
            for (int j = 0; j < factJoinKeyIndexes[i].length; j++) {
                bindingVariableIndexes[bindingIndex] = factJoinKeyIndexes[i][j];
                bindingValueTypes[bindingIndex] = fact.getOutputTypes()[bindingVariableIndexes[bindingIndex]];
                bindingIndex++;
            }
        }

        setInputNodes();
        setOutputVariables(this.fact.getOutputVariables(), columnsToRetain);

        // add placeholder of semi-join stategy
        getQueryContext().getQueryInfo().addSemiJoinStrategy(fact.getId(), "NOT_INITIALIZED");

        // init state
        state = State.START;

        // Inform the fact that it should not close automatically
        fact.setAutomaticClose(false);
    }

    /**
     * Compute the node's input nodes.
     */
    private void setInputNodes() {
        // The dimensions come first and the fact is always the last input. createPreparedSubmit()
        // relies on this order.
        Node[] inputNodes = new Node[dimensions.length + 1];
        for (int i = 0; i < inputNodes.length - 1; i++) {
            inputNodes[i] = dimensions[i];
        }
        inputNodes[inputNodes.length - 1] = fact;
        setInputNodes(inputNodes);
    }

    /**
     * Keeps only the qualified dimensions and updates the data depending on them
     */
    private void update(boolean[] qualification) throws LeSelectException {
        // count qualified dimensions
        int count = qualification.length;
        for (int i = 0; i < qualification.length; i++) {
            if (!qualification[i]) {
                count--;
            }
        }
        if (count == qualification.length) {
            // no change
            return;
        } else {
            // update dimensions
            BlockingNode[] newDimensions = new BlockingNode[count];
            for (int i = 0, j = 0; i < qualification.length; i++) {
                if (qualification[i]) {
                    newDimensions[j++] = dimensions[i];
                }
            }
            dimensions = newDimensions;
            // The input nodes are rebuilt because the dimensions array was replaced.
            setInputNodes();

            // update factJoinKeyIndexes
            int[][] newFactJoinKeyIndexes = new int[count][];
            for (int i = 0, j = 0; i < qualification.length; i++) {
                if (qualification[i]) {
                    newFactJoinKeyIndexes[j++] = factJoinKeyIndexes[i];
                }
            }
            factJoinKeyIndexes = newFactJoinKeyIndexes;

            // update dimensioneJoinKeyIndexes
            int[][] newDimensionJoinKeyIndexes = new int[count][];
            for (int i = 0, j = 0; i < qualification.length; i++) {
                if (qualification[i]) {
                    newDimensionJoinKeyIndexes[j++] = dimensionJoinKeyIndexes[i];
                }
            }
            dimensionJoinKeyIndexes = newDimensionJoinKeyIndexes;

            // update bindingVariableINdexes and bindingValueTypes
            int bindingColumnCount = 0;
            for (int dim = 0; dim < dimensionJoinKeyIndexes.length; dim++) {
                bindingColumnCount += dimensionJoinKeyIndexes[dim].length;
            }

            bindingVariableIndexes = new int[bindingColumnCount];
            bindingValueTypes = new int[bindingColumnCount];

            int bindingIndex = 0;
            for (int i = 0; i < dimensions.length; i++) {
                for (int j = 0; j < factJoinKeyIndexes[i].length; j++) {
                    bindingVariableIndexes[bindingIndex] = factJoinKeyIndexes[i][j];
                    bindingValueTypes[bindingIndex] = fact.getOutputTypes()[bindingVariableIndexes[bindingIndex]];
                    bindingIndex++;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#setOutputVariables(com.torvevia.datafederator
     * .server.engine.executor.holders.ValueHolder[], int[])
     */
    @Override
    public void setOutputVariables(ValueHolder[] inputVars, int[] columnsToRetain) throws LeSelectException {
        // Create input variables
        factSideInputVariables = new ValueHolder[inputVars.length];

        for (int i = 0; i < factSideInputVariables.length; i++) {
            factSideInputVariables[i] = inputVars[i].createHolder();
        }

        // Call super method to get output variable setup
        super.setOutputVariables(factSideInputVariables, columnsToRetain);
    }

    /**
     * Initialize depending on strategy.
     */
    private void init() throws LeSelectException {
        // Dimensions kept for the semi-join
        boolean[] qualification = new boolean[dimensions.length];

        // Execute the dimensions to know their cardinality
        for (int i = 0; i < dimensions.length; i++) {
            dimensions[i].execute();

            // A cardinality of 0 means the dimension is empty, so the whole semi-join result is
            // empty. Every dimension is closed and the loop stops, which leaves later dimensions
            // unexecuted and unqualified. That is harmless because update() is skipped once a
            // strategy is set.
            if (dimensions[i].getCardinality() == 0L) {
                // Empty dimension: the result is empty
                fact.getSubmitContext().setStrategy(SemiJoinStrategy.EMPTY_RESULT);
                strategy = createStrategy(SemiJoinStrategy.EMPTY_RESULT);
                getQueryContext().getQueryInfo().addSemiJoinStrategy(fact.getId(),
                        SemiJoinStrategy.EMPTY_RESULT.name());
                for (int j = 0; j < dimensions.length; j++) {
                    dimensions[j].close();
                }
                break;
            } else if (dimensions[i].getCardinality() == -1L) {
                // Overflowing dimension: it is left out of the semi-join
                qualification[i] = false;
                dimensions[i].close();
            } else {
                qualification[i] = true;
            }
        }

        // The strategy is still null here only when no dimension was empty.
        if (strategy == null) {
            // keep only the qualified dimensions
            update(qualification);
            // chose one from supportedStrategies
            strategy = createStrategy(chooseStrategy());
            getQueryContext().getQueryInfo().addSemiJoinStrategy(fact.getId(), strategy.getType().name());
            fact.getSubmitContext().setStrategy(strategy.getType());
        }

        // set number of values per binding based on the selected strategy
        int nbValuePerBinding;
        switch (strategy.getType()) {
        case MONO_VALUE_BINDING:
            nbValuePerBinding = 1;
            break;
        case MULTI_VALUE_BINDING:
            nbValuePerBinding = maxValuePerBinding;
            break;
        case TEMP_TABLE:
            nbValuePerBinding = Integer.MAX_VALUE;
            break;
        case SKIP_SEMIJOIN:
            nbValuePerBinding = 0;
            break;
        case EMPTY_RESULT:
            nbValuePerBinding = 0;
            break;
        default:
            nbValuePerBinding = Integer.MAX_VALUE;
            break;
        }

        // create binding parameter manager
        bindingParameterManager = new BindingParameterManager(dimensions, dimensionJoinKeyIndexes, nbValuePerBinding);
        // open execution strategy
        strategy.open();
    }

    @Override
    protected void cancelInternal() {
        // Cancels any dimensions still held and, once created, the strategy. The strategy is null
        // before init().
        for (BlockingNode dim : dimensions) {
            dim.cancel();
        }
        if (strategy != null) {
            strategy.cancel();
        }
    }

    @Override
    protected void closeInternal() {
        for (BlockingNode dim : dimensions) {
            dim.close();
        }

        if (strategy != null) {
            strategy.close();
        }

        // Closing the fact has to be done here because automatic close was turned off in the
        // constructor.
        fact.close();
        state = State.CLOSED;
    }

    @Override
    protected boolean nextInternal() throws LeSelectException {
        boolean resultIsReady = false;

        boolean hasMoreParameter = true;
        // State machine. START runs init() and the first binding, then falls through into NEXT so
        // the first row is read in the same call. NEXT keeps executing further bindings until a
        // row comes out or the parameters run out. END only returns false.
        switch (state) {
        case START:
            init();

            // Execute the strategy
            hasMoreParameter = executeStrategy();
            state = State.NEXT;

            //$FALL-THROUGH$
        case NEXT:
            resultIsReady = strategy.next(factSideInputVariables);

            // A binding may return no rows, so the loop moves on to the next binding parameter
            // instead of ending the iteration.
            while (!resultIsReady) {
                // execute the strategy with the next parameter;
                // when there is none left, our state will be END
                if (hasMoreParameter) {
                    hasMoreParameter = executeStrategy();
                    if (!hasMoreParameter) {
                        // Once the parameters are exhausted, the node closes itself so the
                        // strategy, the dimensions and the fact are released right away, without
                        // waiting for the consumer.
                        state = State.END;
                        close();
                    } else {
                        resultIsReady = strategy.next(factSideInputVariables);
                    }
                } else {
                    break;
                }
            }

            break;
        case END:
            resultIsReady = false;
            break;
        default:
            break;
        }

        return resultIsReady;
    }

    /**
     * Execute strategy
     */
    private boolean executeStrategy() throws LeSelectException {

        BindingParameter parameter = bindingParameterManager.getBindingParameter();

        // A null parameter means the binding parameter manager has no more values to bind.
        if (parameter == null) {
            return false;
        } else {
            strategy.execute(parameter);
            return true;
        }
    }

    @Override
    protected void openInternal() throws LeSelectException {
        for (int i = 0; i < dimensions.length; i++) {
            dimensions[i].open();
        }
    }

    @Override
    protected void queueInternal() throws LeSelectException {
        for (BlockingNode dimension : dimensions) {
            dimension.queue();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#doesConsumeMemory()
     */
    @Override
    protected boolean doesConsumeMemory() {
        // This node is memory-consuming if the fact or any remaining dimension is.
        if (fact.doesConsumeMemory()) {
            return true;
        }

        for (ExecutableNode dim : dimensions) {
            if (dim.doesConsumeMemory()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getNodeType() {
        return NodeType.PARTIAL_SEMI_JOIN;
    }

    /**
     * getExecutionStrategy
     *
     * 
     * @return the execution strategy
     */
    public ExecutionStrategy getExecutionStrategy() {
        return strategy;
    }



    /**
     * toIndentedString
     *
     * @param outBuffer
     * @param indentation
     * @param withIndent
     * @param resolveVariableNames
     */
    @Override
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean withIndent,
            boolean resolveVariableNames) {
        // The node is printed under the name "PartialSemiJoin".
        toIndentedString(outBuffer, indentation, withIndent, "PartialSemiJoin", resolveVariableNames);
    }

    /**
     * toIndentedString
     *
     * @param outBuffer
     * @param indentation
     * @param withIndent
     * @param name
     * @param resolveVariableNames
     */
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean withIndent, String name,
            boolean resolveVariableNames) {
        // Setup the next indentation level
        int newIndentation = indentation + 2;
        StringBuffer indentStr1 = new StringBuffer();
        if (withIndent) {
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr1.append(" ");
            }
        }

        StringBuffer indentStr = new StringBuffer();
        if (withIndent) {
            indentStr.append("\n");
            indentStr.append(indentStr1);
        }

        String commaStr;

        if (withIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }

        // output node name
        outBuffer.append(getOptreeName(name, resolveVariableNames));
        outBuffer.append("(");

        // indented fact
        outBuffer.append(indentStr);
        fact.toIndentedString(outBuffer, newIndentation, false, resolveVariableNames);

        // indented dimension and indentation
        outBuffer.append(commaStr);
        outBuffer.append("{");
        outBuffer.append(indentStr);

        for (int i = 0; i < dimensions.length; i++) {
            if (i > 0) {
                outBuffer.append(commaStr);
            }
            outBuffer.append("  (");
            dimensions[i].toIndentedString(outBuffer, newIndentation + 2, false, resolveVariableNames);
            outBuffer.append(", {");
            // Each join condition is printed as r0.c<fact index> = r1.c<dimension index>, joined
            // with AND.
            for (int j = 0; j < factJoinKeyIndexes[i].length; j++) {
                if (j > 0) {
                    outBuffer.append(" AND ");
                }
                outBuffer.append("r0.c" + factJoinKeyIndexes[i][j]);
                outBuffer.append(" = ");
                outBuffer.append("r1.c" + dimensionJoinKeyIndexes[i][j]);
            }
            outBuffer.append("}");
            outBuffer.append(")");
        }
        outBuffer.append(indentStr);
        outBuffer.append("}");
        outBuffer.append(indentStr);
        // dump supported strategies
        outBuffer.append(", {");
        for (int i = 0; i < supportedStrategies.size(); i++) {
            if (i > 0) {
                outBuffer.append(", ");
            }
            outBuffer.append(supportedStrategies.get(i).toString());
        }
        outBuffer.append("}");

        outBuffer.append(", " + maxQueryCount);
        outBuffer.append(", " + maxValuePerBinding);

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#toDotString(java.lang.StringBuffer, int)
     */
    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        sb.append("no longer supported.");
        return 0;
    }

    /**
     * getDimensionCount
     *
     * @return
     */
    public int getDimensionCount() {
        return dimensions.length;
    }

    /**
     * getDimension
     *
     * @param index
     * @return
     */
    public BlockingNode getDimension(int index) {
        return dimensions[index];
    }

    public int getBindingVariableCount() {
        return bindingVariableIndexes.length;
    }

    public int getBindingVariableCount(int dimensionIndex) {
        return dimensionJoinKeyIndexes[dimensionIndex].length;
    }

    /**
     * getBindingVariableIndex
     *
     * @param index
     * @return
     */
    public int getBindingVariableIndex(int index) {
        return bindingVariableIndexes[index];
    }

    /**
     * getBindingVariableIndexes
     *
     * @return
     */
    public int[] getBindingVariableIndexes() {
        return bindingVariableIndexes;
    }

    /**
     * getDimensionJoinKeyIndex
     *
     * @param dimensionIndex
     * @return
     */
    public int[] getDimensionJoinKeyIndex(int dimensionIndex) {
        return dimensionJoinKeyIndexes[dimensionIndex];
    }

    public int[] getFactJoinKeyIndex(int dimensionIndex) {
        return factJoinKeyIndexes[dimensionIndex];
    }

    /**
     * getQueryPlanFactory
     *
     * @return the factory fir this semij-join plan generation
     */
    public QueryPlanFactory getQueryPlanFactory() {
        return queryPlanFactory;
    }

    public int[] getBindingValueTypes() {
        return bindingValueTypes;
    }

    /**
     * Create a preparedSubmit
     *
     * @throws LeSelectException 
     */
    private void createPreparedSubmit() throws LeSelectException {
        // Binding strategies run the fact as a parameterized query. The fact is replaced by a
        // PreparedSubmit built from the same source, input node and retained columns. The input
        // node slot is kept in step, since the fact is always the last input. The cast assumes the
        // current fact is a Submit.
        fact = new PreparedSubmit(fact.getId(), queryContext, ((Submit) fact).getSource(),
                (SubmitableNode) fact.getInputNode(0), fact.getColumnsToRetain());
        getInputNodes()[getInputNodes().length - 1] = fact;
    }

    /**
     * Create the execution strategy of the given type
     * 
     * @param choice
     *            strategy type
     * @return execution strategy
     * @throws LeSelectException 
     */
    public ExecutionStrategy createStrategy(SemiJoinStrategy choice) throws LeSelectException {
        ExecutionStrategy strategy = null;
        switch (choice) {
        // Each binding strategy is constructed after the fact has been swapped, so the strategy
        // sees the prepared fact.
        case MONO_VALUE_BINDING:
            createPreparedSubmit();
            strategy = new MonoValueBindAccessStrategy(this);
            break;
        case MULTI_VALUE_BINDING:
            createPreparedSubmit();
            strategy = new MultiValueBindAccessStrategy(this);
            break;
        case TEMP_TABLE:
            strategy = new TemporaryTableStrategy(this);
            break;
        case SKIP_SEMIJOIN:
            strategy = new SkipStrategy(this);
            break;
        case EMPTY_RESULT:
            strategy = new EmptyResultStrategy(this);
            break;
        // An unknown choice returns null.
        default:
            break;
        }

        return strategy;
    }

    /**
     * Choose a strategy from the dimension cardinalities and the supported strategies
     */
    private SemiJoinStrategy chooseStrategy() throws LeSelectException {
        // Check for overflow
        if (dimensions.length == 0) {
            TraceLog.S("SKIP: all dimensions overflow");
            return SemiJoinStrategy.SKIP_SEMIJOIN;
        }

        // Check for empty cardinality : if one of the dimension is empty
        // then we would have gotten an empty result !
        for (int i = 0; i < dimensions.length; i++) {
            if (dimensions[i].getCardinality() == 0L) {
                TraceLog.S("EMPTY: empty dimension");
                return SemiJoinStrategy.EMPTY_RESULT;
            }
        }

        // Check mono-value binding : if all dimension cardinalities are equal to
        // one,
        // we could certainly perform a simple submit
        if (supportedStrategies.contains(SemiJoinStrategy.MONO_VALUE_BINDING)) {
            boolean isMono = true;
            for (int i = 0; i < dimensions.length; i++) {
                if (dimensions[i].getCardinality() != 1) {
                    isMono = false;
                    break;
                }
            }
            if (isMono) {
                TraceLog.S("MONO: single row dimension");
                return SemiJoinStrategy.MONO_VALUE_BINDING;
            }
        }

        // Check for other strategies in result order preference
        WrapperSession session = queryContext.getQuerySession().getWrapperSession(fact.getWrapperReference());

        for (int s = 0; s < supportedStrategies.size(); s++) {
            switch (supportedStrategies.get(s)) {
            case MONO_VALUE_BINDING:
                // With one dimension, one query is issued per dimension row, so the row count is
                // compared directly with maxQueryCount.
                if (dimensions.length == 1) {
                    if (dimensions[0].getCardinality() <= maxQueryCount) {
                        TraceLog.S("Choose parameterized-query Strategy");
                        return SemiJoinStrategy.MONO_VALUE_BINDING;
                    } else {
                        TraceLog.S("Number of queries exceeds max query count, mono-value binding not generated.");
                    }
                } else {
                    if (isQueryCountUnderLimit(1)) {
                        TraceLog.S("Choose mono-value binding Strategy");
                        return SemiJoinStrategy.MONO_VALUE_BINDING;
                    } else {
                        TraceLog
                                .S("Number of queries exceeds max query count, mono-value binding Strategy not generated.");
                    }
                }
                break;
            case MULTI_VALUE_BINDING:
                if (isQueryCountUnderLimit(maxValuePerBinding)) {
                    TraceLog.S("Choose in-query Strategy");
                    return SemiJoinStrategy.MULTI_VALUE_BINDING;
                } else {
                    TraceLog.S("Number of queries exceeds max query count, multi-value binding not generated.");
                }
                break;
            case TEMP_TABLE:
                // check all cardinalities bounds
                int minTempTable = getMinTempTableCardinality(session);
                int maxTempTable = getMaxTempTableCardinality(session);
                boolean cardinalityIsOK = true;
                for (int d = 0; d < dimensions.length; d++) {
                    long cardinality = dimensions[d].getCardinality();
                    if (cardinality < minTempTable) {
                        TraceLog.S("Dimension cardinality exceeds lower limit, temp table not generated.");
                        cardinalityIsOK = false;
                        break;
                    }
                    if (cardinality > maxTempTable) {
                        TraceLog.S("Dimension cardinality exceeds upper limit, temp table not generated.");
                        cardinalityIsOK = false;
                        break;
                    }
                }
                if (cardinalityIsOK) {
                    TraceLog.S("Choose temp table Strategy");
                    return SemiJoinStrategy.TEMP_TABLE;
                }
                break;
            default:
                assert false;
                break;
            }
        }

        // Falls back to skipping the semi-join when no supported strategy fits its limits. The
        // fact then runs without restriction from the dimensions.
        return SemiJoinStrategy.SKIP_SEMIJOIN;
    }

    /**
     * Calculate the number of query required to build all the combinations of the dimension contents
     */
    private boolean isQueryCountUnderLimit(int maxValuePerBinding) {
        // Returns true when the number of queries needed to bind every combination of dimension
        // rows stays within maxQueryCount. The row count is the product of the dimension
        // cardinalities, and the query count is that product divided by the values per binding,
        // rounded up. For example, cardinalities 3 and 4 with 5 values per binding give 12 rows
        // and 3 queries. A zero divisor throws ArithmeticException, so the parameter must be
        // positive.
        boolean isQueryCountLegaOK = false;
        long cardinality = 1L;
        for (int d = 0; d < dimensions.length; d++) {
            cardinality *= dimensions[d].getCardinality();
        }
        // The query count is kept as a long, so a product above Integer.MAX_VALUE divided by a
        // small binding size is compared with maxQueryCount without wrapping.
        long queryCount = cardinality / maxValuePerBinding;
        if (cardinality % maxValuePerBinding > 0)
            queryCount++;

        if (queryCount <= maxQueryCount) {
            isQueryCountLegaOK = true;
        }

        return isQueryCountLegaOK;
    }

    /**
     * @return the min number of rows to use temporary table
     */
    private int getMinTempTableCardinality(WrapperSession session) throws LeSelectException {
        Integer value = null;
        
        try {
            value = session.getConnection().getMetaData().getSemiJoinTempTableMinCardinality();
            // A metadata value of 0 means no lower bound, so it becomes Integer.MIN_VALUE and any
            // cardinality passes. Unboxing a null value would throw NullPointerException.
            if (value == 0) {
                value = Integer.MIN_VALUE;
            }
        } catch (WrapperException e) {
            throw ExecutorExceptionHelper.reportedSQLException(e);
        }

        return value;
    }

    /**
     * @return the max number of rows allowed for using temporary table
     */
    private int getMaxTempTableCardinality(WrapperSession session) throws LeSelectException {
        Integer value = null;
        
        try {
            value = session.getConnection().getMetaData().getSemiJoinTempTableMaxCardinality();
            // A metadata value of 0 means no upper bound, so it becomes Integer.MAX_VALUE.
            if (value == 0) {
                value = Integer.MAX_VALUE;
            }
        } catch (WrapperException e) {
            throw ExecutorExceptionHelper.reportedSQLException(e);
        }

        return value;

    }

    public ExecutableNode getFactPlan() {
        return fact;
    }

    public PlanCursor getPlanCursor() {
        return queryContext.getPlanCursor();
    }

    @Override
    public int[] getOutputScales() throws LeSelectException {
        return retainColumns(fact.getOutputScales(), getColumnsToRetain());
    }

    @Override
    public int[] getOutputSizes() throws LeSelectException {
        return retainColumns(fact.getOutputSizes(), getColumnsToRetain());
    }
}

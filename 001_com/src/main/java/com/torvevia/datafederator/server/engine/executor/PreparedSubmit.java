/*
 * Runs a single input plan against one source connector, once for each set of binding values that
 * arrives from outside. The constructor builds one output holder per plan column, and a
 * configureBindingVariables overload then picks the strategy kept in delegateStatement.
 * PreparedStatement prepares the query once with positional parameters. InlinedStatement writes
 * the values into IN-node constant lists and sends a fresh query on each execute. The call order
 * is configure, then openInternal, then execute for each binding set, with nextInternal copying
 * rows of the current result set into the holders; closeInternal2 drops the strategy, so it must
 * be configured again before another open.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ExpressionFactory;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorPreparedStatement;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorStatement;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorTemporaryTable;
import com.torvevia.datafederator.server.engine.executor.expressions.ConstantNode;
import com.torvevia.datafederator.server.engine.executor.expressions.ExpressionFactoryImpl;
import com.torvevia.datafederator.server.engine.executor.expressions.InNode;
import com.torvevia.datafederator.server.engine.executor.expressions.ParameterNode;
import com.torvevia.datafederator.server.engine.executor.holders.BinaryHolder;
import com.torvevia.datafederator.server.engine.executor.holders.BlobHolder;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.engine.executor.semijoin.BindingParameter;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.server.monitoring.SchemaInfo;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.server.monitoring.TupleInfo;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of SubmitableNode interface that supports parameterized
 * statements.
 */
public class PreparedSubmit extends AbstractSubmit {

    /**
     * Executes the parameterized statement either through a connector prepared
     * statement or by inlining the parameter values as constants.
     */
    private PreparedSubmit.Statement delegateStatement;

    /**
     * Records where the node stands in its execute/fetch cycle; nextInternal checks for EXECUTE to
     * detect the first fetch after an execute.
     */
    protected enum State {
        INIT, OPEN, EXECUTE, NEXT, CLOSE
    };

    /**
     * Starts at INIT. execute sets it back to INIT when it replaces an open result set, then sets
     * EXECUTE; the first monitored nextInternal moves it to NEXT, and closeInternal2 sets CLOSE.
     */
    private PreparedSubmit.State state;

    /**
     * Result of the latest execute; null until the first execute, and closed and replaced by each
     * later one.
     */
    private ConnectorResultSet resultSet;

    /**
     * Holders filled by nextInternal, where position i receives result set column i.
     */
    private ValueHolder[] outVars;

    /**
     * The plan becomes the only input node, and delegateStatement stays null until one of the
     * configureBindingVariables overloads runs.
     */
    public PreparedSubmit(int id, ServerQueryContext queryContext, ServerSource wrapper,
            SubmitableNode plan, int[] columnsToRetain) throws LeSelectException {
        super(id, queryContext, wrapper, true);
        setAutomaticClose(false);

        // openInternal passes this field to the Schema it builds.
        this.queryContext = queryContext;
        setInputNodes(new Node[] { plan });

        // The holders are made for every plan column and then retained; the result set holds only
        // the retained columns, so they are read into the retained holders.
        setOutputVariables(createOutputVariables(plan), columnsToRetain);
        // Cached after setOutputVariables, so it reflects the retention applied there.
        outVars = getOutputVariables();
        state = PreparedSubmit.State.INIT;
    }

    /**
     * Each entry is a column position in the input node's output; the parameter types are read
     * from those columns. A second call replaces the earlier strategy.
     */
    public void configureBindingVariables(int[] bindingVariableIndex) throws LeSelectException {
        delegateStatement = new PreparedSubmit.PreparedStatement(this, bindingVariableIndex);
    }

    /**
     * Takes one InNode per binding variable, in binding order, with the types given directly; each
     * InNode gets a placeholder as soon as the strategy is built.
     */
    public void configureBindingVariables(InNode[] constantAttachPoint, int[] bindingVariableTypes)
            throws LeSelectException {
        delegateStatement = new PreparedSubmit.InlinedStatement(this, constantAttachPoint, bindingVariableTypes);
    }

    /**
     * Builds the parameter schema used for monitoring, with columns named by position; for
     * example, types {INTEGER, STRING} give "P0" as INTEGER and "P1" as STRING. An empty array
     * gives a schema with no columns.
     */
    private static SchemaInfo createSchemaInfo(int[] bindingVariableTypes) {
        int nbOfParameters = bindingVariableTypes.length;
        SchemaInfo bindingSchema = new SchemaInfo(nbOfParameters);
        for (int i = 0; i < nbOfParameters; i++) {
            bindingSchema.setColumn(i, "P" + i, bindingVariableTypes[i]);
        }
        return bindingSchema;
    }

    // return the set of output variables
    private ValueHolder[] createOutputVariables(SubmitableNode plan)
            throws LeSelectException {
        // create the output variables, one for every plan column
        ValueHolder[] outVars = new ValueHolder[plan.getOutputTypes().length];
        // Output types are read by position 0..n-1 from the plan. Codes 1 to 11 map to holders;
        // any other code is an internal error.
        for (int i = 0; i < outVars.length; i++) {
            int type = plan.getOutputType(i);
            switch (type) {
            case WrapperTypes.INTEGER:
                outVars[i] = new IntHolder();
                break;
            case WrapperTypes.BOOLEAN:
                outVars[i] = new BooleanHolder();
                break;
            case WrapperTypes.DOUBLE:
                outVars[i] = new DoubleHolder();
                break;
            case WrapperTypes.STRING:
                outVars[i] = new StringHolder();
                break;
            case WrapperTypes.BINARY:
                outVars[i] = new BinaryHolder();
                break;
            case WrapperTypes.TIMESTAMP:
                outVars[i] = new TimestampHolder();
                break;
            case WrapperTypes.TIME:
                outVars[i] = new TimeHolder();
                break;
            case WrapperTypes.DATE:
                outVars[i] = new DateHolder();
                break;
            case WrapperTypes.NULL:
                outVars[i] = new NullHolder();
                break;
            case WrapperTypes.DECIMAL:
                outVars[i] = new DecimalHolder();
                break;
            case WrapperTypes.BLOB:
                outVars[i] = new BlobHolder();
                break;
            default:
                // An unlisted type stops construction of the whole node, so every plan column
                // needs a holder type.
                throw new LeSelectInternalException("Internal error: unknown type " + type);
            }
        }
        return outVars;
    }

    /**
     * The output schema spans all output variables from index 0. delegateStatement must already be
     * configured here, or the call on it fails with a null reference.
     */
    protected void openInternal() throws LeSelectException {
        Schema schema = new Schema(getOutputVariables(), 0, getOutputVariables().length,
                getOutputSizes(), queryContext);
        getOperatorContext().setOutputSchema(schema);
        delegateStatement.open();
    }

    /**
     * Returns false without touching the holders before any execute. When the rows run out, the
     * holders keep the values of the last row read.
     */
    protected boolean nextInternal() throws LeSelectException {
        if (resultSet == null) {
            return false;
        }
        boolean next = resultSet.next();
        if (next) {
            for (int i = 0; i < outVars.length; i++) {
                outVars[i].readFrom(resultSet, i);
            }
        }
        // Only the first call after an execute, and only while monitoring is on, stops the
        // response timer and moves to NEXT. With monitoring off the state stays EXECUTE.
        if (state == PreparedSubmit.State.EXECUTE && getSubmitContext().isMonitoringEnabled()) {
            getSubmitExecutionContext().stopResponseTimer();
            state = PreparedSubmit.State.NEXT;
        }
        return next;
    }

    /**
     * Clearing delegateStatement makes a repeated close, or a later cancel, leave the connector
     * statement alone.
     */
    protected void closeInternal2() {
        if (delegateStatement != null) {
            delegateStatement.close();
            delegateStatement = null;
        }
        if (getExecutionContext() != null) {
            getExecutionContext().setClosed();
        }
        state = PreparedSubmit.State.CLOSE;
    }

    /**
     * Cancel is forwarded without changing state; after closeInternal2 it does nothing.
     */
    protected void cancelInternal2() {
        if (delegateStatement != null) {
            delegateStatement.cancel();
        }
    }

    /**
     * Renders name("wrapper", input, retained columns). With doIndent false the separator is ", ".
     * With doIndent true and indentation 4, indentStr is a newline plus 6 spaces, and the
     * separator is a comma followed by that string.
     */
    protected final void toIndentedString(StringBuffer outBuffer, int indentation,
            boolean doIndent, String name, boolean displayId) {
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr.append(" ");
            }
        }
        String commaStr;

        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        outBuffer.append(getOptreeName(name, displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        outBuffer.append("\"" + this.getWrapperReference().getName() + "\"");
        outBuffer.append(commaStr);
        // The input is rendered at the deeper indentation, so its nested lines sit under this
        // node's arguments.
        this.getInputNode().toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent,
            boolean displayId) {
        toIndentedString(outBuffer, indentation, doIndent, "submit", displayId);
    }

    /**
     * Appends nothing and reports 0 nodes.
     */
    protected int toDotString(StringBuffer sb, int nodeCount, String name) {
        return 0;
    }

    /**
     * Appends nothing to the dot output and reports 0 nodes.
     */
    public int toDotString(StringBuffer sb, int nodeCount) {
        return 0;
    }

    protected boolean doesConsumeMemory() {
        return false;
    }

    public int getNodeType() {
        return NodeType.PREPARED_SUBMIT;
    }

    /**
     * Each call binds a new parameter set. On the first call resultSet is null and no reset is
     * done. On later calls the previous result set is closed, the state goes back to INIT and a
     * fresh execution context is made, so each execution is monitored on its own.
     */
    public void execute(BindingParameter parameters) throws LeSelectException {
        // Abort current execution
        if (resultSet != null) {
            resultSet.close();

            resultSet = null;
            if (getSubmitContext().isMonitoringEnabled()) {
                getSubmitExecutionContext().setClosed();
            }
            state = PreparedSubmit.State.INIT;
            // Create a new execution context before each execution
            createExecutionContext();
        }
        if (getSubmitContext().isMonitoringEnabled()) {
            getSubmitExecutionContext().startSubmitting();
            getSubmitExecutionContext().startResponseTimer();
        }
        // The delegate turns the BindingParameter into the values it sends: one tuple per
        // dimension in PreparedStatement, every tuple in InlinedStatement.
        resultSet = delegateStatement.execute(parameters);
        state = PreparedSubmit.State.EXECUTE;
        if (getSubmitContext().isMonitoringEnabled()) {
            getSubmitExecutionContext().stopResponseTimer();
            getSubmitExecutionContext().startFetching();
        }
    }

    /**
     * The cast holds because the constructor and setInputNode only store SubmitableNode values in
     * slot 0.
     */
    public SubmitableNode getInputNode() {
        return (SubmitableNode) getInputNode(0);
    }

    /**
     * The arguments are ignored, and the query comes from the configured delegate; with no
     * delegate configured the call fails with a null reference.
     */
    public WrapperQueryGenerator generateWrapperQuery(int[] bindingVariableTypes,
            WrapperReference wrapperReference, WrapperQueryInfo wrapeprQueryInfo)
            throws LeSelectException {
        return delegateStatement.generateWrapperQuery();
    }

    /**
     * Replaces slot 0 of the input array that the constructor filled.
     */
    public void setInputNode(SubmitableNode submitable) {
        getInputNodes()[0] = submitable;
    }

    /**
     * Class interface to abstract prepared statement / inlined constants
     */
    abstract class Statement {
        /**
         * Called from openInternal; it records the query texts in the submit context.
         */
        abstract void open() throws LeSelectException;

        /**
         * Called once for each binding set; returns the connector rows that nextInternal reads.
         */
        abstract ConnectorResultSet execute(BindingParameter parameters)
                throws LeSelectException;

        abstract WrapperQueryGenerator generateWrapperQuery() throws LeSelectException;

        abstract void close();

        abstract void cancel();
    }

    /**
     * Class to execute parameterized statements through a connector prepared statement
     */
    class PreparedStatement extends PreparedSubmit.Statement {
        /**
         * Example: indexes {3, 0} give P0 the type of input column 3 and P1 the type of input
         * column 0. The resulting schema is registered with the submit context for monitoring.
         */
        PreparedStatement(PreparedSubmit preparedSubmit, int[] bindingVariableIndexes)
                throws LeSelectException {
            super();
            this.submit = preparedSubmit;
            this.bindingVariableIndexes = bindingVariableIndexes;
            bindingVariableTypes = new int[bindingVariableIndexes.length];
            // Types are read from the input node's output for each binding variable index.
            for (int i = 0; i < bindingVariableIndexes.length; i++) {
                bindingVariableTypes[i] = preparedSubmit.getInputNode().getOutputType(
                        bindingVariableIndexes[i]);
            }
            bindingSchema = createSchemaInfo(bindingVariableTypes);
            preparedSubmit.getSubmitContext().addParameterSchemas(bindingSchema);
        }

        /**
         * Prepares the statement on the connector once, from a query whose parameters are bound to
         * input columns. The op-tree text, output types and output sizes of the input node go
         * along with it. Later executes only supply values.
         */
        void open() throws LeSelectException {
            // Building Wrapper Query
            WrapperQueryGenerator wrapperQueryGenerator = generateWrapperQuery();
            // Building op-tree query
            StringBuffer opTree = new StringBuffer();
            submit.getInputNode().toOpTreeQuery(opTree);
            WrapperQuery wrapperQuery = new WrapperQueryImpl(wrapperQueryGenerator,
                    opTree.toString(), submit.getInputNode().getOutputTypes(), submit
                            .getInputNode().getOutputSizes());
            // Building WrapperQueryContext
            WrapperQueryContext wrapperQueryContext = new WrapperQueryContextImpl(submit
                    .getQueryContext().getQueryID(), null, submit.getQueryContext());
            // Creating prepared statement
            statement = submit.getConnector().prepareStatement(wrapperQuery, wrapperQueryContext);
            // Stores two renderings of the parameterized query: the one made with true as the
            // native query, and the one made with false as the DF query.
            submit
                    .getSubmitContext()
                    .setNativeQuery(
                            SubmitUtil.generateParameterizedWrapperQuery(true, bindingVariableTypes,
                                    submit.getQueryContext(), submit.getConnector(), submit));
            submit.getSubmitContext().setDFQuery(
                    SubmitUtil.generateParameterizedWrapperQuery(false, bindingVariableTypes,
                            submit.getQueryContext(), submit.getConnector(), submit));
        }

        /**
         * Nulling the field makes a second close a no-op.
         */
        void close() {
            if (statement != null) {
                statement.close();
                statement = null;
            }
        }

        void cancel() {
            if (statement != null) {
                statement.cancel();
            }
        }

        /**
         * Flattens the parameter dimension by dimension into one positional array. For example,
         * dimensions with 2 and 1 variables fill slots 0 and 1 from dimension 0 and slot 2 from
         * dimension 1. Slot i must match parameter position i set up by generateWrapperQuery, so
         * the total variable count has to equal the number of binding indexes.
         */
        ConnectorResultSet execute(BindingParameter reducedParameter) throws LeSelectException {
            ValueHolder[] bindingValues = new ValueHolder[bindingVariableIndexes.length];
            int valueIndex = 0;
            TupleInfo bindingTuple = new TupleInfo(bindingSchema);
            for (int dim = 0; dim < reducedParameter.getDimensionCount(); dim++) {
                reducedParameter.setCurrentDimension(dim);
                // next() is called once per dimension, so only one tuple per dimension is bound in
                // each execution.
                ValueHolder[] valuesInDimension = reducedParameter.next();
                for (int var = 0; var < reducedParameter.getVariableCount(dim); var++) {
                    bindingValues[valueIndex] = valuesInDimension[var];
                    // The monitoring tuple holds the string form of each value, at the same
                    // position as its binding.
                    bindingTuple.setValue(valueIndex, valuesInDimension[var].stringValue());
                    valueIndex++;
                }
            }
            WrapperQueryParameterSet parameters = new WrapperQueryParameterSetImpl(bindingValues);
            SubmitExecutionInfo submitExecutionContext = submit.getSubmitExecutionContext();
            // Log each value of the binding parameter
            if (submitExecutionContext.isMonitoringEnabled()) {
                submitExecutionContext.addBindingParameters(bindingTuple);
            }
            // The submit execution context is passed along so the connector can report against
            // this execution.
            return statement.execute(parameters, submitExecutionContext);
        }

        /**
         * Translates the input plan for this connector and simplifies it. Then, for each position
         * i, it binds query parameter i to input column bindingVariableIndexes[i] with its type.
         * Projection to the retained columns comes last, after the bindings that refer to input
         * column positions.
         */
        WrapperQueryGenerator generateWrapperQuery() throws LeSelectException {
            // Building TranslationContext
            TranslationContext translationContext = new TranslationContextImpl(submit
                    .getQueryContext());
            // Creating WrapperExpressionTranslator
            WrapperExpressionTranslator translator = submit.getConnector()
                    .getExpressionTranslator(translationContext);
            // Building Wrapper Query
            WrapperQueryGenerator generator = submit.getInputNode().generateWrapperQuery(
                    submit.getWrapperReference(), new WrapperQueryInfo(translator));
            // The simplified generator is the returned object, so the bindings and projection are
            // applied to it.
            generator = generator.simplify();
            for (int i = 0; i < bindingVariableTypes.length; i++) {
                generator.addParameterBinding(bindingVariableIndexes[i], bindingVariableTypes[i], i,
                        bindingVariableTypes[i]);
            }
            generator.project(submit.getColumnsToRetain());
            return generator;
        }

        private ConnectorPreparedStatement statement;

        private PreparedSubmit submit;

        private int[] bindingVariableIndexes;

        private int[] bindingVariableTypes;

        private SchemaInfo bindingSchema;
    }

    /**
     * Class to execute parameterized statements with inlined constants
     */
    class InlinedStatement extends PreparedSubmit.Statement {
        /**
         * Each attach point gets a one-element array holding ParameterNode(i), so every IN list
         * holds a placeholder for parameter i until execute replaces it with real constants.
         */
        InlinedStatement(PreparedSubmit preparedSubmit, InNode[] constantAttachePoint,
                int[] bindingVariableTypes) throws LeSelectException {
            super();
            this.submit = preparedSubmit;
            this.constantAttachPoints = constantAttachePoint;
            this.bindingVariableTypes = bindingVariableTypes;
            expressionFactory = new ExpressionFactoryImpl(submit.getQueryContext());
            // set dummy parameter
            for (int i = 0; i < constantAttachPoints.length; i++) {
                constantAttachPoints[i].setConstants(createParameter(i));
            }
            bindingSchema = createSchemaInfo(bindingVariableTypes);
            preparedSubmit.getSubmitContext().addParameterSchemas(bindingSchema);
        }

        /**
         * Only records the query texts here, because the connector query depends on the constants
         * set at each execute.
         */
        void open() throws LeSelectException {
            // Do not generate the WrapperQuery because it is done each time a
            // parameterized statement is executed.
            // It is defered to execute() method
            submit
                    .getSubmitContext()
                    .setNativeQuery(
                            SubmitUtil.generateParameterizedWrapperQuery(true, bindingVariableTypes,
                                    submit.getQueryContext(), submit.getConnector(), submit));
            submit.getSubmitContext().setDFQuery(
                    SubmitUtil.generateParameterizedWrapperQuery(false, bindingVariableTypes,
                            submit.getQueryContext(), submit.getConnector(), submit));
        }

        void close() {
            if (statement != null) {
                statement.close();
                statement = null;
            }
        }

        void cancel() {
            if (statement != null) {
                statement.cancel();
            }
        }

        /**
         * Rebuilt on every execute from the plan, whose IN lists by then hold the current
         * constants. Unlike generateWrapperQuery, it adds no parameter bindings and no projection.
         */
        private WrapperQuery createWrapperQuery() throws LeSelectException {
            // Building TranslationContext
            TranslationContext translationContext = new TranslationContextImpl(submit
                    .getQueryContext());
            // Creating WrapperExpressionTranslator
            WrapperExpressionTranslator translator = submit.getConnector()
                    .getExpressionTranslator(translationContext);
            // Building Wrapper Query
            WrapperQueryGenerator wrapperQueryGenerator = submit.getInputNode().generateWrapperQuery(
                    submit.getWrapperReference(), new WrapperQueryInfo(translator));
            wrapperQueryGenerator.simplify();
            StringBuffer sb = new StringBuffer();
            submit.getInputNode().toOpTreeQuery(sb);
            return new WrapperQueryImpl(wrapperQueryGenerator, sb.toString(), submit.getInputNode()
                    .getOutputTypes(), submit.getInputNode().getOutputSizes());
        }

        /**
         * Unlike PreparedStatement, this drains every tuple of each dimension. Example: one
         * dimension with 2 variables and tuples (1, a), (2, null), (3, b) gives attach point 0 the
         * constants 1, 2, 3 and attach point 1 the constants a, b. Null values are skipped, so a
         * variable whose values are all null gets an empty IN list. The attach point counter keeps
         * counting across dimensions.
         */
        ConnectorResultSet execute(BindingParameter reducedParameter) throws LeSelectException {
            int in = 0;
            parameterForMonitoring = new TupleInfo(bindingSchema);
            for (int dim = 0; dim < reducedParameter.getDimensionCount(); dim++) {
                reducedParameter.setCurrentDimension(dim);
                // one constant list per variable of the dimension
                List<ConstantNode>[] constantLists = new List[reducedParameter
                        .getVariableCount(dim)];
                for (int v = 0; v < constantLists.length; v++) {
                    constantLists[v] = new ArrayList<ConstantNode>();
                }
                while (reducedParameter.hasNext()) {
                    ValueHolder[] tuple = reducedParameter.next();
                    for (int v = 0; v < tuple.length; v++) {
                        if (!tuple[v].isNull) {
                            ConstantNode constant = createConstantExpression(tuple[v].getType(),
                                    tuple[v]);
                            constantLists[v].add(constant);
                        }
                    }
                }
                for (int v = 0; v < constantLists.length; v++) {
                    ConstantNode[] constantArray = new ConstantNode[constantLists[v].size()];
                    constantArray = constantLists[v].toArray(constantArray);
                    constantAttachPoints[in].setConstants(constantArray);
                    // The monitoring value at position in is the bracketed list of the constants
                    // just attached there.
                    parameterForMonitoring.setValue(in, constantArrayToString(constantArray));
                    in++;
                }
            }
            // The previous statement is closed first, so this strategy keeps at most one connector
            // statement open.
            if (statement != null) {
                statement.close();
            }
            // A new plain statement is created on each execute, because the query text changes
            // with the inlined constants.
            statement = submit.getConnector().createStatement();
            // Building WrapperQueryContext
            WrapperQueryContext wrapperQueryContext = new WrapperQueryContextImpl(submit
                    .getQueryContext().getQueryID(), null, submit.getQueryContext());
            SubmitExecutionInfo submitExecutionContext = submit.getSubmitExecutionContext();
            SubmitUtil.logQuery(submit.getSubmitContext(), submitExecutionContext, submit
                    .getNodeType());
            // Log each value of the binding parameter.
            if (submit.getSubmitContext().isMonitoringEnabled()) {
                submitExecutionContext.addBindingParameters(parameterForMonitoring);
            }
            // The plan is translated only after the constants are in place, so the query carries
            // this execution's values.
            return statement.executeQuery(createWrapperQuery(), wrapperQueryContext,
                    submitExecutionContext);
        }

        /**
         * Joins the string values with ", " inside brackets: three constants give "[x, y, z]" and
         * an empty array gives "[]".
         */
        private String constantArrayToString(ConstantNode[] constants) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            if (constants.length > 0) {
                sb.append(constants[0].stringValue());
            }
            for (int i = 1; i < constants.length; i++) {
                sb.append(", ");
                sb.append(constants[i].stringValue());
            }
            sb.append(']');
            return sb.toString();
        }

        /**
         * Maps the holder's type to the matching factory constant. A NULL type gives a typed null
         * constant, and any type not listed, such as BINARY or BLOB, falls back to its string
         * value.
         */
        private ConstantNode createConstantExpression(int type, ValueHolder value)
                throws LeSelectException {
            ConstantNode constant = null;
            switch (type) {
            case WrapperTypes.INTEGER:
                constant = (ConstantNode) expressionFactory.genConstant(value.intValue());
                break;
            case WrapperTypes.BOOLEAN:
                constant = (ConstantNode) expressionFactory.genConstant(value.booleanValue());
                break;
            case WrapperTypes.DOUBLE:
                constant = (ConstantNode) expressionFactory.genConstant(value.doubleValue());
                break;
            case WrapperTypes.STRING:
                constant = (ConstantNode) expressionFactory.genConstant(value.stringValue());
                break;
            case WrapperTypes.TIMESTAMP:
                constant = (ConstantNode) expressionFactory.genConstant(value.timestampValue());
                break;
            case WrapperTypes.TIME:
                constant = (ConstantNode) expressionFactory.genConstant(value.timeValue());
                break;
            case WrapperTypes.DATE:
                constant = (ConstantNode) expressionFactory.genConstant(value.dateValue());
                break;
            case WrapperTypes.NULL:
                constant = (ConstantNode) expressionFactory.genNullConstant(type);
                break;
            case WrapperTypes.DECIMAL:
                constant = (ConstantNode) expressionFactory.genConstant(value.decimalValue());
                break;
            default:
                constant = (ConstantNode) expressionFactory.genConstant(value.stringValue());
            }
            return constant;
        }

        /**
         * A placeholder list of one ParameterNode naming parameter position index.
         */
        private ConstantNode[] createParameter(int index) throws LeSelectException {
            return new ConstantNode[] { new ParameterNode(index) };
        }

        /**
         * Used through the submit's generateWrapperQuery: it translates the current plan and
         * projects the retained columns, with no simplify step and no parameter bindings.
         */
        WrapperQueryGenerator generateWrapperQuery() throws LeSelectException {
            // Building TranslationContext
            TranslationContext translationContext = new TranslationContextImpl(submit
                    .getQueryContext());
            // Creating WrapperExpressionTranslator
            WrapperExpressionTranslator translator = submit.getConnector()
                    .getExpressionTranslator(translationContext);
            // Building Wrapper Query
            WrapperQueryGenerator generator = submit.getInputNode().generateWrapperQuery(
                    submit.getWrapperReference(), new WrapperQueryInfo(translator));
            generator.project(submit.getColumnsToRetain());
            return generator;
        }

        /**
         * Column types of the binding parameters, in binding order; they make up bindingSchema and
         * the recorded query texts.
         */
        private int[] bindingVariableTypes;

        private ExpressionFactory expressionFactory;

        /**
         * Statement of the latest execute; it is closed by the next execute or by close.
         */
        private ConnectorStatement statement;

        private PreparedSubmit submit;

        /**
         * Entry i receives the constants of binding position i, counted across all dimensions.
         */
        private InNode[] constantAttachPoints;

        /**
         * Rebuilt on every execute, so it only describes the latest binding set.
         */
        private TupleInfo parameterForMonitoring;

        private SchemaInfo bindingSchema;
    }

    /**
     * Temporary tables are not supported by this node.
     */
    public ConnectorTemporaryTable createTemporaryTable(int[] columnTypes, int[] columnSizes,
            int[] columnScales) throws LeSelectException {
        // Always throws, whatever the arguments.
        throw new LeSelectInternalException("Temporaty table not supported");
    }

}

/*
 * Builds an XML monitoring report of servers, each with its running and executed queries,
 * connections, sub-queries and parameter bindings, by appending to the buffer inherited from
 * XmlLexer. The inherited counter level sets indentation, so each serialize method raises it on
 * entry and lowers it on exit, and these pairs must stay balanced. serializeCluster sends a
 * monitoring command to the cluster through ClusterManager. It then merges the server element from
 * each remote reply with the locally serialized server, ordered by server name.
 * serializeLocalServer writes only the local server. Both reset the schema id counter and map
 * first, because ids given to parameter schemas of a sub-query are looked up again when its bound
 * values are written.
 */
package com.torvevia.datafederator.server.monitoring;

import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.common.communication.siteinterface.SiteResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.clustermanager.ClusterManagerException;
import com.torvevia.datafederator.server.clustermanager.ServerResultSetHolder;
import com.torvevia.datafederator.server.engine.planinfo.XmlLexer;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Inherits openTag, addAttribute, closeTag, the buffer, level and newline from XmlLexer; the
 * protected format methods are hooks that decide how values appear in attributes, and subclasses
 * may override them.
 */
public class Serializer extends XmlLexer {

    // Tags constants
    private static final String CLUSTER = "cluster";
    private static final String SERVER = "server";
    private static final String S_EXCEPTION = "exception";

    // Attributes constants
    private static final String S_NAME = "name";
    private static final String S_JVM_TOTAL_SIZE = "JVMTotalSize";
    private static final String S_JVM_AVAILABLE_SIZE = "JVMAvailableSize";
    private static final String S_NB_EXECUTED_COMMANDS = "nbExecutedCommands";
    private static final String S_NB_EXECUTED_SQLQUERIES = "nbExecutedSQLQueries";
    private static final String S_NB_EXECUTED_PROCEDURES = "nbExecutedProcedures";
    private static final String S_EXECUTOR_TOTAL_SIZE = "queryExecutorTotalSize";
    private static final String S_EXECUTOR_MEMORY = "queryExecutorMemoryConsumption";
    private static final String S_NB_SUBMITTED_REQUESTS = "nbSubmittedRequests";
    private static final String S_START_TIMESTAMP = "startTimestamp";

    private static final String RUNNING_QUERIES = "runningQueries";
    private static final String EXECUTED_QUERIES = "executedQueries";

    // Tags constants
    private static final String CONNECTION = "connection";

    // Attributes constants
    private static final String C_CATALOG = "defaultCatalog";
    private static final String C_SCHEMA = "defaultSchema";
    private static final String C_DF_ID = "DfConnectionID";
    private static final String C_USER = "user";
    private static final String C_SESSION_PARAMS = "sessionParametersString";

    // Tags constants
    private static final String QUERY = "query";

    // Attributes constants
    private static final String Q_ID = "queryID";
    private static final String Q_SHORT_ID = "shortQueryID";
    private static final String Q_TEXT = "queryText";
    private static final String Q_STATUS = "status";
    private static final String Q_TYPE = "type";
    private static final String Q_IS_PARAMETERIZED = "isParameterized";
    private static final String Q_PARAMETERS_VALUES = "parametersValues";
    private static final String Q_START_TIMESTAMP = "startTimestamp";
    private static final String Q_CLOSE_TIMESTAMP = "closeTimestamp";
    private static final String Q_TOTAL_TIME = "totalTime";
    private static final String Q_EXCEPTION = "exception";
    private static final String Q_NB_ROWS = "totalNbRows";
    private static final String SQL_TOTAL_TRANSFER_SIZE = "totalTransferSize";
    private static final String SQL_MEMORY_USED_SIZE = "memoryUsedSize";
    private static final String SQL_DISK_USED = "diskUsed";
    private static final String SQL_ANALYZING_TIME = "analyzingTime";
    private static final String SQL_OPTIMIZING_TIME = "optimizingTime";
    private static final String SQL_EXECUTING_TIME = "executingTime";
    private static final String SQL_QUEUEING_TIME = "queueingTime";
    private static final String SQL_NB_EXECUTED_SUBQ = "nbExecutedSubQueries";
    private static final String SQL_NB_PRE_EXECUTED_SUBQ = "nbPreExecutedSubQueries";
    private static final String SQL_NB_PLANNED_SUBQ = "nbPlannedSubQueries";
    private static final String SQL_NB_CONCURRENT_OP = "nbMaxConcurrentMemOperators";

    // Tags constants
    private static final String SUBQUERY = "subQuery";

    // Attributes constants
    private static final String SUBQ_ID = "subQueryID";
    private static final String SUBQ_SRC_NAME = "sourceName";
    private static final String SUBQ_SRC_CONNECTION_ID = "sourceConnectionID";
    private static final String SUBQ_NATIVE_QUERY_TEXT = "nativeQueryText";
    private static final String SUBQ_DF_QUERY_TEXT = "dfQueryText";
    private static final String SUBQ_DESCRIPTION = "description";

    // Attributes constants
    private static final String SUBQ_EXECUTION_TYPE = "executionType";
    private static final String SUBQ_START_TIMESTAMP = "startTimestamp";
    private static final String SUBQ_EXECUTING_TIME = "executingTime";
    private static final String SUBQ_CLOSE_TIMESTAMP = "closeTimestamp";
    private static final String SUBQ_TOTAL_TIME = "totalTime";
    private static final String SUBQ_STATUS = "status";
    private static final String SUBQ_NB_EXEC_INSTANCES = "nbExecutedInstances";
    private static final String SUBQ_NB_RUNNING_INSTANCES = "nbRunningInstances";
    private static final String SUBQ_NB_TOTAL_INSTANCES = "nbTotalInstances";
    private static final String SUBQ_NB_PLANNED_INSTANCES = "nbPlannedInstances";
    private static final String SUBQ_NB_ROWS = "totalNbRows";
    private static final String SUBQ_ROW_SIZE = "estimatedRowSize";
    private static final String SUBQ_EXCEPTION = "exception";

    // Tags constants
    private static final String SCHEMA = "schema";

    // Attributes constants
    private static final String SCH_ID = "xml:id";
    private static final String SCH_NAME = "name";
    private static final String SCH_TYPE = "type";


    // Tags constants
    private static final String COLUMN = "column";

    // Attributes constants
    private static final String COL_NAME = "name";
    private static final String COL_TYPE = "type";

    // Tags constants
    private static final String PARAMETERIZED_SUBQUERY = "parameterizedSubQueryInstance";

    // Attributes constants
    private static final String PARAM_SUB_ORDINAL = "ordinal";
    private static final String PARAM_SUB_STATUS = "status";
    private static final String PARAM_SUB_START_TIMESTAMP = "startTimestamp";
    private static final String PARAM_SUB_CLOSE_TIMESTAMP = "closeTimestamp";
    private static final String PARAM_SUB_SUBMITTING_TIME = "submittingTime";
    private static final String PARAM_SUB_FETCHING_TIME = "fetchingTime";
    private static final String PARAM_SUB_NB_ROWS = "totalNbRows";

    // Tags constants
    private static final String SCHEMA_INSTANCE = "schemaInstance";

    // Attributes constants
    private static final String SCH_INSTANCE_ID = "xml:idref";
    private static final String SCH_INSTANCE_SIZE = "size";

    // Tags constants
    private static final String VALUE_INSTANCE = "valueInstance";

    // Attributes constants
    private static final String VALUE = "value";

    /**
     * Maps each SchemaInfo written under a parameterized sub-query to the number written as its
     * xml:id; later lookups rely on SchemaInfo equality and hashing, and a schema never written
     * here yields null.
     */
    private Map<SchemaInfo, Integer> schemaIDMap;
    /**
     * Next schema id, reset to 0 per report; for example two schemas in the first parameterized
     * sub-query get 0 and 1, and the first schema of the next one gets 2.
     */
    private int schemaID = 0;

    /**
     * Bytes per megabyte, 1048576; for example 536870912 bytes divided by it gives 512.
     */
    private static final double MEGABYTE_UNIT = 1024.0 * 1024.0;
    /**
     * Always six fractional digits and at least one integer digit, so 0.5 prints as 0.500000;
     * symbols follow the default locale, so the separator may be a comma.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.000000");

    public String serializeCluster(ConnectionContext conCtxt) {
        // Schema ids start again for every report, so an xml:idref only points into the same
        // document.
        schemaID = 0;
        this.schemaIDMap = new HashMap<SchemaInfo, Integer>();
        generateXMLHeader();
        openTag(CLUSTER, Attribute.YES, Newline.NO);
        closeOpenTag(Newline.YES);
        // A TreeMap orders the server elements by name, so the local server is not necessarily
        // first.
        Map<String, ServerResultSetHolder> monitoringMap = new TreeMap<String, ServerResultSetHolder>();
        // put the current server in the map with a null value
        monitoringMap.put(ServerInfo.getInstance().getName(), null);
        ServerResultSetHolder[] serverResultSets = null;
        try {
            // execute the monitoring query in cascade
            serverResultSets = ClusterManager.getInstance()
                    .cascadeQuery(getSQLQueryMonitoring(), conCtxt);
            for (ServerResultSetHolder serverRs : serverResultSets) {
                // put the result Set (or Exception/null ResultSet) in the map
                monitoringMap.put(serverRs.getServerName(), serverRs);
            }
        } catch (ClusterManagerException e) {
            // After this failure the map holds only the local entry, so the report contains just
            // the local server.
            TraceLog.Error(e, e.getLocalizedMessage());
        }
        for (String serverName : monitoringMap.keySet()) {
            SiteResultSet rs;
            ServerResultSetHolder serverRS;
            // Only the local placeholder entry is null here; holders from the cascade take the
            // other branch.
            if (monitoringMap.get(serverName) == null) {
                // get the serialized server information
                serializeServerInfo(ServerInfo.getInstance());
            } else {
                // Raised here because this branch writes the remote element directly, matching the
                // level++ that serializeServerInfo does for the local one.
                level++;
                indent();
                serverRS = monitoringMap.get(serverName);
                // if an exception occured while calling cascadeQuery
                if (serverRS.getServerException() != null) {
                    // in order to keep the valid XML structure
                    openTag(SERVER, Attribute.YES, Newline.NO);
                    addAttribute(S_NAME, serverRS.getServerName(), Indent.NO, Newline.NO);
                    addAttribute(S_EXCEPTION, serverRS.getServerException().getLocalizedMessage(),
                            Indent.NO, Newline.NO);
                    closeElement(Indent.NO, Newline.YES);
                } else {
                    rs = serverRS.getResultSet();
                    // in the case of a query execution failure
                    if (rs != null) {
                        try {
                            // The remote report is read from the first column of the first row as
                            // one XML string.
                            rs.next();
                            // just get the first string
                            String xmlString = rs.getString(1);
                            // and append it into the buffer
                            buffer.append(extractServerElement(xmlString) + newline);
                        } catch (SiteException e) {
                            TraceLog.Error(e, e.getLocalizedMessage());
                            // convert the Exception into a well formed XML entry
                            openTag(SERVER, Attribute.YES, Newline.NO);
                            addAttribute(S_NAME, serverRS.getServerName(), Indent.NO, Newline.NO);
                            addAttribute(S_EXCEPTION, e.getLocalizedMessage(), Indent.NO, Newline.NO);
                            closeElement(Indent.NO, Newline.YES);
                        } finally {
                            // make sure not to leave the ResultSet opened
                            try {
                                // Runs in finally, so the result set is closed whether the read
                                // worked or failed.
                                rs.close();
                            } catch (SiteException e) {
                                TraceLog.Error(e,
                                        "An error occurred while trying to close" + "the SiteResultSet");
                            }
                        }
                    }
                }
                // Undoes the increment made before this server's element.
                level--;
            }
        }
        // Closes the cluster element opened at the start; every server branch above has restored
        // level by now.
        closeTag(CLUSTER, Indent.YES, Newline.YES);
        return buffer.toString();
    }

    /**
     * Writes the same cluster wrapper as serializeCluster but with only the local server and
     * without contacting other servers.
     */
    public String serializeLocalServer() {
        schemaID = 0;
        this.schemaIDMap = new HashMap<SchemaInfo, Integer>();

        generateXMLHeader();
        openTag(CLUSTER, Attribute.YES, Newline.NO);
        closeOpenTag(Newline.YES);

        serializeServerInfo(ServerInfo.getInstance());

        closeTag(CLUSTER, Indent.YES, Newline.YES);

        return buffer.toString();
    }

    /**
     * Writes one server element: attributes on a single line, then runningQueries and
     * executedQueries containers, each holding one query element per query.
     */
    private void serializeServerInfo(ServerInfo server) {
        level++;
        openTag(SERVER, Attribute.YES, Newline.NO);
        // Passes through formatServerName, so subclasses can change the name shown for the local
        // server.
        addAttribute(S_NAME, formatServerName(server.getName()), Indent.NO, Newline.NO);
        addAttribute(S_START_TIMESTAMP, formatTimestamp(server.getStartTimestamp()), Indent.NO,
                Newline.NO);
        // JVM sizes are divided by MEGABYTE_UNIT in their format hooks, so they appear in
        // megabytes.
        addAttribute(S_JVM_TOTAL_SIZE, formatJvmTotalSize(server.getJvmTotalSize()), Indent.NO,
                Newline.NO);
        addAttribute(S_JVM_AVAILABLE_SIZE, formatJvmAvailableSize(server.getJvmAvailableSize()),
                Indent.NO, Newline.NO);

        // Executor sizes are formatted as they come, with no division by MEGABYTE_UNIT.
        addAttribute(S_EXECUTOR_TOTAL_SIZE,
                DECIMAL_FORMAT.format(server.getQueryExecutorTotalSize()), Indent.NO, Newline.NO);
        addAttribute(S_EXECUTOR_MEMORY,
                DECIMAL_FORMAT.format(server.getQueryExecutorMemoryConsumption()), Indent.NO,
                Newline.NO);

        // Executed counts are reported per query type: SQL queries, commands and procedures.
        addAttribute(S_NB_EXECUTED_SQLQUERIES,
                server.getNbExecutedQueries(QueryInfo.QueryType.SQL_QUERY), Indent.NO, Newline.NO);
        addAttribute(S_NB_EXECUTED_COMMANDS,
                server.getNbExecutedQueries(QueryInfo.QueryType.COMMAND), Indent.NO, Newline.NO);
        addAttribute(S_NB_EXECUTED_PROCEDURES, server.getNbExecutedQueries(QueryInfo.QueryType.PROCEDURE),
        		Indent.NO, Newline.NO);
        addAttribute(S_NB_SUBMITTED_REQUESTS, server.getNbSubmittedRequests(), Indent.NO,
                Newline.NO);
        // Ends the server start tag before the child containers are written.
        closeOpenTag(Newline.YES);
        // Second increment nests the two containers one step inside the server; each query adds
        // its own step in serializeQueryInfo.
        level++;
        openTag(RUNNING_QUERIES, Attribute.NO, Newline.YES);
        for (QueryInfo query : server.getRunningQueries()) {
            serializeQueryInfo(query);
        }
        closeTag(RUNNING_QUERIES, Indent.YES, Newline.YES);

        openTag(EXECUTED_QUERIES, Attribute.NO, Newline.YES);
        // History queries follow the running ones, in the order getHistoryQueries returns them.
        for (QueryInfo query : server.getHistoryQueries()) {
            serializeQueryInfo(query);
        }
        closeTag(EXECUTED_QUERIES, Indent.YES, Newline.YES);
        // Both decrements must mirror the two increments above so the closing server tag and the
        // next sibling line up.
        level--;
        closeTag(SERVER, Indent.YES, Newline.YES);
        level--;
    }


    /**
     * Writes one query element with its attributes, then its connection element and one subQuery
     * element per sub-query as children.
     */
    private void serializeQueryInfo(QueryInfo query) {
        level++;
        openTag(QUERY, Attribute.YES, Newline.NO);
        addAttribute(Q_ID, formatQueryID(query), Indent.NO, Newline.NO);
        addAttribute(Q_SHORT_ID, query.getShortQueryID(), Indent.NO, Newline.NO);
        addAttribute(Q_STATUS, query.getStatus(), Indent.NO, Newline.NO);
        addAttribute(Q_TYPE, query.getQueryType(), Indent.NO, Newline.NO);               
        addAttribute(Q_IS_PARAMETERIZED, query.isParameterized(), Indent.NO, Newline.NO);
        addOptionalAttribute(Q_PARAMETERS_VALUES, query.getParameters(), Indent.NO, Newline.NO);
        addOptionalAttribute(Q_START_TIMESTAMP, formatTimestamp(query.getStartTimestamp()),
                Indent.NO, Newline.NO);
        addOptionalAttribute(Q_CLOSE_TIMESTAMP, formatTimestamp(query.getCloseTimestamp()),
                Indent.NO, Newline.NO);
        addOptionalAttribute(Q_TOTAL_TIME, formatTime(query.getTotalTime()), Indent.NO, Newline.NO);
        // The exception attribute gets the localized message only when an exception is present,
        // and null otherwise.
        addOptionalAttribute(Q_EXCEPTION,
                query.getException() != null ? query.getException().getLocalizedMessage() : null,
                Indent.NO, Newline.NO);

        addOptionalAttribute(Q_NB_ROWS, query.getNbRows(), Indent.NO, Newline.NO);

        // The query text is written after the counters, so attribute order in the output differs
        // from the constant order above.
        addAttribute(Q_TEXT, query.getQueryText(), Indent.NO, Newline.NO);      

        // SQL-only statistics; commands and procedures get none of these attributes.
        if (query.getQueryType() == QueryInfo.QueryType.SQL_QUERY) {
        	// formatMemoryUsedSize unboxes its argument, so the maximum memory usage must not be
        	// null here.
        	addOptionalAttribute(SQL_MEMORY_USED_SIZE, formatMemoryUsedSize(query.getMaxMemoryUsage()), Indent.NO, Newline.NO);
        	addOptionalAttribute(SQL_DISK_USED, query.isDiskUsed(), Indent.NO, Newline.NO);

        	addOptionalAttribute(SQL_ANALYZING_TIME, formatTime(query.getAnalyserTime()), Indent.NO, Newline.NO);
        	addOptionalAttribute(SQL_OPTIMIZING_TIME, formatTime(query.getOptimizerTime()), Indent.NO, Newline.NO);
        	addOptionalAttribute(SQL_EXECUTING_TIME, formatTime(query.getExecutingTime()), Indent.NO, Newline.NO);
        	addOptionalAttribute(SQL_QUEUEING_TIME, formatTime(query.getEnqueueingTime()), Indent.NO, Newline.NO);

        	addOptionalAttribute(SQL_NB_PLANNED_SUBQ, query.getNbPlannedSubqueries(), Indent.NO, Newline.NO);
        	addOptionalAttribute(SQL_NB_CONCURRENT_OP, query.getMaxConcurrentMemOperators(), Indent.NO, Newline.NO);

        	addOptionalAttribute(SQL_NB_EXECUTED_SUBQ, query.getNbSubqueries(), Indent.NO, Newline.NO); 
        	addOptionalAttribute(SQL_NB_PRE_EXECUTED_SUBQ, query.getNbPreExecutedSourceQueries(), Indent.NO, Newline.NO);
        	// Transferred input bytes are shown in megabytes, for example 3145728 bytes gives
        	// 3.000000.
        	addOptionalAttribute(SQL_TOTAL_TRANSFER_SIZE, DECIMAL_FORMAT.format(query.getCumulatedInputDataTransfer() / MEGABYTE_UNIT), Indent.NO, Newline.NO);

        }

        // Closes the start tag so connection and sub-query elements become children.
        closeOpenTag(Newline.YES);

        serializeConnectionInfo(query.getConnection());

        for (SubmitInfo subQuery : query.getSubQueries()) {
            serializeSubQueryInfo(subQuery);
        }
        closeTag(QUERY, Indent.YES, Newline.YES);
        level--;
    }

    /**
     * Writes the connection as one empty element with all data in attributes; the level change
     * only sets its indentation.
     */
    private void serializeConnectionInfo(ConnectionInfo con) {
        level++;
        openTag(CONNECTION, Attribute.YES, Newline.NO);
        addAttribute(C_DF_ID, con.getID(), Indent.NO, Newline.NO);
        addOptionalAttribute(C_CATALOG, con.getCatalog(), Indent.NO, Newline.NO);
        addOptionalAttribute(C_SCHEMA, con.getSchema(), Indent.NO, Newline.NO);
        addAttribute(C_USER, con.getUserName(), Indent.NO, Newline.NO);
        addOptionalAttribute(C_SESSION_PARAMS, con.getSessionParameters(), Indent.NO, Newline.NO);
        closeElement(Indent.NO, Newline.YES);
        level--;
    }

    private void serializeSubQueryInfo(SubmitInfo subQuery) {
        level++;
        // Sub-query attributes go one per line, each indented one step deeper through the extra
        // level increment.
        openTag(SUBQUERY, Attribute.YES, Newline.YES);
        level++;
        addAttribute(SUBQ_ID, subQuery.getSimplifiedQueryOperatorId(), Indent.YES, Newline.YES);
        addAttribute(SUBQ_STATUS, subQuery.getStatus(), Indent.YES, Newline.YES);
        addAttribute(SUBQ_SRC_NAME, subQuery.getSourceName(), Indent.YES, Newline.YES);
        addAttribute(SUBQ_DESCRIPTION, formatDescription(subQuery), Indent.YES, Newline.YES);
        addAttribute(SUBQ_NATIVE_QUERY_TEXT, subQuery.getNativeSqlQuery(), Indent.YES, Newline.YES);
        addAttribute(SUBQ_DF_QUERY_TEXT, subQuery.getDFSqlQuery(), Indent.YES, Newline.YES);                

        addOptionalAttribute(SUBQ_START_TIMESTAMP,
                formatTimestamp(subQuery.getStartTimestamp()), Indent.YES, Newline.YES);
        addOptionalAttribute(SUBQ_EXECUTING_TIME, formatTime(subQuery.getCumulatedExecutionTime()), Indent.YES, Newline.YES);
        // The extra boolean writes the close timestamp only when it is positive.
        addOptionalAttribute(SUBQ_CLOSE_TIMESTAMP, formatTimestamp(subQuery.getCloseTimestamp()),
                subQuery.getCloseTimestamp() > 0, Indent.YES, Newline.YES);
        addOptionalAttribute(SUBQ_TOTAL_TIME,
                formatTime(subQuery.getTotalTime()), Indent.YES, Newline.YES);
        addOptionalAttribute(SUBQ_NB_ROWS, subQuery.getCumulatedTupleCount(), Indent.YES, Newline.YES);
        addOptionalAttribute(SUBQ_ROW_SIZE, subQuery.getOutputTupleSize(), Indent.YES, Newline.YES);
        addOptionalAttribute(SUBQ_EXCEPTION,
                subQuery.getException() != null ? subQuery.getException().getLocalizedMessage()
                        : null, Indent.YES, Newline.YES);
        addOptionalAttribute(SUBQ_NB_PLANNED_INSTANCES, subQuery.getNbPlannedExecution(), Indent.YES, Newline.YES);
        addOptionalAttribute(SUBQ_NB_TOTAL_INSTANCES, subQuery.getNbExecution(), Indent.YES, Newline.YES);
        addOptionalAttribute(SUBQ_NB_RUNNING_INSTANCES, subQuery.getNbRunningInstances(), Indent.YES, Newline.YES);
        // The last attribute has no newline so closeOpenTag can end the start tag on the same
        // line.
        addOptionalAttribute(SUBQ_NB_EXEC_INSTANCES, subQuery.getNbExecutedInstances(), Indent.YES, Newline.NO);

        // Restores the attribute indentation before the tag is closed and the children follow.
        level--;
        closeOpenTag(Newline.YES);

        // Parameter schemas are written first so that their ids exist in schemaIDMap before the
        // instances below refer to them.
        if (subQuery.isParameterized()) {
            level++;
            for (SchemaInfo schema : subQuery.getParameterSchemas()) {
                openTag(SCHEMA, Attribute.YES, Newline.NO);
                // the schema name is optional
                addOptionalAttribute(SCH_NAME, schema.getSchemaName(), Indent.NO, Newline.NO);
                // The id goes out as xml:id, is recorded for this schema and then advanced, so
                // each schema written in one report gets a distinct number.
                addAttribute(SCH_ID, schemaID, Indent.NO, Newline.NO);
                schemaIDMap.put(schema, schemaID);
                schemaID++;
                closeOpenTag(Newline.YES);
                level++;
                // One column element per index from 0 to size minus 1, with the type code turned
                // into a name by WrapperTypes.typeName.
                for (int i = 0; i < schema.getSize(); i++) {
                    openTag(COLUMN, Attribute.YES, Newline.NO);
                    addOptionalAttribute(COL_NAME, schema.getColumnName(i), Indent.NO, Newline.NO);
                    addOptionalAttribute(COL_TYPE, WrapperTypes.typeName(schema.getColumnType(i)),
                            Indent.NO, Newline.NO);
                    closeElement(Indent.NO, Newline.YES);
                }
                level--;
                closeTag(SCHEMA, Indent.YES, Newline.YES);
            }

            // Every running instance is written.
            for (SubmitExecutionInfo submitExec : subQuery.getRunningSubQueries())
                serializeParameterizedSubQueryInstance(submitExec);


            // From the history only the last entry in list order is written; an empty history
            // writes nothing.
            if (subQuery.getSubQueryHistory().size() > 0)
                serializeParameterizedSubQueryInstance(subQuery.getSubQueryHistory().get(
                        subQuery.getSubQueryHistory().size() - 1));

            // Balances the increment made at the start of the parameterized branch.
            level--;
        }

        closeTag(SUBQUERY, Indent.YES, Newline.YES);
        level--;
    }

    // TODO à localiser
    private Object formatDescription(SubmitInfo subQuery) {
        // Returns the source name, so the description attribute repeats sourceName.
        return subQuery.getSourceName();
    }

    /**
     * Writes one execution of a parameterized sub-query with its bound values grouped by schema;
     * it does not raise level itself, so its indentation comes from the caller's increment.
     */
    private void serializeParameterizedSubQueryInstance(SubmitExecutionInfo submitExec) {
        openTag(PARAMETERIZED_SUBQUERY, Attribute.YES, Newline.NO);
        addAttribute(PARAM_SUB_ORDINAL, submitExec.getExecutionOrdinal(), Indent.NO, Newline.NO);
        addOptionalAttribute(PARAM_SUB_STATUS, submitExec.getStatusString(), Indent.NO, Newline.NO);

        addOptionalAttribute(PARAM_SUB_START_TIMESTAMP,
                formatTimestamp(submitExec.getStartExecutionTimestamp()), Indent.NO, Newline.NO);
        // As for sub-queries, the end timestamp appears only when it is positive.
        addOptionalAttribute(PARAM_SUB_CLOSE_TIMESTAMP,
                formatTimestamp(submitExec.getEndExecutionTimestamp()),
                submitExec.getEndExecutionTimestamp() > 0, Indent.NO, Newline.NO);

        addOptionalAttribute(PARAM_SUB_SUBMITTING_TIME,
                formatTime(submitExec.getSubmittingTime()), Indent.NO, Newline.NO);
        addOptionalAttribute(PARAM_SUB_FETCHING_TIME,
                formatTime(submitExec.getFetchingTime()), Indent.NO, Newline.NO);

        addOptionalAttribute(PARAM_SUB_NB_ROWS, submitExec.getOutputTupleCount(), Indent.NO,
                Newline.NO);


        closeOpenTag(Newline.YES);
        // Goes over the schemas of the execution's submit context; a schema with no bound values
        // produces no schemaInstance element.
        for (SchemaInfo schema : submitExec.getSubmitContext().getParameterSchemas()) {
            List<TupleInfo> valuesInstances = submitExec.getBindingParameters(schema);
            if (valuesInstances.size() > 0) {
                level++;
                openTag(SCHEMA_INSTANCE, Attribute.YES, Newline.NO);
                // Refers back to the id written by serializeSubQueryInfo in this same report; a
                // schema not written there gives a null id.
                addAttribute(SCH_INSTANCE_ID, schemaIDMap.get(schema), Indent.NO, Newline.NO);

                addOptionalAttribute(SCH_INSTANCE_SIZE, schema.getSize(), Indent.NO, Newline.NO);
                closeOpenTag(Newline.YES);

                for (TupleInfo valueInstance : valuesInstances) {
                    level++;
                    openTag(VALUE_INSTANCE, Attribute.YES, Newline.NO);
                    // Each bound tuple is handed to addAttribute as the value of its own
                    // valueInstance element.
                    addAttribute(VALUE, valueInstance, Indent.NO, Newline.NO);
                    closeElement(Indent.NO, Newline.YES);
                    level--;
                }
                closeTag(SCHEMA_INSTANCE, Indent.YES, Newline.YES);
                level--;
            }
        }
        closeTag(PARAMETERIZED_SUBQUERY, Indent.YES, Newline.YES);
    }


    /**
     * Turns epoch milliseconds into Timestamp text, so 0 becomes the epoch instant in the JVM time
     * zone; null stays null.
     */
    protected String formatTimestamp(Long value) {
        return value == null ? null : new Timestamp(value).toString();
    }

    /**
     * Returns the name unchanged; it exists as an override point.
     */
    protected String formatServerName(String name) {
        return name;
    }

    /**
     * Returns the full query id unchanged; the short id is written separately.
     */
    protected String formatQueryID(QueryInfo query) {
        return query.getQueryID();
    }

    protected String formatJvmAvailableSize(Long size) {
        // Unboxes the size, so null is not accepted; 268435456 bytes gives 256.000000.
        return DECIMAL_FORMAT.format(size.longValue() / MEGABYTE_UNIT);
    }

    protected String formatJvmTotalSize(Long size) {
        return DECIMAL_FORMAT.format(size.longValue() / MEGABYTE_UNIT);
    }    
   
    protected String formatMemoryUsedSize(Long size) {
        return DECIMAL_FORMAT.format(size.longValue() / MEGABYTE_UNIT);
    }
   
    protected Long formatTime(Long time) {
        // Returns the value boxed as it is, with null passed through, leaving any unit conversion
        // to overrides.
        return time == null ? null : Long.valueOf(time);
    }

    protected String getSQLQueryMonitoring() {
        // Command text sent to every server by cascadeQuery in serializeCluster.
        return "QUERY MONITORING";
    }

    private String extractServerElement(String xmlString) {
        // Cuts from the first "<server" to the first "server>" match plus 8, one character past
        // its closing bracket, so both markers must be present and at least one character must
        // follow; with an attributed opening tag the first match is in the closing tag.
        return xmlString.substring(xmlString.indexOf("<server"), xmlString.indexOf("server>")
                + SERVER.length() + 2);
    }

}

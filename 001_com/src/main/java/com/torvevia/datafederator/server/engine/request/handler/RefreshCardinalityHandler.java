/*
 * Refreshes table row counts and per-column distinct-value counts for one catalog and stores them
 * as statistics. executeSingleOperation walks the input entries. It asks the catalog's wrapper for
 * each figure when the wrapper supports that statistic, and otherwise runs a COUNT query through
 * the handler's connection via computeCardinality. Entries that throw are moved to a failure list,
 * which getFailureList returns. The statement field is shared by computeCardinality and
 * cancelInternal, so a running count can be cancelled. parseParameter turns the request text into
 * name/value pairs with RequestParser.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSStatement;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.request.parser.NameValuePair;
import com.torvevia.datafederator.server.engine.request.parser.ParseException;
import com.torvevia.datafederator.server.engine.request.parser.RequestParser;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.metadata.ColumnMetaData;
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.InputStatisticsValueHolderImpl;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.TableMetaData;
import com.torvevia.datafederator.server.metadata.database.CatalogSession;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.CountStatistic;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.sap.tracelog.TraceLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler for "refresh cardinality" command
 * 
 *
 */

public class RefreshCardinalityHandler extends AbstractStatisticsCommandHandler
{
    /**
     * Statement of the count query now running, if any. computeCardinality sets it and
     * cancelInternal reads it, and it is reset to null after each query or cancel.
     */
    private LSStatement statement = null;
    /**
     * Entries that failed in the latest executeSingleOperation call, each carrying its error
     * message as its value; getFailureList returns this list.
     */
    private List<InputStatisticsValueHolder> invalidParamList;
    
    /**
     * Creates a new instance of <code>RefreshCardinalityHandler</code>.
     */
    public RefreshCardinalityHandler()
    {
        super();
        invalidParamList = new ArrayList<InputStatisticsValueHolder>();
    }

    /** {@inheritDoc} */
    @Override
    protected void cancelInternal() throws LeSelectException
    {
        // Only a query started by computeCardinality can be cancelled; when none is running this
        // does nothing.
        if (statement != null)
        {
            try
            {
                statement.cancel();
            }
            catch (SQLException e)
            {
                // A failed cancel is logged as a warning instead of thrown, so the cancel request
                // itself does not fail.
                TraceLog.Warning(e, e.getLocalizedMessage());
            }
            statement = null;
        }
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.request.handler.AbstractStatisticsCommandHandler#executeSingleOperation(java.lang.String, java.util.List)
     */
    @Override
    protected List<? extends StatisticsValueHolder> executeSingleOperation(String catalogName, List<? extends InputStatisticsValueHolder> inputList)
            throws LeSelectException
    {
        // Every inputList entry is handled against catalogName, and one wrapper statistics object
        // is fetched once and reused for all of them.
        QuerySession session = getQueryContext().getQuerySession();
        WrapperReference wrapperReference = new WrapperReference(catalogName);
        DatabaseMetaData metaDataManager = MetaDataManager.getInstance().getDatabaseMetaData(session);
        WrapperSession wrapperSession = session.getWrapperSession(wrapperReference);
        WrapperStatistics wrapperStatistics = null;
        try
        {
            wrapperStatistics = wrapperSession.getConnection().getMetaData().getStatistics();
        }
        catch (WrapperException e)
        {
            // A wrapper failure while getting the statistics interface aborts the whole batch,
            // unlike per-entry errors, which the loop below catches.
            throw MetaDataException.reportedWrapperException(wrapperReference, e);
        }
        // These two flags decide, per entry kind, between asking the wrapper and running a COUNT
        // query: table entries use the first flag, column entries the second.
        boolean wrapperSupportTableCardinality = wrapperStatistics.supportsTableCardinalities();
        boolean wrapperSupportColumnCardinality = wrapperStatistics.supportsEstimatedDistinctValues();

        // Cleared on each call, so the failure list only reflects the entries of this call.
        invalidParamList.clear();

        for (int i = 0; i < inputList.size(); i++)
        {
            InputStatisticsValueHolderImpl input = (InputStatisticsValueHolderImpl) inputList.get(i);
            // Each entry is stamped with its own processing time, replacing any time already set
            // on it.
            input.setTime(System.currentTimeMillis());
            try
            {
                // Check parameters are valid and if the table/column exist
                 
                CatalogSession catalogSession =  metaDataManager.getCatalogSession(input.getCatalogName());
                // A null column name marks a table entry, which gets a row count; otherwise the
                // entry is a column and gets its number of distinct values.
                if (input.getColumnName() == null)
                {
                    input.setStatisticsType(StatisticsType. CARDINALITY);
                    if (wrapperSupportTableCardinality)
                    {    
                        // The wrapper works with source names, so the catalog and schema are
                        // mapped from the federated schema name through the catalog session.
                        String sourceCatalogName = catalogSession.getSourceCatalogName(input.getSchemaName());
                        String sourceSchemaName = catalogSession.getSourceSchemaName(input.getSchemaName());
                        CountStatistic cardinality = wrapperStatistics.getTableCardinality(sourceCatalogName, sourceSchemaName, input.getTableName(), true);
                        // A null statistic from the wrapper is stored as a null value rather than
                        // failing the entry.
                        if (cardinality == null)
                        {
                            input.setValue(null);
                        }
                        else
                        { 
                            input.setValue(Long.toString((long)cardinality.getCount()));
                        } 
                    }
                    else
                    {
                        // checkTable resolves the table from metadata; if that throws, the catch
                        // below turns the entry into a failure.
                        TableMetaData tableMD = metaDataManager.checkTable(input.getCatalogName(), input.getSchemaName(), input.getTableName());
                      
                        // Tables with restricted access are not counted; their value is stored as
                        // null.
                        if (tableMD.hasRestrictedAccess())
                        {
                            input.setValue(null);
                        }
                        else
                        {                         
                            // Example: catalog session "c", schema "s" and table "t" run SELECT
                            // COUNT(*) FROM "c"."s"."t", and a count of 1200 is stored as the
                            // string "1200".
                            input.setValue(Long.toString((computeCardinality(
                                    generateComputeTableCardinalityQuery(catalogSession.getName(), tableMD.getSchemaName(), tableMD.getName())))));
                        }
                    }
                }
                else 
                {
                    input.setStatisticsType(StatisticsType. NB_DISTINCT_VALUES);                 
                    if (wrapperSupportColumnCardinality)
                    {
                        String sourceCatalogName = catalogSession.getSourceCatalogName(input.getSchemaName());
                        String sourceSchemaName = catalogSession.getSourceSchemaName(input.getSchemaName());
                        CountStatistic cardinality = wrapperStatistics.getEstimatedDistinctValues(
                                sourceCatalogName, sourceSchemaName, input.getTableName(), input.getColumnName(), true);
                        if (cardinality == null)
                        {
                            input.setValue(null);
                        }
                        else
                        {
                            input.setValue(Long.toString((long) cardinality.getCount()));
                        }
                    }
                    else
                    {
                        // Both the table and the column are resolved, so a column that cannot be
                        // resolved also makes the entry a failure; the restricted-access test is
                        // made on the table.
                        TableMetaData tableMD = metaDataManager.checkTable(input.getCatalogName(), input.getSchemaName(), input.getTableName());
                        ColumnMetaData columnMD = metaDataManager.checkColumn(input.getCatalogName(), input.getSchemaName(), input.getTableName(), input.getColumnName());
                       
                        if (tableMD.hasRestrictedAccess())
                        {
                            input.setValue(null);                          
                        }
                        else
                        {
                            // Example: column "x" of "c"."s"."t" runs SELECT COUNT(DISTINCT "x")
                            // FROM "c"."s"."t".
                            input.setValue(Long.toString(computeCardinality(
                                    generateComputeColumnCardinalityQuery(catalogSession.getName(), columnMD.getSchemaName(), columnMD.getTableName(), columnMD.getName()))));
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // The entry is removed from the list being walked, so i is decremented to visit
                // the element that moved into its place. The error message then replaces the value
                // so the caller can report why the entry failed.
                inputList.remove(input);
                i--;
                invalidParamList.add(input);
                input.setValue(e.getLocalizedMessage());
            }
        }

        // Only the entries left after the loop are written to the statistics store, and the stored
        // holders are returned.
        StatisticsManagement statManager = MetaDataManager.getInstance().getStatisticManagement(getQueryContext().getQuerySession());
        return statManager.addOrUpdateStatisticsSourceValue(catalogName, inputList);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.engine.request.handler.AbstractStatisticsCommandHandler#getFailureList()
     */
    @Override
    protected List<InputStatisticsValueHolder> getFailureList()
    {
        return invalidParamList;
    }

    /**
     * Runs a single-value query and returns the long in the first column of the first row, or 0
     * when the query returns no rows.
     */
    private long computeCardinality(String query) throws LeSelectException
    {
        ResultSet rs;
        LSStatement current = null;
        try
        {
            long value = 0;
            try
            {
                // The statement is kept in the field while it runs so that cancelInternal can
                // reach it.
                if (statement == null)
                {
                    statement = getConnection().lsCreateStatement();
                }

                current = statement;
                rs = current.executeQuery(query);
                if (rs.next())
                {
                    value = rs.getLong(1);
                    rs.close();
                }
            }
            catch (LSDriverException e)
            {
                // The failing query text is logged before the driver error is turned into a
                // LeSelectException.
                TraceLog.Error(query);
                throw LeSelectExceptionHelper.createFromLSDriverException(e);
            }
            catch (SQLException e)
            {
                TraceLog.Error(query);
                throw LeSelectExceptionHelper.createFromLSDriverException((LSDriverException) e);
            }
            return value;
        }
        finally
        {
            // The statement is closed and the field cleared whether or not the query failed, so
            // the next query creates a new statement.
            try
            {
                if (current != null)
                {
                    current.close();
                }
            }
            catch (SQLException e)
            {
                TraceLog.Error(e, e);
            }
            statement = null;
        }
    }

    /**
     * Builds a quoted three-part name; each part goes through Util.doEscapeDoubleQuoted before
     * being wrapped in double quotes.
     */
    private static String generateComputeTableCardinalityQuery(String catalog, String schema, String table)
    {
        StringBuilder queryBuilder = new StringBuilder("SELECT COUNT(*) FROM ");
        queryBuilder.append("\"");
        queryBuilder.append(Util.doEscapeDoubleQuoted(catalog));
        queryBuilder.append("\".\"");
        queryBuilder.append(Util.doEscapeDoubleQuoted(schema));
        queryBuilder.append("\".\"");
        queryBuilder.append(Util.doEscapeDoubleQuoted(table));
        queryBuilder.append("\"");
        return queryBuilder.toString();
    }

    /**
     * Uses the same quoted three-part name as the table query, with the escaped and quoted column
     * placed inside COUNT(DISTINCT ...).
     */
    private static String generateComputeColumnCardinalityQuery(String catalog, String schema, String table, String column)
    {
        StringBuilder queryBuilder = new StringBuilder("SELECT COUNT(DISTINCT ");
        queryBuilder.append("\"");
        queryBuilder.append(Util.doEscapeDoubleQuoted(column));
        queryBuilder.append("\"");
        queryBuilder.append(") FROM ");
        queryBuilder.append("\"");
        queryBuilder.append(Util.doEscapeDoubleQuoted(catalog));
        queryBuilder.append("\".\"");
        queryBuilder.append(Util.doEscapeDoubleQuoted(schema));
        queryBuilder.append("\".\"");
        queryBuilder.append(Util.doEscapeDoubleQuoted(table));
        queryBuilder.append("\"");
        return queryBuilder.toString();
    }

    @Override
    protected List<NameValuePair> parseParameter() throws JavaCCException
    {
        try
        {
            // The whole query text of the request is parsed into a list of name/value pairs.
            RequestParser parser = new RequestParser(getRequest().getQuery());
            return parser.getNameList();
        }
        catch (ParseException e)
        {
            // On a syntax error, the token after the last one consumed gives the kind, line,
            // column and text of the unexpected input. With the expected token sequences, these
            // form the JavaCCException message arguments.
            final Object[] arguments = JavaCCException.constructExpectedMessage(e.currentToken.next.kind, e.currentToken.next.beginLine, e.currentToken.next.beginColumn, e.currentToken.next.image,
                    e.expectedTokenSequences, e.tokenImage);
            // create message
            throw new JavaCCException(arguments);
        }
    }

}

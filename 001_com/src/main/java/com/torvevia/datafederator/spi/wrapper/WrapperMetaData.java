package com.torvevia.datafederator.spi.wrapper;

import java.util.Locale;

/**
 * Interface defining methods for getting metadata from data source and evaluates its properties
 * Metadata defines the types, sizes and properties of each column and table.
 */
public interface WrapperMetaData
{

    /**
     * The collation name a wrapper can compare against when answering the collation support
     * queries.
     */
    public static final String BINARY_COLLATION = "binary";

    /**
     * Retrieves a description of the underlying data source.
     *
     * @return description of the data source
     *
     * @throws WrapperException if a fatal error occured during retrieval of information.
     *                          This will stop execution of the current SQL query.
     */
    public String getDescription() throws WrapperException;

    /**
     * Retrieve a list catalog and schema names available from datasource.
     *
     * The {@link SchemasMetaData} iterator is FORWARD ONLY and READ ONLY.
     *
     * @return A {@link SchemasMetaData} that can be used to read information on schemas or
     *         <code>null</code> if no information is available from data source.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public SchemasMetaData getSchemasMetadata() throws WrapperException;


    /**
     * Retrieve a list of tables available from in the data source.
     *     The information in the {@link TablesMetaData} is sorted by TABLE_CAT, TABLE_SCHEM and TABLE_NAME.
     *
     * The {@link TablesMetaData} iterator is FORWARD ONLY and READ ONLY.
     *
     * @return A {@link TablesMetaData} that can be used to read information on tables or
     *         <code>null</code> if no information is available from data source.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public TablesMetaData getTablesMetaData(String catalog, String schema) throws WrapperException;


   /**
     * Retrieve a list of tables available from in the data source.
     * The information in the {@link TablesMetaData} is sorted by TABLE_CAT, TABLE_SCHEM and TABLE_NAME.
     * The table search is refined based on the search specification (catalog, schema, table names)
     *    - null indicates that this search specifier is not used for table selection.
     *
     * The {@link TablesMetaData} iterator is FORWARD ONLY and READ ONLY.
     *
     * @return A {@link TablesMetaData} that can be used to read information on tables or
     *         <code>null</code> if no information is available from data source.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public TablesMetaData getTablesMetaData(String catalog, String schema, String table) throws WrapperException;

   /**
     * Verify that the specified table exists in the data source.
     *
     * @param catalog name of catalog containing the table.
     * @param schema name of schema containing the schema.
     * @param table name of the specified table.
     *
     * @return true if the specified table exists in the backend,
     *  false otherwise.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public boolean containsTable(String catalog, String schema, String table) throws WrapperException;


    /**
     * Given a catalog name, a schema name and a table name, return the
     * fully-qualified and properly escaped or quoted table name to use in an
     * SQL statement identifying that table.
     *
     * <p>No validation is done to verify that a table with the specified name
     * exists in the data source.</p>
     *
     * @param catalog name of catalog containing the table.
     * @param schema name of schema containing the schema.
     * @param table name of the specified table.
     *
     * @return string containing a fully-qualified escaped aor quoted table name,
     *   or null if the backend does not support a fully-qualified table
     *   identifer.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public String getQualifiedTableName(String catalog, String schema, String table) throws WrapperException;


    /**
     * Given a column name, return the fully-qualified and properly escaped or quoted
     * column name for use in a FROM clause.
     *
     * @param column name of the column.
     *
     * @return string containing a fully-qualified escaped or quoted column
     *   name, or null if the backend does not support a fully-qualified
     *   column identifier.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public String getQualifiedColumnName(String column) throws WrapperException;


    /**
     * Retrieve a list of columns for the specified table.
     *
     * The {@link ColumnsMetaData} iterator is FORWARD ONLY and READ ONLY.
     *
     * @param catalog name of catalog containing the table.
     * @param schema name of schema containing the table.
     * @param table name of the table.
     *
     * @return A {@link ColumnsMetaData} that can be used to read information on columns or
     *         <code>null</code> if no information is available from data source.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public ColumnsMetaData getColumnsMetaData(String catalog, String schema, String table) throws WrapperException;


    /**
     * Returns a string containing information on the capabilities of the wrapper.
     *
     * <p>This information is appended to other system information and returned in the
     * <code>caps</code> attribute of the <code>ListWrappers</code> method of the SDK server.
     *
     * @return string containing information on the capabilities of the wrapper.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public String getCapabilities() throws WrapperException;


    /**
     * Retrieve a list of keys for the given table.
     * The information in the {@link Keys} is sorted by TABLE_CAT, TABLE_SCHEM and TABLE_NAME.
     *
     * The {@link Keys} iterator is FORWARD ONLY and READ ONLY.
     *
     * @param catalog name of catalog containing the table.
     * @param schema name of schema containing the table.
     * @param table name of the table.
     *
     * @return A {@link Keys} that can be used to read information on keys or
     *         <code>null</code> if no information is available from data source.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public Keys getKeys(String catalog, String schema, String table) throws WrapperException;


    /**
     * Retrieve a list of foreign keys for the given table.
     * The information in the {@link ForeignKeys} is sorted by FKTABLE_CAT, FKTABLE_SCHEM and FKTABLE_NAME.
     *
     * The {@link ForeignKeys} iterator is FORWARD ONLY and READ ONLY.
     *
     * @param catalog catalog of table to get the ForeignKeys
     * @param schema schema of table
     * @param table name of table to get the ForeignKeys
     *
     * @return A {@link ForeignKeys} that can be used to read information on foreign keys or
     *         <code>null</code> if no information is available from data source.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public ForeignKeys getForeignKeys(String catalog, String schema, String table) throws WrapperException;

    /**
     * Perform backend queries for returning statistics
     */
    public WrapperStatistics getStatistics() throws WrapperException;

    /**
     * Returns the strategy to query metadata.
     */
    public WrapperResultSet getObjectsStrategy(String keyword) throws WrapperException;

    /**
     * Returns the strategy to query join metadata.
     */
    public WrapperResultSet getJoinsStrategy(String keyword) throws WrapperException;

    /**
     * Returns all strategies to query metadata and get datasource statistics.
     */
    public WrapperStrategies getAvailableStrategies(Locale locale) throws WrapperException;

    /**
     * Returns a statement which can be used to test the connection.
     */
    public String getPingInfo() throws WrapperException;


    /**
     * Determines if the underlying data source is configured to return catalog names
     * composed of database and user names.
     * <p>
     * For databases which do not support catalogs, returns false.
     *
     * @return true if catalogs can be retrieved from the data source, false otherwise.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          currentquery.
     */
    public boolean supportsCatalog() throws WrapperException;


    /**
     * Determines if the underlying data source is configured to return schema names
     * composed of database and user names.
     * <p>
     * For databases which do not support schemas, returns false.
     *
     * @return true if schemas can be retrieved from the data source, false otherwise.
     *
     * @throws WrapperException if a fatal error occured while retrieving
     *                          information. This will stop execution of the
     *                          current query.
     */
    public boolean supportsSchema() throws WrapperException;

    /**
     * argumentTypes lists the SQL type of each argument, because support can depend on the
     * argument types as well as the function.
     */
    public boolean supportsFunction(String uid, int[] argumentTypes);

    /**
     * The locale-sensitive variant; support can differ from one locale to another.
     */
    public boolean supportsLocaleSensitiveFunction(String uid, int[] argumentTypes, Locale locale);

    /**
     * Implementation of analytic functions are database specific.
     * The default tells the system that the backend does not support natively
     * analytic functions and they are restructured
     *
     * @return true if analytic functions are allowed, false otherwise.
     */
    public boolean supportsAnalyticFunctions();

    /**
     * Determines if Business Objects Data Federator can push expressions involving the specified
     * backend collation.
     *
     * @return true if the wrapper supports the collation for pushdowns.
     */
    public boolean supportsCompCollation(String collation);

    /**
     * Determines if Business Objects Data Federator can push expressions involving the specified
     * backend sort collation.
     *
     * @return true if the wrapper supports the collation for pushdowns.
     */
    public boolean supportsSortCollation(String collation);

    /**
     * Combined modeling copmuntation and sort collations 
     *
     * @return true if generated collations are supported.
     */
    public boolean supportsCollations(String logicalCompCollation, String logicalSortCollation);

    /**
     * Determine if a wrapper supports temporary tables for queries which
     * contain join elements.
     * <p>
     * If temporary tables are allowed, it allows Business Objects Data Federator to push
     * down joins more agressively.
     *
     * @return true if the wrapper supports temporary tables, false otherwise.
     */
    public boolean supportsTemporaryTables();


    /**
     * Determines how many IN values per IN clause the wrapper/driver supports.
     * <p>
     * If the maximum is large, there is no effective restriction.
     *
     * @return maximum number of IN values in an IN clause.
     */
    public int getMaxValuesInInClause();


    /**
     * Limits the level of nested calls to a function.
     *
     * When the expression is only a bound parameter, the level is 0, else when
     * the expression is a function with no nested bound parameter, the level is 1.
     * Else, when the expression is a function, the level is 1 plus the maximum level
     * of the function arguments.
     *
     * @return the maximum level of nested function calls.
     */
    public int getMaxLevelOfFunctionNesting();

    /**
     * Returns the maximun number of temporary tables that can be created
     * in a semi join query.
     */
    public int getSemiJoinMaxQueries();

    /**
     * Returns the minimum cardinality needed to create a
     * temporary table in a semi join query.
     */
    public int getSemiJoinTempTableMinCardinality();

    /**
     * Returns the maximum cardinality needed to create a
     * temp table in a semi join query.
     */
    public int getSemiJoinTempTableMaxCardinality();

    /**
     * Returns the execution strategies that can be used
     * in a semi join query.
     */
    public String getSemiJoinExecutionStrategies();

    /**
     * Returns the default catalog.
     */
    public String getDefaultCatalog();

    /**
     * Returns the default schema.
     */
    public String getDefaultSchema();

    /**
     * Returns if the wrapper allows DDL/DML queries.
     */
    public boolean allowsUpdateQueries();

    /**
     * Returns if the wrapper allows temporary table queries.
     */
    public boolean allowsTemporaryTableQueries();

}

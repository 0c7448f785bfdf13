/*
 * Answers the standard JDBC metadata questions for a read-only endpoint without transactions,
 * entirely from constants. Boolean capability flags, zero limits and fixed strings are returned
 * directly. Catalog queries return a GenericResultSet built from three parallel pieces: column
 * names, matching java.sql.Types codes and a row array. That row array is empty everywhere except
 * getTableTypes; getTypeInfo hands off to TypeInfoResultSet, and getDatabaseProductName asks the
 * QSVersion singleton. supportsConvert holds the only real decision table, and since no method
 * keeps state, callers may query in any order.
 */
package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.server.legacycore.QSVersion;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * Abstract because only part of DatabaseMetaData is implemented here, so interface methods not
 * defined below, such as getTables or getURL, must come from a concrete subclass. There are no
 * fields, so every instance gives identical answers.
 */
public abstract class AbstractDatabaseMetaData implements DatabaseMetaData
{

    /**
     * Every method is declared to throw JdbcException, but the bodies below only return constants
     * or build result sets. The one exception is getPseudoColumns at the end, which always throws.
     */
    @Override

    public boolean allProceduresAreCallable() throws JdbcException {
        // The wouldTrace check comes first so the message string is only built and written when
        // tracing is enabled. Nearly every method repeats this guard before returning its fixed
        // answer.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling allProceduresAreCallable: false");
        // Answering false tells tools not to assume every listed procedure is callable.
        // getProcedures below lists none anyway, and supportsStoredProcedures also answers false.
        return false;
    }

    @Override

    public boolean allTablesAreSelectable() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling allTablesAreSelectable: false");
        // Answering false warns clients that a table appearing in metadata may still be refused by
        // SELECT, so they must handle access errors themselves.
        return false;
    }

    @Override

    public boolean dataDefinitionCausesTransactionCommit() throws JdbcException {
        // Reports that a data definition statement commits any open transaction, which fits
        // supportsTransactions answering false further down.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling dataDefinitionCausesTransactionCommit: true");
        return true;
    }

    @Override

    public boolean dataDefinitionIgnoredInTransactions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling dataDefinitionIgnoredInTransactions: true");
        // Reported true together with the previous flag, so clients get no transactional behaviour
        // around DDL from either answer.
        return true;
    }

    @Override

    public boolean doesMaxRowSizeIncludeBlobs() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling doesMaxRowSizeIncludeBlobs: true");
        // Says blob data counts toward the maximum row size, although getMaxRowSize below reports
        // 0, the JDBC value for no known limit.
        return true;
    }

    /**
     * Builds an empty result with the standard eight-column layout for best-row-identifier
     * queries. All five arguments are ignored, so every table gets the same answer: no identifying
     * columns.
     */
    @Override

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getBestRowIdentifier");
        // columnNames and columnTypes are parallel arrays. Index i pairs a name with its Types
        // code, so both must keep the same length and order if a column is added or moved.
        final String[] columnNames= {"SCOPE" ,"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN"};
        final int[] columnTypes= {Types.INTEGER,Types.VARCHAR,Types.INTEGER,Types.VARCHAR,Types.INTEGER,Types.INTEGER,Types.INTEGER,Types.INTEGER};
        // An empty row array gives a result set that describes its columns but holds no rows.
        // Clients that inspect the metadata still see the expected column names.
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public String getCatalogSeparator() throws JdbcException {
        // A single dot joins the catalog to the rest of a qualified name. Because isCatalogAtStart
        // answers true, a name reads as catalog first, for example cat.schema.table.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getCatalogSeparator: '.'");
        return ".";
    }

    @Override

    public String getCatalogTerm() throws JdbcException {
        // The vendor term shown to users for a catalog. getSchemaTerm and getProcedureTerm below
        // return the plain words in the same way.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getCatalogTerm: catalog");
        return "catalog";
    }

    @Override

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws JdbcException {
        // Eight VARCHAR columns in the JDBC column-privilege layout, returned with no rows
        // whatever the table or pattern.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getColumnPrivileges");
        final String[] columnNames= {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"};
        final int[] columnTypes= {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getCrossReference");
        // Fourteen columns, the last six being KEY_SEQ through DEFERRABILITY. getExportedKeys and
        // getImportedKeys below use the same names and types, so any change to one should be
        // mirrored in the other two.
        final String[] columnNames= {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
        final int[] columnTypes= {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public String getDatabaseProductName() throws JdbcException {
        // The name is fetched from the QSVersion singleton on every call rather than cached, and
        // the trace runs after the lookup so the log shows the actual name returned.
        String pName = QSVersion.getInstance().getFullComponentName(false);
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getDatabaseProductName: " + pName);
        return pName;
    }

    @Override

    public int getJDBCMajorVersion() throws JdbcException {
        // Together with getJDBCMinorVersion this reports JDBC version 1.0, independent of the Java
        // interface the class compiles against.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getJDBCMajorVersion: 1");
        return 1;
    }

    @Override

    public int getJDBCMinorVersion() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getJDBCMinorVersion: 0");
        return 0;
    }

    @Override

    public int getDefaultTransactionIsolation() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getDefaultTransactionIsolation: 0");
        // TRANSACTION_NONE has the value 0, which is why the trace text says 0.
        // supportsTransactionIsolationLevel accepts only this same level, so the default and the
        // supported set agree.
        return Connection.TRANSACTION_NONE;
    }

    @Override

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getExportedKeys");
        // Same fourteen-column key layout as getCrossReference. The catalog, schema and table
        // arguments are not read, so every table reports no exported keys.
        final String[] columnNames= {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
        final int[] columnTypes= {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public String getExtraNameCharacters() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getExtraNameCharacters: ''");
        // Returns five characters, / % * = and &, as the extra characters allowed in unquoted
        // identifiers beyond letters, digits and underscore.
        return "/%*=&";
    }

    @Override

    public String getIdentifierQuoteString() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getIdentifierQuoteString: '\"'");
        // A double quote encloses identifiers that need quoting, and the escaped literal holds
        // that single character.
        return "\"";
    }

    @Override

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getImportedKeys");
        // Imported keys share the key layout used by getCrossReference and getExportedKeys, with
        // no rows for any table.
        final String[] columnNames= {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
        final int[] columnTypes= {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getIndexInfo");
        // Thirteen columns in the JDBC index-info layout. NON_UNIQUE is typed BIT while TYPE,
        // ORDINAL_POSITION, CARDINALITY and PAGES are INTEGER; the unique and approximate flags
        // are ignored.
        final String[] columnNames= {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION"};
        final int[] columnTypes= {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIT, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public int getMaxBinaryLiteralLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxBinaryLiteralLength: 0");
        // In JDBC a limit of 0 means the limit is unknown or there is none. This method and all
        // the getMax methods that follow report 0, so clients apply no size or count checks from
        // this metadata.
        return 0;
    }

    @Override

    public int getMaxCatalogNameLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxCatalogNameLength: 0");
        return 0;
    }

    @Override

    public int getMaxCharLiteralLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling  getMaxCharLiteralLength: 0");
        return 0;
    }

    @Override

    public int getMaxColumnNameLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxColumnNameLength: 0");
        return 0;
    }

    @Override

    public int getMaxColumnsInGroupBy() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxColumnsInGroupBy: 0");
        // Group by, index, order by, select and table column counts all report 0, meaning no
        // advertised limit, like the name-length methods around them.
        return 0;
    }

    @Override

    public int getMaxColumnsInIndex() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxColumnsInIndex: 0");
        return 0;
    }

    @Override

    public int getMaxColumnsInOrderBy() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxColumnsInOrderBy: 0");
        return 0;
    }

    @Override

    public int getMaxColumnsInSelect() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxColumnsInSelect: 0");
        return 0;
    }

    @Override

    public int getMaxColumnsInTable() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxColumnsInTable: 0");
        return 0;
    }

    @Override

    public int getMaxConnections() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxConnections: 0");
        // Zero here means the connection count is unknown or unlimited, not that no connection is
        // allowed.
        return 0;
    }

    @Override

    public int getMaxCursorNameLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxCursorNameLength: 0");
        return 0;
    }

    @Override

    public int getMaxIndexLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxIndexLength: 0");
        return 0;
    }

    @Override

    public int getMaxProcedureNameLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxProcedureNameLength: 0");
        return 0;
    }

    @Override

    public int getMaxRowSize() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxRowSize: 0");
        // Row size reports no limit even though doesMaxRowSizeIncludeBlobs above says blobs would
        // count toward one.
        return 0;
    }

    @Override

    public int getMaxSchemaNameLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxSchemaNameLength: 0");
        return 0;
    }

    @Override

    public int getMaxStatementLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxStatementLength: 0");
        // Statement length and the number of open statements both report 0, so a client cannot
        // size a query from metadata.
        return 0;
    }

    @Override

    public int getMaxStatements() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxStatements: 0");
        return 0;
    }

    @Override

    public int getMaxTableNameLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxTableNameLength: 0");
        return 0;
    }

    @Override

    public int getMaxTablesInSelect() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxTablesInSelect: 0");
        return 0;
    }

    @Override

    public int getMaxUserNameLength() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getMaxUserNameLength: 0");
        return 0;
    }

    @Override

    public String getNumericFunctions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getNumericFunctions: ''");
        // The function lists are comma-separated strings in JDBC. An empty string advertises no
        // numeric functions, and the string, system and time/date function methods below do the
        // same.
        return "";
    }

    @Override

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getProcedureColumns");
        // Fourteen columns, beginning with TABLE_CAT ahead of PROCEDURE_CAT. The types array
        // follows that order exactly, so DATA_TYPE at index 6 is INTEGER and TYPE_NAME at index 7
        // is VARCHAR.
        final String[] columnNames= {"TABLE_CAT", "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS"};
        final int[] columnTypes= {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getProcedures");
        // The three reserved columns hold places so that REMARKS and PROCEDURE_TYPE land in the
        // seventh and eighth positions of the JDBC procedure layout.
        final String[] columnNames= {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "reserved1", "reserved2", "reserved3", "REMARKS", "PROCEDURE_TYPE"};
        final int[] columnTypes= {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public String getProcedureTerm() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getProcedureTerm: 'procedure'");
        // The user-facing term for a procedure, returned as a fixed word without reading any
        // state.
        return "procedure";
    }

    @Override

    public String getSchemaTerm() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getSchemaTerm: schema");
        return "schema";
    }

    @Override

    public String getSearchStringEscape() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getSearchStringEscape: '\\'");
        // The Java literal is a single backslash. Callers put it before _ or % in pattern
        // arguments to match those characters literally.
        return "\\";
    }

    @Override

    public String getSQLKeywords() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getSQLKeywords: ''");
        // An empty keyword list claims no reserved words beyond SQL:2003, so clients quote only by
        // their own rules.
        return "";
    }

    @Override

    public String getStringFunctions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getStringFunctions: ''");
        return "";
    }

    @Override

    public String getSystemFunctions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getSystemFunctions: ''");
        return "";
    }

    @Override

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getTablePrivileges");
        // Seven columns in the table-privilege layout with no rows, whatever patterns are passed
        // in.
        final String[] columnNames= {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"};
        final int[] columnTypes= {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public ResultSet getTableTypes() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getTableTypes");
        // The only catalog query here that returns data. Each inner array is one row holding one
        // value per column, so the result has two rows, TABLE and then VIEW, in that order.
        final String[] columnNames= {"TABLE_TYPE"};
        final int[] columnTypes= {Types.VARCHAR};
        final String[][] data = {{"TABLE"},{"VIEW"}};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public String getTimeDateFunctions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getTimeDateFunctions: ''");
        return "";
    }

    @Override

    public ResultSet getTypeInfo() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getTypeInfo");
        // Type information is delegated to TypeInfoResultSet, which is built fresh on every call.
        return new TypeInfoResultSet();
    }

    @Override

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getVersionColumns");
        // Uses the same eight-column layout as getBestRowIdentifier, with no rows for any table.
        final String[] columnNames= {"SCOPE" ,"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN"};
        final int[] columnTypes= {Types.INTEGER,Types.VARCHAR,Types.INTEGER,Types.VARCHAR,Types.INTEGER,Types.INTEGER,Types.INTEGER,Types.INTEGER};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public boolean isCatalogAtStart() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling isCatalogAtStart: true");
        // Catalog names lead qualified names, which together with the dot separator gives the
        // cat.schema.table order.
        return true;
    }

    @Override

    public boolean isReadOnly() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling isReadOnly: true");
        // Read-only is reported for the whole database. This fits the false answers for positioned
        // update, positioned delete and select-for-update below.
        return true;
    }

    @Override

    public boolean nullPlusNonNullIsNull() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling nullPlusNonNullIsNull: true");
        // Reports the SQL rule that concatenating NULL with a non-null value gives NULL.
        return true;
    }

    @Override

    public boolean nullsAreSortedAtEnd() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling nullsAreSortedAtEnd: false");
        // All four null-sorting flags answer false, so a client cannot work out from metadata
        // where NULLs fall in sorted results.
        return false;
    }

    @Override

    public boolean nullsAreSortedAtStart() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling nullsAreSortedAtStart: false");
        return false;
    }

    @Override

    public boolean nullsAreSortedHigh() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling nullsAreSortedHigh: false");
        return false;
    }

    @Override

    public boolean nullsAreSortedLow() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling nullsAreSortedLow: false");
        return false;
    }

    @Override

    public boolean storesLowerCaseIdentifiers() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling storesLowerCaseIdentifiers: false");
        // The six identifier-case flags say identifiers, quoted or not, are stored in mixed case.
        // Only the two mixed-case flags answer true.
        return false;
    }

    @Override

    public boolean storesLowerCaseQuotedIdentifiers() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling storesLowerCaseQuotedIdentifiers: false");
        return false;
    }

    @Override

    public boolean storesMixedCaseIdentifiers() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling storesMixedCaseIdentifiers: true");
        // Mixed-case storage of unquoted names agrees with supportsMixedCaseIdentifiers answering
        // true further down.
        return true;
    }

    @Override

    public boolean storesMixedCaseQuotedIdentifiers() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling storesMixedCaseQuotedIdentifiers: true");
        return true;
    }

    @Override

    public boolean storesUpperCaseIdentifiers() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling storesUpperCaseIdentifiers: false");
        return false;
    }

    @Override

    public boolean storesUpperCaseQuotedIdentifiers() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling storesUpperCaseQuotedIdentifiers: false");
        return false;
    }

    @Override

    public boolean supportsAlterTableWithAddColumn() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsAlterTableWithAddColumn: false");
        // Both ALTER TABLE flags answer false, so clients should not offer adding or dropping
        // columns.
        return false;
    }

    @Override

    public boolean supportsAlterTableWithDropColumn() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsAlterTableWithDropColumn: false");
        return false;
    }

    @Override

    public boolean supportsANSI92EntryLevelSQL() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsANSI92EntryLevelSQL: true");
        // Only ANSI-92 entry level is claimed; the intermediate and full level flags that follow
        // answer false.
        return true;
    }

    @Override

    public boolean supportsANSI92FullSQL() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsANSI92FullSQL: false");
        return false;
    }

    @Override

    public boolean supportsANSI92IntermediateSQL() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsANSI92IntermediateSQL: false");
        return false;
    }

    @Override

    public boolean supportsCatalogsInDataManipulation() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsCatalogsInDataManipulation: true");
        // Catalog names are accepted in data manipulation, privilege and table definitions but not
        // in index definitions or procedure calls. The schema flags further down follow the same
        // pattern exactly.
        return true;
    }

    @Override

    public boolean supportsCatalogsInIndexDefinitions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsCatalogsInIndexDefinitions: false");
        return false;
    }

    @Override

    public boolean supportsCatalogsInPrivilegeDefinitions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsCatalogsInPrivilegeDefinitions: true");
        return true;
    }

    @Override

    public boolean supportsCatalogsInProcedureCalls() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsCatalogsInProcedureCalls: false");
        return false;
    }

    @Override

    public boolean supportsCatalogsInTableDefinitions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsCatalogsInTableDefinitions: true");
        return true;
    }

    @Override

    public boolean supportsColumnAliasing() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsColumnAliasing: true");
        // Column aliasing is supported, meaning AS may rename a column in a select list.
        return true;
    }

    @Override

    public boolean supportsConvert() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsConvert: true");
        // The no-argument form answers true in general, while the two-argument overload below
        // decides for each pair of types.
        return true;
    }

    @Override

    public boolean supportsConvert(int fromType, int toType) throws JdbcException {
        // The switch is keyed on the target type, and each case lists the source types accepted.
        // For example, supportsConvert(Types.DATE, Types.TIMESTAMP) reaches the TIMESTAMP case,
        // finds DATE listed and gives true, while supportsConvert(Types.TIME, Types.DATE) reaches
        // the DATE case, which does not list TIME, and gives false.
        boolean supportsTypeConversion;

        switch (toType) {
            // A BIT target accepts only BIT, NULL or VARCHAR sources, so INTEGER to BIT gives
            // false.
            case Types.BIT:

                supportsTypeConversion =

                        fromType == Types.BIT

                                || fromType == Types.NULL

                                || fromType == Types.VARCHAR;
                break;

            // DECIMAL, INTEGER and DOUBLE fall through to one shared rule. Any of the three
            // numeric types, NULL or VARCHAR converts to any of them, so DOUBLE to INTEGER gives
            // true, while BIT or a date/time source gives false.
            case Types.DECIMAL:

            case Types.INTEGER:

            case Types.DOUBLE:

                supportsTypeConversion =

                        fromType == Types.NULL

                                || fromType == Types.DECIMAL

                                || fromType == Types.INTEGER

                                || fromType == Types.DOUBLE

                                || fromType == Types.VARCHAR;
                break;

            // NULL and VARCHAR targets share the widest rule, accepting every one of the nine type
            // codes this switch knows. DATE to VARCHAR, for example, gives true.
            case Types.NULL:

            case Types.VARCHAR:

                supportsTypeConversion =

                        fromType == Types.BIT

                                || fromType == Types.NULL

                                || fromType == Types.DECIMAL

                                || fromType == Types.INTEGER

                                || fromType == Types.DOUBLE

                                || fromType == Types.VARCHAR

                                || fromType == Types.DATE

                                || fromType == Types.TIME

                                || fromType == Types.TIMESTAMP;
                break;

            // A TIMESTAMP target accepts DATE and TIME as well as TIMESTAMP, plus NULL and
            // VARCHAR, but no numeric or BIT source.
            case Types.TIMESTAMP:

                supportsTypeConversion =

                        fromType == Types.NULL

                                || fromType == Types.VARCHAR

                                || fromType == Types.DATE

                                || fromType == Types.TIME

                                || fromType == Types.TIMESTAMP;
                break;

            // A TIME target accepts TIME or TIMESTAMP but not DATE, so DATE to TIME gives false.
            case Types.TIME:

                supportsTypeConversion =

                        fromType == Types.NULL

                                || fromType == Types.VARCHAR

                                || fromType == Types.TIME

                                || fromType == Types.TIMESTAMP;
                break;

            // This mirrors the TIME case: DATE accepts DATE or TIMESTAMP but not TIME, along with
            // NULL and VARCHAR.
            case Types.DATE:

                supportsTypeConversion =

                        fromType == Types.NULL

                                || fromType == Types.VARCHAR

                                || fromType == Types.DATE

                                || fromType == Types.TIMESTAMP;
                break;

            // Any other target code, such as BIGINT, CHAR or an unknown number, yields false
            // rather than an exception.
            default:

                supportsTypeConversion = false;

                break;
        }
        // Tracing happens after the decision so the log records the raw numeric codes for both
        // types along with the result.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsConvert("+fromType+" to "+toType+"): "+supportsTypeConversion);
        return supportsTypeConversion;
    }

    @Override

    public boolean supportsCoreSQLGrammar() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsCoreSQLGrammar: true");
        // Minimum and core ODBC grammar are claimed and extended grammar is not.
        return true;
    }

    @Override

    public boolean supportsCorrelatedSubqueries() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsCorrelatedSubqueries: false");
        // Correlated subqueries answer false, and so do subqueries in comparisons, while EXISTS,
        // IN and quantified subqueries answer true further down.
        return false;
    }

    @Override

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsDataDefinitionAndDataManipulationTransactions: false");
        // Both transaction-kind flags answer false, consistent with supportsTransactions answering
        // false.
        return false;
    }

    @Override

    public boolean supportsDataManipulationTransactionsOnly() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsDataManipulationTransactionsOnly: false");
        return false;
    }

    @Override

    public boolean supportsDifferentTableCorrelationNames() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsDifferentTableCorrelationNames: false");
        // Table correlation names are supported below, but they may not differ from the table
        // names, according to this flag.
        return false;
    }

    @Override

    public boolean supportsExpressionsInOrderBy() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsExpressionsInOrderBy: false");
        // Expressions in ORDER BY and ordering by columns missing from the select list both answer
        // false.
        return false;
    }

    @Override

    public boolean supportsExtendedSQLGrammar() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsExtendedSQLGrammar: false");
        return false;
    }

    @Override

    public boolean supportsFullOuterJoins() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsFullOuterJoins: true");
        // Full outer joins are claimed, so supportsOuterJoins and supportsLimitedOuterJoins below
        // answer true as well.
        return true;
    }

    @Override

    public boolean supportsGroupBy() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsGroupBy: true");
        // All three GROUP BY flags answer true, including grouping by columns outside the select
        // list.
        return true;
    }

    @Override

    public boolean supportsGroupByBeyondSelect() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsGroupByBeyondSelect: true");
        return true;
    }

    @Override

    public boolean supportsGroupByUnrelated() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsGroupByUnrelated: true");
        return true;
    }

    @Override

    public boolean supportsIntegrityEnhancementFacility() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsIntegrityEnhancementFacility: false");
        // Referential integrity support is not claimed, which fits the empty key result sets
        // returned above.
        return false;
    }

    @Override

    public boolean supportsLikeEscapeClause() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsLikeEscapeClause: true");
        return true;
    }

    @Override

    public boolean supportsLimitedOuterJoins() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsLimitedOuterJoins: true");
        return true;
    }

    @Override

    public boolean supportsMinimumSQLGrammar() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsMinimumSQLGrammar: true");
        return true;
    }

    @Override

    public boolean supportsMixedCaseIdentifiers() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsMixedCaseIdentifiers: true");
        return true;
    }

    @Override

    public boolean supportsMixedCaseQuotedIdentifiers() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsMixedCaseQuotedIdentifiers: true");
        return true;
    }

    @Override

    public boolean supportsMultipleResultSets() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsMultipleResultSets: false");
        // One result set per execution. supportsMultipleOpenResults and
        // supportsMultipleTransactions also answer false.
        return false;
    }

    @Override

    public boolean supportsMultipleTransactions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsMultipleTransactions: false");
        return false;
    }

    @Override

    public boolean supportsNonNullableColumns() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsNonNullableColumns: true");
        return true;
    }

    @Override

    public boolean supportsOpenCursorsAcrossCommit() throws JdbcException {
        // Cursors and statements are not reported to stay open across commit or rollback, for any
        // of the four combinations.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsOpenCursorsAcrossCommit: false");
        return false;
    }

    @Override

    public boolean supportsOpenCursorsAcrossRollback() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsOpenCursorsAcrossRollback: false");
        return false;
    }

    @Override

    public boolean supportsOpenStatementsAcrossCommit() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsOpenStatementsAcrossCommit: false");
        return false;
    }

    @Override

    public boolean supportsOpenStatementsAcrossRollback() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsOpenStatementsAcrossRollback: false");
        return false;
    }

    @Override

    public boolean supportsOrderByUnrelated() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsOrderByUnrelated: false");
        return false;
    }

    @Override

    public boolean supportsOuterJoins() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsOuterJoins: true");
        return true;
    }

    @Override

    public boolean supportsPositionedDelete() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsPositionedDelete: false");
        // Positioned delete and update answer false, in line with isReadOnly answering true.
        return false;
    }

    @Override

    public boolean supportsPositionedUpdate() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsPositionedUpdate: false");
        return false;
    }

    @Override

    public boolean supportsSchemasInDataManipulation() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSchemasInDataManipulation: true");
        return true;
    }

    @Override

    public boolean supportsSchemasInIndexDefinitions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSchemasInIndexDefinitions: false");
        return false;
    }

    @Override

    public boolean supportsSchemasInPrivilegeDefinitions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSchemasInPrivilegeDefinitions: true");
        return true;
    }

    @Override

    public boolean supportsSchemasInProcedureCalls() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSchemasInProcedureCalls: false");
        return false;
    }

    @Override

    public boolean supportsSchemasInTableDefinitions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSchemasInTableDefinitions: true");
        return true;
    }

    @Override

    public boolean supportsSelectForUpdate() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSelectForUpdate: false");
        return false;
    }

    @Override

    public boolean supportsStoredProcedures() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsStoredProcedures: false");
        // Stored procedures are not supported, which is why getProcedures and getProcedureColumns
        // return no rows.
        return false;
    }

    @Override

    public boolean supportsSubqueriesInComparisons() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSubqueriesInComparisons: false");
        return false;
    }

    @Override

    public boolean supportsSubqueriesInExists() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSubqueriesInExists: true");
        // Subqueries are allowed in EXISTS, IN and quantified comparisons, though not in plain
        // comparisons.
        return true;
    }

    @Override

    public boolean supportsSubqueriesInIns() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSubqueriesInIns: true");
        return true;
    }

    @Override

    public boolean supportsSubqueriesInQuantifieds() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSubqueriesInQuantifieds: true");
        return true;
    }

    @Override

    public boolean supportsTableCorrelationNames() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsTableCorrelationNames: true");
        return true;
    }

    @Override

    public boolean supportsTransactionIsolationLevel(int level) throws JdbcException {
        // Only TRANSACTION_NONE is accepted. For example, TRANSACTION_READ_COMMITTED, which has
        // the value 2, gives false.
        boolean r = (level == Connection.TRANSACTION_NONE);
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsTransactionIsolationLevel("+level+"): "+r);
        return r;
    }

    @Override

    public boolean supportsTransactions() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsTransactions: false");
        // No transactions at all, matching the default isolation of TRANSACTION_NONE.
        return false;
    }

    @Override

    public boolean supportsUnion() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsUnion: true");
        // Both UNION and UNION ALL are claimed.
        return true;
    }

    @Override

    public boolean supportsUnionAll() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsUnionAll: true");
        return true;
    }

    @Override

    public boolean usesLocalFilePerTable() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling usesLocalFilePerTable: false");
        // The database is not reported to keep tables in local files, whether one per table or
        // shared.
        return false;
    }

    @Override

    public boolean usesLocalFiles() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling usesLocalFiles: false");
        return false;
    }

    @Override

    public boolean supportsResultSetType(int type) throws JdbcException {
        // Only forward-only result sets are accepted, so TYPE_SCROLL_INSENSITIVE or
        // TYPE_SCROLL_SENSITIVE gives false.
        boolean r = (type == ResultSet.TYPE_FORWARD_ONLY);
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsResultSetType("+type+"): "+r);
        return r;
    }

    @Override

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws JdbcException {
        // Both conditions must hold. A forward-only type with CONCUR_UPDATABLE gives false, as
        // does any scrollable type.
        boolean r = ((type == ResultSet.TYPE_FORWARD_ONLY)&&(concurrency == ResultSet.CONCUR_READ_ONLY));
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsResultSetType("+type+", "+concurrency+"): "+r);
        return r;
    }

    @Override

    public boolean ownUpdatesAreVisible(int type) throws JdbcException {
        // The visibility and detection flags below ignore their type argument and answer false for
        // every result set type.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling ownUpdatesAreVisible: false");
        return false;
    }

    @Override

    public boolean ownDeletesAreVisible(int type) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling ownDeletesAreVisible: false");
        return false;
    }

    @Override

    public boolean ownInsertsAreVisible(int type) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling ownInsertsAreVisible: false");
        return false;
    }

    @Override

    public boolean othersUpdatesAreVisible(int type) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling othersUpdatesAreVisible: false");
        return false;
    }

    @Override

    public boolean othersDeletesAreVisible(int type) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling othersDeletesAreVisible: false");
        return false;
    }

    @Override

    public boolean othersInsertsAreVisible(int type) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling othersInsertsAreVisible: false");
        return false;
    }

    @Override

    public boolean updatesAreDetected(int type) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling updatesAreDetected: false");
        return false;
    }

    @Override

    public boolean deletesAreDetected(int type) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling deletesAreDetected: false");
        return false;
    }

    @Override

    public boolean insertsAreDetected(int type) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling insertsAreDetected: false");
        return false;
    }

    @Override

    public boolean supportsBatchUpdates() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsBatchUpdates: false");
        // Batch updates are not supported, so clients should execute statements one at a time.
        return false;
    }

    @Override

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getUDTs");
        // Six columns in the user-defined-type layout with no rows. The types array declares all
        // six columns, DATA_TYPE included, as VARCHAR.
        final String[] columnNames= {"TYPE_CAT","TYPE_SCHEM","TYPE_NAME","CLASS_NAME","DATA_TYPE","REMARKS"};
        final int[] columnTypes= {Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR};
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public boolean supportsSavepoints() throws JdbcException {
        // Savepoints, named parameters, multiple open results and generated keys all answer false.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsSavepoints: false");
        return false;
    }

    @Override

    public boolean supportsNamedParameters() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsNamedParameters: false");
        return false;
    }

    @Override

    public boolean supportsMultipleOpenResults() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsMultipleOpenResults: false");
        return false;
    }

    @Override

    public boolean supportsGetGeneratedKeys() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsGetGeneratedKeys: false");
        return false;
    }

    @Override

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getSuperTypes");
        // Supertype lookups return six VARCHAR columns and no rows. These arrays are not final but
        // are never changed after creation.
        String[] columnNames= {"TABLE_CAT", "TABLE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME"};
        int[] columnTypes= { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getSuperTables");
        // Supertable lookups use a four-column layout and return no rows for any pattern.
        String[] columnNames= {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME"};
        int[] columnTypes= { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public ResultSet getAttributes(String catalog, String schemaPattern,

                                   String typeNamePattern, String attributeNamePattern) throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getAttributes");
        // Twenty-one attribute columns paired with twenty-one Types codes. Because the two arrays
        // are matched by index, inserting a name without its type shifts every later column's
        // type.
        String[] columnNames= {"TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE"};
        int[] columnTypes= { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER };
        final String[][] data = {};
        return new GenericResultSet(columnNames,columnTypes,data);
    }

    @Override

    public boolean supportsResultSetHoldability(int holdability) throws JdbcException {
        // Answers false for every holdability value passed in.
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsResultSetHoldability("+holdability+"): false");
        return false;
    }

    @Override

    public int getResultSetHoldability() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getResultSetHoldability(): "+ResultSet.HOLD_CURSORS_OVER_COMMIT);
        // The default holdability reported is HOLD_CURSORS_OVER_COMMIT, a fixed constant.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override

    public int getSQLStateType() throws JdbcException {

        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling getSQLStateType(): "+DatabaseMetaData.sqlStateXOpen);
        // SQLSTATE codes are reported as following the X/Open convention.
        return DatabaseMetaData.sqlStateXOpen;
    }

    @Override

    public boolean locatorsUpdateCopy() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling locatorsUpdateCopy(): false");
        // Reports false, meaning LOB updates are made to the locator itself and not to a copy.
        return false;
    }

    @Override

    public boolean supportsStatementPooling() throws JdbcException {
        if (TraceLog.S.wouldTrace()) TraceLog.S ("Calling supportsStatementPooling(): false");
        // Statement pooling is not supported, so pooling layers must not rely on this driver to
        // cache statements.
        return false;
    }


    // JDBC 4.1

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws JdbcException {
        // This throws on every call instead of returning an empty result as the other catalog
        // queries do, so callers must catch the exception.
        throw new JdbcNotImplementedException("getPseudoColumns");
    }

    /**
     * Returns false without tracing, in line with supportsGetGeneratedKeys above.
     */
    public boolean generatedKeyAlwaysReturned() throws JdbcException {
        return false;
    }

}

/*
 * Lists the tables that match a catalog pattern, a schema pattern and a table pattern,
 * cursor-style: next() advances and the getters read the current row. When the catalog pattern has
 * wildcards, a catalog iterator is walked and getTables builds a sorted set of matching tables for
 * each catalog; otherwise the set for the single catalog is built in the constructor. Within a
 * catalog, one of two helpers resolves the source schemas, depending on whether the schema pattern
 * has wildcards, and populateTables filters the wrapper's table list for each schema. Some misses
 * under equality patterns raise CATALOG_NOT_FOUND, SCHEMA_NOT_FOUND or TABLE_NOT_FOUND; wildcard
 * patterns simply yield fewer rows.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.SchemaIterator;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.server.metadata.TableIterator;
import com.torvevia.datafederator.server.metadata.TableType;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.TreeSet;

public class TableIteratorImpl implements TableIterator
{
    /**
     * Gives a wrapper session for each catalog name and is also passed to SchemaIteratorImpl for
     * schema existence checks.
     */
    QuerySession session;
    /**
     * Set only when the catalog pattern has wildcards; null otherwise, and null again after close.
     */
    private CatalogIteratorImpl dfCatalogs;
    Pattern dfCatalogPattern, dfSchemaPattern, dfTablePattern;
    // pattern properties computed once in the constructor
    boolean dfCatalogHasWildCards, dfSchemaHasNotWildCards,
        dfTableHasNotWildCards;
    /**
     * Each flag also requires the flag of the level above it, so dfTableIsNotAPattern is true only
     * when the catalog, schema and table patterns are all EQUALITY.
     */
    boolean dfCatalogIsNotAPattern, dfSchemaIsNotAPattern,
        dfTableIsNotAPattern;

    /**
     * Sorted rows of the current catalog, replaced each time next() moves on to another catalog.
     */
    private Iterator<Table> dfTables;
    /**
     * Null until next() first returns true; every getter reads it, so each needs a prior
     * successful next().
     */
    private Table currentDFTable;

    // Structure used to get the tables attributes (order is important)
    protected class Table implements Comparable<Table>
    {
        /**
         * catalogName and schemaName are the federated names; sourceCatalogName and
         * sourceSchemaName are copied from the wrapper row.
         */
        String catalogName;
        String schemaName;
        String sourceCatalogName;
        String sourceSchemaName;
        String tableName;
        String description;
        TableType type;
        String sourceType;

        /**
         * Orders by catalog, then schema, then table name; for example, (c, s, b) sorts before (c,
         * t, a) because the schema names decide. Rows equal on all three names count as one in the
         * TreeSet, and only the first one added is kept.
         */
        @Override
        public int compareTo(Table o)
        {
            int compare = catalogName.compareTo(o.catalogName);
            if (compare != 0)
            {
                return compare;
            }
            compare = schemaName.compareTo(o.schemaName);
            if (compare != 0)
            {
                return compare;
            }
            compare = tableName.compareTo(o.tableName);
            return compare;
        }
    }

    protected TableIteratorImpl(QuerySession session,
        Pattern dfCatalogPattern, Pattern dfSchemaPattern,
        Pattern dfTablePattern) throws MetaDataException
    {
        this.session = session;
        this.dfCatalogPattern = dfCatalogPattern;
        this.dfSchemaPattern = dfSchemaPattern;
        this.dfTablePattern = dfTablePattern;

        dfCatalogHasWildCards = dfCatalogPattern.containsWildCards();
        dfSchemaHasNotWildCards = !dfSchemaPattern.containsWildCards();
        dfTableHasNotWildCards = !dfTablePattern.containsWildCards();

        dfCatalogIsNotAPattern = dfCatalogPattern.getType() == Pattern.Type.EQUALITY;
        dfSchemaIsNotAPattern = dfCatalogIsNotAPattern
            && dfSchemaPattern.getType() == Pattern.Type.EQUALITY;
        dfTableIsNotAPattern = dfSchemaIsNotAPattern
            && dfTablePattern.getType() == Pattern.Type.EQUALITY;

        // With a wildcard catalog nothing is read until next(); otherwise the lookup runs now,
        // including the not-found checks, so the constructor itself can throw.
        if (dfCatalogHasWildCards)
        {
            dfCatalogs = new CatalogIteratorImpl(session, dfCatalogPattern);
            dfTables = null;
        }
        else
        {
            dfCatalogs = null;
            dfTables = getTables();
        }
    }

    @Override
    public boolean next() throws MetaDataException
    {
        // The current catalog's remaining rows are used up first.
        if ((dfTables != null) && dfTables.hasNext())
        {
            currentDFTable = dfTables.next();
            return true;
        }
        // Catalogs are then advanced, skipping any whose set is empty; for example, with catalog X
        // empty and Y holding t1 and t2, the call lands on t1 of Y. After close, dfCatalogs is
        // null, so this loop ends and next() returns false.
        while (dfCatalogHasWildCards && (dfCatalogs != null)
            && dfCatalogs.next())
        {
            dfTables = getTables();
            if (dfTables.hasNext())
            {
                currentDFTable = dfTables.next();
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCatalogName()
    {
        return currentDFTable.catalogName;
    }

    @Override
    public String getDescription()
    {
        return currentDFTable.description;
    }

    @Override
    public String getSchemaName()
    {
        return currentDFTable.schemaName;
    }

    @Override
    public String getSourceCatalogName()
    {
        return currentDFTable.sourceCatalogName;
    }

    @Override
    public String getSourceSchemaName()
    {
        return currentDFTable.sourceSchemaName;
    }

    @Override
    public String getSourceTableName()
    {
        // Returns the same stored table name as getTableName.
        return currentDFTable.tableName;
    }

    @Override
    public String getTableName()
    {
        return currentDFTable.tableName;
    }

    @Override
    public TableType getTableType()
    {
        return currentDFTable.type;
    }

    @Override
    public String getSourceTableType()
    {
        return currentDFTable.sourceType;
    }

    @Override
    public void close()
    {
        if (dfCatalogs != null)
        {
            dfCatalogs.close();
            dfCatalogs = null;
        }
        // Only the reference is dropped; each wrapper cursor was already closed while the set was
        // being built.
        if (dfTables != null)
        {
            dfTables = null;
        }
    }

    // Populate the table list if schema pattern has no wildcards
    private void populateTablesWhenSchemaHasNotWildCards (
        TreeSet<Table> tables, String dfCatalogName, String dfSchemaName)
        throws WrapperException, LeSelectException
    {
        // Used for one known schema: the federated schema name is mapped to source catalog and
        // schema names through the catalog's ServerSource.
        MetaDataManager metadataManager = MetaDataManager.getInstance();
        DatabaseMetaData dbmd = metadataManager.getDatabaseMetaData(session);
        WrapperSession ws = session.getWrapperSession(dfCatalogName);
        // Get the catalog session using catalog name
        ServerSource dfCatalog = dbmd.getCatalogSession(dfCatalogName);
        String sourceCatalogName, sourceSchemaName;
        try
        {
            sourceCatalogName = dfCatalog.getSourceCatalogName(dfSchemaName);
            sourceSchemaName = dfCatalog.getSourceSchemaName(dfSchemaName);
        }
        catch (MetaDataException e) {
            // The schema could not be resolved; only fail when the
            // schema name is not a pattern
            TraceLog.Error(e, e);
            // If the catalog or schema pattern is not an equality, the unresolved schema is logged
            // and skipped; only a fully equal catalog and schema raise SCHEMA_NOT_FOUND, with the
            // original error kept as the cause.
            if (dfSchemaIsNotAPattern) {
                 MetaDataException me = new MetaDataException (
                        MetaDataException.COMPONENT,
                        "SCHEMA_NOT_FOUND", dfCatalogName, dfSchemaName);
                me.initCause(e);
                throw me;
            }
            return;
        }
        WrapperMetaData wmd
            = ws.getConnection().getMetaData();
        populateTables(tables, wmd, dfCatalogName, sourceCatalogName,
            sourceSchemaName);
    }
    
    // Populate the table list if schema pattern has wildcards
    private void populateTablesWhenSchemaHasWildCards(
        TreeSet<Table> tables, String dfCatalogName)
        throws WrapperException, LeSelectException
    {
        WrapperMetaData wmd
            = session.getWrapperSession(dfCatalogName).getConnection().getMetaData();
        SchemasMetaData sourceSchemas = wmd.getSchemasMetadata();
        // A wrapper with no schema metadata gets a single populateTables call with null source
        // catalog and schema names.
        if (sourceSchemas == null) {
            populateTables(tables, wmd, dfCatalogName, null, null);
            return;
        }
        // The schema cursor is closed in finally even if populateTables throws part way through
        // the loop.
        try {
        while (sourceSchemas.next()) {
            String sourceCatalogName = sourceSchemas.getCatalog();
            String sourceSchemaName = sourceSchemas.getSchema();
            populateTables(tables, wmd, dfCatalogName, sourceCatalogName,
                sourceSchemaName);
        }
        } finally {
            sourceSchemas.close();
        }
    }

    protected void populateTables(TreeSet<Table> tables,
        WrapperMetaData wmd, String dfCatalogName, String sourceCatalogName,
        String sourceSchemaName)
        throws WrapperException, LeSelectException
    {
        // The federated schema name is rebuilt from the source names and tested against the schema
        // pattern; a schema that does not match adds nothing.
        String dfSchemaName
            = Catalog.createSchemaName(sourceCatalogName, sourceSchemaName);
        if (!dfSchemaPattern.matches(dfSchemaName)) {
            return;
        }
        TablesMetaData tmd = null;
        try {
            try {
                // We tell to the wrapper that we have a unique table name
                // in order to limit the tables returned
                if (dfTableHasNotWildCards) {
                    // A table pattern without wildcards is passed to the wrapper unquoted so the
                    // wrapper can narrow the listing; the pattern is still matched against each
                    // row below.
                    tmd = wmd.getTablesMetaData(sourceCatalogName,
                            sourceSchemaName, dfTablePattern.toUnquotedString());
                } else {
                    tmd = wmd.getTablesMetaData(sourceCatalogName,
                            sourceSchemaName);
                } 
            } catch (WrapperException we) {
                // A problem occured when getting the table list
                // We log a warning and we return
                TraceLog.Warning(we, "An error occurred while getting"
                    + " tables metadata for catalog '" + dfCatalogName
                    + "'. Error ignored");
                // A listing failure becomes an error only when the schema is an equality:
                // SchemaIteratorImpl checks again whether the schema exists, giving
                // SCHEMA_NOT_FOUND if it does not, or TABLE_NOT_FOUND if the table is an equality
                // as well; otherwise the failure is ignored.
                if (dfSchemaIsNotAPattern) {
                    SchemaIterator schemas = new SchemaIteratorImpl(session,
                        dfCatalogPattern, dfSchemaPattern);
                    if (!schemas.next()) {
                        throw new MetaDataException (
                            MetaDataException.COMPONENT,
                            "SCHEMA_NOT_FOUND", dfCatalogName, dfSchemaName);
                    }
                    else if (dfTableIsNotAPattern) {
                        throw new MetaDataException (
                            MetaDataException.COMPONENT,
                            "TABLE_NOT_FOUND", dfCatalogName, dfSchemaName,
                            dfTablePattern.toUnquotedString());
                    }
                }
                return;
            }
            boolean schemaFound = false, tableFound = false;
            while (tmd.next()) {
                // Any row at all shows that the schema exists, even a row the table pattern then
                // rejects.
                schemaFound = true;
                String table = tmd.getTable();
                if (!dfTablePattern.matches(table)) {
                    continue;
                }
                Table t = new Table();
                t.catalogName = dfCatalogName;
                t.schemaName = dfSchemaName;
                t.tableName = table;
                t.description = tmd.getTableDescription();
                t.sourceCatalogName = tmd.getCatalog();
                t.sourceSchemaName = tmd.getSchema();
                t.type = TableType.TABLE;
                t.sourceType = tmd.getTableType();
                tables.add(t);
                // When neither the schema nor the table pattern has wildcards, the first matching
                // table is all that is needed, so the method returns at once and the finally block
                // still closes the cursor.
                if (dfSchemaHasNotWildCards && dfTableHasNotWildCards) {
                    return;
                }
                tableFound = true;
            }
            // This is reached only when no row came back, so tableFound is always false here. Rows
            // that were all rejected by the table pattern raise no error.
            if (!schemaFound && dfSchemaIsNotAPattern) {
                SchemaIterator schemas = new SchemaIteratorImpl(session,
                    dfCatalogPattern, dfSchemaPattern);
                if (!schemas.next()) {
                    throw new MetaDataException (
                        MetaDataException.COMPONENT,
                        "SCHEMA_NOT_FOUND", dfCatalogName, dfSchemaName);
                }
                else if (!tableFound && dfTableIsNotAPattern) {
                    throw new MetaDataException (
                        MetaDataException.COMPONENT,
                        "TABLE_NOT_FOUND", dfCatalogName, dfSchemaName,
                        dfTablePattern.toUnquotedString());
                }
            }
        }
        finally {
            // Make sure TablesMetaData is always closed
            if (tmd != null) {
                tmd.close();
            }
        }
    }

    private Iterator<Table> getTables() throws MetaDataException
    {
        // The TreeSet keeps the rows sorted and drops duplicates according to compareTo.
        TreeSet<Table> tables = new TreeSet<Table>();
        try {
            String dfCatalogName;
            if (dfCatalogHasWildCards) {
                // The catalog iterator's current catalog, which next() has already advanced to.
                dfCatalogName = dfCatalogs.getCatalogName(); // DF Catalog
            } else {
                dfCatalogName = dfCatalogPattern.toUnquotedString();
                // Exceptions only if catalogName is not a wildcard and does not exist.
                if (dfCatalogIsNotAPattern && !WrapperManager.getInstance().
                    exists(new WrapperReference(dfCatalogName)))
                {
                    throw new MetaDataException(MetaDataException.COMPONENT,
                        "CATALOG_NOT_FOUND", dfCatalogName);
                }
            }
            try {
                // The schema pattern decides the path: a name without wildcards is resolved
                // directly, while wildcards cause every source schema to be listed.
                if (dfSchemaHasNotWildCards) {
                    String dfSchemaName = dfSchemaPattern.toUnquotedString();
                    populateTablesWhenSchemaHasNotWildCards(tables,
                        dfCatalogName, dfSchemaName);
                } else {
                    populateTablesWhenSchemaHasWildCards(tables, dfCatalogName);
                }
            } catch (WrapperException we) {
                // Wrapper errors are reported against the catalog's wrapper reference.
                throw MetaDataException.reportedWrapperException(
                    new WrapperReference(dfCatalogName), we);
            }
            return tables.iterator();
        }
        catch (MetaDataException mde) {
            // MetaDataException passes through unchanged, ahead of the LeSelectException handler,
            // which wraps the other LeSelect errors.
            throw mde;
        }
        catch (LeSelectException lse) {
            throw MetaDataException.reportedLeSelectException(lse);
        }
    }
}

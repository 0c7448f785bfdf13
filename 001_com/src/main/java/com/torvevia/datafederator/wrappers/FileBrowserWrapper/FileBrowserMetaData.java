/*
 * Describes a source with two tables, DEFAULT_DIR and FILES, both of type TABLE, and reports no
 * support for catalogs, schemas, keys, functions, collations, temporary tables or updates. A table
 * name selects one of two static column arrays, which getColumnsMetaData hands to
 * FileBrowserColumnsMetaData; the COL_NUMBER_* constants give the 1-based positions in those
 * arrays that FileBrowserResultSet and FileBrowserColumnsMetaData switch on. The two
 * getTablesMetaData variants list either both tables or one named table, and STATISTICS reports a
 * count of 1 for DEFAULT_DIR only.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.CountStatistic;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.StatisticWaitModeException;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;

import java.util.Locale;

public class FileBrowserMetaData implements WrapperMetaData {

    /**
     * Table names are compared with equals, so case must match exactly.
     */
    static final String TABLE_NAME_FILES = "FILES";
    static final String TABLE_NAME_DEFAULT_DIR = "DEFAULT_DIR";

    static final String TABLE_TYPE = "TABLE";
    
    /**
     * Each row is {column name, type name}; row order must agree with the COL_NUMBER_* constants
     * below, e.g. fileTypeID sits at index 3, which is column number 4.
     */
    static final String[][] COLUMNS_TABLE_FILES = {
        { "queryPath",      "STRING" },
        { "filePath",       "STRING" },
        { "fileName",       "STRING" },
        { "fileTypeID",     "INTEGER" },
        { "fileTypeName",   "STRING" }
    };
    
    /**
     * One stateless shared instance, returned by getStatistics on every call.
     */
    static final WrapperStatistics STATISTICS = new WrapperStatistics() {

        public CountStatistic getTableCardinality(String catalog, String schema,
                String tableName, boolean waitIfNeeded)
                throws StatisticWaitModeException, WrapperException {
            // DEFAULT_DIR always yields exactly one row (see FileBrowserDefaultDirResultSet), so
            // its cardinality is 1; FILES depends on the listed directory and gets null.
            if (tableName.equals(TABLE_NAME_DEFAULT_DIR)) {
                return new CountStatistic(1.0);
            }
            return null;
        }

        public CountStatistic getEstimatedDistinctValues(String catalog, String schema,
                String tableName, String columnName, boolean waitIfNeeded)
                throws StatisticWaitModeException, WrapperException {
            // Any column of the one-row table has exactly one distinct value.
            if (tableName.equals(TABLE_NAME_DEFAULT_DIR)) {
                // result set is emulated
                return new CountStatistic(1.0);
            }
            return null;
        }

        public boolean supportsTableCardinalities() {
            return true;
        }

        public boolean supportsEstimatedDistinctValues() {
            return true;
        }
        
    };
    
    
    // column number (1 based index)
    static final int COL_NUMBER_QUERY_PATH = 1;
    /**
     * Used as switch labels in FileBrowserResultSet.getString and getInt, so changing a number
     * changes which value that column returns.
     */
    static final int COL_NUMBER_FILE_PATH = 2;
    static final int COL_NUMBER_FILE_NAME = 3;
    static final int COL_NUMBER_FILE_TYPE_ID = 4;
    static final int COL_NUMBER_FILE_TYPE_NAME = 5; 
    
    
    /**
     * One column, served by FileBrowserDefaultDirResultSet.getString regardless of the index
     * asked.
     */
    static final String[][] COLUMNS_TABLE_DEFAULT_DIR = {
        { "defaultDirPath",  "STRING" }
    };

    // column number (1 based index)
    static final int COL_NUMBER_DEFAULT_DIR_PATH = 1;


    public String getQualifiedTableName(String catalog, String schema,
            String table) throws WrapperException {
        // Catalog and schema are ignored because neither is supported; the bare name is the
        // qualified name.
        return table;
    }

    public String getQualifiedColumnName(String column) throws WrapperException {
        return column;
    }

    public ColumnsMetaData getColumnsMetaData(String catalog, String schema, String tableName) throws WrapperException {
        String[][] colsMD;
        // Chooses the column array by exact table name; any other name, such as "files" in lower
        // case, throws rather than returning empty metadata.
        if (tableName.equals(TABLE_NAME_DEFAULT_DIR)) {
            colsMD = COLUMNS_TABLE_DEFAULT_DIR;
        } else if (tableName.equals(TABLE_NAME_FILES)) {
            colsMD = COLUMNS_TABLE_FILES;
        } else {
            String msg = "Internal exception. Table '" + tableName + "' not found";
            throw new WrapperException(msg);
        }
        // A new cursor on each call, so two callers never share a column position.
        return new FileBrowserColumnsMetaData(tableName, colsMD);
    }

    public String getCapabilities() {
        return null;
    }
    
    public Keys getKeys(String catalog, String schema, String table) {
        return null;
    }
    
    public ForeignKeys getForeignKeys(String catalog, String schema, String table) {
        return null;
    }
    
    public String getDescription() throws WrapperException {
        return null;
    }
    
    public WrapperStatistics getStatistics() throws WrapperException {
        return STATISTICS;
    }

    public WrapperResultSet getJoinsStrategy(String strategyKey) throws WrapperException {
        return null;
    }

    public WrapperResultSet getObjectsStrategy(String strategyKey) throws WrapperException {
        return null;
    }
    
    public boolean supportsCatalog() throws WrapperException {
        return false;
    }

    public boolean supportsSchema() throws WrapperException {
        return false;
    }

    public boolean allowsTemporaryTableQueries() {
        return false;
    }

    public boolean allowsUpdateQueries() {
        return false;
    }

    public boolean supportsAnalyticFunctions() {
        return false;
    }

    public boolean supportsCollations(String compCollation,
            String sortCollation) {
        return false;
    }

    public boolean supportsCompCollation(String collation) {
        return false;
    }

    public boolean supportsFunction(String name, int[] argTypes) {
        return false;
    }

    public boolean supportsLocaleSensitiveFunction(String name, int[] argTypes,
            Locale locale) {
        return false;
    }

    public boolean supportsSortCollation(String collation) {
        return false;
    }

    public boolean supportsTemporaryTables() {
        return false;
    }

    public int getMaxValuesInInClause() {
        return 0;
    }

    public int getMaxLevelOfFunctionNesting() {
        return 0;
    }

    public String getPingInfo() throws WrapperException {
        return null;
    }

    public SchemasMetaData getSchemasMetadata() throws WrapperException {
        return null;
    }

    public WrapperStrategies getAvailableStrategies(Locale locale) throws WrapperException {
        return null;
    }

    public String getDefaultCatalog() {
        return null;
    }

    public String getDefaultSchema() {
        return null;
    }

    /**
     * Lists both tables: after the first next() it reports DEFAULT_DIR, after the second FILES,
     * and the third next() returns false.
     */
    public TablesMetaData getTablesMetaData(String catalog, String schema) throws WrapperException {
        return new TablesMetaData() {
            
            private int currentIndex = 0;
            
            public boolean next() {
                // Stops incrementing at 2, so getTable still answers FILES after next() has
                // returned false.
                if (currentIndex < 2) {
                    currentIndex++;
                    return true;
                }
                return false;
            }

            public void close() {
                // Nothing to do
            }

            public String getCatalog() throws WrapperException {
                return null;
            }

            public String getSchema() throws WrapperException {
                return null;
            }

            public String getTableDescription() throws WrapperException {
                return null;
            }

            public String getTable() throws WrapperException {
                String result;
                switch (currentIndex) {
                case 1:
                    result = TABLE_NAME_DEFAULT_DIR;
                    break;
                case 2:
                    result = TABLE_NAME_FILES;
                    break;
                default:
                    // Only reachable at index 0, i.e. when getTable is called before next().
                    String msg = "Internal exception. No table name at index '" + currentIndex + "'";
                    throw new WrapperException(msg);
                }
                return result;
            }

            public String getTableType() throws WrapperException {
                return FileBrowserMetaData.TABLE_TYPE;
            }
             
        };
    }

    /**
     * Known names get a one-row cursor echoing the requested name; any other name gets a cursor
     * whose next() returns false at once. Catalog and schema are ignored.
     */
    public TablesMetaData getTablesMetaData(String catalog, String schema, final String table) throws WrapperException {
        if (FileBrowserMetaData.TABLE_NAME_DEFAULT_DIR.equals(table)
                || FileBrowserMetaData.TABLE_NAME_FILES.equals(table)) {
            return new TablesMetaData() {
                
                private int currentIndex = 0;
                
                public boolean next() {
                    // Advances once; later calls return false and leave the index at 1.
                    if (currentIndex < 1) {
                        currentIndex++;
                        return true;
                    }
                    return false;
                }

                public void close() {
                    // Nothing to do
                }

                public String getCatalog() throws WrapperException {
                    return null;
                }

                public String getSchema() throws WrapperException {
                    return null;
                }

                public String getTableDescription() throws WrapperException {
                    return null;
                }

                public String getTable() throws WrapperException {
                    // Returns the argument, which the enclosing check limits to DEFAULT_DIR or
                    // FILES; the answer does not depend on next().
                    return table;
                }

                public String getTableType() throws WrapperException {
                    return FileBrowserMetaData.TABLE_TYPE;
                }
                 
            };
        } else {
            // Empty cursor: next() is false from the start and every getter returns null.
            return new TablesMetaData() {
                
                public boolean next() {
                    return false;
                }

                public void close() {
                }

                public String getCatalog() throws WrapperException {
                    return null;
                }

                public String getSchema() throws WrapperException {
                    return null;
                }

                public String getTableDescription() throws WrapperException {
                    return null;
                }

                public String getTable() throws WrapperException {
                    return null;
                }

                public String getTableType() throws WrapperException {
                    return null;
                }
                 
            };
        }
    }

    public boolean containsTable(String catalog, String schema, String table) throws WrapperException {
        // Same exact-match rule as getColumnsMetaData, against the same two names.
        if (table.equals(TABLE_NAME_DEFAULT_DIR) || table.equals(TABLE_NAME_FILES)) {
            return true;
        } else {
            return false;
        }
    }

    public int getSemiJoinMaxQueries() {
        return 0;
    }

    public int getSemiJoinTempTableMinCardinality() {
        return 0;
    }

    public int getSemiJoinTempTableMaxCardinality() {
        return 0;
    }

    public String getSemiJoinExecutionStrategies() {
        // An empty string here, where the other string-valued queries of this class return null.
        return "";
    }

}

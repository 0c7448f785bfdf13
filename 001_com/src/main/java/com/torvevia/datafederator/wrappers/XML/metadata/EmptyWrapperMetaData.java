/*
 * Answers every metadata request as a source with nothing in it. Cursors that are returned report
 * no rows, key, statistics and name lookups give null, each supports or allows check says false
 * and each numeric limit is 0. Methods that return a cursor build a new anonymous one on each
 * call, so callers can loop over and close it like any other while the loop body never runs.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;

import java.util.Locale;

public class EmptyWrapperMetaData implements WrapperMetaData {
	
	public EmptyWrapperMetaData() {
		super();
	}
	public String getCapabilities() throws WrapperException {
		return null;
	}	
	/**
	 * The returned cursor's next is always false, so its getters are reached only if a caller
	 * skips next; they then give null, 0 or -1 instead of throwing.
	 */
	public ColumnsMetaData getColumnsMetaData(String catalogExpression, String schemaExpression, String tableExpression) throws WrapperException {
		return new ColumnsMetaData(){

			public void close() {
			}

			public String getColumnDescription() throws WrapperException {
				return null;
			}

			public String getColumnName() throws WrapperException {
				return null;
			}

			public int getColumnSize() throws WrapperException {
				return 0;
			}

			// -1 matches the scale that XMLWrapperColumnsMetaDataImpl reports, which also gives no
			// scale.
			public int getColumnScale() throws WrapperException {
				return -1;
			}

			public int getColumnType() throws WrapperException {
				return 0;
			}

			public boolean getIsNullable() throws WrapperException {
				return false;
			}

			public String getQualifiedColumnName() throws WrapperException {
				return null;
			}

			public boolean next() throws WrapperException {
				return false;
			}

			// Reports no input role for the column, the same constant
			// XMLWrapperColumnsMetaDataImpl returns.
			public int getInputStatus() throws WrapperException {
				return INPUT_COLUMN_NONE;
			}

			public int getSourceColumnType() throws WrapperException {
				return 0;
			}

			public int getSourceColumnSize() throws WrapperException {
				return 0;
			}

			public int getSourceColumnScale() throws WrapperException {
				return -1;
			}

			public String getSourceColumnTypeName() throws WrapperException {
				return null;
			}			
		};
	}
	/**
	 * Gives an empty string rather than null, unlike most getters in this class.
	 */
	public String getDescription() throws WrapperException {
		return "";
	}
	/**
	 * Unlike the column and table lookups, key lookups give null rather than an empty cursor, so
	 * callers must check before calling next.
	 */
	public ForeignKeys getForeignKeys(String catalogExpression, String schemaExpression, String tableExpression) throws WrapperException {
		return null;
	}
	public Keys getKeys(String catalogExpression, String schemaExpression, String tableExpression) throws WrapperException {
		return null;
	}
	public String getQualifiedTableName(String catalog, String schema, String name) throws WrapperException {
		return null;
	}
	public String getQualifiedColumnName(String columnName) throws WrapperException {
		return null;
	}
	public WrapperStatistics getStatistics() throws WrapperException {
		return null;
	}
	public WrapperResultSet getJoinsStrategy(String strategyKey) throws WrapperException {
		return null;
	}
	public WrapperResultSet getObjectsStrategy(String strategyKey) throws WrapperException {
		return null;
	}
	/**
	 * Catalogs and schemas are both unsupported, matching getDefaultCatalog and getDefaultSchema
	 * returning null.
	 */
	public boolean supportsCatalog() throws WrapperException {
		return false;
	}
	public boolean supportsSchema() throws WrapperException {
		return false;
	}
	/**
	 * These capability checks all answer false whatever arguments are passed, so no function,
	 * collation or temporary table is offered.
	 */
	public boolean supportsAnalyticFunctions() {
		return false;
	}
	public boolean supportsCollations(String compCollation, String sortCollation) {
		return false;
	}
	public boolean supportsCompCollation(String compCollation) {
		return false;
	}
	public boolean supportsFunction(String functionName, int[] arguments) {
		return false;
	}
	public boolean supportsLocaleSensitiveFunction(String functionName, int[] arguments, Locale tzLocale) {
		return false;
	}
	public boolean supportsSortCollation(String sortCollation) {
		return false;
	}
	public boolean supportsTemporaryTables() {
		return false;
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
	 * Both getTablesMetaData overloads return the same kind of empty cursor: next is false, the
	 * description is "" and the other names are null.
	 */
	public TablesMetaData getTablesMetaData(String catalog, String schema) throws WrapperException {
		return new TablesMetaData() {public void close() {}
			public String getTableDescription() throws WrapperException {return "";}
			public boolean next() throws WrapperException {return false;}
			public String getCatalog() throws WrapperException {return null;}
			public String getSchema() throws WrapperException {return null;}
			public String getTable() throws WrapperException {return null;}
			public String getTableType() throws WrapperException {return null;}
		};
	}
	public TablesMetaData getTablesMetaData(String catalogExpression, String schemaExpression, String tableExpression) throws WrapperException {
		return new TablesMetaData() {public void close() {}
			public String getTableDescription() throws WrapperException {return "";}
			public boolean next() throws WrapperException {return false;}
			public String getCatalog() throws WrapperException {return null;}
			public String getSchema() throws WrapperException {return null;}
			public String getTable() throws WrapperException {return null;}
			public String getTableType() throws WrapperException {return null;}
		};
	}
	/**
	 * Always false, consistent with the empty table cursors.
	 */
	public boolean containsTable(String catalog, String schema, String table) throws WrapperException {
		return false;
	}
	public boolean allowsTemporaryTableQueries() {
		return false;
	}
	public boolean allowsUpdateQueries() {
		return false;
	}
	/**
	 * Each limit below is 0 and the semi-join strategy list is an empty string, whatever the
	 * caller asks.
	 */
	public int getMaxValuesInInClause() {
		return 0;
	}
	public int getMaxLevelOfFunctionNesting() {
		return 0;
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
		return "";
	}

}

/*
 * Describes an XML data source through the WrapperMetaData interface by building table, column,
 * key and foreign-key metadata objects from InfoNode trees that the AbstractMetaData base class
 * finds by table name. Catalogs and schemas are not supported, so qualified names reduce to the
 * bare table or column name. getCapabilities walks the table cursor from getTablesMetaData and,
 * for each table, its foreign keys, and writes the result as an XML capabilities string. Most
 * feature queries answer with fixed values (false, zero, null or an empty string), so the wrapper
 * reports no functions, collations beyond binary comparison, temporary tables, updates or
 * statistics.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.WrapperForeignKeysImpl;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.WrapperKeysImpl;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl.WSWrapperColumnsMetaDataImpl;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl.WSWrapperTableMetaDataImpl;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl.WSWrapperTablesMetaDataImpl;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData.AbstractMetaData;

import java.util.Locale;

public class XMLWrapperMetaDataImpl extends AbstractMetaData implements WrapperMetaData{

	/**
	 * The InfoNode goes to AbstractMetaData, whose getTablesInfoNode and getTableInfoNode lookups
	 * feed every metadata object this class creates.
	 */
	public XMLWrapperMetaDataImpl(InfoNode win) {
		super(win);
	}

	/**
	 * Catalog and schema are ignored because supportsCatalog and supportsSchema both return false,
	 * so the qualified name is just the table name.
	 */
	public String getQualifiedTableName(String catalog, String schema, String tableName) throws WrapperException{
		return tableName;
	}
	
	public String getQualifiedColumnName(String column) throws WrapperException {
		return column;
	}
	/**
	 * Catalog and schema are ignored; the table's InfoNode is looked up by name alone and wrapped
	 * as column metadata.
	 */
	public ColumnsMetaData getColumnsMetaData(String catalog, String schema, String table) throws WrapperException {
		return new WSWrapperColumnsMetaDataImpl(getTableInfoNode(table));
	}
	/**
	 * Builds a Capabilities element with sproject, sloj and sjoin set to true and, when table
	 * metadata exists, an sProjectableColumns element listing the projectable columns of each
	 * foreign key of every table. For example, a key fk1 whose projectable columns are a and b
	 * yields a foreignKey element named fk1 that holds two sProjectableColumn entries, a then b.
	 */
	public String getCapabilities() throws WrapperException {
		StringBuffer capabilities = new StringBuffer();
		capabilities.append("<Capabilities sproject=\"true\" sloj=\"true\"  sjoin=\"true\" >");
		// Null catalog and schema are passed, and both are ignored here, so this cursor covers all
		// tables.
		TablesMetaData tmd = getTablesMetaData(null, null);
		if (tmd!=null){
			capabilities.append("<sProjectableColumns>");
			while (tmd.next()) {
				String tableName =tmd.getTable();		
				// The cast needs the concrete class for the getSProjectableColumns call below; it
				// holds because getForeignKeys in this class returns a WrapperForeignKeysImpl.
				WrapperForeignKeysImpl fKeys = (WrapperForeignKeysImpl)getForeignKeys(null, null, tableName);
				if (fKeys!=null) {
					while (fKeys.next()) {
						String keyName = fKeys.getForeignKeyName() ;
						String[] sProjectableColumns = fKeys.getSProjectableColumns() ;
						// Keys with no projectable column array are skipped entirely, so no empty
						// foreignKey element is written for them.
						if (sProjectableColumns!=null) {
							capabilities.append("<foreignKey name=\""+keyName+"\">");
							for (int i = 0;i < sProjectableColumns.length;i++) {
								capabilities.append("<sProjectableColumn name=\""+sProjectableColumns[i]+"\" />");
							}
							capabilities.append("</foreignKey>");
						}							
					}
				}
			}
			capabilities.append("</sProjectableColumns>");
		}
		
		
		capabilities.append("</Capabilities>");
		return capabilities.toString();
	}	

	
	
	/**
	 * Keys come from the same per-table InfoNode lookup as columns and foreign keys; catalog and
	 * schema are ignored.
	 */
	public Keys getKeys(String catalog, String schema, String table) throws WrapperException {
		return new WrapperKeysImpl(this.getTableInfoNode(table));
	}

	public ForeignKeys getForeignKeys(String catalog, String schema, String table) throws WrapperException {
		return new WrapperForeignKeysImpl(this.getTableInfoNode(table));
	}

	public String getDescription() throws WrapperException {
		return "Data Federator Wrapper for accessing XML files v0.1";
	}

	/**
	 * Null here, and in the strategy, ping, schema and default catalog or schema methods below,
	 * means the wrapper supplies none of that information.
	 */
	public WrapperStatistics getStatistics() throws WrapperException {
		return null;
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

	public boolean supportsAnalyticFunctions() {
		return false;
	}

	public boolean supportsCollations(String compCollation, String sortCollation) {
		return false;
	}

	/**
	 * Only the binary comparison collation, matched case-insensitively, is accepted; a null
	 * argument throws NullPointerException from equalsIgnoreCase.
	 */
	public boolean supportsCompCollation(String collation) {
		return (collation.equalsIgnoreCase("binary"));
	}

	public boolean supportsFunction(String functionName, int[] functionArgumentTypes) {
		return false;
	}

	public boolean supportsLocaleSensitiveFunction(String functionName, int[] functionArgumentTypes, Locale locale) {
		return false;
	}

	public boolean supportsSortCollation(String collation) {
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
	 * Lists all tables from the tables InfoNode; this is the cursor getCapabilities walks.
	 */
	public TablesMetaData getTablesMetaData(String catalog, String schema) throws WrapperException {
		return new WSWrapperTablesMetaDataImpl(getTablesInfoNode());
	}

	/**
	 * Unlike the two-argument overload, this covers only the named table.
	 */
	public TablesMetaData getTablesMetaData(String catalog, String schema, String table) throws WrapperException {
		return new WSWrapperTableMetaDataImpl(getTableInfoNode(table));
	}

	/**
	 * A table exists exactly when getTableInfoNode returns a node for its name.
	 */
	public boolean containsTable(String catalog, String schema, String table) throws WrapperException {
		InfoNode in = getTableInfoNode(table);
		return in!=null;
	}

	public boolean allowsTemporaryTableQueries() {
		return false;
	}

	public boolean allowsUpdateQueries() {
		return false;
	}

	/**
	 * The IN-list, function-nesting and semi-join limits are all reported as zero, and the
	 * semi-join strategy list as an empty string.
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

/*
 * Answers the federator's metadata questions for the web-service wrapper from the configuration
 * node held by AbstractMetaData. Table, column, key and foreign-key lookups each wrap the node
 * returned by getTableInfoNode or getTablesInfoNode in a small cursor object, and the catalog and
 * schema arguments are ignored throughout. getCapabilities combines fixed capability flags with
 * the projectable foreign-key columns it finds by walking every table and every foreign key of
 * each table. Most other members give fixed answers: no catalog or schema support, no functions,
 * updates or temporary tables, and null for description, statistics, strategies, ping info and
 * defaults.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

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
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData.AbstractMetaData;

import java.util.Locale;

public class WSWrapperMetaDataImpl extends AbstractMetaData
  implements WrapperMetaData
{
  public WSWrapperMetaDataImpl(InfoNode in)
  {
    super(in);
  }
  
  
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getDescription()
   */
  public String getDescription()
    throws WrapperException
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getQualifiedTableName(java.lang.String, java.lang.String, java.lang.String)
   */
  public String getQualifiedTableName(String catalog, String schema,
    String tableName)
    throws WrapperException
  {
    // Names are not qualified: the table name comes back as given, and catalog and schema are
    // dropped.
    return tableName;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getQualifiedColumnName(java.lang.String)
   */
  public String getQualifiedColumnName(String column)
    throws WrapperException
  {
    return column;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getColumnsMetaData(java.lang.String, java.lang.String, java.lang.String)
   */
  public ColumnsMetaData getColumnsMetaData(String catalog, String schema,
    String table)
    throws WrapperException
  {
    // Columns come from the node that getTableInfoNode finds for this table name; catalog and
    // schema are not consulted.
    return new WSWrapperColumnsMetaDataImpl(getTableInfoNode(table));
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getCapabilities()
   */
  public String getCapabilities()
    throws WrapperException
  {
    // Builds an XML capabilities string: the fixed flags first, then, for each table, each foreign
    // key that lists projectable columns.
    StringBuffer capabilities=new StringBuffer();
	  capabilities.append("<Capabilities sproject=\"true\" sloj=\"true\" ");
	  capabilities.append(" canPushEqualityPredicateOnBoundColumn=\"true\" ");
	  capabilities.append(" sjoin=\"true\" >");
    // Catalog and schema are passed as null because they are ignored; the cursor walks every TABLE
    // element.
    TablesMetaData tmd=getTablesMetaData(null,null);
    if(tmd!=null)
    {
    	capabilities.append("<sProjectableColumns>");
    	// Each table's foreign keys are fetched by the name in the cursor's current row.
    	while(tmd.next())
	    {
	    	String tableName =tmd.getTable();
	    	// getForeignKeys in this class constructs a WrapperForeignKeysImpl, which this cast
	    	// and the getSProjectableColumns call below depend on.
	    	WrapperForeignKeysImpl fKeys=(WrapperForeignKeysImpl)getForeignKeys(null,null,tableName);
	    	if(fKeys!=null)
	    	{
		    	while(fKeys.next())
		    	{
		    		String keyName    = fKeys.getForeignKeyName();
				    String[] sProjectableColumns = fKeys.getSProjectableColumns();
					// Keys without projectable columns add nothing. Example: key FK1 with columns
					// A and B adds <foreignKey name="FK1"><sProjectableColumn name="A"
					// /><sProjectableColumn name="B" /></foreignKey>.
					if(sProjectableColumns!=null)
					{
						capabilities.append("<foreignKey name=\""+keyName+"\">");
						for(int i=0;i<sProjectableColumns.length;i++)
						{
							capabilities.append("<sProjectableColumn name=\""+sProjectableColumns[i]+"\" />");
						}
					capabilities.append("</foreignKey>");
					}
		    	}
	    	}
	    }
	    // The sProjectableColumns element is closed once, after all tables, so with no qualifying
	    // keys it stays empty.
	    capabilities.append("</sProjectableColumns>");
    }
    // With tables but no qualifying foreign keys, the result is the flag list, an empty
    // sProjectableColumns element and this closing tag.
    capabilities.append("</Capabilities>");
    return capabilities.toString();
  }
  
  
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getKeys(java.lang.String, java.lang.String, java.lang.String)
   */
  public Keys getKeys(String catalog, String schema, String table)
    throws WrapperException
  {
    // Primary keys, like the foreign keys below, are built from the table's node, and catalog and
    // schema are ignored.
    return new WrapperKeysImpl(getTableInfoNode(table));
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getForeignKeys(java.lang.String, java.lang.String, java.lang.String)
   */
  public ForeignKeys getForeignKeys(String catalog, String schema, String table)
    throws WrapperException
  {
	  return new WrapperForeignKeysImpl(getTableInfoNode(table));
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getStatistics()
   */
  public WrapperStatistics getStatistics()
    throws WrapperException
  {
    // Statistics and join and object strategies are not provided; each of these three methods
    // returns null.
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getJoinsStrategy(java.lang.String)
   */
  public WrapperResultSet getJoinsStrategy(String strategyKey)
    throws WrapperException
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getObjectsStrategy(java.lang.String)
   */
  public WrapperResultSet getObjectsStrategy(String strategyKey)
    throws WrapperException
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsCatalog()
   */
  public boolean supportsCatalog()
    throws WrapperException
  {
    // Catalog and schema support are both off, which matches the lookups above ignoring those
    // arguments.
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsSchema()
   */
  public boolean supportsSchema()
    throws WrapperException
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsAnalyticFunctions()
   */
  public boolean supportsAnalyticFunctions()
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsCollations(java.lang.String, java.lang.String)
   */
  public boolean supportsCollations(String compCollation, String sortCollation)
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsCompCollation(java.lang.String)
   */
  public boolean supportsCompCollation(String collation)
  {
    // Only the binary comparison collation is accepted, in any letter case; for example BINARY
    // gives true and any other name gives false.
    return collation.equalsIgnoreCase("binary");
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsFunction(java.lang.String, int[])
   */
  public boolean supportsFunction(String functionName, int[] functionArgumentTypes)
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsLocaleSensitiveFunction(java.lang.String, int[], java.util.Locale)
   */
  public boolean supportsLocaleSensitiveFunction(String functionName,
    int[] functionArgumentTypes, Locale locale)
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsSortCollation(java.lang.String)
   */
  public boolean supportsSortCollation(String collation)
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#supportsTemporaryTables()
   */
  public boolean supportsTemporaryTables()
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getPingInfo()
   */
  public String getPingInfo()
    throws WrapperException
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSchemasMetadata()
   */
  public SchemasMetaData getSchemasMetadata()
    throws WrapperException
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getAvailableStrategies(java.util.Locale)
   */
  public WrapperStrategies getAvailableStrategies(Locale locale)
    throws WrapperException
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getDefaultCatalog()
   */
  public String getDefaultCatalog()
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getDefaultSchema()
   */
  public String getDefaultSchema()
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getTablesMetaData(java.lang.String, java.lang.String)
   */
  public TablesMetaData getTablesMetaData(String catalog, String schema)
    throws WrapperException
  {
    // Cursor over all TABLE elements under the tables node; catalog and schema are ignored.
    return new WSWrapperTablesMetaDataImpl(getTablesInfoNode());
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getTablesMetaData(java.lang.String, java.lang.String, java.lang.String)
   */
  public TablesMetaData getTablesMetaData(String catalog, String schema,
    String table)
    throws WrapperException
  {
    // Single-table cursor: it yields one row when the table is found and none when
    // getTableInfoNode returns null.
    return new WSWrapperTableMetaDataImpl(getTableInfoNode(table));
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#containsTable(java.lang.String, java.lang.String, java.lang.String)
   */
  public boolean containsTable(String catalog, String schema, String table)
    throws WrapperException
  {
    // A table exists exactly when getTableInfoNode finds a node for its name.
    InfoNode in = getTableInfoNode(table);
    return (in!=null);
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#allowsTemporaryTableQueries()
   */
  public boolean allowsTemporaryTableQueries()
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#allowsUpdateQueries()
   */
  public boolean allowsUpdateQueries()
  {
    // Updates are refused here, in line with executeUpdate in the statement class, which always
    // throws.
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getMaxValuesInInClause()
   */
  public int getMaxValuesInInClause()
  {
    // Each of the limits below reports 0 for this wrapper.
    return 0;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getMaxLevelOfFunctionNesting()
   */
  public int getMaxLevelOfFunctionNesting()
  {
    return 0;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSemiJoinMaxQueries()
   */
  public int getSemiJoinMaxQueries()
  {
    return 0;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSemiJoinTempTableMinCardinality()
   */
  public int getSemiJoinTempTableMinCardinality()
  {
    return 0;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSemiJoinTempTableMaxCardinality()
   */
  public int getSemiJoinTempTableMaxCardinality()
  {
    return 0;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSemiJoinExecutionStrategies()
   */
  public String getSemiJoinExecutionStrategies()
  {
    return "";
  }
}

/*
 * Serves table, column and unique-key metadata for a SAS source over JDBC, either through the
 * superclass's per-call lookups or, in eager mode, from a snapshot loaded once. In eager mode the
 * constructor locks the holder it gets from the wrapper, and if that holder is empty it runs
 * loadColumns and then loadKeys to fill this instance's three maps and hands them over. Eager
 * lookups afterwards read the holder's maps, not this instance's own. The order matters because
 * loadColumns collects the schema names that narrow the key query. Tables are keyed by schema and
 * then table name, while columns and keys use the bracketed "[schema][table]" name from
 * buildInternalName.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Databases.ColumnInfo;
import com.torvevia.datafederator.wrappers.Common.Databases.KeyInfo;
import com.torvevia.datafederator.wrappers.Common.Databases.TableInfo;
import com.sap.tracelog.TraceLog;

import static com.sap.tracelog.TraceLog.S;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/******************************************************************************************/
/*                           SAS JDBC Wrapper Metadata Implementation                     */
/******************************************************************************************/
public class SASWrapperMetaData extends JdbcWrapperMetaData {

	/**
	 * Column positions in the result set of DatabaseMetaData.getColumns, as the JDBC standard
	 * numbers them; position 8 is not read.
	 */
	private static final int TABLE_SCHEM 					= 2;
	private static final int TABLE_NAME 					= 3;
	private static final int COLUMN_NAME_INDEX 				= 4;
	private static final int DATA_TYPE_INDEX 				= 5;
	private static final int TYPE_NAME_INDEX				= 6;
	private static final int COLUMN_SIZE_INDEX 				= 7;
	private static final int DECIMAL_DIGITS_INDEX			= 9;
	private static final int REMARKS_INDEX					= 12;									
	
	/**
	 * Distinct schema names seen while loading columns, null included; loadKeys turns them into a
	 * libname filter.
	 */
	private Set<String> schemas = new HashSet<String>();
	
	/**
	 * Set only in eager mode; the eager branches below are its only readers.
	 */
	private SASMetaDataHolder 	sasMetaDataHolder;
	private SASWrapper			sasWrapper;
	/**
	 * Reassigned by each load method before it acquires a connection, and used again to report
	 * errors on that connection and release it.
	 */
	private JdbcConnectionPool	jdbcConnectionPool;
	
	private boolean trimTrailingSpaces;
	private boolean eagerMode;
	
	
    /**
     * Filled only by the load methods and then handed to the holder; a later instance that finds
     * the holder already filled leaves its own maps empty.
     */
    private Map<String, Map<String, TableInfo>> schemaTablesMap = new HashMap<String, Map<String, TableInfo>>();
    private Map<String, List<ColumnInfo>>       columnsMap      = new HashMap<String, List<ColumnInfo>>();
    private Map<String, KeyInfo>                keysMap         = new HashMap<String, KeyInfo>();
	
	//=========================================================================
	//
	// Constructor and startup
	//
	//=========================================================================	
	public SASWrapperMetaData(JdbcWrapperParameters newParameters, SASWrapperConnection newJdbcWrapperConnection)
        throws WrapperException
    {
        super(newParameters, newJdbcWrapperConnection);
        
		// Must run before the eager branch, which asks the wrapper for its shared holder.
		sasWrapper = newJdbcWrapperConnection.getSASWrapper();
		
		// Fetch mode 1 is the eager mode
		eagerMode = (newParameters.getMetadataFetchMode() == JdbcWrapperParameters.METADATA_FETCH_MODE_EAGER);
		trimTrailingSpaces = newParameters.getTrimTrailingSpaces();
		
		if (eagerMode)
		{
			S("Metadata fetch mode is: eager.");
			
			sasMetaDataHolder = sasWrapper.getSASMetadataHolder();
			
			// Locking the shared holder makes concurrent instances wait while one of them loads;
			// if a load throws, setMetaData is skipped, the holder stays empty and the next
			// instance loads again.
			synchronized (sasMetaDataHolder)
			{
				if (sasMetaDataHolder.isEmpty())
				{
					// loadColumns must come first because it fills the schemas set that loadKeys
					// uses to restrict its query.
					loadColumns();
					loadKeys();

					sasMetaDataHolder.setMetaData(schemaTablesMap, columnsMap, keysMap);
				}
			}
		}
    }
    
    //=========================================================================
	//
	// Tables metadata
	//
	//=========================================================================    
    @Override
	public TablesMetaData getTablesMetaData(String catalog, String schemaPattern) throws WrapperException
    {
    	// In lazy mode a JdbcTablesMetaData is built for the database query; in eager mode the
    	// catalog argument is ignored.
    	if (eagerMode)
    	{
    		Map<String, Map<String, TableInfo>>  schemaTablesMap = sasMetaDataHolder.getTablesMap();
    		// schemaPattern is used as an exact map key, so a wildcard such as "L%" matches
    		// nothing; a null pattern finds only tables whose schema was null.
    		Map<String, TableInfo> tables = schemaTablesMap.get(schemaPattern);
    		
    		if (tables != null)
    		{
    			return new SASTablesMetaData(tables.values());
    		}
    		else
    		{
    			// An unknown schema yields an empty result rather than null.
    			List<TableInfo> tablesList = new ArrayList<TableInfo>();
    			return new SASTablesMetaData(tablesList);
    		}
    	}
    	else
    	{
    		return new JdbcTablesMetaData(parameters, wrapperConnection, this, catalog, schemaPattern, null);
       	}
    }
    
    @Override
	public TablesMetaData getTablesMetaData(String catalog, String schemaPattern, String tableNamePattern) throws WrapperException
    {
    	if (eagerMode)
    	{
    		Map<String, Map<String, TableInfo>>  schemaTablesMap = sasMetaDataHolder.getTablesMap();
    		Map<String, TableInfo> tables = schemaTablesMap.get(schemaPattern);
    		
    		if (tables != null)
    		{
    			for (TableInfo ti:tables.values())
    			{
    				// Exact, case-sensitive equals against the pattern, so wildcards match
    				// nothing, and only the first match is returned.
    				if (ti.getSourceTable().equals(tableNamePattern))
    				{
    				    ArrayList<TableInfo> tablesList = new ArrayList<TableInfo>();
    				    tablesList.add(ti);
    				    return new SASTablesMetaData(tablesList );
    				}
    			}
    		} 
    		
    		// Reached when the schema is unknown or no table in it matches.
    		List<TableInfo> tablesList = new ArrayList<TableInfo>();
			return new SASTablesMetaData(tablesList);
 
    	}
    	else
    	{
    		return new JdbcTablesMetaData(parameters, wrapperConnection, this, catalog, schemaPattern, tableNamePattern);
       	}
    }

    //=========================================================================
	//
	// Columns metadata
	//
	//=========================================================================  
    @Override
	public ColumnsMetaData getColumnsMetaData(String catalog, String schemaPattern, String tableNamePattern)
        throws WrapperException
    {
    	if (eagerMode)
    	{
    		// Builds the same key that loadColumns used: schema "LIB" and table "CARS" give
    		// "[LIB][CARS]".
    		String wrapperTableName = buildInternalName(schemaPattern, tableNamePattern);
    		List<ColumnInfo> columnList = sasMetaDataHolder.getColumnsMap().get(wrapperTableName);
    		
    		if (columnList!=null)
    		{		
    		    return new SASColumnsMetaData(columnList);
    		}
    		else
    		{
    			// A table with no loaded columns gets an empty list rather than null.
    			List<ColumnInfo> emtyList = new ArrayList<ColumnInfo>();
    			return new SASColumnsMetaData(emtyList);
    		}
    		
    	}
    	else
    	{
    		return super.getColumnsMetaData(catalog, schemaPattern, tableNamePattern);
    	}
    } 

    //=========================================================================
	//
	//Keys metadata
	//
	//=========================================================================  
    @Override
    public Keys getKeys(String catalog, String schemaPattern, String tableNamePattern) throws WrapperException 
	{
    	// When keys are ignored, null is returned in both modes.
    	if (ignoreKeys)
    	{
    		return null;
    	}
    	else if (eagerMode)
    	{
    		String wrapperTableName = buildInternalName(schemaPattern, tableNamePattern);
    		// A table with no unique index has no entry, so a null KeyInfo is passed on to
    		// SASPrimaryKeys.
    		KeyInfo keyInfo = sasMetaDataHolder.getKeysMap().get(wrapperTableName);
    		
    		return new SASPrimaryKeys(keyInfo);
    	}
    	else
    	{
    		return super.getKeys(catalog, schemaPattern, tableNamePattern);
    	}

	}
    
    public ForeignKeys getForeignKeys(String tableNamePattern) throws WrapperException
    {
        return null ;
    }
    
    //=========================================================================
	//
	//Tests if one table exists.
	//
	//=========================================================================
    
    @Override
	public boolean containsTable(String catalog, String schemaPattern, String tableNamePattern) throws WrapperException
	{	
		if (eagerMode)
		{			
			// The table name is used directly as a key in the per-schema map, whereas the
			// three-argument getTablesMetaData scans the tables and compares getSourceTable.
			Map<String, TableInfo> tables = sasMetaDataHolder.getTablesMap().get(schemaPattern);
			
			if (tables==null)
			{
				return false;
			}
			else
			{
				TableInfo tableinfo = tables.get(tableNamePattern);
				
				if (tableinfo!=null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}	
		}
		else
		{
			return super.containsTable(catalog, schemaPattern, tableNamePattern);
		}
	}
    
    //=========================================================================
	//
	// Jdbc access to meta data to load 
	//
	//=========================================================================
    private void loadColumns() throws JdbcWrapperException
	{
    	if (S.wouldTrace()) S("Getting all columns metadata using a single JDBC call for each schema pattern.");
		
		// Fetch the "casted types" estimation parameters
		Map<String,Integer> castedTypes = parameters.getCastedTypes();
		// Passed to getColumns as the schema pattern; a null value means the schema is not used to
		// narrow the search.
		String selectedSchema = parameters.getSchema();
		ResultSet results = null;
		
        jdbcConnectionPool = wrapperConnection.getConnectionPool();
        Connection connection = jdbcConnectionPool.acquire();
		try
		{	
			DatabaseMetaData dmd = connection.getMetaData();

			// Request the columns metadata
			long submit = 0;
			long fetch = 0;
			long startTime = System.currentTimeMillis();
			long elapsedTime = 0;
			
			// One call with table pattern "%" and a null column pattern returns every column of
			// every table in the selected schema; ordinal positions below follow the order of the
			// rows.
			results = dmd.getColumns(null, selectedSchema, "%", null);
			
			elapsedTime = System.currentTimeMillis() - startTime;
			
			if (S.wouldTrace()) S("Submit time is " + elapsedTime / 1000. + " seconds for: " +
			                      "getColumns(null, " + selectedSchema + ", '%', null)");
			
			submit += elapsedTime;
			
			// Fetch the columns metadata
			startTime = System.currentTimeMillis();
			elapsedTime = 0;
			
			while (results.next())
			{
				String schema         = results.getString(TABLE_SCHEM);
		        String tableName      = results.getString(TABLE_NAME);
		        String columnName     = results.getString(COLUMN_NAME_INDEX);
		        String description    = results.getString(REMARKS_INDEX);
		        String typeName       = results.getString(TYPE_NAME_INDEX);                        
		        int    dataType       = results.getInt(DATA_TYPE_INDEX);

		        // getInt returns 0 for SQL NULL, so wasNull must be checked right after each
		        // getInt, before the next read; -1 marks a missing value.
		        if (results.wasNull()) dataType       = -1;

                int columnSize     = results.getInt(COLUMN_SIZE_INDEX);
		        
		        if (results.wasNull()) columnSize     = -1;
		        
		        int decimalDigits  = results.getInt(DECIMAL_DIGITS_INDEX);
		        
		        if (results.wasNull()) decimalDigits  = -1;
		        
		        // Trim trailing spaces
		        if (trimTrailingSpaces)
		        {
		            // String.trim strips leading characters as well, and any character up to
		            // U+0020, not just trailing spaces.
		            schema      = (schema      == null ? null : schema.trim());
		            tableName   = (tableName   == null ? null : tableName.trim());
		            columnName  = (columnName  == null ? null : columnName.trim());
		            description = (description == null ? null : description.trim());
		            typeName    = (typeName    == null ? null : typeName.trim());
		        }
		        
		        // Build internal names
		        String wrapperTableName = buildInternalName(schema, tableName);
		        
		        // Estimate the Wrapper column type
		        int lsType = JdbcHelper.toWrapperType(typeName, dataType, columnSize, decimalDigits, castedTypes);
		        
		        // Type 9 is the wrapper NULL type
		        if (S.wouldTrace() && lsType == WrapperTypes.NULL)
                {
                    S("Table " + wrapperTableName + ": column " + columnName +
                      " with database type " + typeName + " is bound to type NULL");
                }
		        
				// Look up the columns of the corresponding table
		        List<ColumnInfo> columnInfoList = columnsMap.get(wrapperTableName);
		        
		        // The first column row seen for a table creates its TableInfo, its column list
		        // and, if needed, the map for its schema.
		        if (columnInfoList == null)
		        {
		            if (S.wouldTrace()) S("Adding new table: " + wrapperTableName);
		            
		            // Add a new TableInfo for the current table
		            TableInfo tableInfo = new TableInfo(null, schema, tableName, "TABLE", wrapperTableName);
		            
		            columnInfoList = new ArrayList<ColumnInfo>();
		            columnsMap.put(wrapperTableName, columnInfoList);
	                
	                Map<String, TableInfo> map = schemaTablesMap.get(schema);
	                
	                if (map == null)
	                {
	                	map = new HashMap<String, TableInfo>();
	                	schemaTablesMap.put(schema, map);
	                }
	        		
	                if (!(map.containsKey(tableName)))
	                {
	                	map.put(tableName, tableInfo);
	                }
		        }
		        
		        // Add the columns to the corresponding table
                int ordinalPosition = columnInfoList.size() + 1;
                
               ColumnInfo columnInfo =
                   new ColumnInfo(ordinalPosition, columnName, description, null, lsType, columnSize, decimalDigits,
                       dataType, typeName, columnSize, decimalDigits, true);
               if (S.wouldTrace()) S("Adding new column: " + columnName);
               columnInfoList.add(columnInfo);
               
               // Add the schema to the set
			   schemas.add(schema);
			}

	        elapsedTime = System.currentTimeMillis() - startTime;
	        
	        if (S.wouldTrace()) S("Fetch time is " + elapsedTime / 1000. + " seconds for: " +
                                   "getColumns(null, " + selectedSchema + ", '%', null)");
            
            fetch += elapsedTime;
	        
            // Closed here on success; on SQLException the catch block closes it instead, and the
            // connection is released in finally either way.
            results.close();
            results = null;
            
            if (S.wouldTrace())
            {
            	S("Global submit time is " + submit / 1000. + " seconds for: " +"getColumns()");
                S("Global fetch time is " + fetch / 1000. + " seconds for: " +"getColumns()");
            }
		}
		catch (SQLException e)
		{
        	if (results != null)
	        {
	        	try
	        	{
	            	results.close();
	        	}
	        	catch (SQLException sqle)
	        	{
	        		if (S.wouldTrace()) S(sqle, "An exception occurred while trying to close a statement");
	        	}
	        }
			
			// The failing connection is reported to the pool before the error is rethrown; finally
			// still releases it.
			jdbcConnectionPool.reportError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
		finally
		{
            jdbcConnectionPool.release(connection);
		}
	}
	
	
	private void loadKeys() throws JdbcWrapperException
	{
		// Returns before acquiring a connection, so keysMap stays empty.
		if (ignoreKeys)
		{
			S("IgnoreKeys is true. Skipping keys metadata loading");
			return;
		}

		if (S.wouldTrace())
		{
			S("Getting all keys metadata using a single system query");
		}

		jdbcConnectionPool = wrapperConnection.getConnectionPool();
        Connection connection = jdbcConnectionPool.acquire();
		Statement st = null;
		
		try
		{
			st = connection.createStatement();

			// Execute the query
			String sql =  
				"SELECT libname label='TABLE_SCHEM', memname  label='TABLE_NAME', indxname label='KEY_NAME', name label='COLUMN_NAME' " +
				"FROM dictionary.indexes " +
				"WHERE unique = 'yes' ";
				
			
			// With no schemas collected, no libname filter is added and unique indexes from every
			// library are read. With schemas {A, B}, the clause becomes "AND (libname = 'A' OR
			// libname = 'B')", in HashSet iteration order.
			if (schemas.size()> 0)
			{
				sql = sql + "AND (";
				Iterator<String> it = schemas.iterator();
				
				while (it.hasNext())
				{
					String schema = it.next();
					
					// Quotes are doubled to keep the literal intact
					sql = sql + "libname = '" + String.valueOf(schema).replace("'", "''") + "'";					
					if (it.hasNext())
					{
						sql = sql + " OR ";
					}	
				}
				
				sql = sql + ")";
			}

			TraceLog.M("Executing optimized metadata query (getKeys): " + sql);
		
			long timeStart = System.currentTimeMillis();
			// Each row is one column of one unique index, so a composite index arrives as several
			// rows.
			ResultSet rs = st.executeQuery(sql);
			
			if (S.wouldTrace())
			{
				S("Submit time is " + (System.currentTimeMillis() - timeStart) / 1000. + " seconds for: " + sql);
			}
			timeStart = System.currentTimeMillis();
			
			// Add the PKs into the KeyInfos
			while (rs.next())
			{
				// Positional reads follow the SELECT list order: libname, memname, indxname, name.
				String schema       = rs.getString(1);
				String tableName    = rs.getString(2);
				String keyName      = rs.getString(3);
				String columnName   = rs.getString(4);

				// The blank-name checks run only when trimming is on; otherwise names are kept as
				// returned.
				if (trimTrailingSpaces)
				{
					schema       = (schema       == null ? null : schema.trim());
					tableName    = (tableName    == null ? null : tableName.trim());
					columnName   = (columnName   == null ? null : columnName.trim());
					
					if (columnName.length() == 0)
	                {
	                    throw JdbcWrapperExceptionHelper.invalidPrimaryKeys();
	                }

					keyName    = (keyName    == null ? null : keyName.trim());
					
					if (keyName.length() == 0)
					{
						keyName = "GENERATED_PK";
						
						if (S.wouldTrace())
						{
						    S("PK_NAME was generated, because an empty or blank string was found.");
						}
					}
					
				}
				
				// Construct the internal names
				String wrapperTableName = buildInternalName(schema, tableName);
				
				// Create the PK Set
	            KeyInfo keyInfo = keysMap.get(wrapperTableName);

	            // The first row for a table sets the key name. Later rows only add columns when
	            // they belong to that same unique index.
	            if (keyInfo == null)
	            {
	                keyInfo = new KeyInfo(keyName, true);
	                keysMap.put(wrapperTableName, keyInfo);
	            }
	            // String.valueOf lets null key names compare as equal without throwing. With
	            // unique indexes IX1(a,b) and IX2(c) on one table, whichever index's row arrives
	            // first becomes the key, and rows of the other index are dropped.
	            if (String.valueOf(keyName).equals(String.valueOf(keyInfo.getKeyName())))
	            {
	                keyInfo.addColumnName(columnName);
	            }
			}
			
			if (S.wouldTrace())
			{
				S("Fetch time is " + (System.currentTimeMillis() - timeStart) / 1000. + " seconds for: " + sql);
			}

		}
		catch (SQLException e)
		{
			jdbcConnectionPool.reportError(connection, e);
			throw JdbcWrapperExceptionHelper.reportedSQLException(e);
		}
		finally
		{
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException sqle)
				{
					if (S.wouldTrace()) S(sqle, "An exception occurred while trying to close a statement");
				}
			}
			jdbcConnectionPool.release(connection);
		}
	}
	
	/**
	 * This format is shared by the loaders and the eager lookups. ("LIB", "CARS") gives
	 * "[LIB][CARS]", and a null schema gives "[null][CARS]".
	 */
	private String buildInternalName(String schema, String table)
    {
        return ("[" + schema + "]" + "[" + table + "]");
    }
	
}

/*
 * Lists the tables of one catalog and schema through DatabaseMetaData.getTables on a pooled
 * connection that stays held from construction until close. Each next() call moves the result set
 * one row and stores the table name, type and remarks, which the getters return; getCatalog and
 * getSchema return the values given to the constructor instead. If the requested schema differs
 * from the configured one, the object is marked empty: it acquires nothing, next returns false and
 * close does nothing. Callers must call close to give the connection back to the pool.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/*************************************************************
 *
 * JdbcTablesMetaData iterates on the tables of a catalog/schema.
 *
 *************************************************************/
class JdbcTablesMetaData implements TablesMetaData
{
   /**
    * Column positions in the getTables result set as defined by JDBC: catalog, schema, name, type,
    * remarks.
    */
   private final static int TABLE_CAT    = 1;
   private final static int TABLE_SCHEM  = 2;
   private final static int TABLE_NAME   = 3;
   private final static int TABLE_TYPE   = 4;
   private final static int REMARKS      = 5;


   private ResultSet tables;
   private String sourceCatalog;
   private String sourceSchema;
   private String table;
   private String type;
   private String tableDescription;
   private JdbcConnectionPool jdbcConnectionPool; 
   private Connection connection;
   private boolean isClosed = false;
   private boolean trimTrailingSpaces = false;
   /**
    * True only when both the requested schema and the configured schema are non-null and differ;
    * in that case every other field stays null.
    */
   private boolean isEmpty;

   public JdbcTablesMetaData(JdbcWrapperParameters wrapperParameters,
                       JdbcWrapperConnection wrapperConnection,
                       JdbcWrapperMetaData wrapperMetaData,
		       String sourceCatalog,
                       String sourceSchema,
                       String sourceTable)
                       throws JdbcWrapperException
   {
		// Example: configured schema "A" and requested "B" gives isEmpty true; a null on either
		// side gives false, so a missing schema never filters anything out.
		if (sourceSchema == null)
			isEmpty = false;
		else {
			String wdSchema = wrapperParameters.getSchema();
			if (wdSchema == null)
				isEmpty = false;
			else
				isEmpty = !sourceSchema.equals(wdSchema);
		}
		// Returning here leaves the pool, connection and result set null, which is why next and
		// close test isEmpty before using them.
		if (isEmpty)
			return;

		this.sourceCatalog = sourceCatalog;
   		this.sourceSchema = sourceSchema;
   		trimTrailingSpaces = wrapperParameters.getTrimTrailingSpaces(); 
      
      jdbcConnectionPool = wrapperConnection.getConnectionPool();

      // A null set means no type filter: getTables then receives a null types array, which JDBC
      // treats as all table types.
      Set<String> tableTypes= wrapperParameters.getAllowedTableTypes();

      String types[] = null;
      if (tableTypes != null)
      {
         /* 
          * Converts tableTypes into a String array for getTables().
          */
         types = new String[tableTypes.size()];
         // The array is presized to the set, so for a set holding "TABLE" and "VIEW" it has
         // exactly two entries.
         types = tableTypes.toArray(types);
      }

      connection = jdbcConnectionPool.acquire();

      try
      {
         DatabaseMetaData dmd = connection.getMetaData();

         // getTables treats the schema and table arguments as search patterns, so both go through
         // the connection's escapeSearchString; a null table becomes "%" so that every table
         // matches.
         String escapedSchema = wrapperConnection.escapeSearchString(sourceSchema);
         String escapedTable;
         if (sourceTable == null)
            escapedTable = "%";
         else escapedTable = wrapperConnection.escapeSearchString(sourceTable);
         // The catalog is passed as given because getTables takes it as a name, not as a pattern.
         tables = dmd.getTables(sourceCatalog,
                               escapedSchema, escapedTable, types);
      }
      catch (SQLException e)
      {
          // On failure the connection goes back through releaseOnError and the result set stays
          // null.
          jdbcConnectionPool.releaseOnError(connection, e);
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
      }
   }

   public String getTableDescription() throws WrapperException
   {
      return tableDescription;
   }

   /****************************************************************
    * 
    * Moves to the next table; returns false when there are no more.
    *
    ****************************************************************/
   public boolean next() throws JdbcWrapperException
   {
     try
     {
       // When isEmpty is true, the short-circuit keeps doNext from running, so the null result set
       // is never read.
       return  !isEmpty && doNext();
     }
     catch (SQLException e)
     {
       throw JdbcWrapperExceptionHelper.reportedSQLException(e);
     }
   }

   /****************************************************************
    * 
    * Closes the ResultSet and releases the connection.
    *
    ****************************************************************/
   public void close()
   {
      if (isEmpty)
         return;

      // Guards against releasing the same pooled connection twice.
      if (isClosed)
      {
         TraceLog.S("Already closed");
         return;
      }
      if (tables != null)
      {
		// A failure to close the result set is ignored so that the connection is still released.
		try { tables.close(); } catch (SQLException e) {}
         tables = null;
      }
      jdbcConnectionPool.release(connection);
      isClosed = true;
   }

   /****************************************************************
    * 
    * Moves to the next table from the current catalog, schema and sub query.
    *
    ****************************************************************/
   private boolean doNext() throws JdbcInternalException, SQLException 
   {
      // When no row remains, the fields keep the values of the last row read.
      boolean hasMore = tables.next();
      if(!hasMore) return false;
      else
      {
         // Each string column is trimmed only when trimTrailingSpaces is set; String.trim also
         // removes leading blanks.
         table = tables.getString(TABLE_NAME);
         if (table!=null && trimTrailingSpaces)
         {
    	    table = table.trim();
         }
         tableDescription = tables.getString(REMARKS);

         if (tableDescription!=null && trimTrailingSpaces)
         {
            tableDescription = tableDescription.trim();
         }
         type = tables.getString(TABLE_TYPE);
         if (type != null && trimTrailingSpaces)
         {
	    type = type.trim();
         }
         /*
         * only used for tracing.
         */
         String schema = tables.getString(TABLE_SCHEM);
         if (schema != null && trimTrailingSpaces)
         {
            schema = schema.trim();
         }
         // The row's schema and catalog only feed the trace line; the getters report the
         // constructor's values.
         String catalog = tables.getString(TABLE_CAT);
         if (catalog != null && trimTrailingSpaces)
         {
            catalog = catalog.trim();
         }
         if (TraceLog.S.wouldTrace())
         {
	    TraceLog.S("Table " + table + ", " + "schema " + schema + ", " + "catalog " + catalog + ", " +  "type " + type);
         }
         return true;
      }
   }

   /**
    * Returns the catalog passed to the constructor, which may be null, not the one on the current
    * row.
    */
   public String getCatalog() throws WrapperException
   {
      return sourceCatalog;
   }

  public String getSchema() throws WrapperException
   {
      return sourceSchema;
   }

  public String getTable() throws WrapperException
  {
     return table;
  }

  public String getTableType() throws WrapperException
  {
     return type;
  }
}

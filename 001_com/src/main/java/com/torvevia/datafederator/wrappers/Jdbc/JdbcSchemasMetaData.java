package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/*************************************************************
 *
 * JdbcSchemasMetaData allows to retrieve information about the schemas
 * at the host.
 * 
 *
 *************************************************************/
public class JdbcSchemasMetaData implements SchemasMetaData
{
   /************************************************************
    * Column indexes in the getSchemas()/getCatalogs() result sets
    *************************************************************/
   private static final int GET_SCHEMA_TABLE_SCHEM = 1;
   /**
    * Columns of the getSchemas result. The catalogs constant is 1, since getCatalogs returns
    * TABLE_CAT in column 1.
    */
   private static final int GET_SCHEMA_TABLE_CATALOG = 2;
   private static final int GET_CATALOG_TABLE_CATALOG = 1;

   private JdbcConnectionPool jdbcConnectionPool; 
   private boolean supportsCatalog;
   private boolean supportsSchema;
   private Connection connection;
   private ResultSet rs = null;
   private String catalog;
   private String schema;
   private String currentCatalog = null;
   private String selectedSchema;
   private boolean hasMore = true;
   private boolean isClosed = false;

   public JdbcSchemasMetaData(JdbcWrapperParameters wrapperParameters, 
                       JdbcWrapperConnection wrapperConnection)
         throws JdbcWrapperException
   {
      jdbcConnectionPool = wrapperConnection.getConnectionPool();
      supportsCatalog = wrapperParameters.getSupportsCatalog();
      supportsSchema = wrapperParameters.getSupportsSchema();
           
      // The connection stays held until close(), or until an SQLException releases it through
      // releaseOnError.
      connection = jdbcConnectionPool.acquire();
      try
      {  
         DatabaseMetaData dmd = connection.getMetaData();
	 
	 /* 
	  * Gets the current catalog for connection.
	  * Returns null if there is none. 
	  */
         currentCatalog = connection.getCatalog();
	 selectedSchema = wrapperParameters.getSchema();
	 if (supportsSchema)
	 {
	    rs = dmd.getSchemas();
	 }
	 else if (supportsCatalog)
	 {
	    // With a current catalog set, rs stays null and next() yields that one catalog alone.
	    if( currentCatalog == null)
	    {
	       rs = dmd.getCatalogs();
            }
         }
         else
         {
	    // Neither catalog nor schema is supported, so next() returns false at once.
	    hasMore = false;
         }
      }
      catch (SQLException e)
      {
          jdbcConnectionPool.releaseOnError(connection, e);
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
      }
   }

   /************************************************************
    *
    * Closes the connection to the database
    *
    *************************************************************/
   public void close() 
   {
      // isClosed is set inside closeResultSet, so a second call skips the second release of the
      // connection.
      if (isClosed)
      {
         TraceLog.S("Already closed");
         return;
      }
      closeResultSet();
      jdbcConnectionPool.release(connection);
   }

  /************************************************************
   *
   * Returns the catalog of the current schema.
   *
   *************************************************************/
    public String getCatalog() throws WrapperException 
    {
      return catalog;
    }

   /**************************************************************
    *
    * Returns the name of the current schema.
    *
    **************************************************************/
   public String getSchema() throws WrapperException 
   {
      return schema;
   }

   /**************************************************************
    *
    * Moves to the next catalog/schema. The iterator is positioned before
    * the first catalog/schema at construction time so next must be called
    * first.
    *
    **************************************************************/
   public boolean next() throws WrapperException 
   {
  
      // hasMore turns false once the result set is exhausted or a single value has been returned;
      // after that, every call returns false.
      if (!hasMore)
      {
        return false;
      }
      
      try
      {
         do
         { 
           if (rs!=null)
           {
              // Once the result set is exhausted, hasMore stays false and later calls return false
              // without touching rs.
              hasMore = rs.next();
              if (!hasMore)
              {
                 return false;
              }
           }
	   /*
	    * If the driver supports both catalog and schema
	    */
	   if (supportsCatalog && supportsSchema)
	   {
              if(currentCatalog != null)
              {
                 catalog = currentCatalog;
              }
              else
              {
                 try
                 {
		         // Some drivers leave out the catalog column in getSchemas; the read failure is
		         // then caught, and catalog falls back to the connection's current catalog, which
		         // is null on this path.
		         catalog = rs.getString(GET_SCHEMA_TABLE_CATALOG);
                 }
                 catch ( SQLException e)
                 {
                    TraceLog.S("Driver does not follow the JDBC specification."
                               +" The CATALOG column is missing."
                               +" Ignoring it. CATALOG is set to null");
            	    catalog = currentCatalog;
                 }
              }
	      schema = rs.getString(GET_SCHEMA_TABLE_SCHEM);
	   }
	   /*
	    * If the driver does not support catalog.
	    */
	   else if (supportsSchema)
	   {
              catalog = null;
              schema = rs.getString(GET_SCHEMA_TABLE_SCHEM);
           }
	   /*
	    * If the driver does not support schema.
	    */
	   else
	   {
	      if (rs != null)
	      {
         	 catalog = rs.getString(GET_CATALOG_TABLE_CATALOG);
	      }
              /* only one catalog for the driver */
              else
	      {
         	 // No result set means one catalog alone. hasMore is cleared so the next call returns
         	 // false.
         	 catalog = currentCatalog;
		 hasMore = false;
              }
              schema = null;
           }
	   // With no selected schema, every row is returned. Otherwise rows are skipped until the
	   // schema matches, and the match is returned as the last element. In the catalog-only branch
	   // schema is null, so a selected schema would throw a NullPointerException here.
	   if (selectedSchema == null)
		   return true;
	} 
	while (!schema.equals(selectedSchema));

	hasMore = false;
	return true;
      }
      catch (SQLException e)
      {
	  // The result set is closed before the connection goes back to the pool on error.
	  closeResultSet();
          jdbcConnectionPool.releaseOnError(connection, e);
	  throw JdbcWrapperExceptionHelper.reportedSQLException(e);
      }
   }

   private void closeResultSet()
   {
      try 
      {
         if (rs != null)
	 {
	    rs.close();
	 }
      }
      catch (SQLException e)
      {
	  TraceLog.S(e, "An exception occurred while trying to close the result set");
	  return;
      }
      finally
      {
         // rs is cleared and isClosed is set even when close fails, so close() never runs twice.
         rs = null;
	 isClosed = true;
      }
   }
}

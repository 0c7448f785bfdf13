package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.Keys;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*************************************************************
 *
 * JdbcPrimaryKeys iterates on primary keys of a table.
 *
 *
 *************************************************************/
public class JdbcPrimaryKeys implements Keys
{
   /**
    * Column positions in the DatabaseMetaData.getPrimaryKeys result set: 4 is COLUMN_NAME and 6 is
    * PK_NAME.
    */
   static private final int COLUMN_NAME = 4;
   static private final int PK_NAME = 6;
   private JdbcConnectionPool jdbcConnectionPool; 
   private Connection connection;
   private boolean hasMore; 
   private String keyName;
   private List columnNames;
   private boolean trimTrailingSpaces = false;
   
   
    /*************************************************************
     *
     * Creates an Iterator on the primary key of the table.
     * @param databaseTableName is the table whose primary key is read
     *
     *************************************************************/
   JdbcPrimaryKeys(JdbcWrapperConnection jdbcWrapperConnection, 
                    JdbcWrapperParameters jdbcWrapperParameters,     
		                DatabaseTableName databaseTableName)
		   throws JdbcWrapperException 
   {
      jdbcConnectionPool = jdbcWrapperConnection.getConnectionPool();
      // The connection is held only while the constructor runs; the finally block always hands it
      // back, so every later call works on the copied lists alone.
      connection = jdbcConnectionPool.acquire();
      trimTrailingSpaces = jdbcWrapperParameters.getTrimTrailingSpaces();
      if (TraceLog.S.wouldTrace())
      {
         TraceLog.S("Getting primary keys for " + databaseTableName);
      }
      try 
      {
         DatabaseMetaData dmd = connection.getMetaData();
         ResultSet rs = dmd.getPrimaryKeys(databaseTableName.getCatalog(),
                                             databaseTableName.getSchema(),
                                             databaseTableName.getTable());
         keyName = null;
	 columnNames = new ArrayList();
	 hasMore = false;
         while (rs.next()) 
         {
            hasMore = true;
	    // Only the first row supplies the key name, since all rows of one primary key share it.
	    if (keyName == null)
            {
               keyName = rs.getString(PK_NAME);
               if (keyName!=null && trimTrailingSpaces)
               {
                  keyName = keyName.trim();
               }
               // wasNull refers to the getString just before it, so this check has to come before
               // any other column is read.
               if (rs.wasNull())
               {
                  keyName = "GENERATED_PK";
                  TraceLog.S("PK_NAME was generated, because getPrimaryKeys method returned "
                             +" null value for PK_NAME");
               }
	    }

	    // The columns are added in result-set order, which is the order getColumnName serves with
	    // its 1-based index.
	    String columnName = rs.getString(COLUMN_NAME);

            if (columnName!=null && trimTrailingSpaces)
            {  
               columnName = columnName.trim();
            }

	    // A primary key row with no column name aborts the whole read; the finally block still
	    // releases the connection.
	    if (rs.wasNull())
	    {
	       throw JdbcWrapperExceptionHelper.invalidPrimaryKeys();
	    }
	    columnNames.add(columnName);
	 }
	 rs.close();
      } catch (SQLException e) 
      {
         // The error goes to the pool before release, so the pool has learned of the failure by
         // the time the connection comes back.
         jdbcConnectionPool.reportError(connection, e);
         throw JdbcWrapperExceptionHelper.reportedSQLException(e);
      }
      finally
      {
         jdbcConnectionPool.release(connection);
      }

   }

  /************************************************************
   *
   * Returns the name of the column specified by columnIndex in the primary
   * key. Indexes begin at 1.
   *
   *************************************************************/
  public String getColumnName(int columnIndex) 
    throws JdbcWrapperException 
  {
     try 
     {
        // Index 1 maps to list slot 0. An index of 0 or above getColumnCount raises
        // IndexOutOfBoundsException, which is wrapped here.
        return (String) columnNames.get(columnIndex - 1);
     } 
     catch(IndexOutOfBoundsException e) 
     {
        throw JdbcWrapperExceptionHelper.errorGettingPrimaryKeys(e);
     }
  }

   /************************************************************
    *
    * From the interface Keys.
    *
    *************************************************************/
   public boolean isPrimary() 
   {
      return true;
   }

  /************************************************************
   *
   * Returns the constraint name of the primary key or the 
   * name GENERATED_PK, if getPrimaryKeys method returned 
   * PK_NAME=null value.
   *
   *************************************************************/
   public String getName() throws JdbcWrapperException 
   {
      // This stays null when the table has no primary key rows.
      return keyName;
   }

   /************************************************************
    *
    * Returns the number of names (columns) in the Key.
    *
    *************************************************************/
   public int getColumnCount() 
   {
      return columnNames.size();
   }

  /************************************************************
   *
   * Moves to the next column in the primary key 
   * and returns false if all columns have been seen. The
   * initial position of an iterator is before the first column, thus
   * next must be called first.
   *
   *************************************************************/
   public boolean next() throws JdbcWrapperException 
   {
      // The iterator yields at most one position, the single key. It is true once only when at
      // least one row was read, then false forever after.
      if (hasMore) 
      {
         hasMore = false;
	 return true;
      } 
      else
      {
	 return false;
      }
   }

   /************************************************************
    *
    * This method does nothing. It's here to satisfy Keys interface.
    *
    *************************************************************/
   public void close() 
   {  
   }
}

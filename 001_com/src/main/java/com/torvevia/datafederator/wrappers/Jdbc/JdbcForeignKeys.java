/*
 * Reads the imported (foreign) keys of one table from JDBC database metadata during construction,
 * then exposes them as a forward-only cursor. The constructor borrows a pooled connection, and
 * loadForeignKeysInfo turns the metadata rows into ForeignKeyInfo records, merging the rows of one
 * key. The connection is released before the constructor returns. After next() returns true, the
 * getters read the current record, with column positions counted from 1.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class implements ForeignKeys for JDBC-based Wrappers.
 */
public class JdbcForeignKeys implements ForeignKeys
{
  /**
   * Iterator over the list built in the constructor; next() consumes it.
   */
  private Iterator fkit;
  /**
   * Current key: it stays null until the first successful next(), so the getters need a prior
   * next() that returned true.
   */
  private ForeignKeyInfo fki;
  /**
   * When true, every string read from a metadata row is trimmed before use, including the FK_NAME
   * values used for grouping.
   */
  private boolean trimTrailingSpaces = false;
  private JdbcConnectionPool jdbcConnectionPool;
  private JdbcWrapperMetaData jdbcWrapperMetaData;

  /**
   * One foreign key: its name, the referenced key's name and table location, and two parallel
   * column lists in which position i of fkColumns pairs with position i of rkColumns.
   */
  class ForeignKeyInfo
  {
    private String fkName;
    private String rkName;
    private String rkCatalogName;
    private String rkSchemaName;
    private String rkTableName;
    private List fkColumns;
    private List rkColumns;

    ForeignKeyInfo(
      String fkName,
      String rkName,
      String rkCatalogName,
      String rkSchemaName,
      String rkTableName,
      List fkColumns,
      List rkColumns)
    {
      this.fkName = fkName;
      this.rkName = rkName;
      this.rkCatalogName = rkCatalogName;
      this.rkSchemaName = rkSchemaName;
      this.rkTableName = rkTableName;
      // The lists are kept by reference, so addForeignKey can later append columns to a record
      // already added.
      this.fkColumns = fkColumns;
      this.rkColumns = rkColumns;
    }

    String fkName()         {return fkName;}
    String rkName()         {return rkName;}
    String rkCatalogName()  {return rkCatalogName;}
    String rkSchemaName()   {return rkSchemaName;}
    String rkTableName()    {return rkTableName;}
    List   fkColumns()      {return fkColumns;}
    List   rkColumns()      {return rkColumns;}
  }
  /**
   * Constructor
   */
  JdbcForeignKeys(
    JdbcWrapperConnection wrapperConnection,
    JdbcWrapperParameters jdbcWrapperParameters,
    DatabaseTableName databaseTableName,
    JdbcWrapperMetaData jdbcWrapperMetaData)
    throws JdbcWrapperException
  {
    this.jdbcConnectionPool = wrapperConnection.getConnectionPool();
    this.trimTrailingSpaces = jdbcWrapperParameters.getTrimTrailingSpaces();
    this.jdbcWrapperMetaData = jdbcWrapperMetaData;

    // Loading is eager, so metadata failures surface from the constructor as a
    // JdbcWrapperException.
    List fkeys =
      loadForeignKeysInfo(
        databaseTableName.getCatalog(),
        databaseTableName.getSchema(),
        databaseTableName.getTable());
    fkit = fkeys.iterator();
  }

  public String getForeignKeyColumnName(int index)
    throws JdbcWrapperException
  {
    try
    {
    // The index is 1-based, so index 1 reads element 0; 0 or a value above getColumnCount() is
    // turned into an error-getting-foreign-keys exception.
    return (String) fki.fkColumns().get(index -1);
    }
    catch (IndexOutOfBoundsException e)
    {
      throw JdbcWrapperExceptionHelper.errorGettingForeignKeys(e);
    }
  }

  public String getReferencedKeyColumnName(int index)
    throws JdbcWrapperException
  {
    try
    {
    return (String) fki.rkColumns().get(index -1);
    }
    catch (IndexOutOfBoundsException e)
    {
      throw JdbcWrapperExceptionHelper.errorGettingForeignKeys(e);
    }
  }

  public String getReferencedKeyTableName()
    throws JdbcWrapperException
  {
    return fki.rkTableName();
  }

  public String getReferencedKeyCatalogName()
    throws WrapperException
  {
    return fki.rkCatalogName();
  }

  public String getReferencedKeySchemaName()
    throws WrapperException
  {
    return fki.rkSchemaName();
  }

  public String getReferencedKeyName()
    throws JdbcWrapperException
  {
    return fki.rkName();
  }

  public String getForeignKeyName()
    throws JdbcWrapperException
  {
    return fki.fkName();
  }

  public int getColumnCount()
    throws JdbcWrapperException
  {
    return fki.fkColumns().size();
  }

  public boolean next()
    throws JdbcWrapperException
  {
    // Returns false once every key has been read, and fki keeps the last key.
    if (fkit.hasNext())
    {
      fki = (ForeignKeyInfo) fkit.next();
      return true;
    }
    else
    {
      return false;
    }
  }

  public void close()
  {

  }

//------------------------------------------------------------------------
//    INTERNAL METHODS
//-------------------------------------------------------------------------

  private List loadForeignKeysInfo(
    String databaseCatalog,
    String databaseSchema,
    String databaseTable)
    throws JdbcWrapperException
  {
    List fkeys = new ArrayList();

    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S(
        "Getting imported keys for "
          + databaseCatalog
          + "."
          + databaseSchema
          + "."
          + databaseTable);
    }

    // The connection is acquired before the try so that the finally block releases it on every
    // path, including the early return of an empty list when the driver gives a null result set.
    Connection connection = jdbcConnectionPool.acquire();
    try
    {
      DatabaseMetaData dmd = connection.getMetaData();
      ResultSet rs =
        dmd.getImportedKeys(databaseCatalog, databaseSchema, databaseTable);
      if (rs == null)
      {
        return fkeys;
      }
      boolean hasAtLeastOne = false;
      List fkColumns = new ArrayList();
      List rkColumns = new ArrayList();
      String fkName = null;
      String rkName = null;
      String rkCatalogName = null;
      String rkSchemaName = null;
      String rkTableName = null;
      String fkColumnName = null;
      String rkColumnName = null;

      // group the rows by FK_NAME; the rows of two keys to one table may be interleaved
      while (rs.next())
      {
        hasAtLeastOne = true;
        String name = rs.getString("FK_NAME");
        if (name != null && trimTrailingSpaces)
        {
          name = name.trim();
        }
        // A key without a name is named after its referenced table: referenced table ORDERS gives
        // GENERATED_FK_ORDERS. Unnamed keys to different tables therefore stay apart, while
        // unnamed keys to the same table share one name.
        if ((name == null) || ("".equals(name)))
        {
          String tableName = rs.getString("PKTABLE_NAME");
          if (tableName != null && trimTrailingSpaces)
          {
            tableName = tableName.trim();
          }
          name = "GENERATED_FK_" + tableName;
          if (TraceLog.S.wouldTrace())
          {
            TraceLog.S(
              "FK_NAME was generated, because ForeignKeys method returned null or empty value for FK_NAME");
          }
        }
        // The previous key is flushed as soon as the trimmed or generated FK_NAME changes.
        if ((fkName!=null) && (!fkName.equals(name)))
        {
          // The finished key is built from the previous row's values, which these variables still
          // hold because they are overwritten only below.
          ForeignKeyInfo fki =
            new ForeignKeyInfo(
              fkName,
              rkName,
              rkCatalogName,
              rkSchemaName,
              rkTableName,
              fkColumns,
              rkColumns);
          addForeignKey(fkeys, fki);
          fkColumns = new ArrayList();
          rkColumns = new ArrayList();
        }
        fkName = name;
        // Key-level values are reread on every row, so the last row of a group decides them.
        rkName = (rs.getString("PK_NAME"));
        if(rkName!=null && trimTrailingSpaces)
        {
          rkName = rkName.trim();
        }
        rkCatalogName = (rs.getString("PKTABLE_CAT"));
        if(rkCatalogName!=null && trimTrailingSpaces)
        {
          rkCatalogName = rkCatalogName.trim();
        }
        rkSchemaName = (rs.getString("PKTABLE_SCHEM"));
        if(rkSchemaName!=null && trimTrailingSpaces)
        {
          rkSchemaName = rkSchemaName.trim();
        }
        rkTableName = (rs.getString("PKTABLE_NAME"));
        if(rkTableName!=null && trimTrailingSpaces)
        {
          rkTableName = rkTableName.trim();
        }
        fkColumnName = (rs.getString("FKCOLUMN_NAME"));
        if(fkColumnName!=null && trimTrailingSpaces)
        {
          fkColumnName = fkColumnName.trim();
        }
        rkColumnName = (rs.getString("PKCOLUMN_NAME"));
        if(rkColumnName!=null && trimTrailingSpaces)
        {
          rkColumnName = rkColumnName.trim();
        }

        fkColumns.add(fkColumnName);
        rkColumns.add(rkColumnName);

        // The substitution is applied at the end of each row, so the value flushed for the
        // previous key, or after the loop, is already replaced.
        if ((rkName == null) || ("".equals(rkName)))
        {
          rkName = "GENERATED_PK";
          if (TraceLog.S.wouldTrace())
          {
            TraceLog.S(
              "Assume PK_NAME = 'GENERATED_PK', because ForeignKeys method returned null or empty value for PK_NAME");
          }
        }
      }

      // The loop never closes the last group because no following row changes the name, so it is
      // flushed here.
      if (hasAtLeastOne)
      {
        ForeignKeyInfo fki =
          new ForeignKeyInfo(
            fkName,
            rkName,
            rkCatalogName,
            rkSchemaName,
            rkTableName,
            fkColumns,
            rkColumns);
        addForeignKey(fkeys, fki);
      }

      rs.close();
    }
    catch (SQLException e)
    {
      // The pool is told which connection failed before the error is rethrown as a wrapper
      // exception, and the finally block still releases the connection.
      jdbcConnectionPool.reportError(connection, e);
      throw JdbcWrapperExceptionHelper.reportedSQLException(e);
    }
    finally
    {
      jdbcConnectionPool.release(connection);
    }
    return fkeys;
  }

  /**
   * Adds a key, or appends its columns to the key of the same name and referenced table already
   * added: rows ordered by referenced table and KEY_SEQ interleave two keys to one table.
   */
  private void addForeignKey(List fkeys, ForeignKeyInfo fki)
  {
    // Linear search: rows A(x), B(y), A(z) to one table give the list [A{x,z}, B{y}], because the
    // second A group is merged into the first instead of being added.
    for (Iterator i = fkeys.iterator(); i.hasNext();)
    {
      ForeignKeyInfo key = (ForeignKeyInfo) i.next();
      // Table names pass through String.valueOf, so two null names compare equal as "null" instead
      // of throwing.
      if (key.fkName().equals(fki.fkName())
        && String.valueOf(key.rkTableName()).equals(String.valueOf(fki.rkTableName())))
      {
        // Only the columns are merged; the earlier key keeps its name, referenced key and
        // location.
        key.fkColumns().addAll(fki.fkColumns());
        key.rkColumns().addAll(fki.rkColumns());
        return;
      }
    }
    fkeys.add(fki);
  }
}

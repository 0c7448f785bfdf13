/*
 * Lists the foreign key columns of the tables matching the given patterns, one table at a time.
 * TableIteratorImpl supplies the tables. For each table, getFKeys asks the wrapper of that table's
 * federated catalog for its foreign keys, turns each key into one row per column, and sorts the
 * rows in a TreeSet. next() drains those rows and then refills them from the next table. The
 * getters read currentFKey, so they are valid only after next() has returned true.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ForeignKeyIterator;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.Iterator;
import java.util.TreeSet;

public class ForeignKeyIteratorImpl implements ForeignKeyIterator
{
  /**
   * One foreign key column. The order includes key and column names, so distinct keys between the
   * same two tables are all kept in the TreeSet.
   */
  protected class ForeignKey implements Comparable<ForeignKey>
  {

    String fkCatalogName;
    String fkSchemaName;
    String fkTableName;
    String fkName;
    String fkColumnName;
    String pkCatalogName;
    String pkSchemaName;
    String pkTableName;
    String pkName;
    String pkColumnName;
    int    keySeq;

    /**
     * FK catalog, schema and table come first, then PK catalog, schema and table, then FK name,
     * then keySeq, then FK and PK column names.
     */
    public int compareTo(ForeignKey o)
    {
      int compare = fkCatalogName.compareTo(o.fkCatalogName);
      if (compare != 0)
      {
        return compare;
      }
      compare = fkCatalogName.compareTo(o.fkCatalogName);
      if (compare != 0)
      {
        return compare;
      }
      compare = fkSchemaName.compareTo(o.fkSchemaName);
      if (compare != 0)
      {
        return compare;
      }
      compare = fkTableName.compareTo(o.fkTableName);
      if (compare != 0)
      {
        return compare;
      }
      compare = pkCatalogName.compareTo(o.pkCatalogName);
      if (compare != 0)
      {
        return compare;
      }
      compare = pkSchemaName.compareTo(o.pkSchemaName);
      if (compare != 0)
      {
        return compare;
      }
      compare = pkTableName.compareTo(o.pkTableName);
      if (compare != 0)
      {
        return compare;
      }
      compare = compareNames(fkName, o.fkName);
      if (compare != 0)
      {
        return compare;
      }
      compare = Integer.valueOf(keySeq).compareTo(Integer.valueOf(o.keySeq));
      if (compare != 0)
      {
        return compare;
      }
      compare = compareNames(fkColumnName, o.fkColumnName);
      if (compare != 0)
      {
        return compare;
      }
      compare = compareNames(pkColumnName, o.pkColumnName);
      return compare;
    }

    /**
     * Null sorts before any name, and two nulls compare equal. For example, (null, "FK_A") gives
     * -1 and ("FK_A", null) gives 1.
     */
    private int compareNames(String a, String b)
    {
      if (a == null)
      {
        return (b == null) ? 0 : -1;
      }
      if (b == null)
      {
        return 1;
      }
      return a.compareTo(b);
    }
  }

  /**
   * getFKeys uses it to pick the wrapper session for the current table's catalog.
   */
  private QuerySession       session;
  /**
   * Supplies the tables whose foreign keys are read, one table for each refill of fKeys.
   */
  protected TableIteratorImpl        tables;
  /**
   * Rows of the current table still to return. It is replaced each time next() moves on to another
   * table.
   */
  protected Iterator<ForeignKey> fKeys;

  protected ForeignKey       currentFKey;

  /**
   * Only opens the table iterator; no foreign key is read until the first next().
   */
  public ForeignKeyIteratorImpl(QuerySession session, Pattern fkCatalogPattern, Pattern fkSchemaPattern, Pattern fkTablePattern)
      throws MetaDataException
  {
    this.session = session;
    tables = new TableIteratorImpl(session, fkCatalogPattern, fkSchemaPattern, fkTablePattern);
  }

  /**
   * Drains the current table's rows first, then advances through the tables until one yields at
   * least one row. A table with no foreign keys, or whose wrapper returns no key metadata, is
   * skipped inside the loop and does not end the iteration.
   */
  public boolean next() throws MetaDataException
  {
    if ((fKeys != null) && fKeys.hasNext())
    {
      currentFKey = fKeys.next();
      return true;
    }
    while ((tables != null) && tables.next())
    {
      fKeys = getFKeys();
      if (fKeys.hasNext())
      {
        currentFKey = fKeys.next();
        return true;
      }
    }
    return false;
  }

  public String getFKCatalogName()
  {
    return currentFKey.fkCatalogName;
  }

  public String getFKColumnName()
  {
    return currentFKey.fkColumnName;
  }

  public String getFKName()
  {
    return currentFKey.fkName;
  }

  public String getFKSchemaName()
  {
    return currentFKey.fkSchemaName;
  }

  public String getFKTableName()
  {
    return currentFKey.fkTableName;
  }

  public int getKeySequence()
  {
    return currentFKey.keySeq;
  }

  public String getPKCatalogName()
  {
    return currentFKey.pkCatalogName;
  }

  public String getPKColumnName()
  {
    return currentFKey.pkColumnName;
  }

  public String getPKName()
  {
    return currentFKey.pkName;
  }

  public String getPKSchemaName()
  {
    return currentFKey.pkSchemaName;
  }

  public String getPKTableName()
  {
    return currentFKey.pkTableName;
  }

  /**
   * Closes the table iterator and drops any rows of the current table not yet returned.
   */
  public void close()
  {
    tables.close();
    fKeys = null;
  }

  /**
   * Passes the current table's source catalog, schema and table names to its wrapper, while each
   * row is labeled with the federated names.
   */
  protected Iterator<ForeignKey> getFKeys() throws MetaDataException
  {
    String catalogName = tables.getCatalogName();
    ForeignKeys fkm = null;

    try
    {
      WrapperConnection wc = session.getWrapperSession(catalogName).getConnection();
      TreeSet<ForeignKey> keys = new TreeSet<ForeignKey>();
      fkm = wc.getMetaData().getForeignKeys(tables.getSourceCatalogName(), tables.getSourceSchemaName(), tables.getSourceTableName());
      // Without key metadata the method returns an empty iterator, and next() moves on to the next
      // table.
      if (fkm == null)
      {
        return keys.iterator();
      }
      while (fkm.next())
      {
        int count = fkm.getColumnCount();
        // Wrapper column positions start at 1, hence i + 1. A two-column key gives rows with
        // keySeq 1 and 2 holding its first and second column pairs.
        for (int i = 0; i < count; i++)
        {
          ForeignKey fk = new ForeignKey();
          fk.fkCatalogName = tables.getCatalogName();
          fk.fkSchemaName = tables.getSchemaName();
          fk.fkTableName = tables.getTableName();
          fk.fkColumnName = fkm.getForeignKeyColumnName(i + 1);
          fk.fkName = fkm.getForeignKeyName();
          // The referenced table is labeled with the same federated catalog as the referencing
          // table.
          fk.pkCatalogName = tables.getCatalogName();
          // The referenced schema name is built from its source catalog and schema by
          // Catalog.createSchemaName, the same call SchemaIteratorImpl uses. The names therefore
          // agree with the listed schemas.
          fk.pkSchemaName = Catalog.createSchemaName(fkm.getReferencedKeyCatalogName(), fkm.getReferencedKeySchemaName());
          fk.pkTableName = fkm.getReferencedKeyTableName();
          fk.pkColumnName = fkm.getReferencedKeyColumnName(i + 1);
          fk.pkName = fkm.getReferencedKeyName();
          fk.keySeq = i + 1;
          keys.add(fk);
        }
      }
      return keys.iterator();
    }
    catch (WrapperException we)
    {
      // The error is reported against the federated catalog whose connection was used.
      throw MetaDataException.reportedWrapperException(new WrapperReference(catalogName), we);
    }
    catch (LeSelectException lse)
    {
      throw MetaDataException.reportedLeSelectException(lse);
    }
    finally
    {
      // Once obtained, the key metadata is closed on every path, including returns and exceptions.
      if (fkm != null)
      {
        fkm.close();
      }
    }
  }
}

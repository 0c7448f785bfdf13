/*
 * Collects every foreign key column that references a primary key of the tables matching the given
 * patterns, sorts and deduplicates them, and then hands them out one row at a time. The
 * constructor walks the primary key columns through KeyIteratorImpl. For each one,
 * loadExportedKeys scans the foreign keys of the key's catalog and schema through
 * ForeignKeyIteratorImpl and keeps the rows that point at that key. All rows go into a TreeSet
 * ordered by ForeignKey.compareTo. Callers then call next() and read the current row through the
 * getters until next() returns false.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.metadata.ForeignKeyIterator;
import com.torvevia.datafederator.server.metadata.MetaDataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public class ExportedKeyIteratorImpl implements ForeignKeyIterator
{
  /**
   * Sort key for one foreign key column. The order runs by FK catalog, schema and table, then PK
   * catalog, schema and table, then fkName, then keySeq. pkName and the column names take no part
   * in it.
   */
  protected class ForeignKey implements Comparable<ForeignKey>
  {

    String   fkCatalogName;
    String   fkSchemaName;
    String   fkTableName;
    String   fkName;
    String   fkColumnName;
    String   pkCatalogName;
    String   pkSchemaName;
    String   pkTableName;
    String   pkName;
    String   pkColumnName;
    int      keySeq;

    /**
     * The TreeSet treats any two rows that compare as 0 as one entry. So two foreign keys on the
     * same table pair with the same name and keySeq collapse to a single row.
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
      compare = compareNames(fkSchemaName, o.fkSchemaName);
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
      compare = compareNames(pkSchemaName, o.pkSchemaName);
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
      return compare;
    }

    private int compareNames(String a, String b)
    {
      if (a == null)
      {
        return (b == null) ? 0 : -1;
      }
      return (b == null) ? 1 : a.compareTo(b);
    }
  }

  /**
   * Sorted rows built by the constructor. close() sets it to null, after which next() returns
   * false.
   */
  protected Iterator<ForeignKey> fKeys;

  /**
   * The row the getters read. It stays null until next() first returns true, so a getter called
   * before that throws NullPointerException.
   */
  protected ForeignKey           currentFKey;

  /**
   * All the work happens here. Every matching primary key is resolved to its referencing columns
   * before the constructor returns, so next() only walks an in-memory set.
   */
  public ExportedKeyIteratorImpl(QuerySession session, Pattern pkCatalogPattern, Pattern pkSchemaPattern, Pattern pkTablePattern)
      throws MetaDataException
  {
    // The final true limits the iterator to primary keys. It yields one row per key column, so a
    // two-column primary key calls loadExportedKeys twice with the same names, and the TreeSet
    // drops the repeated rows.
    KeyIteratorImpl pkey = new KeyIteratorImpl(session, pkCatalogPattern, pkSchemaPattern, pkTablePattern, true);
    TreeSet<ForeignKey> foreignKeys = new TreeSet<ForeignKey>();
    try
    {
      while (pkey.next())
      {
        List<ForeignKey> foreignKey = loadExportedKeys(session, pkey.getCatalogName(), pkey.getSchemaName(),
            pkey.getTableName(), pkey.getKeyName());
        foreignKeys.addAll(foreignKey);
      }
    }
    finally
    {
      // Runs even when loadExportedKeys throws, so the key iterator and the table iterator under
      // it get closed on every path.
      pkey.close();
    }
    fKeys = foreignKeys.iterator();
  }

  /**
   * Scans every foreign key of every table in the primary key's own catalog and schema. It keeps
   * only the rows whose referenced key name, table and schema equal the given ones, and returns
   * them in scan order.
   */
  private List<ForeignKey> loadExportedKeys(QuerySession session, String catalogName, String schemaName, String tableName,
      String pkeyName) throws MetaDataException
  {
    List<ForeignKey> result = new ArrayList<ForeignKey>();
    Pattern fkCatalogPattern;
    // An EQUALITY pattern tests input.equals(ref), so with a null name it would match nothing. A
    // JDBC pattern built from null is used instead.
    if (catalogName == null)
    {
      fkCatalogPattern = new Pattern(Pattern.Type.JDBC, null);
    }
    else
    {
      fkCatalogPattern = new Pattern(Pattern.Type.EQUALITY, catalogName);
    }
    Pattern fkSchemaPattern;
    if (schemaName == null)
    {
      fkSchemaPattern = new Pattern(Pattern.Type.JDBC, null);
    }
    else
    {
      fkSchemaPattern = new Pattern(Pattern.Type.EQUALITY, schemaName);
    }

    // The table pattern is also built from null, so tables are not narrowed here. The name test
    // below does that.
    ForeignKeyIterator fkKeys = new ForeignKeyIteratorImpl(session, fkCatalogPattern,
        fkSchemaPattern, new Pattern(Pattern.Type.JDBC, null));
    while (fkKeys.next())
    {
      // The catalog of the referenced key is not compared. A null schemaName matches only a null
      // PK schema.
      if (pkeyName.equals(fkKeys.getPKName()) && tableName.equals(fkKeys.getPKTableName())
          && Objects.equals(schemaName, fkKeys.getPKSchemaName()))
      {
        // All ten names and keySeq are copied, so the getters return exactly what
        // ForeignKeyIteratorImpl reported.
        ForeignKey fk = new ForeignKey();
        fk.fkCatalogName = fkKeys.getFKCatalogName();
        fk.fkSchemaName = fkKeys.getFKSchemaName();
        fk.fkTableName = fkKeys.getFKTableName();
        fk.fkColumnName = fkKeys.getFKColumnName();
        fk.fkName = fkKeys.getFKName();
        fk.pkCatalogName = fkKeys.getPKCatalogName();
        fk.pkSchemaName = fkKeys.getPKSchemaName();
        fk.pkTableName = fkKeys.getPKTableName();
        fk.pkColumnName = fkKeys.getPKColumnName();
        fk.pkName = fkKeys.getPKName();
        fk.keySeq = fkKeys.getKeySequence();
        result.add(fk);
      }
    }
    return result;
  }

  /**
   * Only walks the prebuilt set and never calls the wrapper.
   */
  public boolean next() throws MetaDataException
  {
    if ((fKeys != null) && fKeys.hasNext())
    {
      currentFKey = fKeys.next();
      return true;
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
   * Only drops the iterator, because the key iterator was already closed in the constructor.
   */
  public void close()
  {
    fKeys = null;
  }
}

/*
 * Lists the key columns of the tables matching the given patterns, and can be limited to primary
 * keys. It follows the same two-level walk as the foreign key iterator. TableIteratorImpl supplies
 * the tables, and getKeys reads one table's keys from the wrapper of its federated catalog as
 * sorted rows, one per key column. next() drains those rows before it moves to the next table. The
 * getters read currentKey, so call them only after next() has returned true.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.KeyIterator;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.Iterator;
import java.util.TreeSet;

public class KeyIteratorImpl implements KeyIterator
{
  /**
   * One key column of one table. compareTo orders by catalog, schema and table name, then key
   * name, then keySeq. columnName and isPrimary take no part, so two rows of one table with equal
   * key name and keySeq count as one in the TreeSet. Every name used in the order must be
   * non-null, because each one is compared with String.compareTo directly.
   */
  private class Key implements Comparable<Key>
  {
    String catalogName;
    String schemaName;
    String tableName;
    String columnName;
    String keyName;
    int    keySeq;
    boolean isPrimary;

    public int compareTo(Key o)
    {
      int compare = catalogName.compareTo(o.catalogName);
      if(compare != 0)
      {
        return compare;
      }
      compare = schemaName.compareTo(o.schemaName);
      if(compare != 0)
      {
        return compare;
      }
      compare = tableName.compareTo(o.tableName);
      if(compare != 0)
      {
        return compare;
      }
      compare = keyName.compareTo(o.keyName);
      if(compare != 0)
      {
        return compare;
      }
      compare = Integer.valueOf(keySeq).compareTo(Integer.valueOf(o.keySeq));
      return compare;
    }
  }
  
  /**
   * When true, getKeys skips every key the wrapper does not flag as primary.
   */
  private boolean onlyPrimary;
  
  private QuerySession session;
  private TableIteratorImpl tables;
  /**
   * Rows of the current table not yet returned.
   */
  private Iterator<Key> keys;
  private Key currentKey;
  
  public KeyIteratorImpl(QuerySession session, Pattern catalogPattern, Pattern schemaPattern, Pattern tablePattern, boolean onlyPrimary)
          throws MetaDataException
  {
    this.onlyPrimary = onlyPrimary;
    this.session = session;
    tables = new TableIteratorImpl(session, catalogPattern, schemaPattern, tablePattern);
  }
      
  /**
   * Drains the current table's rows, then moves to the next table that yields at least one key.
   * Tables without keys are passed over inside the loop.
   */
  public boolean next() throws MetaDataException
  {
    if((keys != null) && keys.hasNext())
    {
      currentKey = keys.next();
      return true;
    }
    while((tables != null) && tables.next())
    {
      keys = getKeys();
      if(keys.hasNext())
      {
        currentKey = keys.next();
        return true;
      }
    }
    return false;  
  }

  public String getCatalogName()
  {
    return currentKey.catalogName;
  }

  public String getColumnName()
  {
    return currentKey.columnName;
  }

  public String getKeyName()
  {
    return currentKey.keyName;
  }

  public int getKeySequence()
  {
    return currentKey.keySeq;
  }

  public String getSchemaName()
  {
    return currentKey.schemaName;
  }

  public String getTableName()
  {
    return currentKey.tableName;
  }

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.server.metadata.KeyIterator#isPrimary()
   */
  public boolean isPrimary()
  {
    return currentKey.isPrimary;
  }
  
  /**
   * Closes the table iterator and drops any rows of the current table not yet returned.
   */
  public void close()
  {
    tables.close();
    keys = null;
  }
  
  /**
   * Reads the keys of the current table. The wrapper is given the source catalog, schema and table
   * names, while each row keeps the federated names.
   */
  protected Iterator<Key> getKeys()
          throws MetaDataException
  {
    String catalogName = tables.getCatalogName();
    Keys km = null;
    
    try
    {
      WrapperConnection wc = session.getWrapperSession(catalogName).getConnection();
      
      TreeSet<Key> keys = new TreeSet<Key>();
      
      km = wc.getMetaData().getKeys(tables.getSourceCatalogName(), tables.getSourceSchemaName(), tables.getSourceTableName());
      if(km == null)
      {
        // An empty result makes next() move on to the next table.
        return keys.iterator();
      }
     
      while(km.next())
      {
        int count = km.getColumnCount();
        if((onlyPrimary == true) && !km.isPrimary())
        {  
          // Keep only primary keys when required
          continue;
        }
        // Builds one row per key column, with keySeq counting from 1 in the wrapper's column
        // order. For example, a key on (ID, REGION) gives ID with keySeq 1 and REGION with keySeq
        // 2.
        for(int i = 0; i < count; i++)
        {
          Key fk = new Key();
          fk.catalogName = tables.getCatalogName();
          fk.schemaName = tables.getSchemaName();
          fk.tableName = tables.getTableName();
          fk.columnName = km.getColumnName(i+1);
          fk.keyName = km.getName();
          fk.keySeq = i + 1;
          // Every row of one key carries the same flag.
          fk.isPrimary = km.isPrimary();
          keys.add(fk);
        }
      }
      
      return keys.iterator();
    }
    catch (WrapperException we)
    {
      throw MetaDataException.reportedWrapperException(new WrapperReference(catalogName), we);
    }
    catch (LeSelectException lse)
    {
      throw MetaDataException.reportedLeSelectException(lse);
    }
    finally
    {
      // Closes the key metadata on every path once it was obtained.
      if(km != null)
      {
        km.close();
      }
    }
  }
}

/*
 * Exposes a connection-server result set of primary-key columns as a single Keys entry. The
 * constructor reads every record up front, taking the key name from the first record and one
 * column name from each record. next() then yields exactly one key if at least one record existed,
 * and getColumnName maps 1-based indexes into the collected list. close() releases the result set
 * and the dictionary together.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.Dictionary;
import com.torvevia.connectionserver.Field;
import com.torvevia.connectionserver.Record;
import com.torvevia.connectionserver.ResultSet;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CSPrimaryKeys implements Keys {
  private Dictionary dictionary;
  private ResultSet results;

  private boolean hasNext;
  private List columns;
  private String keyName;

  public CSPrimaryKeys(final Dictionary dictionary, final ResultSet results)
      throws WrapperException {
    this.dictionary = dictionary;
    this.results = results;

    final Iterator it = results.Records().iterator();
    hasNext = false;
    keyName = null;
    columns = new ArrayList();

    try {
      while (it.hasNext()) {
        // Any record at all means there is one key to report; with no records, next() returns
        // false on its first call.
        hasNext = true;
        final Record record = (Record) it.next();

        // Only the first record supplies the name; the name field of later records is never read,
        // even if it differs.
        if (keyName == null) {
          if (!record.get(1).NullData()) {
            keyName = record.get(1).getString();
          }

          // A null or empty name becomes the placeholder, so getName returns non-null whenever at
          // least one record was read.
          if (keyName == null || keyName.equals("")) {
            keyName = "GENERATED_PK";
            TraceLog.S("PK_NAME was generated, because PrimaryKey method returned null or empty value for PK_NAME");
          }
        }

        // Field 0 holds the column name; names are kept in arrival order, which becomes the
        // 1-based order of getColumnName.
        columns.add(record.get(0).getString());
      }
    } catch (CSException e) {
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  // Keys implementation
  public boolean next() throws WrapperException {
    // One-shot flag: the first call returns true and clears it, so every later call returns false.
    if (hasNext) {
      hasNext = false;
      return true;
    }

    return false;
  }

  public String getName() throws WrapperException {
    return keyName;
  }

  public boolean isPrimary() throws WrapperException {
    return true;
  }

  public int getColumnCount() throws WrapperException {
    return columns.size();
  }

  public String getColumnName(int index) throws WrapperException {
    try {
      // Index is 1-based: index 1 returns the first record's column, while 0 or a value past the
      // count throws and is reported as a primary-key error.
      return (String) columns.get(index - 1);
    } catch (Exception e) {
      throw CSWrapperException.errorGettingPrimaryKeys(e);
    }
  }

  public void close() {
    // dictionary doubles as the open flag, so a second close does nothing.
    if (dictionary != null) {
      try {
        // A failure closing the result set is swallowed so the dictionary is still closed.
        results.close();
      } catch (Exception e) {
      }

      dictionary.close();
      dictionary = null;
      results = null;
      columns = null;
      keyName = null;
    }
  }
}

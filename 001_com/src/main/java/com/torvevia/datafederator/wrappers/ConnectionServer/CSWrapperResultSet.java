/*
 * Adapts a connection-server result set to the wrapper result set interface. It reads records
 * forward through one iterator and offers typed getters by one-based column index. next() advances
 * the iterator and enforces the configured row cap, either throwing or stopping early when partial
 * results are allowed. Each getter stores the column it reads in currentColumn, so wasNull()
 * checks that same field. getWarnings() chains the job's errors and adds a partial-result warning
 * when the cap cut reading short, and close() releases the underlying result set and drops the
 * iterator and job references.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.ColumnDescription;
import com.torvevia.connectionserver.DescriptionSet;
import com.torvevia.connectionserver.Field;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.Record;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Wrapper Result Set implementation for ConnectionServer wrapper.
 */
class CSWrapperResultSet implements WrapperResultSet {
  // CS result set
  private com.torvevia.connectionserver.ResultSet results;
  /**
   * Kept only so getWarnings can read the job's errors; close sets it to null.
   */
  private Job                                            job = null;

  // Iterator over the records
  private Iterator                                       it;
  // Current record
  private Record                                         record;

  /**
   * currentColumn is the zero-based index of the last column a getter read. currentRow counts
   * next() calls that found a record, including the one that went past the cap. A maxRows of zero
   * means no cap.
   */
  private int                                            currentColumn, currentRow,
      maxRows;
  /**
   * Decides whether going past maxRows ends reading quietly or throws.
   */
  private Boolean                                        allowPartialResults;

  /**
   * Counters start at zero, and the record iterator is taken once here, so the records can be
   * walked only one time.
   */
  CSWrapperResultSet(com.torvevia.connectionserver.ResultSet results,
      Job job, CSWrapperParameters builder) {
    this.currentColumn = 0;
    this.currentRow = 0;
    this.maxRows = 0;
    this.results = results;
    this.job = job;
    this.maxRows = builder.getMaxRows();
    this.allowPartialResults = builder.getAllowPartialResults();
    it = results.Records().iterator();
  }

  public WrapperResultSetMetaData getMetaData()
      throws WrapperException {
    return new CSWrapperResultSetMetaData(results.Descriptions(), false);
  }

  public boolean supportsConversions() throws WrapperException {
    return false;
  }

  /**
   * Example with maxRows 2 and three records: the first two calls return true, and the third
   * raises currentRow to 3, which is more than 2, so it throws or returns false without taking the
   * record. currentRow is then maxRows+1, which getWarnings checks to report a partial result.
   */
  public boolean next() throws WrapperException {
    if (it.hasNext()) {
      currentRow++;
      // Fail if more than maxRows rows are returned and partial results
      // are not allowed
      if (maxRows != 0 && currentRow > maxRows) {
        if (!allowPartialResults) {
          throw CSWrapperException.moreRowsThanAllowed(maxRows);
        } else {
          return false;
        }
      } else {
        record = (Record) it.next();
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the field named by currentColumn, so it reports on the column last read by a getter; it
   * needs a prior successful next() so that record is set.
   */
  public boolean wasNull() throws WrapperException {
    return record.get(currentColumn).NullData();
  }

  // Traces the description of column i of descrs
  private void traceDescription(DescriptionSet descrs, int i) {
    ColumnDescription col = descrs.get(i);
    TraceLog.S("CSWrapper--> Column Name: " + col.Name());
    TraceLog.S("CSWrapper-->Data Type: " + col.DataType().toString());
    TraceLog.S("CSWrapper-->CType: " + col.JAVADataType().toString());

  }
  /**
   * Sets the zero-based column before calling wasNull so the null check and the read use the same
   * field. A null field gives null, and a CSException traces the column's description before it is
   * rethrown as a wrapper exception.
   */
  public String getString(int columnIndex) throws WrapperException {
    currentColumn = columnIndex - 1;
    try {
      if (wasNull()) {
        return null;
      }
      return record.get(currentColumn).getString();
    } catch (CSException e) {
      traceDescription(results.Descriptions(), columnIndex - 1);
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  /**
   * These getters are not supported and always throw notImplemented.
   */
  public boolean getBoolean(int columnIndex) throws WrapperException {
    throw CSWrapperException.notImplemented("getBoolean");
  }

  /**
   * A null field returns 0, so callers must use wasNull to tell it apart from a real zero.
   */
  public int getInt(int columnIndex) throws WrapperException {
    currentColumn = columnIndex - 1;
    try {
      if (wasNull()) {
        return 0;
      }
      return record.get(currentColumn).getInt();
    } catch (CSException e) {
      traceDescription(results.Descriptions(), columnIndex - 1);
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  /**
   * Like getInt, a null field returns 0 rather than null.
   */
  public double getDouble(int columnIndex) throws WrapperException {
    currentColumn = columnIndex - 1;
    try {
      if (wasNull()) {
        return 0;
      }
      return record.get(currentColumn).getDouble();
    } catch (CSException e) {
      traceDescription(results.Descriptions(), columnIndex - 1);
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
    currentColumn = columnIndex - 1;
    try {
      if (wasNull()) {
        return null;
      }
      return record.get(currentColumn).getBigDecimal();
    } catch (CSException e) {
      traceDescription(results.Descriptions(), columnIndex - 1);
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  public InputStream getBinaryStream(int columnIndex) throws WrapperException {
    throw CSWrapperException.notImplemented("getBinaryStream");
  }

  public Blob getBlob(int columnIndex) throws WrapperException {
    throw CSWrapperException.notImplemented("getBlob");
  }

  /**
   * Timestamp, Date and Time share the same null and error handling as getString.
   */
  public Timestamp getTimestamp(int columnIndex) throws WrapperException {
    currentColumn = columnIndex - 1;
    try {
      if (wasNull()) {
        return null;
      }
      return record.get(currentColumn).getTimestamp();
    } catch (CSException e) {
      traceDescription(results.Descriptions(), columnIndex - 1);
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  public Date getDate(int columnIndex) throws WrapperException {
    currentColumn = columnIndex - 1;
    try {
      if (wasNull()) {
        return null;
      }
      return record.get(currentColumn).getDate();
    } catch (CSException e) {
      traceDescription(results.Descriptions(), columnIndex - 1);
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  public Time getTime(int columnIndex) throws WrapperException {
    currentColumn = columnIndex - 1;
    try {
      if (wasNull()) {
        return null;
      }
      // Rebuild the time from its string form so that its date part
      // becomes 1970-01-01.
      Time t = record.get(currentColumn).getTime();
      return Time.valueOf(t.toString());
    } catch (CSException e) {
      traceDescription(results.Descriptions(), columnIndex - 1);
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());
      throw CSWrapperException.reportedCSException(e);
    }
  }

  /**
   * The first job error starts the chain, and each later error is passed with the warning built so
   * far. The partial-result warning is added last, and only when currentRow is exactly maxRows+1,
   * which means next() stopped at the cap.
   */
  public WrapperWarning getWarnings() throws WrapperException {
    Iterator iterator = job.Errors().iterator();
    WrapperWarning w = null;
    if (iterator.hasNext()) {
      w = CSWrapperWarning.getInstance((CSException) iterator.next());
    }
    while (iterator.hasNext()) {
      w = CSWrapperWarning.getInstance((CSException) iterator.next(), w);
    }
    if(maxRows > 0 &&  currentRow == maxRows+1){
      w  = new WrapperWarning("Partial result", w);
    }
    return w;
  }

  /**
   * Errors from closing are ignored. Clearing results makes isClosed true and turns a second close
   * into a no-op; if results.close throws, the fields stay set.
   */
  public void close() {
    try {
      if (results != null) {
        results.close();
        it = null;
        results = null;
        job = null;
      }
    } catch (CSException e) {
    }
  }

  public boolean isClosed() {
    return (results == null);
  }
}

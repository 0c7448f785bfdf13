/*
 * Scan operator that pulls the tuples of one evaluator from a result set shared with other scans.
 * When the current input stream has no more tuples for it, the scan moves on to the next stream.
 * The table name and comparator list are only stored and returned by getters.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.SharedXResultSet;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class SScanOpTreeImpl extends SQLOpTreeImpl implements ScanOpTree {

  String tableName;
  private SharedXResultSet sharedRS = null;
  /**
   * Evaluator id from SharedXResultSet.addEvaluator, which selects this scan's tuples.
   */
  private int id;
  private List<TupleValueComparator> fkIDs;
  
  public SScanOpTreeImpl(int id, String tableName, SharedXResultSet sharedRS,
      List<TupleValueComparator> fkIDs) {
    this.tableName = tableName;
    this.sharedRS = sharedRS;
    this.id = id;
    this.fkIDs = fkIDs;
  }
  
  public String getTable() {
    return this.tableName;
  }

  public String getType() {
    return "SCAN";
  }

  /**
   * This closes the shared result set that other scans from the same factory also read.
   */
  public void close() {
    this.sharedRS.close();
  }

  public XTuple next() throws XMLException {
    XTuple next = null;
    try {
      // A null tuple means the current stream has nothing more for this evaluator, so streams are
      // advanced until one yields a tuple; when no stream remains, null is returned as end of
      // data.
      while ((next = this.sharedRS.next(this.id)) == null) {
        if (!this.sharedRS.nextStream()) {
          break;
        }
      }
    } catch (XMLException e) {
      // On failure the shared result set is closed before the exception leaves; parser errors are
      // rewrapped as XMLException with the parser's message.
      close();
      throw e;
    } catch (XmlPullParserException e) {
      close();
      throw XMLExceptionFactory.errorXMLParse(e.getMessage());
    }
    return next;    
    
  }

  public void open() throws XMLException {
    this.sharedRS.open();
  }

  public Map getTextPaths() {
    return null;
  }

  public String getTablePath() {
    return null;
  }

  public List<TupleValueComparator> getTupleValuePredicate() {
    return this.fkIDs;
  }  

}

/*
 * Runs read-only queries against an XML wrapper: each executeQuery asks the wrapper's data access
 * manager for a new stream list, opens it, and hands it with the query to the wrapper's query
 * manager. Updates and cancellation throw, describe returns null, and close only marks the
 * statement so that later queries fail.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.XMLWrapper;

public class XMLWrapperStatementImpl implements WrapperStatement{
  
  private boolean closed;
  private XMLWrapper wrapper;
  
  public XMLWrapperStatementImpl(XMLWrapper wrapper) {
    this.wrapper= wrapper;
    closed = false;
  }
  
  public WrapperResultSet executeQuery(WrapperQuery query,
      WrapperQueryContext context) throws WrapperException {
    // A closed statement and unconfigured metadata both end in the 'Wrapper Not Configured'
    // exception below.
    if (wrapper.isMetadataconfigured() && !closed){
      if (closed){
        throw new WrapperException ("Statement closed");
      }
      InputStreamList isl = wrapper.getDataAccessManager().getDataStreamList();
      isl.open();
      // A list with no streams is rejected here rather than producing an empty result set.
      if (isl.hasMoreStreams()){
          return wrapper.getQueryManager().executeQuery(query, isl);
      } else {
        throw new WrapperException ("XMLWrapper: Invalid Input Stream");
      }
    }
    throw new WrapperException ("XMLWrapper: Wrapper Not Configured");
  }


  public int executeUpdate(WrapperQuery query, WrapperQueryContext context) throws WrapperException {
    throw new WrapperException ("XMLWrapper: Not Implemented Feature");
  }

  public void cancel() throws WrapperException {
    throw new WrapperException ("XMLWrapper: Not Implemented Feature");    
  }

  public void close() throws WrapperException {
    closed = true;    
  }

  public WrapperResultSetMetaData describe(String nativeQuery)
      throws WrapperException {
    return null;
  }

}

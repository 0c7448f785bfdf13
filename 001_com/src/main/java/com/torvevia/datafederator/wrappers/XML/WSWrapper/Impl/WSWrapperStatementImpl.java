/*
 * Runs queries for the web-service wrapper by turning each WrapperQuery into text and passing it,
 * with the principal fixed at construction, to the wrapper's query manager. Only reads are
 * supported: executeUpdate always throws, describe returns null, and cancel and close do nothing.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper;
import com.sap.tracelog.TraceLog;

/**
 * WSWrapper - Statement implementation
 */
public class WSWrapperStatementImpl
  implements WrapperStatement
{
  private WSWrapper wrapper;
  
  private WrapperPrincipal principal;
  
  /**
   * 
   * @param wrapper
   * @param principal
   */
  public WSWrapperStatementImpl(WSWrapper wrapper, WrapperPrincipal principal)
  {
    this.wrapper = wrapper;
    this.principal = principal;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#executeQuery(com.torvevia.datafederator.spi.wrapper.WrapperQuery, com.torvevia.datafederator.spi.wrapper.WrapperQueryContext)
   */
  public WrapperResultSet executeQuery(WrapperQuery wq, WrapperQueryContext wqc)
    throws WrapperException
  {
	  // When the query has no SQL string, its toString form is used instead, as in the prepared
	  // statement.
	  String query = wq.getSQLString();
	    if (null == query)
	    {
	      query = wq.toString();
	    }

	    TraceLog.M("Executing XPlan : "+query);
	  
	  // Unlike the prepared statement, no parameter set is passed; the plan runs with the
	  // constructor's principal and whatever query manager the wrapper holds at call time.
	  return this.wrapper.getQueryManager().executePlan(query, principal);
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#executeUpdate(com.torvevia.datafederator.spi.wrapper.WrapperQuery, com.torvevia.datafederator.spi.wrapper.WrapperQueryContext)
   */
  public int executeUpdate(WrapperQuery query, WrapperQueryContext context)
    throws WrapperException
  {
    // Every update attempt fails with this exception, whatever the query or context.
    throw new WrapperException("XMLWrapper: Not Implemented Feature");
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#cancel()
   */
  public void cancel()
    throws WrapperException
  {
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#close()
   */
  public void close()
    throws WrapperException
  {
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperStatement#describe(java.lang.String)
   */
  public WrapperResultSetMetaData describe(String nativeQuery)
    throws WrapperException
  {
    // No metadata is offered for a native query; callers receive null.
    return null;
  }
}

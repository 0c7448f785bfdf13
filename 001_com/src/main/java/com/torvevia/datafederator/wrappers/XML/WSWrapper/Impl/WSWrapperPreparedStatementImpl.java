/*
 * Holds a query and a principal captured at prepare time, and runs them through the wrapper's
 * query manager on each execute with that call's parameter set; cancel and close do nothing.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper;

/**
 * WSWrapper - PreparedStatement implementation
 */
public class WSWrapperPreparedStatementImpl
  implements WrapperPreparedStatement
{
  private WSWrapper wrapper;
  
  private WrapperQuery query;
  
  private WrapperPrincipal wrapperPrincipal;
  
  /**
   * 
   * @param pwrapper
   * @param principal
   * @param query
   */
  public WSWrapperPreparedStatementImpl(WSWrapper pwrapper,
    WrapperPrincipal principal, WrapperQuery query)
  {
    // Only references are kept; nothing is checked or run until execute.
    this.wrapper = pwrapper;
    this.wrapperPrincipal = principal;
    this.query = query;
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#execute(com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet)
   */
  public WrapperResultSet execute(WrapperQueryParameterSet parameterSet)
    throws WrapperException
  {
	// Falls back to the query's toString form when it carries no SQL string, so the query manager
	// still receives text.
	String queryAsString = query.getSQLString();
    if (null == queryAsString)
    {
      queryAsString = query.toString();
    }
    
    // The query manager is looked up on every execute rather than stored, so it reflects the
    // wrapper's state at that moment.
    return this.wrapper.getQueryManager().executeParameterizedPlan(queryAsString, parameterSet, wrapperPrincipal);
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#cancel()
   */
  public void cancel()
    throws WrapperException
  {
  }
  
  /* (non-Javadoc)
   * @see com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement#close()
   */
  public void close()
    throws WrapperException
  {
  }
}

package com.torvevia.datafederator.server.engine.request;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A request handler executes a request as a whole.
 */
public interface RequestHandler
{
   /**
    * Executes the command represented by this request.
    */
   LSResultSet execute() throws LeSelectException;
 
   /**
    * Prepares the command represented by this request and returns its parameter set.
    */
   QueryParameterSet prepare() throws LeSelectException;

   /**
    * Closes this handler.
    * @throws LeSelectException 
    */
   void close() throws LeSelectException;
  
   /**
    * Cancels the running request.
    */
   void cancel() throws LeSelectException;
  
   /**
    * Returns help text for this request type.
    */
   String getUsage();
   
   ServerQueryContext getQueryContext();

   LSConnection getConnection();

   /**
    * The request this handler runs; it is set through setRequest before execute or prepare.
    */
   Request getRequest();
   void setConnection( LSConnection connection);
   void setRequest( Request request);

   void setRSObserver( RSObserver observer);
   RSObserver getRSObserver();

   /**
    * Query text meant for logging, which implementations may alter.
    */
   public String getSecuredQuery() throws LeSelectException;

   /**
    * Column layout of the result this handler produces.
    */
   public ResultType getResultType();
}

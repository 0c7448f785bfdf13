/*
 * Base for request handlers; it owns the per-query server context and wraps the subclass hooks for
 * preparing, executing, cancelling and closing. The request and connection must be set before
 * prepare or execute. Both build a query context from the raw request text, the connection's
 * context, an ID prefix and, for execute, the observer. Failures in either path are recorded on
 * the context's query info, the handler is closed, and errors other than LeSelectException are
 * wrapped before rethrowing. It also offers subclasses a whitespace-list parser and loads usage
 * text from a resource named after the concrete class.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.QueryEngine;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.request.Request;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.engine.request.parser.ParseException;
import com.torvevia.datafederator.server.engine.request.parser.RequestParser;
import com.torvevia.datafederator.server.engine.request.parser.TokenMgrError;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class AbstractHandler implements RequestHandler
{
   private RSObserver    observer;
   private Request       request;
   private LSConnection  connection;
   private ServerQueryContext queryContext;
   private String idPrefix;
   /**
    * False until the first execute, which lets that first call reuse a context built by prepare.
    */
   private boolean isNotFirstExecution =false;

   
   protected AbstractHandler()
   {
      //hidden public access
   }
   /**
    * {@inheritDoc}
    * @throws LeSelectException 
    */
   public final LSResultSet execute() throws LeSelectException
   {
      // Repeated executions close the previous context and start a new one, while the first
      // execution keeps any context prepare left, so the first run uses the prepared,
      // parameterized context.
      if (isNotFirstExecution)
      {
         if (queryContext != null)
         {
            queryContext.close();
            queryContext = null;
         }
      }
      else
      {
         isNotFirstExecution =true;
      }
      if (queryContext == null)
      {
         queryContext = QueryEngine.getInstance().generateQueryContext(this, request.getRequest(), idPrefix, connection.getConnectionContext(), observer);
      }
      try
      {
         return executeInternal();
      }
      catch (LeSelectException e)
      {
         queryContext.getQueryInfo().setException(e);
         close();
         throw e;
      }
      catch (Exception e)
      {
         queryContext.getQueryInfo().setException(e);
         close();
         // Anything other than LeSelectException is wrapped in LeSelectInternalException, so
         // callers see only the declared type.
         LeSelectException lse = new LeSelectInternalException(e);
         throw lse;
      }
   }
  
   public final QueryParameterSet prepare() throws LeSelectException
   {

     if (queryContext != null)
     {
        queryContext.close();
     }
     // The prepare context gets no observer; setRSObserver forwards one to it if called
     // afterwards.
     queryContext = QueryEngine.getInstance().generateQueryContext(this, request.getRequest(), idPrefix, connection.getConnectionContext(), null);
     queryContext.getQueryInfo().setParameterized(true);
     try
      {
         return prepareInternal();
      }
      catch (LeSelectException e)
      {
         queryContext.getQueryInfo().setException(e);
         close();
         throw e;
      }
      catch (Exception e)
      {
         queryContext.getQueryInfo().setException(e);
         LeSelectException lse = new LeSelectInternalException(e);
         close();
         throw lse;
      }
   }
   protected abstract QueryParameterSet prepareInternal() throws LeSelectException;

   protected abstract LSResultSet executeInternal() throws LeSelectException;
   public final void cancel() throws LeSelectException
   {
      // Needs a context from an earlier prepare or execute, otherwise getQueryContext() is null;
      // the context is told to cancel before the subclass hook runs.
      getQueryContext().startCanceling();
      cancelInternal();
   }
   protected abstract void cancelInternal() throws LeSelectException;
  
   public final void close() throws LeSelectException
   {
      if (queryContext != null)
      {
         queryContext.close();
      }
      closeInternal();
   }
  
   protected abstract void closeInternal() throws LeSelectException;

   protected QueryEngine getQueryEngine()
   {
      return QueryEngine.getInstance();
   }
   public Request getRequest()
   {
      return request;
   }

   protected RSObserver getObserver()
   {
      return observer;
   }
   public LSConnection getConnection()
   {
      return connection;
   }
   public ServerQueryContext getQueryContext()
   {
      return queryContext;
   }

   protected List<String> getWhitespaceSeparatedList( String input) throws LeSelectException
   {
      try
      {
         return new RequestParser( input).parseWhiteSpaceSeparatedList();
      }
      catch( ParseException e)
      {
         // Builds the error from the token after the last one consumed, which is where parsing
         // failed, along with the token sequences the parser expected.
         Object[] arguments = JavaCCException.constructExpectedMessage( e.currentToken.next.kind,
            e.currentToken.next.beginLine, e.currentToken.next.beginColumn,
            e.currentToken.next.image, e.expectedTokenSequences, e.tokenImage);
         throw new JavaCCException( arguments);
      }
      catch( TokenMgrError e)
      {
         // Lexical errors from the token manager become a plain LeSelectException carrying their
         // message.
         throw new LeSelectException( e.getMessage());
      }
   }

   public String getUsage()
   {
      // getClass() is the concrete handler, so each subclass reads its own file, e.g. a handler
      // class a.b.Help reads a/b/Help.help from the class path.
      InputStream is = getClass().getClassLoader().getResourceAsStream( getClass().getName().replace( '.', '/')+".help");
      StringBuilder sb= new StringBuilder();
      BufferedInputStream bis = new BufferedInputStream( is);
      int c;
      try
      {
         while( ( c =bis.read())!= -1)
         {
            // Each byte becomes one char, so only single-byte text is reproduced as written.
            sb.append( (char) c);
         }
         bis.close();
      }
      catch( IOException e)
      {
         // A missing resource also ends here, since BufferedInputStream over a null stream fails
         // on read with IOException.
         return "Failed reading help file: "+e.getMessage();
      }         
      return sb.toString();
   }

   public void setConnection( LSConnection connection)
   {
      this.connection =connection;
   }

   public void setRSObserver( RSObserver observer)
   {
      this.observer =observer;
      // Forwards the observer to a context that already exists, so a change made after prepare or
      // execute reaches it.
      if (getQueryContext() != null)
      {
         getQueryContext().setRSObserver( observer);
      }
   }

   public void setRequest( Request request)
   {
      this.request =request;
   }

   public void setQueryIDPrefix( String prefix)
   {
      this.idPrefix =prefix;
   }
   /**
    * Provides a version of the query fit for logging.
    * This default implementation returns the request text unchanged.
    * @return the query text to use for logging
    * @throws LeSelectException
    */
   public String getSecuredQuery() throws LeSelectException {
      return getRequest().getRequest();
  }
   /**
    * The default implementation returns the same observer as the overall process.
    * @return Returns the observer.
    */
   public RSObserver getRSObserver() {
      return observer;
   }
  
}

/*
 * Maps each request keyword, such as EXPLAIN PLAN, to the handler class that runs it, and builds a
 * fresh handler instance on demand. A static table keyed by keyword is filled once when the enum
 * is initialised, and getRequestType looks keywords up in it after upper-casing the input. Several
 * keywords can share one handler class, as DESCRIBE and DESCRIBE NATIVE do.
 */
package com.torvevia.datafederator.server.engine.request;

import com.torvevia.datafederator.server.engine.request.handler.CancelHandler;
import com.torvevia.datafederator.server.engine.request.handler.ClearCacheHandler;
import com.torvevia.datafederator.server.engine.request.handler.DDLHandler;
import com.torvevia.datafederator.server.engine.request.handler.DescribeHandler;
import com.torvevia.datafederator.server.engine.request.handler.DropStatisticsHandler;
import com.torvevia.datafederator.server.engine.request.handler.ExplainPlanHandler;
import com.torvevia.datafederator.server.engine.request.handler.ExplainStatisticsHandler;
import com.torvevia.datafederator.server.engine.request.handler.ExportMetadataHandler;
import com.torvevia.datafederator.server.engine.request.handler.Help;
import com.torvevia.datafederator.server.engine.request.handler.InternalCommandHandler;
import com.torvevia.datafederator.server.engine.request.handler.InvalidateCacheHandler;
import com.torvevia.datafederator.server.engine.request.handler.OptreeHandler;
import com.torvevia.datafederator.server.engine.request.handler.ProcedureCallHandler;
import com.torvevia.datafederator.server.engine.request.handler.QueryMonitoringHandler;
import com.torvevia.datafederator.server.engine.request.handler.RecordedStatisticsHandler;
import com.torvevia.datafederator.server.engine.request.handler.RefreshAllCardinalitiesHandler;
import com.torvevia.datafederator.server.engine.request.handler.RefreshCardinalityHandler;
import com.torvevia.datafederator.server.engine.request.handler.SQLHandler;
import com.torvevia.datafederator.server.engine.request.handler.SQLParseHandler;
import com.torvevia.datafederator.server.engine.request.handler.SetCardinalityHandler;
import com.torvevia.datafederator.server.engine.request.handler.SetStatisticsPolicyHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum RequestType
{

   /**
    * The first argument is the exact upper-case key used for lookup, so a multi-word keyword
    * matches only with single spaces; SET_CARDINALITY and SET_POLICY are reached by RESET
    * CARDINALITY and RESET POLICY.
    */
   CALL( "CALL", ProcedureCallHandler.class), EXPORT( "EXPORT METADATA", ExportMetadataHandler.class), PARSE( "PARSE SQL", SQLParseHandler.class), DESCRIBE( "DESCRIBE",
         DescribeHandler.class), DESCRIBE_NATIVE( "DESCRIBE NATIVE", DescribeHandler.class), HELP( "HELP", Help.class), SQL( "SQL", SQLHandler.class), DDL( "DDL",
         DDLHandler.class), OPTREE( "OPTREE", OptreeHandler.class), EXPLAIN_PLAN( "EXPLAIN PLAN", ExplainPlanHandler.class), EXPLAIN_STATISTICS( "EXPLAIN STATISTICS",
         ExplainStatisticsHandler.class), CANCEL_QUERY( "CANCEL QUERY", CancelHandler.class), QUERY_MONITORING( "QUERY MONITORING", QueryMonitoringHandler.class), REFRESH_CARDINALITY(
         "REFRESH CARDINALITY", RefreshCardinalityHandler.class), REFRESH_ALL_CARDINALITIES( "REFRESH ALL CARDINALITIES", RefreshAllCardinalitiesHandler.class), SET_CARDINALITY( "RESET CARDINALITY",
         SetCardinalityHandler.class), SET_POLICY( "RESET POLICY", SetStatisticsPolicyHandler.class), INVALIDATE_CACHE( "INVALIDATE CACHE",
         InvalidateCacheHandler.class), CLEAR_CACHE( "CLEAR CACHE", ClearCacheHandler.class), GET_RECORDED_STATISTICS( "GET RECORDED STATISTICS",
         RecordedStatisticsHandler.class), EXECUTE( "EXECUTE", InternalCommandHandler.class), DROP_STATISTICS( "DROP STATISTICS", DropStatisticsHandler.class);

   private String                             name;
   private Class<? extends RequestHandler>    implementation;
   /**
    * Filled in the static block rather than in the constructor, because an enum constructor cannot
    * touch non-constant static fields while the constants are still being built.
    */
   private static Map< String, RequestType>   requests = new HashMap< String, RequestType>();

   static
   {
      synchronized( RequestType.class)
      {
         RequestType[] values = RequestType.values();
         // Each constant adds its own key; a repeated keyword would keep only the later constant.
         for( RequestType value:values)
         {
            requests.put( value.getName(), value);
         }
      }
   }

   RequestType(String name, Class<? extends RequestHandler> implementation)
   {
      this.name = name;
      this.implementation = implementation;
   }

   public String getName()
   {
      return name;
   }

   public RequestHandler getHandler() throws InstantiationException, IllegalAccessException
   {
      // Each call reflects a new instance, so the handler class needs an accessible no-argument
      // constructor and every call yields a separate handler.
      return implementation.newInstance();
   }

   public static RequestType getRequestType( String name)
   {
      // Upper-cases with the English locale so that, e.g., explain plan finds EXPLAIN PLAN
      // whatever the default locale is; an unknown keyword yields null and a null name throws
      // NullPointerException.
      return requests.get( name.toUpperCase( Locale.ENGLISH));
   }

}

/*
 * Holds a request as a command name, its options and an optional trailing query, plus the raw
 * request text. When no raw text is supplied, the constructor rebuilds it from the parts in the
 * form NAME WITH opt opt FOR query.
 */
package com.torvevia.datafederator.server.engine.request;

import java.util.ArrayList;
import java.util.List;

public class Request
{
   private List<Option> _options;
   private String       _query;
   private String       _unparsedRequest;
   private String       _name;
  
   public Request(String name)
   {
      this( name, null, null, null);
   }
   public Request(String name, List<Option> options)
   {
      this( name, options, null, null);
   }
   public Request(String name, List<Option> options, String query)
   {
      this( name, options, query, null);
   }
   public Request(String name, List<Option> options, String query, String request)
   {
      _name = name;
      // Null options become an empty list, which hasOption, getOption and generateParseableString
      // rely on when iterating.
      if (options == null)
      {
         options = new ArrayList<Option>();
      }
      _options = options;
      _query = query;
      // This must run after name, options and query are assigned, since the generated text reads
      // all three; e.g. name DESCRIBE, one option a=5 and query x give DESCRIBE WITH a=5 FOR x.
      if (request == null)
      {
         _unparsedRequest = generateParseableString();
      }
      else
      {
         _unparsedRequest = request;
      }
   }
   
   public String getName()
   {
      return _name;
   }
   public List<Option> getOptions()
   {
      return _options;
   }
   public boolean hasOption( String optionName)
   {
      // Names compare ignoring case; with duplicate names, getOption returns the first match.
      for( Option opt:_options)
      {
         if( opt.getName().equalsIgnoreCase( optionName))
         {
            return true;
         }
      }
      return false;
   }
   public Option getOption( String optionName)
   {
      for( Option opt:_options)
      {
         if( opt.getName().equalsIgnoreCase( optionName))
         {
            return opt;
         }
      }
      return null;
   }
   public String getQuery()
   {
      return _query;
   }
  
   public String getRequest()
   {
      return _unparsedRequest;
   }
  
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append( "command: " + getName());
      sb.append( System.getProperty( "line.separator"));
      sb.append( "options: ");
      if( _options != null)
      {
         for( Option option:_options)
         {
            sb.append( option);
            sb.append( ' ');
         }
      }
      sb.append( System.getProperty( "line.separator"));
      sb.append( "query: " + getQuery());
      sb.append( System.getProperty( "line.separator"));
      return sb.toString();
   }
   public String generateParseableString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append( _name);
      // Options are separated by single spaces, and the WITH and FOR parts appear only when there
      // are options or a query.
      if ( ! _options.isEmpty())
      {
         sb.append( " WITH ");
         sb.append( _options.get( 0).generateParseableString());
         for (int i = 1; i < _options.size(); i++)
         {
            sb.append( ' ');
            sb.append( _options.get( i).generateParseableString());
         }
      }
      if (_query != null)
      {
         sb.append( " FOR ");
         sb.append( _query);
      }
      return sb.toString();
   }
}

/*
 * Represents one named option of a request as a type tag plus a list of zero or more values. The
 * typed constructors store a single value in a one-element list, while the list constructor keeps
 * the caller's list as given, possibly null. Index-based getters return null instead of failing
 * when the list is null or too short. The two rendering methods turn the option back into text,
 * one for display and one in the form a request is written in.
 */
package com.torvevia.datafederator.server.engine.request;

import com.torvevia.datafederator.common.Util;

import java.util.ArrayList;
import java.util.List;

public class Option
{
   public enum Type
   {
      VOID, LONG, DECIMAL, STRING, OBJECT;
   };
   private final String _name;
   private final Type _type;
   /**
    * Null only when built through the list constructor with null, including Option(name);
    * getValues returns this same list.
    */
   private final List<Object> _values;
   public Option(String name)
   {
      // Goes through the list constructor, so a no-value option has a null list, unlike the Type
      // constructor with VOID, which leaves an empty list.
      this( name, Type.VOID, (List<Object>) null);
   }
   public Option(String name, Long value)
   {
      _name = name;
      _type = Type.LONG;
      _values = new ArrayList<Object>( 1);
      _values.add( value);
   }
   public Option(String name, Double value)
   {
      _name = name;
      _type = Type.DECIMAL;
      _values = new ArrayList<Object>( 1);
      _values.add( value);
   }
   public Option(String name, String value)
   {
      _name = name;
      _type = Type.STRING;
      _values = new ArrayList<Object>( 1);
      _values.add( value);
   }
   public Option(String name, Type type, Object value)
   {
      _name = name;
      _type = type;
      _values = new ArrayList<Object>( 1);
      // A VOID option never stores the given value.
      if (type != Type.VOID)
      {
         _values.add( value);
      }
   }
   public Option(String name, Type type, List<Object> values)
   {
      _name = name;
      _type = type;
      _values = values;
   }
   public String getName()
   {
      return _name;
   }
   public Type getType()
   {
      return _type;
   }
   public String getString()
   {
      return getString( 0);
   }
   public Long getLong()
   {
      return getLong( 0);
   }
   public Double getDouble()
   {
      return getDouble( 0);
   }
   public Object getObject()
   {
      return getObject( 0);
   }
   public Object getObject(int index)
   {
      // The bounds check makes reads past the end yield null, e.g. getObject(1) on a single-value
      // option.
      if (_values != null && _values.size() > index)
      {
         return _values.get( index);
      }
      return null;
   }
   public Long getLong(int index)
   {
      if (_values != null && _values.size() > index)
      {
         return (Long)_values.get( index);
      }
      return (Long)null;
   }
   public Double getDouble(int index)
   {
      if (_values != null && _values.size() > index)
      {
         return (Double)_values.get( index);
      }
      return (Double)null;
   }
   public String getString(int index)
   {
      if (_values != null && _values.size() > index)
      {
         return _values.get( index).toString();
      }
      return (String)null;
   }
   public List<Object> getValues()
   {
      return _values;
   }
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append( _name);
      sb.append( '=');
      if (_values == null)
      {
         sb.append( (String)null);
      }
      else
      {
         // Brackets wrap only multiple values: one value renders as n=5, two as n=[5,6], and an
         // empty list as n=null because getObject() returns null.
         if (_values.size() > 1)
         {
            sb.append( '[');
         }
         sb.append( getObject());
         for (int i = 1; i < _values.size(); i++)
         {
            sb.append( ',');
            sb.append( getObject( i));
         }
         if (_values.size() > 1)
         {
            sb.append( ']');
         }
      }
      return sb.toString();
   }
   public String generateParseableString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append( _name);
      // Null or empty values print the bare name with no '=', so a VOID option renders as just its
      // name.
      if (_values != null && ! _values.isEmpty())
      {
         sb.append( '=');
         // STRING values are quoted and escaped and others use toString; values join with commas
         // and no brackets, e.g. a STRING option holding a and b gives name='a','b'.
         if (_type == Type.STRING)
         {
            sb.append( '\'');
            sb.append( Util.doEscapeSimpleQuoted( getString( 0)));
            sb.append( '\'');
         }
         else
         {
            sb.append( getString( 0));
         }
         for (int i = 1; i < _values.size(); i++)
         {
            sb.append( ',');
            if (_type == Type.STRING)
            {
               sb.append( '\'');
               sb.append( Util.doEscapeSimpleQuoted( getString( i)));
               sb.append( '\'');
            }
            else
            {
               sb.append( getString( i));
            }
         }
      }
      return sb.toString();
   }
}

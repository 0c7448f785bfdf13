/*
 * Holds a name filter of one of two kinds. A JDBC pattern wraps a WildCardsFilter built from the
 * reference, and an EQUALITY pattern keeps the reference for exact comparison. The type chosen at
 * construction decides how matches, toString, containsWildCards and toUnquotedString behave.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.metadatamanager.WildCardsFilter;
import com.torvevia.datafederator.server.util.WildcardQuoter;

public class Pattern
{
  protected static enum Type
  {
    EQUALITY, JDBC
  }
  
  private Type type;
  private WildCardsFilter filter;
  private String ref;
  
  public Pattern(Type type, String ref)
  {
    this.type = type;
    switch(type)
    {
      case JDBC:
      {
        this.filter = new WildCardsFilter(ref);
        break;
      }
      case EQUALITY:
      {
        this.ref = ref;
        break;
      }
    }
  }
  
  public Type getType()
  {
    return type;
  }
  
  /**
   * An EQUALITY pattern throws NullPointerException for a null input, and one built from a null
   * reference matches no input.
   */
  public boolean matches(String input)
  {
    switch(type)
    {
      case JDBC:
      {
        return (filter.getConform(input) == WildCardsFilter.ISCONFORM);
      }
      case EQUALITY:
      {
        return input.equals(ref);
      }
    }
    return false;
  }
  
  public String toString()
  {
    switch(type)
    {
      case JDBC:
        return filter.getPattern();
      default:
        return ref;
    }
  }
  
  public boolean containsWildCards()
  {
    switch(type)
    {
      case JDBC:
        return filter.containsWildCards();
      default:
        return false;
    }
  }
  
  public String toUnquotedString()
  {
    switch(type)
    {
      case JDBC:
        return WildcardQuoter.unquote(filter.getPattern());
      default:
        return ref;
    }
  }
  
  /**
   * Set only for EQUALITY patterns, so a JDBC pattern returns null here.
   */
  public String getRef()
  {
    return ref;
  }
}

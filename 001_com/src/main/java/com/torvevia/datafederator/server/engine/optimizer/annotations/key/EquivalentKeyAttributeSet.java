/*
 * A set of attributes used as one entry of a Key, with a test for overlap with another set, a
 * first-element representative, and text and XML forms in which plan variables appear as SQL.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

public class EquivalentKeyAttributeSet <E> extends TinySet<E>
                                           implements Cloneable
{
  public EquivalentKeyAttributeSet()
  {
    super();
  }

  public EquivalentKeyAttributeSet(int size)
  {
    super(size);
  }

  /**
   * Stops at the first element of attributes that is also found here, and returns false when
   * attributes is empty.
   */
  public boolean containsAny(EquivalentKeyAttributeSet <E> attributes)
  {
    for (E attribute : attributes) {
      if (this.contains(attribute)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The representative is whichever element sits first in the underlying element list.
   */
  public E getRepresentative()
  {
    return this.getElements().get(0);
  }

  public String toXMLString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<EqClass>");
    for (E attribute : this) {
      sb = appendShortString(sb, attribute);
    }
    sb.append("</EqClass>");
    return sb.toString();
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    for (E attribute : this) {
      sb = appendShortString(sb, attribute);
      sb.append(',');
    }
    // Drops the comma left after the last element.
    if (sb.length() > 0) {
      sb.setLength(sb.length()-1);
    }
    sb.append(')');
    return sb.toString();
  }

  public static StringBuilder appendShortString(StringBuilder sb, Object attribute)
  {
    if (attribute instanceof PlanVariable) {
      sb.append(((PlanVariable) attribute).toSQLString());
    } else {
      sb.append(attribute.toString());
    }
    return sb;
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}

package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import java.util.List;

/**
 * A key is a set of attribute positions, each position being a set of equivalent attributes.
 */
public class Key <E> extends TinySet<EquivalentKeyAttributeSet <E>>
                     implements Cloneable
{
  public Key()
  {
    super();
  }

  public Key(int size)
  {
    super(size);
  }
  
  public Key(E attr)
  {
    EquivalentKeyAttributeSet <E> equivalentAttrs = new EquivalentKeyAttributeSet <E> ();
    equivalentAttrs.add(attr);
    add(equivalentAttrs);
  }

  /**
   * Each attribute becomes its own single-element position, so a list of 3 attributes gives a key
   * of 3 positions.
   */
  public Key(List<E> attrs)
  {
    for (E attr : attrs) {
      EquivalentKeyAttributeSet <E> equvivalentAttrs = new EquivalentKeyAttributeSet <E> ();
      equvivalentAttrs.add(attr);
      add(equvivalentAttrs);
    }
  }
  
  /**
   * Return true if 'this' is a superset of 'key'
   */
  public boolean isSuperSetOf(Key <E> key)
  {
    // After being matched with an attribute of key,
    // an attribute from 'this' is marked as used and
    // will not be able to match other attributes
    // from 'key'
    Key <E> referenceKey = new Key <E> (size());
    // Copies the positions into a scratch key so they can be removed as they are matched without
    // altering this key.
    for (EquivalentKeyAttributeSet <E> attributes : this) {
      referenceKey.add(attributes);
    }
    for (EquivalentKeyAttributeSet <E> attributes : key) {
      boolean attributesDominated = false;
      for (EquivalentKeyAttributeSet <E> referenceAttributes : referenceKey) {
        // A position of this key covers a position of 'key' only if it holds every attribute of
        // it.
        if (referenceAttributes.containsAll(attributes)) {
          referenceKey.remove(referenceAttributes);
          attributesDominated = true;
          break;
        }
      }
      if (!attributesDominated) {
        // One of 'key' attributes is not dominated by 'this'
        return false;
      }
    }

    // All 'key' attributes have been dominated but:
    // - 'this' is still potentially bigger than 'key'
    // - there may be exact equality
    return true;
  }

  /**
   * Build and return the concatenation of two {@link Key}.
   * 
   * @param key1 The first key to concatenate.
   * @param key2 The second key to concatenate.
   * 
   * @return A new {@link Key} that is the concatenation of two {@link Key}.
   */
  public static Key concat(Key key1, Key key2)
  {
    // Capacity is the product of the sizes although the result holds at most their sum; a 2- and
    // 3-position key size it for 6.
    Key output = new Key(key1.size()*key2.size());
    output.addAll(key1);
    output.addAll(key2);
    return output;
  }

  /**
   * Mutates this key in place: each position of 'key' is folded into the first position of this
   * key that shares an attribute with it; positions sharing nothing are dropped.
   */
  public Key <E> merge(Key <E> key)
  {
    for (EquivalentKeyAttributeSet<E> attributes : key) {
      for (EquivalentKeyAttributeSet<E> referenceAttributes : this) {
        if (referenceAttributes.containsAny(attributes)) {
          referenceAttributes.addAll(attributes);
          break;
        }
      }
    }
    return this;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("[");
    for (EquivalentKeyAttributeSet<E> eqAttrs : this) {
      sb.append(eqAttrs.toString());
      sb.append(',');
    }
    // Always true because "[" was appended first; an empty key therefore prints as "]".
    if (sb.length() > 0) {
      sb.setLength(sb.length()-1);
    }
    sb.append(']');
    return sb.toString();
  }

  public String toXMLString()
  {
    StringBuffer sb = new StringBuffer("<Key>");
    for (EquivalentKeyAttributeSet<E> eqAttrs : this) {
      sb.append(eqAttrs.toXMLString());
    }
    sb.append("</Key>");
    return sb.toString();
  }

  /**
   * Deep copy of the positions so that merge on the clone cannot change the sets of the original.
   */
  @SuppressWarnings("unchecked")
  public Object clone()
    throws CloneNotSupportedException
  {
    Key <E> clone = (Key <E>) super.clone();
    int i = 0;
    while (i < clone.size()) {
      EquivalentKeyAttributeSet <E> vars = clone.getElements().get(i);
      clone.elements.set(i, (EquivalentKeyAttributeSet<E>) vars.clone());
      i++;
    }
    return clone;
  }
}

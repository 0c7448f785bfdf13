package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A set backed by a list, for the few elements the optimizer keeps in its sets. Elements keep their
 * insertion order and are compared with equals.
 */
public class TinySet<E> extends AbstractSet<E> implements Cloneable
{
  /**
   * The elements, without duplicates, in insertion order.
   */
  protected List<E> elements;

  public TinySet()
  {
    elements = new ArrayList<E>();
  }

  public TinySet(int size)
  {
    elements = new ArrayList<E>(size);
  }

  public TinySet(Collection<? extends E> c)
  {
    elements = new ArrayList<E>(c.size());
    // addAll goes through add, so a duplicate in c is dropped and its first occurrence keeps its
    // place.
    addAll(c);
  }

  /**
   * @return the backing list of elements
   */
  public List<E> getElements()
  {
    // The live list: changes made through it skip the duplicate check of add.
    return elements;
  }

  public boolean add(E element)
  {
    // A linear scan, so each add costs O(n); this only suits small sets.
    if (elements.contains(element)) {
      return false;
    }
    return elements.add(element);
  }

  public boolean remove(Object element)
  {
    // Removes the first equal element, which is the only one because add refuses duplicates.
    return elements.remove(element);
  }

  public boolean contains(Object element)
  {
    return elements.contains(element);
  }

  public Iterator<E> iterator()
  {
    return elements.iterator();
  }

  public int size()
  {
    return elements.size();
  }

  /**
   * Shallow copy: a new list holding the same elements.
   */
  @SuppressWarnings("unchecked")
  public Object clone()
    throws CloneNotSupportedException
  {
    TinySet<E> clone = (TinySet<E>) super.clone();
    // super.clone copies only the field reference; without a new list both sets would share and
    // change one list.
    clone.elements = new ArrayList<E>(elements);
    return clone;
  }
}

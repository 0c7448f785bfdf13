/*
 * A generic group of elements treated as equivalent, kept in a TinySet. Elements enter through the
 * constructors, add and merge, and leave through remove. getElements hands out a fresh ArrayList,
 * so changing the returned list does not change the class. Equality and hash code depend only on
 * the set's contents.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EquivalenceClassImpl<E> implements EquivalenceClass<E>, Cloneable
{

    
    private TinySet<E> list = new TinySet<E>();

    public EquivalenceClassImpl (E

    object)
    {
        list.add(object);

    }

    
    
    public EquivalenceClassImpl (List<E>

    object)
    {
        list.addAll(object);

    }
    public String toString()
    {

        return "Eq class " + list.toString();
    }

    public List<E> getElements()
    {
        List<E> result = new ArrayList<E>();
        result.addAll(list);

        return result;
    }

    /**
     * The representant is whatever the set's iterator yields first, so it follows TinySet's
     * iteration order; an empty class gives null.
     */
    public E getRepresentant()
    {
        if (list.size() == 0)
        {
            return null;
        }
        return list.iterator().next();
    }

    public boolean contains(E object)
    {
        return list.contains(object);
    }

    /**
     * Unlike add, this makes no null or contains check; duplicate handling is left to
     * TinySet.addAll.
     */
    public void merge(EquivalenceClass<E> other)
    {
        list.addAll(other.getElements());
    }

    public boolean remove(E object)
    {
        return list.remove(object);
    }

    /**
     * Stops at the first element of attributes found here; an empty argument gives false.
     */
    public boolean containsAny(EquivalenceClass<E> attributes)
    {

        Iterator<E> iterator = attributes.getElements().iterator();
        while (iterator.hasNext())
        {
            E attribute = iterator.next();

            if (this.contains(attribute))

            {
                return true;
            }

        }

        return false;
    }



    /**
     * False for null or an element already present, so a true result means the class grew by
     * exactly one.
     */
    public boolean add(E element)
    {
        if (element==null) return false;
        if (this.list.contains(element))
            return false;
        else 
        {
            list.add(element);
            return true;
        }
    }



    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof EquivalenceClassImpl))
            return false;
        return (list.equals(((EquivalenceClassImpl) other).list));
    }



    public int hashCode()
    {
        final int PRIME = 31;
        int result = 1;
        // Matches equals: two classes with equal sets get the same value, 31 plus the set's hash.
        result = PRIME * result + ((list == null) ? 0 : list.hashCode());
        return result;
    }

}

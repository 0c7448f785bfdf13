package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.EquivalenceClassImpl;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Allow to manage classes of objects which are equivalent because 
 * they hold the same value. An equivalence class is used to easily merge
 * equivalent objects.
 * Note: the objects (typically variables) are kept in a sorted map, so their
 * compareTo() method must be appropriately implemented
 * 
 * A default generated representant will be returned for untracked variables.
 */
public class EquivalenceManager<E extends Comparable>
{  
   /** Object to equivalence classes. **/
   private Map <E, EquivalenceClass<E>> elementToClass;
  
   /**
    * Constructor
    */
   public EquivalenceManager()
   {
      // A TreeMap orders keys with compareTo, so elements that compare equal share one class even
      // if equals says otherwise, and null keys are rejected.
      this.elementToClass = new TreeMap <E, EquivalenceClass<E>>();
   }

   /**
    * Return the existing representative of the equivalence class of this object
    * a representant is created if it does not exist
    * 
    * @param element the element whose representant is required
    * @return the var which is the representant
    */
   public E getRepresentant(E element)
   {
      // Untracked elements get a singleton class that is also recorded, so merely asking for a
      // representative grows the map.
      EquivalenceClass<E> equivClass = this.elementToClass.get(element);
      if (equivClass == null)
      {
         equivClass = new EquivalenceClassImpl<E>(element);
         this.elementToClass.put(element, equivClass);
      }
      return equivClass.getRepresentant();
   }
   
   /**
    * Declares two identified var equivalent. This will change representant if necessary.
    * @param var1 the first variable
    * @param var2 the second variable
    */
   public void setEquivalence(E var1, E var2)
   {
      EquivalenceClass<E> c1 = getEquivalenceClass(var1);
      EquivalenceClass<E> c2 = getEquivalenceClass(var2);
      
      // Identity check: vars already in the same class need no merge, and merging a class into
      // itself would be pointless work.
      if (c1 != c2)
      {
         // Merge runs before the re-pointing loop so that c1 already holds every element; the loop
         // then reads c2's elements. For example, with c1={a} and c2={b,c}, after the merge a, b
         // and c all map to c1.
         c1.merge(c2);
         
         // Force to move reference to "c1" for all elements part of "c2" 
         List<E> toUpdate = c2.getElements();
         // Without this loop, elements of c2 would still map to the old c2 object, and
         // isEquivalent would report them as distinct from c1's members.
         for (int i = 0; i < toUpdate.size(); i++)
         {
            elementToClass.put(toUpdate.get(i), c1);
         }
      }
   } 

   /** 
    * Get an existing equivalence class. If the element 
    * does not have an equivalence class, a new one is created.
    * 
    * @param elt the element for which an eq class is require
    * @return the retrieved eq class
    */ 
   public EquivalenceClass<E> getEquivalenceClass(E elt)
   {
      EquivalenceClass<E> equivClass = this.elementToClass.get(elt);
      
      if (equivClass == null)
      {
         equivClass = new EquivalenceClassImpl<E>(elt);
         this.elementToClass.put(elt, equivClass);
      }
      return equivClass;
   }
   
   /** 
    * Check is the element has an equivalence class
    * 
    * @param elt
    * @return true if elt has an eq class (so in the map), false otherwise
    */ 
   public boolean hasEquivalenceClass(E elt)
   {
      return (this.elementToClass.get(elt) != null);
   }   

   /** Test if this set of equivalence already contains the pair of identified vars.
    * @param var1 the first identified var
    * @param var2 the second identified var
    * @return true if present, false otherwise
    */
    public boolean isEquivalent(E var1, E var2)
   {
      // Compares class identity; both arguments get a class created as a side effect if they had
      // none. An element compared with itself is always equivalent.
      return getEquivalenceClass(var1) == getEquivalenceClass(var2);
   }

    /** Get all equivalent classes currently built.
     * @return a TinySet of equivalent classes.
     */
    public TinySet<EquivalenceClass<E>> getEquivalentClasses()
    {
       TinySet<EquivalenceClass<E>> result = new TinySet<EquivalenceClass<E>>();
       // Each class is mapped once per member, so the values contain duplicates; they are
       // collapsed only if TinySet removes repeated entries.
       result.addAll(this.elementToClass.values());
       return result;
    }

    /**
     * Simply removes an element from its equivalence class.
     * @param elt
     * @return true if the element had an equivalence class, false otherwise
     */
    public boolean remove(E elt)
    {
       EquivalenceClass<E> eqClazz = this.elementToClass.get(elt);
       if (eqClazz == null) return false;
       
       // The element leaves both its class and the map, while the other members keep their class,
       // including a possibly new representative chosen by the class.
       eqClazz.remove(elt);
       this.elementToClass.remove(elt);
       return true;
    }  
}

/*
 * A Domain pairs an equivalence class of keys with the set of value intervals that every key in
 * that class may take. The intervals start unbound unless given. intersect and union change this
 * object in place: the argument's keys are merged into this key class, and the intervals are
 * narrowed or widened. Equality depends on the key class alone, and clone copies the intervals
 * while sharing the key.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.domain;

import com.torvevia.datafederator.server.engine.common.Interval;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.annotations.AnnotationFormatter;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.EquivalenceClassImpl;

public class Domain<E> implements Cloneable {
    
    /**
     * Equivalence class whose members all share these intervals; merged into by intersect and
     * union, and shared rather than copied by clone.
     */
    private EquivalenceClass <E> key;
    
    private Intervals           intervals;
    
    public Domain(E key) {
        this(new EquivalenceClassImpl <E>(key), null);
    }
    
    public Domain(EquivalenceClass <E> key) {
       this(key, null);
    }
    
    /**
     * @param key
     * @param intervals
     *            the intervals, or null for unbound intervals
     */
    public Domain(EquivalenceClass <E> key, Intervals intervals) {
        this.key = key;
        // A null argument becomes unbound intervals, so a freshly built domain always has an
        // interval set for intersect and union to work on; setIntervals, however, stores whatever
        // it is given.
        if (intervals == null) {
            this.intervals = Intervals.getUnboundIntervals();
        }
        else {
            this.intervals = intervals;
        }
    }

    public EquivalenceClass <E> getKey() {
        return key;
    }

    
    public boolean containsKeyElement(E input) {
        return key.contains(input);
    }

    /**
     * @return the intervals
     */
    public Intervals getIntervals() {
        return intervals;
    }

    /**
     * @param intervals
     *            the intervals to set
     */
    public void setIntervals(Intervals intervals) {
        this.intervals = intervals;
    }
    
    /**
     * Mutates this domain: the other domain's keys join this key class and the intervals shrink to
     * their overlap with the other's; the argument's key and intervals are not changed by this
     * method.
     */
    public void intersect(Domain<E> domain) {
        this.key.merge(domain.key);
        this.intervals.intersect(domain.getIntervals());
    }
    /**
     * Same key merge as intersect, but the other domain's intervals are added, widening the range;
     * for example [1,5] with [10,20] gives both pieces.
     */
    public void union(Domain<E> domain) {
        this.key.merge(domain.key);
        this.intervals.add(domain.getIntervals());
    }
    
    /**
     * Narrows only the intervals; the key class is untouched.
     */
    public void intersect(Intervals intervals) {
        this.intervals.intersect(intervals);
    }
    
    public void intersect(Interval interval) {
        this.intervals.intersect(interval);
    }
    

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String varName = AnnotationFormatter.getShortString(key);
        
        sb.append(varName);
        sb.append(intervals.toString());
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object other) {
        // Two domains compare equal when their key classes are equal, whatever their intervals;
        // for example x in [1,5] equals x in [10,20].
        if(other instanceof Domain<?>) {
            return key.equals(((Domain<?>) other).getKey());
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Clones this domain. The key is shared, the intervals are cloned.
     * 
     * @return a cloned domain
     */
    @Override
    public Object clone() {
        try {
            @SuppressWarnings("unchecked")
            Domain<E> clone = (Domain <E>) super.clone();
            // super.clone copies fields shallowly, so the key stays shared; only the intervals are
            // replaced by a clone, so narrowing the copy leaves this domain's range intact.
            clone.intervals = (Intervals) this.getIntervals().clone();
            
            return clone;
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen for this class, since it implements Cloneable; the method would print
            // the trace and return null.
            e.printStackTrace();
        }
        return null;
    }
}

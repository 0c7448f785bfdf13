/*
 * A small set of Domain entries, one per equivalence class of variables, used as the DOMAIN
 * annotation of a query graph node. Every lookup scans the entries in order and uses the first
 * domain whose key class contains the variable. A variable with no entry has no known range, so
 * isEmpty and isConstant report false for it. Lookups return the stored Domain and Intervals
 * objects themselves, so changing what they return changes the annotation. clone gives each domain
 * its own intervals, while the key classes stay shared.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.domain;

import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.Iterator;

public class DomainAnnotation<T> extends TinySet<Domain <T>>
        implements CQGAnnotation, Cloneable {
    
    public DomainAnnotation() {
    }
    public DomainAnnotation(int size) {
        super(size);
    }
    
    
    public CQGAnnotationType getType() {
        return CQGAnnotationType.DOMAIN;
    }
    
    public String toXMLString() {
        StringBuffer sb = new StringBuffer();
        
        for (Domain <T> dv : this) {
        }
        if (sb.length() > 0) { // remove last redundant space
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each domain is wrapped in brackets and followed by a space, which is trimmed afterwards,
        // so two domains print as "[a] [b]".
        for (Domain <T> v : this) {
            sb.append("[");
            sb.append(v.toString());
            sb.append("] ");
        }
        if (sb.length() > 0) { // remove last redundant space
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }
    
    /**
     * True only when a domain for v exists and its intervals hold no value; an unknown variable
     * gives false, because no entry means no restriction.
     */
    public boolean isEmpty(T v) {
        Intervals intervals = getIntervals(v);
        if (intervals == null) {
            return false;
        }
        else {
            return intervals.isEmpty();
        }
    }
    
    /**
     * Same lookup as isEmpty, but true when the intervals reduce to a single value.
     */
    public boolean isConstant(T v) {
        Intervals intervals = getIntervals(v);
        if (intervals == null) {
            return false;
        }
        else {
            return intervals.isSingleValue();
        }
    }
    
    /**
     * Returns the live Intervals of the first matching domain, not a copy, so changing it changes
     * this annotation; null when no domain contains v.
     */
    public Intervals getIntervals(T v) {
        Iterator <Domain <T> > it = iterator();
        while (it.hasNext()) {
            Domain <T> dv = it.next();
            if (dv.containsKeyElement(v)) {
                return dv.getIntervals();
            }
        }
        return null;
    }
    
    /**
     * When a domain for v exists, its intervals are replaced and the key class is kept; otherwise
     * a new domain with v as its only key is added. The intervals object is stored as given,
     * including null.
     */
    public void setDomain(T v, Intervals intervals) {
        Iterator <Domain <T> > it = iterator();
        Domain <T> dv = null;
        while (it.hasNext()) {
            dv = it.next();
            if (dv.containsKeyElement(v)) {
                dv.setIntervals(intervals);
                return;
            }
        }
        
        dv = new Domain <T>(v);
        dv.setIntervals(intervals);
        add(dv);
    }
    
    public Domain <T> getDomain(T variable) {
        for (Domain <T> domain : this) {
            if (domain.getKey().contains(variable)) {
                return domain;
            }
        }
        return null;
    }
    
    /**
     * An out-of-range index, including a negative one, yields null instead of an exception.
     */
    public Domain <T> getDomain(int index) {
    	try {
    		return getElements().get(index);
    	}
    	catch (IndexOutOfBoundsException exc) {
    		return null;
    	}
    }
    
    
    @Override
    public Object clone() {
        // Built with the default capacity; each domain is cloned, so changing intervals on the
        // copy does not reach this annotation.
        DomainAnnotation <T> clone = new DomainAnnotation <T>();
        for (Domain <T> domain : this) {
            clone.add((Domain <T>) domain.clone());
        }
        return clone;
    }
    
    
}

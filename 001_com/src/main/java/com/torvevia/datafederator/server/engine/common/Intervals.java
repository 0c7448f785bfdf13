package com.torvevia.datafederator.server.engine.common;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a set of intervals (see Interval Class)
 */

public class Intervals implements Cloneable {

  private ArrayList<Interval> intervals = null;

  public static final int NOT_DEFINED = -1;

  public Intervals() {
    this(1);
  }

  /**
   * private constructor using nbIntervals as initial capacity
   * @param nbIntervals
   */
  private Intervals(int nbIntervals) {
    intervals = new ArrayList<Interval>(nbIntervals);
  }

  public static Intervals getUnboundIntervals() {
    Intervals intervals = new Intervals(1);
    intervals.add(Interval.getUnboundInterval());
    return intervals;
  }

  public boolean isUnbound() {
    for (int i = 0; i < intervals.size(); i++) {
      if (intervals.get(i).isUnbound()) {
        return true;
      }
    }
    return false;
  }

  public static Intervals getEmptyIntervals() {
    return new Intervals(0);
  }

  /**
   * Returns true if the intervals computed from both conjunctions have no
   * common value, false if they intersect or cannot be computed.
   */
  public static boolean areContradictary(List myDisj, List otherDisj) {
    if (myDisj == null || otherDisj == null || otherDisj.size() == 0 || myDisj.size() == 0) {
      return false;
    }
    Intervals myIntervals = Intervals.computeIntervalsFromConj(myDisj);
    Intervals otherIntervals = Intervals.computeIntervalsFromConj(otherDisj);

    // null means no trusted disjunction produced intervals, which is treated as "not
    // contradictory".
    if (myIntervals == null || otherIntervals == null) {
      return false;
    }

    myIntervals.intersect(otherIntervals);
    return myIntervals.isEmpty();
  }

  /**
   * Intersects the intervals extracted from the trusted disjunctions of the list
   * 
   * @param disjs the disjunctions of a conjunction
   * @return the resulting intervals, or null if no intervals could be extracted
   */
  public static Intervals computeIntervalsFromConj(List<Disjunction> disjs) {
    Intervals result = null;
    for (Iterator<Disjunction> it = disjs.iterator(); it.hasNext();) {
      Disjunction disj = it.next();
      // only process the logically trusted atom / predicate / disj
      if (!disj.isTrusted()) {
        continue;
      }
      Intervals dIntervals = disj.extractIntervals();
      if (dIntervals != null) {
        if (result == null) {
          // The first extracted Intervals is kept and then changed in place by later
          // intersections.
          result = dIntervals;
        } else {
          result.intersect(dIntervals);
          // Stops at the first empty intersection, because further intersections cannot make it
          // non-empty.
          if (result.isEmpty()) {
            return result;
          }
        }
      }
    }
    return result;
  }

  /**
   * Adds an Interval to the Intervals - the interval will merge with other
   * Intervals if they are not disjunct
   * 
   * @param interval
   */
  public void add(Interval interval) {
    Interval temp = interval;
    for (Iterator iterator = intervals.iterator(); iterator.hasNext();) {
      Interval comp = (Interval) iterator.next();
      // When an interval merges, the merged result replaces the incoming one and is removed from
      // the list, then added back at the end; one new interval can absorb several existing ones
      // this way.
      if (comp.unionIntervals(temp)) {
        temp = comp;
        iterator.remove();
      }
    }
    intervals.add(temp);
  }

  /**
   * Adds some Intervals to these Intervals - the interval will merge with
   * other Intervals if they are not disjunct
   * 
   * @param other
   */
  public void add(Intervals other) {
    for (Iterator iterator = other.intervals.iterator(); iterator.hasNext();) {
      add((Interval) iterator.next());
    }
  }

  /**
   * Intersects an interval with each of the intervals of the Intervals
   * 
   * @param interval
   */
  public void intersect(Interval interval) {
    // Every stored interval is cut down in place; those with no overlap are removed.
    Interval temp = interval;
    for (Iterator iterator = intervals.iterator(); iterator.hasNext();) {
      Interval comp = (Interval) iterator.next();
      if (!comp.intersect(temp)) {
        iterator.remove();
      }
    }
  }

  /**
   * Intersects these Intervals with each of the other intervals
   * 
   * @param other
   */
  public void intersect(Intervals other) {
    Iterator iterator = other.intervals.iterator();
    ArrayList result = new ArrayList();
    while (iterator.hasNext()) {
      // Each other interval is intersected with a fresh copy of this set, and the pieces are
      // collected. The result is the union of the pairwise intersections, without merging them.
      Intervals res = this.duplicate();
      res.intersect((Interval) iterator.next());
      for (Interval i : res.intervals) {
        // contains() uses Interval.equals(), which compares bounds by reference, so equal-valued
        // pieces with distinct bound objects can both be kept.
        if (!result.contains(i)) {
          result.add(i);
        }
      }

    }   
    this.intervals = result;
  }

  /**
   * tests if the list of internal intervals is empty
   * 
   * @return true if list of internal intervals is empty false if not.
   */
  public boolean isEmpty() {
    if (intervals.size() == 0) {
      return true;
    }
    return false;
  }

  public Intervals duplicate() {
    Intervals d = new Intervals(intervals.size());
    for (int i = 0; i < this.intervals.size(); i++) {
      d.intervals.add(intervals.get(i).duplicate());
    }
    return d;
  }

  /**
   * Returns true if there is exactly one interval and it holds a single value.
   */
  public boolean isSingleValue() {
    if (getNumberOfIntervals() == 1) {
      Interval interval = intervals.get(0);
      return interval.isSingleValue();
    }
    return false;
  }

  public long getNumberOfValues() {
    long res = 0;
    boolean isInfinity = false;
    for (int i = 0; i < getNumberOfIntervals(); i++) {
      long cNbValues = intervals.get(i).getNumberOfValues();
      // A single uncountable interval makes the whole count UNKNOWN; an infinite one gives
      // INFINITY, but only after all intervals are checked for UNKNOWN.
      if (cNbValues == Interval.UNKNOWN) {
        return Interval.UNKNOWN;
      } else if (cNbValues == Interval.INFINITY) {
        isInfinity = true;
      }
      // INFINITY (-2) is also added to the sum, but the total is discarded once any interval is
      // infinite.
      res += cNbValues;
    }
    if (isInfinity) {
      return Interval.INFINITY;
    }
    return res;
  }

  public Comparable getSingleValue() {
    if (getNumberOfIntervals() == 1) {
      Interval interval = intervals.get(0);
      return interval.getSingleValue();
    }
    return null;
  }

  public int getNumberOfIntervals() {
    return intervals.size();
  }

  /**
   * writes an object representation to a string.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    for (int i = 0; i < intervals.size(); i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(intervals.get(i));
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Each interval is cloned shallowly, so the clone shares bound objects; a clone failure returns
   * null instead of throwing.
   */
  public Object clone() {
    Intervals clone = new Intervals();
    clone.intervals = new ArrayList<Interval>(this.intervals.size());
    for (Interval interval : this.intervals) {
      try {
        clone.intervals.add((Interval) interval.clone());
      } catch (CloneNotSupportedException e) {
        TraceLog.Error(e, "Error occurred while cloning Intervals");
        return null;
      }
    }

    return clone;
  }
}

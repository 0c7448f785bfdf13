package com.torvevia.datafederator.server.engine.common;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Locale;

/**
 * This class represents an interval of Values with its boundaries which can be opened or closed
 */

public class Interval implements Cloneable {
  
  /** As infinity is set to null, it cannot be used to set it to an unknown value */
  public final static long UNKNOWN = -1l;

  /** Value used to indicate that number of values is infinite instead of 'null' */
  public final static long INFINITY = -2l;

  /** One day = 86400000 milliseconds */
  public final static long ONE_DAY = 86400000l;

  /** The interval data type - the objects used for the boundaries of the interval have to
   * be of this type, -1 when unknown.*/
  private int type = -1;
  /**
   * A null bound means the interval is unbounded on that side, so null is never an ordinary value
   * here.
   */
  private Comparable left = null;
  private Comparable right = null;

  private boolean includeLeft = false;
  private boolean includeRight = false;
  
  public Interval(int type, Comparable left, Comparable right, boolean includeLeft, boolean includeRight) {
    this.type = type;
    this.left = left;
    this.right = right;
    this.includeRight = includeRight;
    this.includeLeft = includeLeft;
  }
  public Interval() {}
  public static Interval getUnboundInterval() {
    return new Interval();
  }
  
  /**
   * Returns true if the bounds are closed and equal, false if not or not comparable
   */
  public boolean isSingleValue() {
    // Equal bounds are not enough: isEmpty() also rejects them unless both ends are included, so
    // [5,5] gives true and [5,5) gives false.
    return (this.left != null) && (this.right != null) 
           && (compare(this.left, this.right) != null) 
           && (compare(this.left, this.right).intValue() == 0) && !isEmpty();
  }
  /**
   * Returns the number of values contained in the interval - owned booleans are taken into account 
   * For decimal and date - there are some limitations...
   * @return the number of value or -1 if it cannot be computed
   */
  public long getNumberOfValues() {
    // Checked before isEmpty() and isSingleValue(), because both treat a null bound as infinite
    // rather than as a value.
    if (isPositiveInfinite() || isNegativeInfinite()) {
      return INFINITY;
    }
    // two disjunct bounds are not expected here - but anyway
    // the results is: no value
    if (isEmpty()) {
      return 0;
    }
    // The bound are equals and closed for both
    // = 1 value
    if (isSingleValue()) {
      return 1;
    }
    long res = 0;         
    // For other types it was not possible to compute the number of values
    switch(type) {
      case WrapperTypes.INTEGER: 
        // numeric: the number of possible values is not considered infinite but
        // limited to the integer values between the bounds
        long right = ((BigDecimal)getRight()).longValue();
        long left = ((BigDecimal)getLeft()).longValue();
        // Counts the open interval first, then adds one per included bound: (2,5) gives 2, [2,5]
        // gives 4.
        res = right - left - 1;
        if (isIncludeLeft()) {
          res++;
        }
        if (isIncludeRight()) {
          res++;
        }
        break;
      case WrapperTypes.DATE: 
        // For date, considering that day+1 = 1, needs to compute an interval of smallest value
        Timestamp leftD = ((Timestamp)getLeft());
        Timestamp rightD = ((Timestamp)getRight());
        // retrieving rightD and soustracting leftD return you the interval in miliseconds:
        res = rightD.getTime() - leftD.getTime() - Interval.ONE_DAY;
        if (isIncludeLeft()) {
          res+=Interval.ONE_DAY;
        }
        if (isIncludeRight()) {
          res+=Interval.ONE_DAY;
        }
        // Integer division drops any part of a day left over after the adjustments.
        res = res / Interval.ONE_DAY;
        break;
      // Type codes other than 1 and 8 give -1, which matches UNKNOWN, so
      // Intervals.getNumberOfValues() stops summing.
      default:
        res = -1;
        break;
    }
    return res;
  }
  
  /**
   * Returns the value only if this interval is a single value
   * @return the single value or null
   */
  public Comparable getSingleValue() {
    if (isSingleValue()) {
      return this.left;
    } else {
      return null;
    }
  }

  /**
   * Adds an Interval - the interval will grow if they were exterior points in 
   * the incoming interval
   * @param other
   * @return true if the union is a new interval, false if it has not been updated
   */
  public boolean unionIntervals(Interval other) {
    // Disjoint or non-comparable intervals are left unchanged; Intervals.add() relies on the false
    // result to keep them separate.
    if (isDisjunct(other)) {
      return false;
    }

    // Setting a null bound makes that side infinite, so either operand being unbounded makes the
    // union unbounded.
    if(isNegativeInfinite() || other.isNegativeInfinite()) {
      setLeft(null); 	// -Inf
      setIncludeLeft(false);
    }
    else {
      Integer cmp = compare( getLeft(),  other.getLeft());
      // Returning here can leave the left bound already widened while the right bound is
      // unchanged.
      if (cmp == null) {
        return false;
      }
      int comp = cmp.intValue();
      // The smaller left bound wins; when the bounds are equal, the side is closed if either input
      // is closed.
      if (comp>0) {
        setLeft(other.getLeft());
        setIncludeLeft(other.isIncludeLeft());
      } else if (comp==0) {
        setIncludeLeft(isIncludeLeft() || other.isIncludeLeft());
      }
    }
    if(isPositiveInfinite() || other.isPositiveInfinite()) {
      setRight(null); 	// + Inf
      setIncludeRight(false);
    }
    else {
      Integer cmp = compare( getRight(),  other.getRight());
      if (cmp == null) {
        return false;
      }
      int comp = cmp.intValue();
      if (comp<0) {
        setRight(other.getRight());
        setIncludeRight(other.isIncludeRight());
      } else if (comp==0) {
        setIncludeRight(isIncludeRight() || other.isIncludeRight());
      }
    }
    
    //
    // if this is unknown, change it
    //
    if (type == -1) {
      setType(other.getType());
    }
    return true;
  }

  
  /**
   * Intersects this Interval with the other passed in parameter
   * @param other
   * @return true if intersection exists, else false
   */
  public boolean intersect(Interval other) {
    if(isDisjunct(other)) {
      return false;
    }

    // An infinite side takes the other interval's bound as it is, including when that bound is
    // also null.
    if(isNegativeInfinite()) {
      setLeft(other.getLeft());
      setIncludeLeft(other.isIncludeLeft());
    }
    else if(!other.isNegativeInfinite()) {
      Integer cmp = compare( getLeft(),  other.getLeft());
      if (cmp == null) {
        return false;
      }
      int comp = cmp.intValue();
      // The larger left bound wins; when the bounds are equal, the side stays closed only if both
      // inputs are closed.
      if (comp<0) {
        setLeft(other.getLeft());
        setIncludeLeft(other.isIncludeLeft());
      } else if (comp==0) {
        setIncludeLeft(isIncludeLeft() && other.isIncludeLeft());
      }
    }

    if(isPositiveInfinite()) {
      setRight(other.getRight());
      setIncludeRight(other.isIncludeRight());
    }
    else if(!other.isPositiveInfinite()) {
      Integer cmp = compare( getRight(),  other.getRight());
      if (cmp == null) {
        return false;
      }
      int comp = cmp.intValue();
      if (comp>0) {
        setRight(other.getRight());
        setIncludeRight(other.isIncludeRight());
      } else if (comp==0) {
        setIncludeRight(isIncludeRight() && other.isIncludeRight());
      }
    }

    //
    // if this is unknown update it because intersection exists
    //
    if (isEmpty()==false) {
      if (type == -1) {
        setType(other.getType());
      }
      return true;
    } else {    
      return false;
    }
  }

  /** Returns true if Intervals are disjunct, false if not or not comparable
   * @param other
   */
  public boolean isDisjunct(Interval other) {

    // Checks whether this interval lies wholly to the right of the other; they touch without
    // overlapping only when neither shared endpoint is included, e.g. (5,...) and (...,5).
    if(!isNegativeInfinite() && !other.isPositiveInfinite()) {
      Integer cmp = compare( getLeft(),  other.getRight());
      // A failed comparison counts as "not disjunct", so union and intersection go on and rely on
      // their own null checks.
      if (cmp == null) {
        return false;
      }
      int comp = cmp.intValue();
      if(comp>0 || (comp==0 && !other.isIncludeRight() && !isIncludeLeft())) {
        return true;
      }
    }

    // The mirror check: this interval lies wholly to the left of the other.
    if(!isPositiveInfinite() && !other.isNegativeInfinite()) {
      Integer cmp = compare( getRight(),  other.getLeft());
      if (cmp == null) {
        return false;
      }
      int comp = cmp.intValue();
      if(comp<0 || (comp==0 && !other.isIncludeLeft() && !isIncludeRight())) {
        return true;
      }
    }

    return false;
  }

  public boolean isIncludeLeft() {
    return includeLeft;
  }

  public void setIncludeLeft(boolean includeLeft) {
    this.includeLeft = includeLeft;
  }

  public boolean isIncludeRight() {
    return includeRight;
  }

  public void setIncludeRight(boolean includeRight) {
    this.includeRight = includeRight;
  }

  public Comparable getLeft() {
    return left;
  }

  public void setLeft(Comparable left) {
    this.left = left;
  }

  public Comparable getRight() {
    return right;
  }

  public void setRight(Comparable right) {
    this.right = right;
  }
  /**
   * Returns true if infinity is negative, false if not
   */
  public boolean isNegativeInfinite() {
    return left == null; 
  }

  /**
   * Returns true if infinity is positive, false if not
   */
  public boolean isPositiveInfinite() {
    return right == null; 
  }

  /**
   * Returns true if infinity is negative and positive, false if not 
   */
  public boolean isUnbound() {
    return (left == null) && (right == null); 
  }
  /** Returns true if this Interval is empty
   */
  public boolean isEmpty() {
    // An interval with a null bound is never empty, even when the other bound is set.
    if(isNegativeInfinite() || isPositiveInfinite()) {
      return false;
    }
    Integer cmp = compare( left, right);
    if (cmp == null) {
      return false;
    }
    int comp = cmp.intValue();
    // Reversed bounds are always empty; equal bounds are empty unless both ends are included.
    return comp>0 || (comp==0 && !(isIncludeLeft() && isIncludeRight())) ;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Interval)) {
      return false;
    }
    if (this == other) {
      return true;
    }
    Interval otherInterval = (Interval) other;
    if(this.type != otherInterval.type) {
      return false;
    }
    // Bounds are compared by reference, not with equals(), so two intervals with equal but
    // distinct bound objects are not equal.
    if(this.left != otherInterval.left) {
      return false;
    }
    if(this.right != otherInterval.right) {
      return false;
    }
    if(this.includeLeft != otherInterval.includeLeft) {
      return false;
    }     
    if(this.includeRight != otherInterval.includeRight) {
      return false;
    }     
    return true;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (includeLeft ? 1231 : 1237);
    result = prime * result + (includeRight ? 1231 : 1237);
    // The hash uses the bounds' own hashCode(), while equals() compares bound references.
    result = prime * result + ((left == null) ? 0 : left.hashCode());
    result = prime * result + ((right == null) ? 0 : right.hashCode());
    result = prime * result + type;
    return result;
  }
  
  /** duplicates the Interval
   */
  public Interval duplicate() {
    // The copy shares the bound objects with the original; only the interval fields are copied.
    Interval clone = new Interval();
    clone.setType(getType());
    clone.setLeft(getLeft());
    clone.setRight(getRight());
    clone.setIncludeLeft(isIncludeLeft());
    clone.setIncludeRight(isIncludeRight());
    return clone;
  }
  
  /**
   * Writes a string representation of this Interval to a buffer.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (isIncludeLeft()) {
      sb.append("[");
    } else {
      sb.append("(");
    }
    // "-" and "+" print the infinite sides, so the unbound interval prints as "(-,+)".
    if (isNegativeInfinite()) {
      sb.append("-");
    } else {
      sb.append(getLeft().toString());
    }
    sb.append(",");
    if (isPositiveInfinite()) {
      sb.append("+");
    } else {
      sb.append(getRight().toString());
    }
    if (isIncludeRight()) {
      sb.append("]");
    } else {
      sb.append(")");
    }    
    return sb.toString();
  }
  
  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }
 
  /**
   * clone() method 
   */  
  public Object clone() throws CloneNotSupportedException {
    // A shallow copy: the bound objects are shared, as in duplicate().
    return ( Interval) super.clone();
  }

  /**
   * compare with inconsistent types
   * @return the comparison result, or null if the values cannot be compared
   */
  static private Integer compare(Comparable c1, Comparable c2) {
		if ((c1 == null) || (c2 == null)) {
			return null;
		}
		
		// check same types 
		if (   ((c1 instanceof String) && (c2 instanceof String))
				|| ((c1 instanceof BigDecimal) && (c2 instanceof BigDecimal))
				|| ((c1 instanceof Timestamp) && (c2 instanceof Timestamp))
				) 
		{
			// Same-class values use their natural ordering; mixed pairs are allowed only when one
			// side is a String.
			return c1.compareTo(c2);
		} 
		// check intersection string/date or string/numeric
		else if (c1 instanceof String)
		{
			if (c2 instanceof BigDecimal) {
				return compareStringToBigDecimal((String) c1, (BigDecimal) c2);
			} else if (c2 instanceof Timestamp) {
				return compareStringToTimestamp((String) c1, (Timestamp) c2);
			}
		}
		// check intersection date/string or numeric/string
		else if (c2 instanceof String)
		{
			if (c1 instanceof BigDecimal) {
				Integer comp = compareStringToBigDecimal((String) c2, (BigDecimal) c1); 
				// A String on the right is compared by swapping the operands and negating the
				// sign.
				return (comp == null) ? null : new Integer(-1) * comp;
			} else if (c1 instanceof Timestamp) {
				Integer comp = compareStringToTimestamp((String) c2, (Timestamp) c1); 
				return (comp == null) ? null : new Integer(-1) * comp;
			}
		}
    // Any other mix, such as BigDecimal against Timestamp, cannot be compared.
    return null;
	}

  /** returns -1, 0 or 1 as c1 is less than, equal to, or greater than c2,
   * or null if c1 cannot be converted to a Timestamp.
   */
  static private Integer compareStringToTimestamp(String c1, Timestamp c2)
  {
    try {
      // Tries the JDBC timestamp form first, then a lenient US short date such as 1/2/99.
      Timestamp t =  Timestamp.valueOf(c1.trim());
      return t.compareTo(c2);
    } catch (IllegalArgumentException iAE) {
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,Locale.US);
      dateFormat.setLenient(true);
      try {
        Timestamp t =  new Timestamp(dateFormat.parse(c1.trim()).getTime());
        return t.compareTo(c2);
      } catch (Exception e) {
        if (TraceLog.S.wouldTrace()) {
          TraceLog.S("Error while trying to convert the String '"+c1+"' to a Timestamp type");}
        return null;
      }
    }    
  }
  

  /**
   * Convert the passed string literal into a BigDecimal and compare it to the passed decimal
   * return -1, 0, or 1 as c1 is less than, equal to, or greater than c2,
   * or null if c1 cannot be converted.
   * @param c1 a string literal
   * @param c2 a decimal number
   */
  static private Integer compareStringToBigDecimal(String c1, BigDecimal c2)
  {
    // Blanks are removed, so "1 000" reads as 1000.
    String s = c1.replaceAll("\\p{Blank}", "");
    try {
      BigDecimal bd = new BigDecimal(s);
      return bd.compareTo(c2);
    } catch (Exception e) {
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("Error while trying to convert the String '"+c1+"' to a Numeric type");}
      return null;
    }
  }

  
}

/*
 * Defines the abstract holder for one typed column value plus a null flag, with conversion getters
 * that each subclass implements, a factory from WrapperTypes codes to subclasses, and static
 * comparators for sorting and matching rows. Row comparators walk key columns in order, handle
 * nulls before any conversion, and pass each pair to compareValueHolders. That method converts
 * both sides to the key's conversion type and compares them, using the key's Collation for
 * strings. Nulls sort before non-null values in ascending order and after them in descending
 * order. printVH renders a row of holders as text.
 */
package com.torvevia.datafederator.server.engine.executor.holders;

import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public abstract class ValueHolder {
	
   /**
    * Short type codes, one per holder kind; the StringHolder, TimeHolder and TimestampHolder shown
    * return the matching "S", "TI" and "T" from typeCode.
    */
   static final String NULL_TYPE_CODE = "N";

	static final String BOOLEAN_TYPE_CODE = "X";

	static final String INT_TYPE_CODE = "I";

	static final String DOUBLE_TYPE_CODE = "D";

	static final String DECIMAL_TYPE_CODE = "DE";

	static final String STRING_TYPE_CODE = "S";

	static final String DATE_TYPE_CODE = "DA";

   static final String TIME_TYPE_CODE = "TI";

	static final String TIMESTAMP_TYPE_CODE = "T";

   static final String BINARY_TYPE_CODE = "B";

	static final String BLOB_TYPE_CODE = "BL";
	

	/**
	 * Public and written directly by readFrom and setFrom; the comparators test it before touching
	 * the value, so they never convert a holder whose isNull is set.
	 */
	public boolean isNull = false;
	/**
	 * Returns a new empty holder of the same concrete type.
	 */
	public abstract ValueHolder createHolder();
	/**
	 * Converts vh into this holder's type and copies its null flag.
	 */
	public abstract void setFrom(ValueHolder vh) throws LeSelectException;
	/**
	 * Reads column idx, zero-based, from the current result row.
	 */
	public abstract void readFrom(ConnectorResultSet rs, int idx) throws LeSelectException;
	public abstract int getType();
	public abstract String typeCode();
	/**
	 * Each getter converts the held value to the named type, or throws LeSelectConversionException
	 * when that conversion is unsupported or the value cannot be parsed.
	 */
	public abstract int intValue() throws LeSelectConversionException;
	public abstract double doubleValue() throws LeSelectConversionException;
	public abstract boolean booleanValue() throws LeSelectConversionException;
	public abstract BigDecimal decimalValue() throws LeSelectConversionException;
	public abstract String stringValue() throws LeSelectConversionException;
	public abstract Timestamp timestampValue() throws LeSelectConversionException;
	public abstract java.sql.Date dateValue() throws LeSelectConversionException;
	public abstract java.sql.Time timeValue() throws LeSelectConversionException;
	public abstract InputStream binaryValue() throws LeSelectConversionException;
	public abstract Blob blobValue() throws LeSelectConversionException;

	public void setNull(boolean value) {
		isNull = value;
	}

	static public ValueHolder createValueHolder(int type)
		throws LeSelectException {
		// Each WrapperTypes code listed here has its own holder class; any other code throws
		// below.
		switch (type) {
			case WrapperTypes.INTEGER :
				return new IntHolder();
			case WrapperTypes.STRING :
				return new StringHolder();
			case WrapperTypes.DATE :
				return new DateHolder();
			case WrapperTypes.TIME :
				return new TimeHolder();
			case WrapperTypes.BOOLEAN :
				return new BooleanHolder();
			case WrapperTypes.DOUBLE :
				return new DoubleHolder();
			case WrapperTypes.DECIMAL :
				return new DecimalHolder();
			case WrapperTypes.NULL :
				return new NullHolder();
			case WrapperTypes.TIMESTAMP :
			   return new TimestampHolder();
			case WrapperTypes.BINARY:
			   return new BinaryHolder();
			case WrapperTypes.BLOB:
			   return new BlobHolder();
			default :
				throw new LeSelectInternalException("Internal error: unknown type " + type);
		}
	}

	/**
	 * Compares key columns one pair at a time, reading each side at its offset plus its key index,
	 * e.g. offset1 10 and key 2 read vh[12]. Nulls sort first; a key whose conversion fails counts
	 * as equal, and the next key decides. Returns the first non-zero result, or 0 when all keys
	 * tie.
	 */
	public static int compare(
		final ValueHolder[] vh, 
		final int offset1, 
		final int keyIndexes1[], 
		final int offset2, 
		final int keyIndexes2[], 
		final int[] conversionTypes,
		final Collation[] collations) {
		int result = 0;
		for (int i = 0; i < keyIndexes1.length; i++) {
			try {
				result = compareValueHolders(
					vh[offset1 + keyIndexes1[i]], 
					vh[offset2 + keyIndexes2[i]], 
					conversionTypes[i],
					collations[i]);
			} catch (LeSelectConversionException e) {
				result = 0;
			}
			if (result != 0)
				return result;
		}
		return 0;
	}

	/**
	 * Same walk as the overload above, but each key's order flag reverses its result, and nulls go
	 * last for a descending key.
	 */
	public static int compare(
		final ValueHolder[] vh,
		final int offset1,
		final int keyIndexes1[],
		final int offset2,
		final int keyIndexes2[],
		final boolean order[],
		final int[] conversionTypes,
		final Collation[] collations) {
		int result = 0;
		for (int i = 0; i < keyIndexes1.length; i++) {
			try {
				result = compareValueHolders(
					vh[offset1 + keyIndexes1[i]], 
					vh[offset2 + keyIndexes2[i]], 
					conversionTypes[i],
					collations[i],
					order[i]);
			} catch (LeSelectConversionException e) {
				result = 0;
			}
			if (result != 0)
				return result;
		}
		return 0;
	}

	/**
	 * Reads both rows from the one array, using the same column positions index[i] on each side.
	 */
	public static int compare(
		final ValueHolder[] vh,
		final int offset1,
		final int offset2,
		final int index[],
		final boolean order[],
		final int[] conversionTypes,
		final Collation[] collations) {
		return compare(vh, offset1, vh, offset2, index, order, conversionTypes, collations);
	}

	/** Compare two row of ValueHolders with no order */
	public static int compare(
		final ValueHolder[] vh1,
		final int keyIndexes1[],
		final ValueHolder[] vh2,
		final int keyIndexes2[],
		final int[] conversionTypes,
		final Collation[] collations) {
		// Unlike the offset overloads, a conversion failure ends the whole comparison with 0
		// instead of moving on to the next key; two nulls tie and the loop continues, while a
		// single null sorts first.
		for (int i = 0; i < keyIndexes1.length; i++) {
			boolean b1IsNull = vh1[keyIndexes1[i]].isNull;
			boolean b2IsNull = vh2[keyIndexes2[i]].isNull;
			if (b1IsNull) {
				if (b2IsNull) {
					continue;
				} else {
					return -1;
				}
			}
			if (b2IsNull) {
				return 1;
			}
			try {
				int currentComp =
					compareValueHolders(
						vh1[keyIndexes1[i]],
						vh2[keyIndexes2[i]],
						conversionTypes[i],
						collations[i],
						true);
				// Always ascending here, since true is passed as the order flag.
				if (currentComp == 0)
					continue;
				return currentComp;
			} catch (LeSelectException e) {
				return 0;
			}
		}
		return 0;
	}
	
	/** Compare two row of ValueHolders depending on order */
	public static int compare(
		final ValueHolder[] vh1,
		final int keyIndexes1[],
		final ValueHolder[] vh2,
		final int keyIndexes2[],
		final boolean order[],
		final int[] conversionTypes,
		final Collation[] collations) {
		for (int i = 0; i < keyIndexes1.length; i++) {
			final boolean b1IsNull = vh1[keyIndexes1[i]].isNull;
			final boolean b2IsNull = vh2[keyIndexes2[i]].isNull;
			final boolean asc = order[i];
			if (b1IsNull) {
				if (b2IsNull) {
					continue;
				} else {
					// A null on the left is smaller in ascending order and larger in descending
					// order, e.g. null versus 5 gives -1 for asc and 1 for desc.
					return asc ? -1 : 1;
				}
			}
			if (b2IsNull) {
				return asc ? 1 : -1;
			}
			try {
				int currentComp =
					compareValueHolders(
						vh1[keyIndexes1[i]],
						vh2[keyIndexes2[i]],
						conversionTypes[i],
						collations[i],
						order[i]);
				if (currentComp == 0)
					continue;
				return currentComp;
			} catch (LeSelectException e) {
				return 0;
			}
		}
		return 0;
	}

	/** Compare two row of ValueHolders depending on order */
	public static int compare(
		final ValueHolder[] vh1,
		final int offset1,
		final ValueHolder[] vh2,
		final int offset2,
		final int index[],
		final boolean order[],
		final int[] conversionTypes,
		final Collation[] collations) {
		// The same column index col is used on both sides, each shifted by its own row offset; a
		// conversion failure returns 0 for the whole row.
		for (int i = 0; i < index.length; i++) {
			final int col = index[i];
			final boolean b1IsNull = vh1[offset1 + col].isNull;
			final boolean b2IsNull = vh2[offset2 + col].isNull;
			final boolean asc = order[i];
			if (b1IsNull) {
				if (b2IsNull) {
					continue;
				} else {
					return asc ? -1 : 1;
				}
			}
			if (b2IsNull) {
				return asc ? 1 : -1;
			}
			try {
				int currentComp =
					compareValueHolders(
						vh1[offset1 + col],
						vh2[offset2 + col],
						conversionTypes[i],
						collations[i],
						order[i]);
				if (currentComp == 0)
					continue;
				return currentComp;
			} catch (LeSelectException e) {
				return 0;
			}
		}
		return 0;
	}

	/** Compare two ValueHolder */
	public static int compareValueHolders(final ValueHolder vh1, final ValueHolder vh2, final int type, final Collation collation)
		throws LeSelectConversionException {
		// Nulls compare lowest: null against null is 0, null against a value is -1, a value
		// against null is 1.
		int result = 0;
		final boolean b1IsNull = vh1.isNull;
		final boolean b2IsNull = vh2.isNull;
		if (b1IsNull) {
			if (b2IsNull) {
				return 0;
			} else {
				return -1;
			}
		}
		if (b2IsNull) {
			return 1;
		}
		// Both values are converted to the key type rather than compared in their own types, so
		// two StringHolders holding "10" and "9" compared as INTEGER give 1; a type code missing
		// from this switch compares as equal.
		switch (type) {
			case WrapperTypes.INTEGER :
				int i1 = vh1.intValue();
				int i2 = vh2.intValue();
				if (i1 != i2)
					return (i1 < i2) ? -1 : 1;
				break;
			case WrapperTypes.DOUBLE :
				double d1 = vh1.doubleValue();
				double d2 = vh2.doubleValue();
				if (d1 != d2)
					return (d1 < d2) ? -1 : 1;
				break;
			case WrapperTypes.BOOLEAN :
				boolean bo1 = vh1.booleanValue();
				boolean bo2 = vh2.booleanValue();
				if (bo1 != bo2)
					return (!bo1) ? -1 : 1;
				break;
			case WrapperTypes.STRING :
				String st1 = vh1.stringValue();
				String st2 = vh2.stringValue();
				// Strings are ordered by the supplied collation rather than by String.compareTo.
				result = collation.compare(st1, st2);
				if (result != 0)
					return result;
				break;
			case WrapperTypes.TIMESTAMP :
				Timestamp ts1 = vh1.timestampValue();
				Timestamp ts2 = vh2.timestampValue();
				result = ts1.compareTo(ts2);
				if (result != 0)
					return result;
				break;
			case WrapperTypes.TIME :
				Time tm1 = vh1.timeValue();
				Time tm2 = vh2.timeValue();
				result = tm1.compareTo(tm2);
				if (result != 0)
					return result;
				break;
			case WrapperTypes.DATE:
				Date dt1 = vh1.dateValue();
				Date dt2 = vh2.dateValue();
				result = dt1.compareTo(dt2);
				if (result != 0)
					return result;
				break;
			case WrapperTypes.DECIMAL :
				BigDecimal bd1 = vh1.decimalValue();
				BigDecimal bd2 = vh2.decimalValue();
				int cmp = bd1.compareTo(bd2);
				if (cmp != 0)
					return (cmp < 0) ? -1 : 1;
				break;
		}
		return 0;
	}		
			
	/**
	 * Like the public form, but every non-zero result is flipped when asc is false, and nulls move
	 * to the end in descending order.
	 */
	private static int compareValueHolders(
		final ValueHolder vh1, 
		final ValueHolder vh2,
		final int type,
		final Collation collation,
		final boolean asc)
		throws LeSelectConversionException {
		int result = 0;
		final boolean b1IsNull = vh1.isNull;
		final boolean b2IsNull = vh2.isNull;
		if (b1IsNull) {
			if (b2IsNull) {
				return 0;
			} else {
				return asc ? -1 : 1;
			}
		}
		if (b2IsNull) {
			return asc ? 1 : -1;
		}
		switch (type) {
			case WrapperTypes.INTEGER :
				int i1 = vh1.intValue();
				int i2 = vh2.intValue();
				if (i1 != i2)
					return (i1 < i2) ? (asc ? -1 : 1) : (asc ? 1 : -1);
				break;
			case WrapperTypes.DOUBLE :
				double d1 = vh1.doubleValue();
				double d2 = vh2.doubleValue();
				if (d1 != d2)
					return (d1 < d2) ? (asc ? -1 : 1) : (asc ? 1 : -1);
				break;
			case WrapperTypes.BOOLEAN :
				boolean bo1 = vh1.booleanValue();
				boolean bo2 = vh2.booleanValue();
				if (bo1 != bo2)
					return (asc != bo1) ? -1 : 1;
				break;
			case WrapperTypes.STRING :
				String st1 = vh1.stringValue();
				String st2 = vh2.stringValue();
                result = collation.compare(st1,st2);
				if (result != 0)
					return asc ? result : -result;
				break;
			case WrapperTypes.TIMESTAMP :
				Timestamp ts1 = vh1.timestampValue();
				Timestamp ts2 = vh2.timestampValue();
				result = ts1.compareTo(ts2);
				if (result != 0)
					return asc ? result : -result;
				break;
			case WrapperTypes.TIME :
				Time tm1 = vh1.timeValue();
				Time tm2 = vh2.timeValue();
				result = tm1.compareTo(tm2);
				if (result != 0)
					return asc ? result : -result;
				break;
			case WrapperTypes.DATE:
				Date dt1 = vh1.dateValue();
				Date dt2 = vh2.dateValue();
				result = dt1.compareTo(dt2);
				if (result != 0)
					return asc ? result : -result;
				break;
			case WrapperTypes.DECIMAL :
				BigDecimal bd1 = vh1.decimalValue();
				BigDecimal bd2 = vh2.decimalValue();
				int cmp = bd1.compareTo(bd2);
				if (cmp != 0)
					return (cmp < 0) ? (asc ? -1 : 1) : (asc ? 1 : -1);
				break;
		}
		return 0;
	}

	public static String printVH(String title, ValueHolder[] holders) {
		// Builds a line with the title, then one bracketed entry per holder: "<null>" for nulls
		// and "<??>" when stringValue throws, e.g. "row <1> <null>".
		StringBuffer sb = new StringBuffer(title);
		for (int i = 0; i < holders.length; i++) {
			try {
				if (holders[i].isNull)
					sb.append(" <null>");
				else
					sb.append(" <").append(holders[i].stringValue()).append(">");
			} catch (LeSelectConversionException e) {
				sb.append(" <").append("??").append(">");
			}
		}
		return sb.toString();
	}
}

/*
 * Holds a column value as a Java String and converts it on demand to the other engine types.
 * Numbers are parsed, booleans are read from a fixed set of tokens, and dates, times and
 * timestamps are parsed first in JDBC escape form, then as a lenient US short date. readFrom and
 * setFrom fill the public value and the inherited isNull flag together, and each parsing getter
 * returns 0, false or null when value is null. Failed parses become LeSelectConversionException
 * built by the conversionException helpers, which leave out source text of MAX_HUMAN_READABLE
 * characters or more.
 */
package com.torvevia.datafederator.server.engine.executor.holders;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;

public class StringHolder extends ValueHolder {

	public String value;

	/**
	 * Length limit for quoting the source text in a conversion error: a 64-character value is left
	 * out of the message, a 63-character one is included.
	 */
	public static final int MAX_HUMAN_READABLE = 64;
	
	public ValueHolder createHolder() {
		return new StringHolder();
	}
	
	/**
	 * A NULL-typed source clears the value; otherwise the source converts itself through its own
	 * stringValue, and its null flag is copied.
	 */
	public void setFrom(ValueHolder vh) throws LeSelectException {
		if (vh.getType() == WrapperTypes.NULL) {
			value = null;
			isNull = true;
		} else {
			value = vh.stringValue();
			isNull = vh.isNull;
		}
	}
	
	public void readFrom(ConnectorResultSet rs, int i) throws LeSelectException {
		// The index i is zero-based while the result set is one-based, so column 0 is read as
		// column 1; wasNull must come right after this read to report on it.
		String text = rs.getString(i + 1);
		isNull = rs.wasNull();
		if (!isNull) {
			value = new String(text);
		} else {
			value = null;
		}
	}

	public int getType() {
		return WrapperTypes.STRING;
	}

	public String typeCode() {
		return "S";
	}

	// conversion error codes follow java.sql.Types
	public int intValue() throws LeSelectConversionException {
		// Goes through decimalValue, so embedded blanks are removed and any fraction is truncated,
		// e.g. " 12.7 " becomes 12.7 and then 12, and "-3.9" becomes -3.
		if (value == null) return 0;
		BigDecimal bd = null;
		try {
			try {
				bd = decimalValue();
			} catch (LeSelectConversionException e) {
				throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.INTEGER );
			}
			return bd.intValue();
		} catch (NumberFormatException e) {
			throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.INTEGER );
		}
	}

	public double doubleValue() throws LeSelectConversionException {
		if (value == null) return 0;
		try {
			// Only leading and trailing whitespace is trimmed here, so "1 000" fails while
			// decimalValue would accept it as 1000.
			return Double.valueOf(value.trim()).doubleValue();
		} catch (NumberFormatException e) {
			throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.DOUBLE );
		}
	}

	public boolean booleanValue() throws LeSelectConversionException {
		if (value == null)
			return false;
		// An empty string throws rather than mapping to false; a blank string such as "  " also
		// reaches the throw below, because once trimmed it matches no token.
		if (value.length() == 0) {
			throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.BIT );
		}
		// Tokens compare case-insensitively after trimming: " true " and "t" give true, "0" gives
		// false, "yes" throws.
		if (value.trim().equalsIgnoreCase("F")) return false;
		if (value.trim().equalsIgnoreCase("FALSE")) return false;
		if (value.trim().equalsIgnoreCase("0")) return false;
		if (value.trim().equalsIgnoreCase("T")) return true;
		if (value.trim().equalsIgnoreCase("TRUE")) return true;
		if (value.trim().equalsIgnoreCase("1")) return true;
		throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.BIT );
	}

	public BigDecimal decimalValue() throws LeSelectConversionException {
		if (value == null)
			return null;
		// Removes every space and tab anywhere in the text, so "1 234.5" parses as 1234.5.
		String stringValue = value.replaceAll("\\p{Blank}", "");
		BigDecimal bd = null;
		try {
			bd = new BigDecimal(stringValue);
		} catch (Exception e) {
			// The original parse error is attached as the cause.
			throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.DECIMAL, e );
		}
		return bd;
	}
	
	public String stringValue() throws LeSelectConversionException {
		return value;
	}

	public Timestamp timestampValue() throws LeSelectConversionException {
		if (value == null) return null;
		try {
			// Tries the JDBC escape form yyyy-mm-dd hh:mm:ss[.f...] first; on failure a lenient US
			// short date in m/d/yy form is parsed as midnight of that day in the default time
			// zone, and lenient parsing rolls a month of 13 into the following year.
			return Timestamp.valueOf(value.trim());
		} catch (IllegalArgumentException e) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.US);
			dateFormat.setLenient(true);
			try {
				return new Timestamp( dateFormat.parse(value.trim()).getTime() );
			} catch (ParseException e1) {
				throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.TIMESTAMP );
			}
		}
	}

	public java.sql.Date dateValue() throws LeSelectConversionException {
		if (value == null) return null;
		try {
			// Same two-step parse as timestampValue, starting from the yyyy-mm-dd form.
			return java.sql.Date.valueOf(value.trim());
		} catch (IllegalArgumentException e) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.US);
			dateFormat.setLenient(true);
			try {
				return new java.sql.Date( dateFormat.parse(value.trim()).getTime() );
			} catch (ParseException e1) {
				throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.DATE );
			}
		}
	}

	public java.sql.Time timeValue() throws LeSelectConversionException {
		if (value == null) return null;
		try {
			// Tries hh:mm:ss first, then falls back to the same US short date parse as dateValue.
			return java.sql.Time.valueOf(value.trim());
		} catch (IllegalArgumentException e) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.US);
			dateFormat.setLenient(true);
			try {
				return new java.sql.Time( dateFormat.parse(value.trim()).getTime() );
			} catch (ParseException e1) {
				throw conversionException( value, LeSelectTypes.VARCHAR, LeSelectTypes.TIME );
			}
		}
	}

	public InputStream binaryValue() throws LeSelectConversionException {
		// Text never converts to binary or blob; both throw with no source value in the message.
		throw new LeSelectConversionException( LeSelectTypes.VARCHAR, LeSelectTypes.LONGVARBINARY );
	}

	public Blob blobValue() throws LeSelectConversionException {
		throw new LeSelectConversionException( LeSelectTypes.VARCHAR, LeSelectTypes.BLOB );
	}
	
	private static LeSelectConversionException conversionException(
	 String value,
	 int fromType,
	 int toType) {
		// A null value, or one too long to be readable, yields the exception without the source
		// text.
		if (value == null || value.length() >= MAX_HUMAN_READABLE) {
			return new LeSelectConversionException( fromType, toType );
		} else {
			return new LeSelectConversionException( value, fromType, toType );
		}
	}

    private LeSelectConversionException conversionException(
            String value,
            int fromType,
            int toType,
            Exception e)
    {
        // Builds the message the same way as the three-argument form, then links e as the cause.
        LeSelectConversionException ex = conversionException( value, fromType, toType );
        ex.initCause( e );
        return ex;
    }
}

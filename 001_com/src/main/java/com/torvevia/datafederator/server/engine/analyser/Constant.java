/*
 * Holds a SQL literal as its text plus a wrapper type code, where a null text stands for SQL NULL
 * whatever the type. The typed accessors parse the text on demand and turn parse failures into
 * LeSelectConversionException. checkConversion and convertStringValue are built on these
 * accessors, and setType uses convertStringValue to rewrite the text before it stores the new type
 * code, because the date and time accessors read the current type to decide how to parse. isEqual,
 * equals and hashCode compare parsed values per type, compareTo orders by the toString form, and
 * toSQLString and quotedStringValue render the literal back into SQL text.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.executor.HashFunction;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.torvevia.datafederator.server.util.TimestampHelper;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This represents a constant value.
 * A constant is represented by a java.lang.String (using the format used for a SQL literal)
 * and a LeSelect type. This LeSelect type should be in the existingLeSelectTypes or LE_NULL.
 * The only special type is LE_NULL, it represents the NULL value.
 * Note that numeric type are not really handled correctly and may produce incorrect results
 * in particular cases.
 * Type codes: 1 integer, 2 boolean, 3 real, 4 string, 6 timestamp, 7 time, 8 date, 9 null, 10 decimal.
 */
public class Constant implements Comparable
{
    /**
     * Type code from WrapperTypes; it stays -1 after the protected constructor until a subclass or
     * setType assigns it.
     */
    protected int type = -1;
    /**
     * Literal text in SQL literal format; null marks the NULL value (see isNull), and every
     * accessor reparses this text on each call.
     */
    protected String value = null;

    /**
     * Leaves type at -1 and value null, for subclasses that fill the fields themselves.
     */
    protected Constant()
    {
    }

    public Constant(int type, String value)
    {
        this.type = type;
        this.value = value;
    }

    public int getType()
    {
        return this.type;
    }

    /**
     * Returns the "size" of the constant
     *
     * @return size of the constant
     */
    public int getSize()
    {
        // Strings report their character count and decimals their digit count; every other type
        // asks LSJdbcHelper for the column size of the type code, passing -1 as the second
        // argument.
        switch (this.type)
        {
            case WrapperTypes.STRING:
                return value == null ? 0 :value.length();
            case WrapperTypes.DECIMAL:
                if (value == null)
                {
                    return 0;
                }

                // Digits are counted by taking the sign and the decimal point off the text length:
                // "-12.345" has length 7, minus one for '-' and one for '.', which gives 5.
                int result = value.length();
                if (result > 0)
                {
                    if (value.charAt(0) == '-')
                    {
                        result--;
                    }

                    if (value.contains("."))
                    {
                        result--;
                    }
                }
                return result;
            default:
                return LSJdbcHelper.wrapperTypeColumnSize(type, -1);
        }
    }

    /**
     * Returns the "scale" of the constant
     *
     * @return scale of the constant
     */
    public int getScale()
    {
        switch (this.type)
        {
            case WrapperTypes.DECIMAL:
                if (value == null)
                {
                    return 0;
                }

                // Scale is the number of characters after the decimal point: in "-12.345" the
                // point is at index 3, so 7 - 3 - 1 = 3; text without a point, such as "42", has
                // scale 0.
                int length = value.length();
                int pointIndex = value.indexOf('.');
                int result = 0;
                if (pointIndex >= 0)
                {
                    result = length - pointIndex - 1;
                }

                return result;
            default:
                // Non-decimal types take the scale LSJdbcHelper reports for the type code, again
                // with -1 as the second argument.
                return LSJdbcHelper.wrapperTypeScale(type, -1);
        }
    }

    /**
     * Returns true if the constant is numeric
     *
     * @return true if the constant is numeric
     */
    public boolean isNumeric()
    {
        switch (this.type)
        {
            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
            case WrapperTypes.DECIMAL:
                return true;
        }
        return false;
    }

    /**
     * Returns true if the constant is time related (timestamp or time or date)
     *
     * @return true if the constant is time related
     */
    public boolean isDateTime()
    {
        switch (this.type)
        {
            case WrapperTypes.TIMESTAMP:
            case WrapperTypes.TIME:
            case WrapperTypes.DATE:
                return true;
        }
        return false;
    }

    public boolean isString()
    {
        return (this.getType() == WrapperTypes.STRING);
    }

    public void setType(int newType)
    throws LeSelectException, LeSelectConversionException
    {
        int internalType = this.type;

        // Don't do anything if we do not want to change the existing type
        if (this.type == newType)
        {
            return;
        }

        // ---------------------------------------------------------------------
        // NULL is strong: it takes any datatype
        // ---------------------------------------------------------------------
        if (this.isNull())
        {
            this.type = newType;
            return;
        }

        // Strings and other types follow the same conversion path; the string branch only adds the
        // rule that empty text becomes NULL instead of being parsed.
        if (internalType == WrapperTypes.STRING)
        {
            if (value.equals(""))
            {
                // an empty string becomes NULL
                value = null;
                type = newType;
                return;
            }
            // Conversion must run while this.type still holds the old code, because
            // timestampValue, dateValue and timeValue choose how to parse from it; for example, a
            // DATE turning into TIMESTAMP has " 00:00:00.000000000" appended before the type
            // changes. If conversion throws, both value and type stay unchanged.
            convertStringValue(newType);
            this.type = newType;
        }
        else
        {
            this.convertStringValue(newType);
            this.type = newType;
        }
    }

    /**
     * Rewrites value into the canonical text of newType by parsing it with the matching accessor
     * and printing the result: "1" becomes "1.0" for DOUBLE, and "2.9" becomes "2" for INTEGER
     * because intValue truncates. STRING and NULL targets keep the text, BINARY and BLOB targets
     * always throw a conversion exception, and unknown codes throw an internal exception.
     */
    protected void convertStringValue(int newType)
    throws LeSelectException, LeSelectConversionException
    {
        switch (newType)
        {
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                break;
            case WrapperTypes.INTEGER:
                value = Integer.toString(this.intValue());
                break;
            case WrapperTypes.DOUBLE:
                value = Double.toString(this.doubleValue());
                break;
            case WrapperTypes.BOOLEAN:
                value = this.booleanValue() + "";
                break;
            case WrapperTypes.TIMESTAMP:
                value = this.timestampValue().toString();
                break;
            case WrapperTypes.TIME:
                value = this.timeValue().toString();
                break;
            case WrapperTypes.DATE:
                value = this.dateValue().toString();
                break;
            case WrapperTypes.DECIMAL:
                value = this.decimalValue().toString();
                break;
            case WrapperTypes.BINARY:
                throw new LeSelectConversionException(value, LeSelectTypes.LONGVARBINARY);
            case WrapperTypes.BLOB:
                throw new LeSelectConversionException(value, LeSelectTypes.BLOB);
            default:
                throw new LeSelectInternalException("Constant type '" + newType + "' is not supported");
        }
    }

    // check if a string constant can be validly converted to the given type
    public void checkConversion(int target)
    throws LeSelectException, LeSelectConversionException
    {
        // Each accessor is called only for its side effect: it returns normally when the text
        // parses and throws LeSelectConversionException otherwise. Unlike in convertStringValue,
        // BINARY and BLOB reach the default branch and raise AnalyserSemanticException.
        switch (target)
        {
            case WrapperTypes.INTEGER:
                this.intValue();
                break;
            case WrapperTypes.DOUBLE:
                this.doubleValue();
                break;
            case WrapperTypes.BOOLEAN:
                this.booleanValue();
                break;
            case WrapperTypes.STRING:
            case WrapperTypes.NULL:
                this.stringValue();
                break;
            case WrapperTypes.TIMESTAMP:
                this.timestampValue().toString();
                break;
            case WrapperTypes.TIME:
                this.timeValue();
                break;
            case WrapperTypes.DATE:
                this.dateValue();
                break;
            case WrapperTypes.DECIMAL:
                this.decimalValue();
                break;  
            default:
                throw new AnalyserSemanticException("Constant type: " + target + " is not supported");
        }
    }

    //The value has to be quoted if its type is String, Timestamp, Time or Date
    public String quotedStringValue()
    {
        // This local variable hides the value field. Only STRING and the three date/time types are
        // quoted, with embedded quotes doubled, so it's becomes 'it''s'; numeric and boolean text
        // and a null value come back as they are.
        String value = stringValue();

        //Double the quote if the string contains some to escape them
        if (value != null && (type == WrapperTypes.STRING || type == WrapperTypes.TIMESTAMP ||
        type == WrapperTypes.TIME || type == WrapperTypes.DATE))
        {
            value = value.replaceAll("\'", "''");
            value = new StringBuffer().append("'").append(value).append("'").toString();
        }

        return value;

    }

    public boolean isNull()
    {
        return this.value == null;
    }

    public String stringValue()
    {
        return this.value;
    }

    public boolean booleanValue()
    throws LeSelectConversionException
    {
        try
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case, and false for
            // all other text, including null.
            return Boolean.parseBoolean(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.BIT);
        }
    }

    public int intValue()
    throws LeSelectConversionException
    {
        // Double.intValue drops the fractional part toward zero and clamps values outside the int
        // range, so "1e3" gives 1000, "2.9" gives 2 and "-2.9" gives -2.
        try
        {
            // parsed as a double so that exponent notation is accepted
            return Double.valueOf(value).intValue();
        }
        catch (NumberFormatException nfe)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.INTEGER);
        }
    }

    public double doubleValue()
    throws LeSelectConversionException
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.DOUBLE);
        }
    }

    /**
     * @return the value as a BigDecimal, or null if the value is NULL
     * @throws LeSelectConversionException
     */
    public BigDecimal decimalValue()
    throws LeSelectConversionException
    {
        // A NULL constant yields null rather than an exception, unlike the other numeric
        // accessors.
        if (value == null)
        {
            return null;
        }
        try
        {
            return new BigDecimal(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.DECIMAL);
        }
    }

    public Timestamp timestampValue()
    throws LeSelectConversionException
    {
        try
        {
            // times and dates are completed to a full timestamp
            switch (type)
            {
                case WrapperTypes.TIMESTAMP:
                    return Timestamp.valueOf(value);
                case WrapperTypes.TIME:
                    // A TIME text is prefixed with the epoch day so that Timestamp.valueOf
                    // receives a full date and time.
                    return Timestamp.valueOf("1970-01-01 " + value);
                case WrapperTypes.DATE:
                    // A DATE text gets midnight appended, with nanosecond precision.
                    return Timestamp.valueOf(value + " 00:00:00.000000000");
                default:
                    // Any other type, STRING included, must already be in the yyyy-mm-dd
                    // hh:mm:ss[.f...] form that Timestamp.valueOf accepts.
                    return Timestamp.valueOf(value);
            }
        }
        catch (NumberFormatException nfe)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.TIMESTAMP);
        }
        catch (IllegalArgumentException iae)
        {
            // Timestamp.valueOf signals a bad format with IllegalArgumentException, so both
            // exception kinds map to the same conversion error.
            throw new LeSelectConversionException(value, LeSelectTypes.TIMESTAMP);
        }
    }

    public java.sql.Date dateValue()
    throws LeSelectConversionException
    {
        // a timestamp is reduced to its date part
        // ---------------------------------------------------------------------
        if (this.type == WrapperTypes.TIMESTAMP)
        {
            return TimestampHelper.toDate(timestampValue());
        }

        try
        {
            // For a DATE or STRING constant the text must be in the form Date.valueOf accepts; a
            // TIME constant's text fails here and raises a conversion error.
            return Date.valueOf(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.DATE);
        }
        catch (IllegalArgumentException iae)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.DATE);
        }
    }

    public java.sql.Time timeValue()
    throws LeSelectConversionException
    {
        // a timestamp is reduced to its time part
        // ---------------------------------------------------------------------
        if (this.type == WrapperTypes.TIMESTAMP)
        {
            return TimestampHelper.toTime(timestampValue());
        }

        try
        {
            // In the same way, a DATE constant's text does not parse as a time and raises a
            // conversion error.
            return Time.valueOf(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.TIME);
        }
        catch (IllegalArgumentException iae)
        {
            throw new LeSelectConversionException(value, LeSelectTypes.TIME);
        }
    }

    @Override
    public int compareTo(Object o)
    {
        // The cast throws ClassCastException when o is not a Constant.
        return compareTo((Constant) o);
    }

    /**
     * Orders constants by their string representation; equal constants compare as 0.
     *
     * @param   constant2   The constant to compare to
     * @return  a positive value if this is greater than constant2<br>
     *          0 if this and constant2 are equal<br>
     *          a negative value if this is lesser than constant2
     */
    private int compareTo(Constant constant2)
    {
        // Constants equal under isEqual compare as 0; all others are ordered by their toString
        // text, that is by type name first and then character by character on the value, so
        // INTEGER "10" sorts before INTEGER "9".
        if (this.equals(constant2))
        {
            return 0;
        }
        return this.toString().compareTo(constant2.toString());
    }

    public boolean isEqual(Constant constant)
    {
        // two NULLs are equal only if their types match
        // ---------------------------------------------------------------------
        if (this.value == null && constant.value != null ||
        this.value != null && constant.value == null)
            return false;

        // Both values are NULL here, so a NULL typed INTEGER and a NULL typed STRING are not
        // equal.
        if (this.value == null && constant.value == null)
        {
            return this.getType() == constant.getType();
        }

        // Constants of different types are never equal, even when their values would match after
        // conversion, such as INTEGER 1 and DECIMAL 1.
        if (this.getType() != constant.getType())
            return false;

        try
        {
            // Values are compared after parsing, so INTEGER "1.0" equals INTEGER "1", and DECIMAL
            // "1.0" equals "1.00" because BigDecimal.compareTo ignores scale; TIME and DATE go
            // through timestampValue and are compared as full timestamps.
            switch (this.type)
            {
                case WrapperTypes.STRING:
                    return this.stringValue().compareTo(constant.stringValue()) == 0;
                case WrapperTypes.INTEGER:
                    return this.intValue() == constant.intValue();
                case WrapperTypes.DOUBLE:
                    return this.doubleValue() == constant.doubleValue();
                case WrapperTypes.DECIMAL:
                    return this.decimalValue().compareTo(constant.decimalValue()) == 0;
                case WrapperTypes.BOOLEAN:
                    return this.booleanValue() == constant.booleanValue();
                case WrapperTypes.TIMESTAMP:
                case WrapperTypes.TIME:
                case WrapperTypes.DATE:
                    return this.timestampValue().compareTo(constant.timestampValue()) == 0;
                case WrapperTypes.NULL:
                    return true;
            }
        }
        catch (LeSelectConversionException e)
        {
            // Text that fails to parse makes the constants unequal instead of propagating the
            // exception; types outside the switch, such as BINARY, also fall through to false.
            return false;
        }

        return false;
    }

    public boolean isGreater(Constant constant)
    {
        return false;
    }

    public boolean isEqualIgnoreCase(Constant constant)
    {
        return false;
    }

    public boolean isLessThan(Constant constant)
    {
        return false;
    }

    /**
     * This overload is chosen over equals(Object) only when the argument's static type is
     * Constant; both end in isEqual.
     */
    public boolean equals(Constant constant)
    {
        return this.isEqual(constant);
    }

    public String toString()
    {
        String typeString;
        try
        {
            // LSJdbcHelper.wrapperTypeName() may raise an exception; toString() must not
            typeString = LSJdbcHelper.wrapperTypeName(type);
        }
        catch (UnknownWrapperTypeException ruex)
        {
            TraceLog.S(ruex.getMessage());
            typeString = "!UNKNOWN TYPE!"; // This prevent to raise an exception
        }

        // Produces text such as (CONST typeName "value"), where a NULL value prints as null;
        // compareTo relies on this layout.
        return "(CONST " + typeString + " \"" + value + "\")";
    }

    public String toSQLString()
    {
        StringBuffer sb = new StringBuffer();

        // NULL is rendered before the type is examined, so the NULL case below is reached only for
        // a NULL type with non-null text.
        if (value == null)
            return "NULL";

        switch (type)
        {
            // Quotes inside strings are escaped by Util.doEscapeSimpleQuoted before the text is
            // wrapped in single quotes.
            case WrapperTypes.STRING:
                sb.append('\'');
                sb.append(Util.doEscapeSimpleQuoted(value));
                sb.append('\'');
                break;
            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
            case WrapperTypes.BOOLEAN:
            case WrapperTypes.DECIMAL:
            case WrapperTypes.BLOB:
            case WrapperTypes.BINARY:
                sb.append(value);
                break;
            case WrapperTypes.NULL:
                sb.append("NULL");
                break;
            case WrapperTypes.TIMESTAMP:
                // Date and time values use the JDBC escape forms {ts '...'}, {t '...'} and {d
                // '...'}, with the text inserted as stored.
                sb.append("{ts '").append(value).append("'}");
                break;
            case WrapperTypes.TIME:
                sb.append("{t '").append(value).append("'}");
                break;
            case WrapperTypes.DATE:
                sb.append("{d '").append(value).append("'}");
                break;
            default:
                // Types outside the switch produce null rather than SQL text.
                return null;
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        Constant c = null;
        if (obj instanceof Constant)
        {
            c = (Constant) obj;
        }
        else
        {
            return false;
        }

        return isEqual(c);
    }

    @Override
    public int hashCode()
    {
        // Starts from the type code shifted right by 2; for a non-NULL value it shifts 4 more and
        // XORs in a per-type hash from HashFunction. For type codes below 64 the type part becomes
        // 0, so an INTEGER hash is just the hash of its int, while a NULL constant hashes to type
        // >> 2 alone.
        int result = type >> 2;

        // Stays -1 when the value's accessor throws, and is set to 0 for types without a case, so
        // unparsable or unlisted values still get a fixed hash.
        int value = -1;
        if (this.value != null)
        {
            try
            {
                switch (this.type)
                {
                    case WrapperTypes.STRING:
                        value = this.stringValue().hashCode();
                        break;
                    case WrapperTypes.INTEGER:
                        value = HashFunction.getHashCode(this.intValue());
                        break;
                    case WrapperTypes.DOUBLE:
                        value = HashFunction.getHashCode(this.doubleValue());
                        break;
                    case WrapperTypes.DECIMAL:
                        value = HashFunction.getHashCode(this.decimalValue());
                        break;
                    case WrapperTypes.BOOLEAN:
                        value = HashFunction.getHashCode(this.booleanValue());
                        break;
                    case WrapperTypes.TIMESTAMP:
                        value = HashFunction.getHashCode(this.timestampValue());
                        break;
                    case WrapperTypes.TIME:
                        value = HashFunction.getHashCode(this.timeValue());
                        break;
                    case WrapperTypes.DATE:
                        value = HashFunction.getHashCode(this.dateValue());
                        break;
                    default:
                        value = 0;
                }
            }
            catch (LeSelectConversionException ignored) {}
            result = (result >> 4) ^ value;

        }

        return result;
    }
}

/*
 * Computes int hash codes for row keys made of one or more columns, whether the row is read from a
 * BufferFile position or from an array of ValueHolder objects. Each multi-column method walks the
 * key column list, maps a null column to 0, and dispatches on the type code to one of the
 * single-value overloads. It then folds each column's value into a running int. Column types come
 * either from a caller array parallel to the key list or from each holder's own getType. Given
 * equal values, types and collations, every form yields the same hash because they share the
 * per-type functions and the fold. Binary columns and unknown type codes throw
 * LeSelectInternalException.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/*
 * Helper for hashing method
 */

public class HashFunction
{
    /**
     * Integers hash to themselves, so key value 7 contributes 7 before folding.
     */
    public static int getHashCode(int value)
    {
        return value;
    }

    /**
     * XORs the high and low 32 bits of the IEEE bit pattern; the int cast keeps only the low word,
     * so the signed shift gives the same result as Double.hashCode. Example: 1.0 has bits
     * 0x3FF0000000000000, giving 0x3FF00000 (1072693248). doubleToLongBits gives every NaN the
     * same hash, while 0.0 and -0.0 hash differently.
     */
    public static int getHashCode(double value)
    {
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >> 32));
    }

    /**
     * Goes through doubleValue, so 1.0 and 1.00 (different scales) hash alike, and decimals that
     * differ only beyond double precision collide.
     */
    public static int getHashCode(BigDecimal value)
    {
        return getHashCode(value.doubleValue());
    }

    /**
     * Same constants as Boolean.hashCode.
     */
    public static int getHashCode(boolean value)
    {
        return value ? 1231 : 1237;
    }

    /**
     * The collation, not String.hashCode, produces the hash, so string keys hash by that
     * collation's rules; collations[i] must match the one used when the keys are compared.
     */
    public static int getHashCode(String value, Collation collation)
    {
        return collation.hashCode(value);
    }

    /**
     * Timestamp.hashCode ignores the nanosecond field, so adding getNanos lets timestamps within
     * the same second still hash apart.
     */
    public static int getHashCode(Timestamp value)
    {
        return value.hashCode() + value.getNanos();
    }

    /**
     * Date and Time use the millisecond-based java.util.Date hash.
     */
    public static int getHashCode(Date value)
    {
        return value.hashCode();
    }

    public static int getHashCode(Time value)
    {
        return value.hashCode();
    }

    /**
     * Hashes the key columns of the row currently positioned in bf. types[i] and collations[i]
     * line up with key position i, not with the column number key[i]. An empty key array returns
     * 0.
     */
    public static int getHashCode(BufferFile bf, int[] key, int[] types, Collation[] collations)
            throws LeSelectException
    {
        int hashcode = 0;

        for (int i = 0; i < key.length; i++)
        {
            int col = key[i];
            int value;

            // Null columns contribute 0, the same as the NULL type case, so a null key and an
            // all-zero key can collide.
            if (bf.isNull(col))
            {
                value = 0;
            }
            else
            {
                switch (types[i])
                {
                    case WrapperTypes.INTEGER:
                        value = getHashCode(bf.getInt(col));
                        break;
                    case WrapperTypes.BOOLEAN:
                        value = getHashCode(bf.getBoolean(col));
                        break;
                    case WrapperTypes.DOUBLE:
                        value = getHashCode(bf.getDouble(col));
                        break;
                    case WrapperTypes.STRING:
                        value = getHashCode(bf.getString(col), collations[i]);
                        break;
                    case WrapperTypes.BINARY:
                        // Binary keys cannot be hashed; planning must not route binary columns
                        // here.
                        throw new LeSelectInternalException("Not supported !!!");
                    case WrapperTypes.TIMESTAMP:
                        value = getHashCode(bf.getTimestamp(col));
                        break;
                    case WrapperTypes.TIME:
                        value = getHashCode(bf.getTime(col));
                        break;
                    case WrapperTypes.DATE:
                        value = getHashCode(bf.getDate(col));
                        break;
                    case WrapperTypes.NULL:
                        value = 0;
                        break;
                    case WrapperTypes.DECIMAL:
                        value = getHashCode(bf.getBigDecimal(col));
                        break;
                    default:
                        throw new LeSelectInternalException("Internal error: unknown type");
                }
            }
            // Shifts the running hash left 4 bits, XORs in its top bits shifted down, then XORs
            // the column value, so column order matters. Example: values 1 then 2 give (1<<4)^2 =
            // 18, while 2 then 1 give (2<<4)^1 = 33.
            hashcode = (hashcode << 4) ^ (hashcode >> 28) ^ value;
        }
        return hashcode;
    }

    /**
     * The holder for key column col is read at vh[col + offset], which lets one holder array carry
     * several sides' columns. vh must be long enough for the largest key plus offset. Types and
     * collations are again indexed by key position.
     */
    public static int getHashCode(ValueHolder[] vh, int offset, int[] keys, int[] types, Collation[] collations)
            throws LeSelectException
    {
        int hashcode = 0;

        for (int i = 0; i < keys.length; i++)
        {
            int col = keys[i];
            int value;

            // Null check uses the holder's isNull flag before any typed accessor is called.
            if (vh[col + offset].isNull)
            {
                value = 0;
            }
            else
            {
                ValueHolder v = vh[col + offset];

                switch (types[i])
                {
                    case WrapperTypes.INTEGER:
                        value = getHashCode(v.intValue());
                        break;
                    case WrapperTypes.BOOLEAN:
                        value = getHashCode(v.booleanValue());
                        break;
                    case WrapperTypes.DOUBLE:
                        value = getHashCode(v.doubleValue());
                        break;
                    case WrapperTypes.STRING:
                        value = getHashCode(v.stringValue(), collations[i]);
                        break;
                    case WrapperTypes.BINARY:
                        throw new LeSelectInternalException("not supported");
                    case WrapperTypes.TIMESTAMP:
                        value = getHashCode(v.timestampValue());
                        break;
                    case WrapperTypes.TIME:
                        value = getHashCode(v.timeValue());
                        break;
                    case WrapperTypes.DATE:
                        value = getHashCode(v.dateValue());
                        break;
                    case WrapperTypes.NULL:
                        value = 0;
                        break;
                    case WrapperTypes.DECIMAL:
                        value = getHashCode(v.decimalValue());
                        break;
                    default:
                        throw new LeSelectInternalException("Internal error: unknown type!");
                }
            }
            hashcode = (hashcode << 4) ^ (hashcode >> 28) ^ value;
        }
        return hashcode;
    }

    /**
     * Dispatches on each holder's own type instead of a types array, so equal numbers stored under
     * different types hash differently. For example, INTEGER 1 gives 1 but DOUBLE 1.0 gives
     * 1072693248.
     */
    public static int getHashCode(ValueHolder[] vh, int[] keys, Collation[] collations) throws LeSelectException
    {
        int hashcode = 0;

        for (int i = 0; i < keys.length; i++)
        {
            int col = keys[i];
            Collation collation = collations[i];
            int value;

            if (vh[col].isNull)
            {
                value = 0;
            }
            else
            {
                ValueHolder v = vh[col];

                // An unknown holder type falls to the default branch and throws rather than
                // contributing a value.
                switch (v.getType())
                {
                    case WrapperTypes.INTEGER:
                        value = getHashCode(v.intValue());
                        break;
                    case WrapperTypes.BOOLEAN:
                        value = getHashCode(v.booleanValue());
                        break;
                    case WrapperTypes.DOUBLE:
                        value = getHashCode(v.doubleValue());
                        break;
                    case WrapperTypes.STRING:
                        value = getHashCode(v.stringValue(), collation);
                        break;
                    case WrapperTypes.BINARY:
                        throw new LeSelectInternalException("not supported");
                    case WrapperTypes.TIMESTAMP:
                        value = getHashCode(v.timestampValue());
                        break;
                    case WrapperTypes.TIME:
                        value = getHashCode(v.timeValue());
                        break;
                    case WrapperTypes.DATE:
                        value = getHashCode(v.dateValue());
                        break;
                    case WrapperTypes.NULL:
                        value = 0;
                        break;
                    case WrapperTypes.DECIMAL:
                        value = getHashCode(v.decimalValue());
                        break;
                    default:
                        throw new LeSelectInternalException("Internal error: unknown type!");
                }
            }
            hashcode = (hashcode << 4) ^ (hashcode >> 28) ^ value;
        }
        return hashcode;
    }

    /**
     * Single-column variant with no fold. Because the fold of one value from 0 is the value
     * itself, the result equals the multi-column form called with just this index and collation.
     */
    public static int getHashCode(ValueHolder[] vh, int index, Collation collation) throws LeSelectException
    {
        int value;

        if (vh[index].isNull)
        {
            value = 0;
        }
        else
        {
            ValueHolder v = vh[index];

            switch (v.getType())
            {
                case WrapperTypes.INTEGER:
                    value = getHashCode(v.intValue());
                    break;
                case WrapperTypes.BOOLEAN:
                    value = getHashCode(v.booleanValue());
                    break;
                case WrapperTypes.DOUBLE:
                    value = getHashCode(v.doubleValue());
                    break;
                case WrapperTypes.STRING:
                    value = getHashCode(v.stringValue(), collation);
                    break;
                case WrapperTypes.BINARY:
                    throw new LeSelectInternalException("not supported");
                case WrapperTypes.TIMESTAMP:
                    value = getHashCode(v.timestampValue());
                    break;
                case WrapperTypes.TIME:
                    value = getHashCode(v.timeValue());
                    break;
                case WrapperTypes.DATE:
                    value = getHashCode(v.dateValue());
                    break;
                case WrapperTypes.NULL:
                    value = 0;
                    break;
                case WrapperTypes.DECIMAL:
                    value = getHashCode(v.decimalValue());
                    break;
                default:
                    throw new LeSelectInternalException("Internal error: unknown type!");
            }
        }
        // The raw per-value hash is returned, 0 for a null holder.
        return value;
    }
}

package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

/**
 * A set of utility methods for manipulating types.
 *
 */
public class LSJdbcHelper {

    /**
     * Returns the default precision to use for converting a type to
     * LeSelectTypes.DECIMAL.
     *
     * @see #boundDecimalPrecision(int)
     * @see LeSelectTypes
     */
    public static int getDefaultDecimalPrecision() {
        // 27 is used only when the DEFAULT_DECIMAL_PRECISION parameter cannot be read; the error
        // is logged and the method never throws.
        int result = 27;
        try {
            result = SystemParameters.getInstance().getInt("DEFAULT_DECIMAL_PRECISION");
        }
        catch (LeSelectException lse) {
            TraceLog.Error(lse, lse.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns the default scale to use for converting a type to
     * LeSelectTypes.DECIMAL.
     *
     * @see #boundDecimalPrecision(int)
     * @see LeSelectTypes
     */
    public static int getDefaultDecimalScale() {
        // 6 is used only when DEFAULT_DECIMAL_SCALE cannot be read; the failure is logged, not
        // rethrown.
        int result = 6;
        try {
            result = SystemParameters.getInstance().getInt("DEFAULT_DECIMAL_SCALE");
        }
        catch (LeSelectException lse) {
            TraceLog.Error(lse, lse.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns the max precision of LeSelectTypes.DECIMAL type.
     *
     * @return Maximum precision allowed for LeSelectTypes.DECIMAL type.
     */
    public static int getMaxDecimalPrecision() {
        // 40 is used only when MAX_DECIMAL_PRECISION cannot be read. Every bound on decimal
        // precision in this class goes through this value.
        int result = 40;
        try {
            result = SystemParameters.getInstance().getInt("MAX_DECIMAL_PRECISION");
        }
        catch (LeSelectException lse) {
            TraceLog.Error(lse, lse.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns the scale to use together with the max decimal precision.
     *
     * @see LSJdbcHelper#getSumDecimalScale(int, int, int)
     */
    public static int getScaleForMaxDecimalPrecision() {
        // 6 is used only when SCALE_FOR_MAX_DECIMAL_PRECISION cannot be read. It is paired with
        // the max precision for SUM and power results.
        int result = 6;
        try {
            result = SystemParameters.getInstance().getInt("SCALE_FOR_MAX_DECIMAL_PRECISION");
        }
        catch (LeSelectException lse) {
            TraceLog.Error(lse, lse.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Gets the minimum scale allowed for LeSelectTypes.DECIMAL type.
     *
     * @return Minimum scale allowed for LeSelectTypes.DECIMAL type.
     */
    public static int getMinDecimalScale() {
        // 6 is used only when MIN_DECIMAL_SCALE cannot be read. Division and AVG raise their
        // result scale to at least this value.
        int result = 6;
        try {
            result = SystemParameters.getInstance().getInt("MIN_DECIMAL_SCALE");
        }
        catch (LeSelectException lse) {
            TraceLog.Error(lse, lse.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns the default size to use for converting a type to
     * LeSelectTypes.STRING.
     *
     */
    public static int getDefaultStringSize() {
        // 40 is used only when DEFAULT_STRING_SIZE cannot be read.
        int result = 40;
        try {
            result = SystemParameters.getInstance().getInt("DEFAULT_STRING_SIZE");
        }
        catch (LeSelectException lse) {
            TraceLog.Error(lse, lse.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns the max size of LeSelectTypes.STRING type.
     *
     * @return Maximum size allowed for LeSelectTypes.STRING type.
     */
    public static int getMaxStringSize() {
        // 255 is used only when MAX_STRING_SIZE cannot be read.
        int result = 255;
        try {
            result = SystemParameters.getInstance().getInt("MAX_STRING_SIZE");
        }
        catch (LeSelectException lse) {
            TraceLog.Error(lse, lse.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns the maximum size of a binary buffer.
     */
    @Deprecated
    public static int getMaxBinarySize() {
        // Fixed at 1048576 bytes; types 5 and 11 use it for column, buffer and memory sizes.
        return 1024 * 1024;
    }

    /**
     * Converts wrapper type to LeSelect Type.
     *
     * @param wrapperType
     *            wrapper type to convert.
     * @return int LeSelect Type.
     */
    public static int wrapperTypeToLeSelectType(int wrapperType) throws UnknownWrapperTypeException {
        // Each case must stay the exact inverse of leSelectTypeToWrapperType, or a value will not
        // round-trip. For example wrapper 1 maps to 4 and 4 maps back to 1.
        switch (wrapperType) {

        case WrapperTypes.INTEGER:
            return LeSelectTypes.INTEGER;

        case WrapperTypes.BOOLEAN:
            return LeSelectTypes.BIT;

        case WrapperTypes.DOUBLE:
            return LeSelectTypes.DOUBLE;

        case WrapperTypes.STRING:
            return LeSelectTypes.VARCHAR;

        case WrapperTypes.BINARY:
            return LeSelectTypes.LONGVARBINARY;

        case WrapperTypes.TIMESTAMP:
            return LeSelectTypes.TIMESTAMP;

        case WrapperTypes.TIME:
            return LeSelectTypes.TIME;

        case WrapperTypes.DATE:
            return LeSelectTypes.DATE;

        case WrapperTypes.NULL:
            return LeSelectTypes.NULL;

        case WrapperTypes.DECIMAL:
            return LeSelectTypes.DECIMAL;

        case WrapperTypes.BLOB:
            return LeSelectTypes.BLOB;

        default:
            throw new UnknownWrapperTypeException(wrapperType);
        }
    }

    /**
     * Converts LeSelect Type to wrapper type.
     *
     * @param leSelectType
     *            LeSelectTypes.
     * @return wrapper type.
     */
    public static int leSelectTypeToWrapperType(int leSelectType) throws UnknownLeSelectTypeException,
            IllegalArgumentException {
        // Type 1111 has no wrapper counterpart, so it throws IllegalArgumentException rather than
        // UnknownLeSelectTypeException. Callers must expect both.
        switch (leSelectType) {

        case LeSelectTypes.BIT:
            return WrapperTypes.BOOLEAN;

        case LeSelectTypes.LONGVARBINARY:
            return WrapperTypes.BINARY;

        case LeSelectTypes.NULL:
            return WrapperTypes.NULL;

        case LeSelectTypes.DECIMAL:
            return WrapperTypes.DECIMAL;

        case LeSelectTypes.INTEGER:
            return WrapperTypes.INTEGER;

        case LeSelectTypes.DOUBLE:
            return WrapperTypes.DOUBLE;

        case LeSelectTypes.VARCHAR:
            return WrapperTypes.STRING;

        case LeSelectTypes.DATE:
            return WrapperTypes.DATE;

        case LeSelectTypes.TIME:
            return WrapperTypes.TIME;

        case LeSelectTypes.TIMESTAMP:
            return WrapperTypes.TIMESTAMP;

        case LeSelectTypes.OTHER:
            throw new IllegalArgumentException("Cannot map LeSelect type to wrapper type: " + leSelectType);

        case LeSelectTypes.BLOB:
            return WrapperTypes.BLOB;

        default:
            throw new UnknownLeSelectTypeException(leSelectType);
        }
    }

    /**
     * Returns a String representation of a wrapper type.
     *
     * @param wrapperType
     *            The wrapper type.
     * @return A String containing a user readable represention of the given
     *         wrapper type.
     */
    public static String wrapperTypeName(int wrapperType) throws UnknownWrapperTypeException {
        String strType = WrapperTypes.typeName(wrapperType);
        // A null name means the wrapper type is unknown; it is reported as a checked exception,
        // not returned.
        if (strType == null)
            throw new UnknownWrapperTypeException(wrapperType);
        return strType;
    }

    /**
     * Returns a String representation of a LeSelect type.
     *
     * @param leSelectType
     *            The LeSelect type.
     * @return A String containing a user readable represention of the given
     *         LeSelect type.
     */
    public static String leSelectTypeName(int leSelectType) throws UnknownLeSelectTypeException {
        try {
            // The IllegalArgumentException from typeName is turned into the checked exception
            // declared by this method.
            return LeSelectTypes.typeName(leSelectType);
        }
        catch (IllegalArgumentException iae) {
            throw new UnknownLeSelectTypeException(leSelectType);
        }
    }

    /**
     * Returns the ODBC column size for the given LeSelect type and the given
     * default size.
     *
     * @param leSelectType
     *            A LeSelect type.
     * @param defaultSize
     *            A default size to override LeSelect default rules. Value is
     *            ignored if less than zero.
     * @return -1 if the LeSelect type should have no size, the map size if
     *         the LeSelect data is a string, the default precision if LeSelect
     *         type is decimal else the LeSelect types default size (or the
     *         defaultSize if we have one).
     */
    public static final int leSelectTypeColumnSize(int leSelectType, int defaultSize)
            throws UnknownLeSelectTypeException {
        // Unmapped LeSelect types throw here instead of giving -1. Only the wrapper-level call
        // returns -1 for an unknown type.
        return wrapperTypeColumnSize(leSelectTypeToWrapperType(leSelectType), defaultSize);
    }

    /**
     * Returns the ODBC column display size for the given LeSelect type and the
     * given default size.
     *
     * @param leSelectType
     *            A LeSelect type.
     * @param defaultSize
     *            A default size to override LeSelect default rules. Value is
     *            ignored if less than zero.
     * @return -1 if the LeSelect type should have no size, the map size if
     *         the LeSelect data is a string, the default precision if LeSelect
     *         type is decimal else the LeSelect types default size (or the
     *         defaultSize if we have one).
     */
    public static final int leSelectTypeColumnDisplaySize(int leSelectType, int defaultSize)
            throws UnknownLeSelectTypeException {
        return wrapperTypeColumnDisplaySize(leSelectTypeToWrapperType(leSelectType), defaultSize);
    }

    /**
     * Returns the ODBC column precision for the given LeSelect type and the
     * given default precision.
     *
     * @param leSelectType
     *            A LeSelect type.
     * @param defaultPrecision
     *            A default precision to override LeSelect default rules. Value
     *            is ignored if less than zero.
     * @return -1 if the LeSelect type should have no precision, the default
     *         precision if LeSelect type is decimal else the LeSelect types
     *         default precision (or the defaultPrecision if we have one).
     */
    public static final int leSelectTypePrecision(int leSelectType, int defaultPrecision)
            throws UnknownLeSelectTypeException {
        return wrapperTypePrecision(leSelectTypeToWrapperType(leSelectType), defaultPrecision);
    }

    /**
     * Returns the ODBC column scale for the given LeSelect type and the given
     * default scale.
     *
     * @param leSelectType
     *            A LeSelect type.
     * @param defaultScale
     *            A default scale to override LeSelect default rules. Value is
     *            ignored if less than zero.
     * @return -1 if the LeSelect type should have no scale (like date, boolean,
     *         ...) the LeSelect type default scale (or the defaultScale if we
     *         have one).
     */
    public static final int leSelectTypeScale(int leSelectType, int defaultScale) throws UnknownLeSelectTypeException {
        return wrapperTypeScale(leSelectTypeToWrapperType(leSelectType), defaultScale);
    }

    /**
     * Returns the ODBC column size for the given wrapper type and the given
     * default size.
     *
     * @param type
     *            A Wrapper type.
     * @param defaultSize
     *            A default size to override Wrapper rules. Value is ignored if
     *            less than zero.
     * @return -1 if the Wrapper type should have no size, the map size if the
     *         Wrapper type is a string, the default precision if Wrapper type
     *         is decimal else the Wrapper types default size (or the
     *         defaultSize if we have one).
     */
    public static final int wrapperTypeColumnSize(final int type, final int defaultSize) {
        // Only types 4 and 10 use defaultSize; every other type ignores it.
        switch (type) {
            case WrapperTypes.INTEGER:
                return 10;

            case WrapperTypes.BOOLEAN:
                return 1;

            case WrapperTypes.DOUBLE:
                return 15;

            case WrapperTypes.STRING:
                if (defaultSize < 0) {
                    return getDefaultStringSize();
                }
                else {
                    return defaultSize;
                }

            case WrapperTypes.BINARY:
            case WrapperTypes.BLOB:
                return getMaxBinarySize();

            case WrapperTypes.TIMESTAMP:
                return 29;

            case WrapperTypes.TIME:
                return 8;

            case WrapperTypes.DATE:
                return 10;

            case WrapperTypes.NULL:
                // Type 9 reports size 0, unlike unknown types, which report -1.
                return 0;

            case WrapperTypes.DECIMAL:
                if (defaultSize < 0) {
                    return getDefaultDecimalPrecision();
                }
                else {
                    return defaultSize;
                }

            default:
                return -1;
        }
    }

    /**
     * Returns the ODBC column display size for the given Wrapper type and the
     * given default size.
     *
     * @param type
     *            A Wrapper type.
     * @param defaultSize
     *            A default size to override Wrapper rules. Value is ignored if
     *            less than zero.
     * @return -1 if the Wrapper type should have no display size, the map
     *         size if the Wrapper type is a string, the default precision if
     *         Wrapper type is decimal else the Wrapper types default size (or
     *         the defaultSize if we have one).
     */
    public static final int wrapperTypeColumnDisplaySize(final int type, final int defaultSize) {
        // The default string display size is the max string size, while column size uses the
        // default string size. The two can differ for the same column.
        switch (type) {
            case WrapperTypes.INTEGER:
                return 11;

            case WrapperTypes.BOOLEAN:
                return 1;

            case WrapperTypes.DOUBLE:
                return 22;

            case WrapperTypes.STRING:
                if (defaultSize < 0) {
                    // Uses MAX_STRING_SIZE, not DEFAULT_STRING_SIZE, so every value fits.
                    return getMaxStringSize();
                }
                else {
                    return defaultSize;
                }

            case WrapperTypes.BINARY:
            case WrapperTypes.BLOB:
                // Two display characters per byte; with the 1 MiB binary size this gives 2097152.
                return 2 * getMaxBinarySize();

            case WrapperTypes.TIMESTAMP:
                return 29;

            case WrapperTypes.TIME:
                return 8;

            case WrapperTypes.DATE:
                return 10;

            case WrapperTypes.NULL:
                return 0;

            case WrapperTypes.DECIMAL:
                if (defaultSize < 0) {
                    // Example: with the default max precision of 40, this gives 42.
                    return getMaxDecimalPrecision() + 2; // 2 for sign and
                    // comma
                }
                else {
                    return defaultSize + 2; // 2 for sign and
                    // comma
                }

            default:
                return -1;
        }
    }

    /**
     * Returns the ODBC column precision for the given Wrapper type and the
     * given default precision.
     *
     * @param type
     *            A Wrapper type.
     * @param defaultPrecision
     *            A default precision to override Wrapper rules. Value is
     *            ignored if less than zero.
     *
     * @return -1 if the Wrapper type should have no precision, the default
     *         precision if Wrapper type is decimal else the Wrapper types
     *         default precision (or the defaultPrecision if we have one).
     */
    public static final int wrapperTypePrecision(int type, int defaultPrecision) {
        // Time-like type 6 has its precision capped to the range 0..9. Any value outside that
        // range, including negatives, becomes 9.
        switch (type) {
            case WrapperTypes.INTEGER:
                return 10;

            case WrapperTypes.BOOLEAN:
                return 1;

            case WrapperTypes.DOUBLE:
                return 15;

            case WrapperTypes.TIMESTAMP:
                if (defaultPrecision < 0 || defaultPrecision > 9) {
                    return 9;
                }
                else {
                    return defaultPrecision;
                }

            case WrapperTypes.TIME:
                return 0;

            case WrapperTypes.DECIMAL:
                if (defaultPrecision < 0) {
                    return getDefaultDecimalPrecision();
                }
                else {
                    return defaultPrecision;
                }

            default:
                return -1;
        }
    }

    /**
     * Returns the ODBC buffer size for the given Wrapper type and the given
     * default size.
     *
     * @param type
     *            A Wrapper type.
     * @param defaultSize
     *            A default buffer size to override Wrapper rules. Value is
     *            ignored if less than zero.
     * @return -1 if the Wrapper type should have no size, the map size if the
     *         Wrapper type is a string, the default precision if Wrapper type
     *         is decimal else the Wrapper types default size (or the
     *         defaultSize if we have one).
     */
    public static final int wrapperTypeBufferSize(final int type, final int defaultSize) {
        // A decimal buffer is sized from the max precision, not the default one, so every bounded
        // precision fits.
        switch (type) {
            case WrapperTypes.INTEGER:
                return 4;

            case WrapperTypes.BOOLEAN:
                return 1;

            case WrapperTypes.DOUBLE:
                return 8;

            case WrapperTypes.STRING:
                if (defaultSize < 0) {
                    return getMaxStringSize();
                }
                else {
                    return defaultSize;
                }

            case WrapperTypes.BINARY:
            case WrapperTypes.BLOB:
                return getMaxBinarySize();

            case WrapperTypes.TIMESTAMP:
                return 16;

            case WrapperTypes.TIME:
                return 6;

            case WrapperTypes.DATE:
                return 6;

            case WrapperTypes.NULL:
                return 0;

            case WrapperTypes.DECIMAL:
                if (defaultSize < 0) {
                    return getMaxDecimalPrecision() + 2; // 2 for sign and
                    // comma
                }
                else {
                    return defaultSize + 2; // 2 for sign and
                    // comma
                }

            default:
                return -1;
        }
    }

    /**
     * Returns the Java memory size for the given Wrapper type and the given
     * default size.
     *
     * @param type
     *            A LeSelect Wrapper type.
     * @param defaultSize
     *            A default memory size to override LeSelect Wrapper rules.
     *            Value is ignored if less than zero.
     * @return -1 if the Wrapper type should have no memory size, the memory
     *         size derived from the string size if the Wrapper type is a
     *         string, the memory size derived from the precision if Wrapper
     *         type is decimal else the Wrapper types default size.
     */
    public static final int wrapperTypeJavaMemorySize(final int type, final int defaultSize) {
        // The results are rough Java heap estimates used for sizing, not exact object sizes.
        switch (type) {
            case WrapperTypes.INTEGER:
                return 4;

            case WrapperTypes.BOOLEAN:
                return 1;

            case WrapperTypes.DOUBLE:
                return 8;

            case WrapperTypes.STRING:
                if (defaultSize < 0) {
                    // Two bytes per char plus a fixed overhead of 44. Example: 255 chars give
                    // 2*255+44 = 554.
                    return 2 * getMaxStringSize() + 44;
                }
                else {
                    return 2 * defaultSize + 44;
                }

            case WrapperTypes.BINARY:
            case WrapperTypes.BLOB:
                return getMaxBinarySize();

            case WrapperTypes.TIMESTAMP:
                return 16;

            case WrapperTypes.TIME:
                return 12;

            case WrapperTypes.DATE:
                return 12;

            case WrapperTypes.NULL:
                return 4;

            case WrapperTypes.DECIMAL:
                if (defaultSize < 0) {
                    // Example: precision 40 gives (int)(16.8)+76 = 92. The cast truncates before
                    // the constant is added.
                    return (int) (0.42 * getMaxDecimalPrecision()) + 32 + 16 + 28;
                }
                else {
                    return (int) (0.42 * defaultSize) + 32 + 16 + 28;
                }

            default:
                return -1;
        }
    }

    /**
     * Returns the ODBC column scale for the given Wrapper type and the given
     * default scale.
     *
     * @param type
     *            A Wrapper type.
     * @param defaultScale
     *            A default scale to override LeSelect default rules. Value is
     *            ignored if less than zero.
     * @return -1 if the Wrapper type should have no scale (like date, boolean,
     *         ...) the Wrapper type default scale (or the defaultScale if we
     *         have one).
     */
    public static final int wrapperTypeScale(int type, int defaultScale) {
        // Type 7 has a scale of 0, while type 6 defaults to a scale of 9.
        switch (type) {
            case WrapperTypes.INTEGER:
            case WrapperTypes.TIME:
                return 0;

            case WrapperTypes.TIMESTAMP:
                if (defaultScale < 0) {
                    return 9;
                }
                else {
                    return defaultScale;
                }

            case WrapperTypes.DECIMAL:
                if (defaultScale < 0) {
                    return getDefaultDecimalScale();
                }
                else {
                    return defaultScale;
                }

            default:
                return -1;
        }
    }

    /**
     * Bounds the given precision to the range allowed for
     * LeSelectTypes.DECIMAL, using the default precision if it is negative.
     *
     */
    public static final int boundDecimalPrecision(int precision) {
        // A negative input means "unspecified". Only the upper end is clamped; a positive value
        // above the maximum is cut down to it.
        if (precision < 0) {
            return getDefaultDecimalPrecision();
        }
        else if (precision > getMaxDecimalPrecision()) {
            return getMaxDecimalPrecision();
        }
        else {
            return precision;
        }
    }

    /**
     * Bounds the given scale so that it fits the given precision for
     * LeSelectTypes.DECIMAL, using the default scale if it is negative.
     *
     */
    public static final int boundDecimalScale(int precision, int scale) {
        // The order matters: the default is filled in first, so a negative scale can still be
        // reduced by the checks below.
        if (scale < 0) {
            scale = getDefaultDecimalScale();
        }
        // A scale larger than the precision is reset to 0, not clamped. For example p=5, s=8 gives
        // 0.
        if (precision < scale) {
            scale = 0;
        }
        else if (precision > getMaxDecimalPrecision()) {
            // The integer digits are kept and the scale is cut by the overflow. Example with max
            // 40: p=45, s=10 gives s=5.
            scale -= precision - getMaxDecimalPrecision();
            if (scale < 0) {
                scale = 0;
            }
        }
        return scale;

    }

    /**
     * Gives the decimal precision an operand of the given wrapper type takes in arithmetic. The
     * scale argument is not used here.
     */
    public static final int getDecimalPrecision(int type, int precision, int scale) {
        switch (type) {

            case WrapperTypes.INTEGER:
                // Type 1 is widened by the default scale. Example: 10 + 6 = 16.
                precision = wrapperTypePrecision(WrapperTypes.INTEGER, -1) + getDefaultDecimalScale();
                break;

            case WrapperTypes.DOUBLE:
                precision = getDefaultDecimalPrecision();
                break;

            case WrapperTypes.STRING:
            case WrapperTypes.DECIMAL:
                precision = boundDecimalPrecision(precision);
                break;

            default:
                // Types not listed fall back to the default decimal precision.
                precision = wrapperTypePrecision(WrapperTypes.DECIMAL, -1);
        }
        return precision;
    }

    /**
     * Pairs with getDecimalPrecision. Both must treat each type the same way, or the precision and
     * scale will not match.
     */
    public static final int getDecimalScale(int type, int precision, int scale) {
        switch (type) {

            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
                scale = getDefaultDecimalScale();
                break;

            case WrapperTypes.STRING:
            case WrapperTypes.DECIMAL:
                // Scale is bounded against the raw precision, not the bounded precision.
                scale = boundDecimalScale(precision, scale);
                break;

            default:
                scale = wrapperTypeScale(WrapperTypes.DECIMAL, -1);
        }
        return scale;
    }

    /**
     * Precision for an AVG result. The decimal scale is raised to at least the minimum scale, and
     * the same number of digits is added to the precision.
     */
    public static final int getAvgDecimalPrecision(int type, int precision, int scale) {
        switch (type) {

            case WrapperTypes.INTEGER:
                precision = wrapperTypePrecision(WrapperTypes.INTEGER, -1) + getDefaultDecimalScale();
                break;

            case WrapperTypes.DOUBLE:
                precision = getDefaultDecimalPrecision();
                break;

            case WrapperTypes.STRING:
                precision = boundDecimalPrecision(precision);
                break;

            case WrapperTypes.DECIMAL:
                // Example with min scale 6: p=10, s=2 becomes p=14 before bounding.
                if (scale >= 0 && scale < getMinDecimalScale()) {
                    precision += getMinDecimalScale() - scale;
                }
                else if (scale < 0) {
                    // A missing scale counts as 0, so the full minimum scale is added to the
                    // precision.
                    precision += getMinDecimalScale();
                }
                precision = boundDecimalPrecision(precision);
                break;

            default:
                precision = wrapperTypePrecision(WrapperTypes.DECIMAL, -1);
        }
        return precision;
    }

    /**
     * This must repeat the precision adjustment from getAvgDecimalPrecision so that the scale is
     * bounded against the same precision.
     */
    public static final int getAvgDecimalScale(int type, int precision, int scale) {
        switch (type) {

            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
            case WrapperTypes.STRING:
                scale = getDefaultDecimalScale();
                break;

            case WrapperTypes.DECIMAL:
                if (scale >= 0 && scale < getMinDecimalScale()) {
                    precision += getMinDecimalScale() - scale;
                    scale = getMinDecimalScale();
                }
                else if (scale < 0) {
                    scale = getMinDecimalScale();
                    precision += getMinDecimalScale();
                }
                scale = boundDecimalScale(precision, scale);
                break;

            default:
                scale = wrapperTypeScale(WrapperTypes.DECIMAL, -1);
        }
        return scale;
    }

    /**
     * A SUM over types 4 and 10 always gets the maximum precision, whatever the input.
     */
    public static final int getSumDecimalPrecision(int type, int precision, int scale) {
        switch (type) {

            case WrapperTypes.INTEGER:
                precision = wrapperTypePrecision(WrapperTypes.INTEGER, -1) + getDefaultDecimalScale();
                break;

            case WrapperTypes.DOUBLE:
                precision = getDefaultDecimalPrecision();
                break;

            case WrapperTypes.STRING:
            case WrapperTypes.DECIMAL:
                precision = getMaxDecimalPrecision();
                break;

            default:
                precision = wrapperTypePrecision(WrapperTypes.DECIMAL, -1);
        }
        return precision;
    }

    /**
     * The scale used when SUM gives the maximum precision.
     */
    public static final int getSumDecimalScale(int type, int precision, int scale) {
        switch (type) {

            case WrapperTypes.INTEGER:
            case WrapperTypes.DOUBLE:
                scale = getDefaultDecimalScale();
                break;

            case WrapperTypes.STRING:
            case WrapperTypes.DECIMAL:
                scale = getScaleForMaxDecimalPrecision();
                break;

            default:
                scale = wrapperTypeScale(WrapperTypes.DECIMAL, -1);
        }
        return scale;
    }

    /**
     * The result keeps the wider integer part and the larger scale, plus one carry digit. Example:
     * (10,2) and (8,4) give 8+4+1 = 13.
     */
    private static final int computePlusMinusDecimalPrecision(int precision1, int scale1,
            int precision2, int scale2) {
        int precisionTerm1 = precision1 - scale1;
        int precisionTerm2 = precision2 - scale2;
        int maxPrecisionTerm = (precisionTerm1 > precisionTerm2) ? precisionTerm1 : precisionTerm2;
        int maxScale = (scale1 > scale2) ? scale1 : scale2;
        int precision = maxPrecisionTerm + maxScale + 1;
        return boundDecimalPrecision(precision);
    }

    /**
     * Each operand is first turned into a decimal (p,s) by its wrapper type; the raw values are
     * not used directly.
     */
    public static final int computePlusMinusDecimalPrecision(int type1, int precision1, int scale1,
            int type2, int precision2, int scale2) {
        int pr1 = getDecimalPrecision(type1, precision1, scale1);
        int sc1 = getDecimalScale(type1, precision1, scale1);
        int pr2 = getDecimalPrecision(type2, precision2, scale2);
        int sc2 = getDecimalScale(type2, precision2, scale2);
        return computePlusMinusDecimalPrecision(pr1, sc1, pr2, sc2);
    }

    /**
     * Scale is the larger input scale, bounded against the same precision the matching precision
     * method computes.
     */
    private static final int computePlusMinusDecimalScale(int precision1, int scale1,
            int precision2, int scale2) {
        int precisionTerm1 = precision1 - scale1;
        int precisionTerm2 = precision2 - scale2;
        int maxPrecisionTerm = (precisionTerm1 > precisionTerm2) ? precisionTerm1 : precisionTerm2;
        int maxScale = (scale1 > scale2) ? scale1 : scale2;
        int precision = maxPrecisionTerm + maxScale + 1;
        int scale = maxScale;
        return boundDecimalScale(precision, scale);
    }

    public static final int computePlusMinusDecimalScale(int type1, int precision1, int scale1,
            int type2, int precision2, int scale2) {
        int pr1 = getDecimalPrecision(type1, precision1, scale1);
        int sc1 = getDecimalScale(type1, precision1, scale1);
        int pr2 = getDecimalPrecision(type2, precision2, scale2);
        int sc2 = getDecimalScale(type2, precision2, scale2);
        return computePlusMinusDecimalScale(pr1, sc1, pr2, sc2);
    }

    /**
     * The input scales do not affect the product precision. Example: 10 and 8 give 19.
     */
    private static final int computeMultiplyDecimalPrecision(int precision1, int scale1,
            int precision2, int scale2) {
        int precision = precision1 + precision2 + 1;
        return boundDecimalPrecision(precision);
    }

    public static final int computeMultiplyDecimalPrecision(int type1, int precision1, int scale1,
            int type2, int precision2, int scale2) {
        int pr1 = getDecimalPrecision(type1, precision1, scale1);
        int sc1 = getDecimalScale(type1, precision1, scale1);
        int pr2 = getDecimalPrecision(type2, precision2, scale2);
        int sc2 = getDecimalScale(type2, precision2, scale2);
        return computeMultiplyDecimalPrecision(pr1, sc1, pr2, sc2);
    }

    /**
     * Scales add up. Example: (10,2)*(8,4) gives scale 6 with precision 19.
     */
    private static final int computeMultiplyDecimalScale(int precision1, int scale1, int precision2,
            int scale2) {
        int precision = precision1 + precision2 + 1;
        int scale = scale1 + scale2;
        return boundDecimalScale(precision, scale);
    }

    public static final int computeMultiplyDecimalScale(int type1, int precision1, int scale1,
            int type2, int precision2, int scale2) {
        int pr1 = getDecimalPrecision(type1, precision1, scale1);
        int sc1 = getDecimalScale(type1, precision1, scale1);
        int pr2 = getDecimalPrecision(type2, precision2, scale2);
        int sc2 = getDecimalScale(type2, precision2, scale2);
        return computeMultiplyDecimalScale(pr1, sc1, pr2, sc2);
    }

    /**
     * The quotient scale is s1+p2+1, raised to at least the minimum scale. Example: (10,2)/(5,0)
     * gives scale 8 and precision 10-2+0+8 = 16.
     */
    private static final int computeDivideDecimalPrecision(int precision1, int scale1,
            int precision2, int scale2) {
        int divScaleTerm = scale1 + precision2 + 1;
        if (divScaleTerm < getMinDecimalScale()) {
            divScaleTerm = getMinDecimalScale();
        }
        int precision = precision1 - scale1 + scale2 + divScaleTerm;
        return boundDecimalPrecision(precision);
    }

    public static final int computeDivideDecimalPrecision(int type1, int precision1, int scale1,
            int type2, int precision2, int scale2) {
        int pr1 = getDecimalPrecision(type1, precision1, scale1);
        int sc1 = getDecimalScale(type1, precision1, scale1);
        int pr2 = getDecimalPrecision(type2, precision2, scale2);
        int sc2 = getDecimalScale(type2, precision2, scale2);
        return computeDivideDecimalPrecision(pr1, sc1, pr2, sc2);
    }

    /**
     * The steps must stay in step with computeDivideDecimalPrecision, so that the scale fits the
     * precision.
     */
    private static final int computeDivideDecimalScale(int precision1, int scale1, int precision2,
            int scale2) {
        int divScaleTerm = scale1 + precision2 + 1;
        if (divScaleTerm < getMinDecimalScale()) {
            divScaleTerm = getMinDecimalScale();
        }
        int scale = divScaleTerm;
        int precision = precision1 - scale1 + scale2 + divScaleTerm;
        return boundDecimalScale(precision, scale);
    }

    public static final int computeDivideDecimalScale(int type1, int precision1, int scale1,
            int type2, int precision2, int scale2) {
        int pr1 = getDecimalPrecision(type1, precision1, scale1);
        int sc1 = getDecimalScale(type1, precision1, scale1);
        int pr2 = getDecimalPrecision(type2, precision2, scale2);
        int sc2 = getDecimalScale(type2, precision2, scale2);
        return computeDivideDecimalScale(pr1, sc1, pr2, sc2);
    }

    /**
     * A power result always gets the maximum precision; the operands are ignored.
     */
    private static final int computePowerDecimalPrecision(int precision1, int scale1,
            int precision2, int scale2) {
        return getMaxDecimalPrecision();
    }

    public static final int computePowerDecimalPrecision(int type1, int precision1, int scale1,
            int type2, int precision2, int scale2) {
        int pr1 = getDecimalPrecision(type1, precision1, scale1);
        int sc1 = getDecimalScale(type1, precision1, scale1);
        int pr2 = getDecimalPrecision(type2, precision2, scale2);
        int sc2 = getDecimalScale(type2, precision2, scale2);
        return computePowerDecimalPrecision(pr1, sc1, pr2, sc2);
    }

    private static final int computePowerDecimalScale(int precision1, int scale1, int precision2,
            int scale2) {
        return getScaleForMaxDecimalPrecision();
    }

    public static final int computePowerDecimalScale(int type1, int precision1, int scale1,
            int type2, int precision2, int scale2) {
        int pr1 = getDecimalPrecision(type1, precision1, scale1);
        int sc1 = getDecimalScale(type1, precision1, scale1);
        int pr2 = getDecimalPrecision(type2, precision2, scale2);
        int sc2 = getDecimalScale(type2, precision2, scale2);
        return computePowerDecimalScale(pr1, sc1, pr2, sc2);
    }

    /**
     * The smallest decimal that holds both inputs, with no carry digit. Example: (10,2) and (8,4)
     * give 12.
     */
    public static final int computeBiggestDecimalPrecision(int precision1, int scale1,
            int precision2, int scale2) {
        int maxIntPart = (precision1 - scale1 > precision2 - scale2) ? precision1 - scale1
                : precision2 - scale2;
        int maxScale = (scale1 > scale2) ? scale1 : scale2;
        return boundDecimalPrecision(maxIntPart + maxScale);
    }

    public static final int computeBiggestDecimalScale(int precision1, int scale1, int precision2,
            int scale2) {
        int maxIntPart = (precision1 - scale1 > precision2 - scale2) ? precision1 - scale1
                : precision2 - scale2;
        int maxScale = (scale1 > scale2) ? scale1 : scale2;
        return boundDecimalScale(maxIntPart + maxScale, maxScale);
    }

    /**
     * Like wrapperTypeColumnSize, but strings and decimals fall back to the maximum sizes rather
     * than the defaults.
     */
    public static int wrapperTypeColumnMaxSize(int type, int defaultSize) {
        switch (type) {
            case WrapperTypes.INTEGER:
                return 10;

            case WrapperTypes.BOOLEAN:
                return 1;

            case WrapperTypes.DOUBLE:
                return 15;

            case WrapperTypes.STRING:
                if (defaultSize < 0) {
                    return getMaxStringSize();
                }
                else {
                    return defaultSize;
                }

            case WrapperTypes.BINARY:
            case WrapperTypes.BLOB:
                return getMaxBinarySize();

            case WrapperTypes.TIMESTAMP:
                return 29;

            case WrapperTypes.TIME:
                return 8;

            case WrapperTypes.DATE:
                return 10;

            case WrapperTypes.NULL:
                return 0;

            case WrapperTypes.DECIMAL:
                if (defaultSize < 0) {
                    return getMaxDecimalPrecision();
                }
                else {
                    return defaultSize;
                }

            default:
                return -1;
        }
    }
}

/*
 * Formats a double, decimal, integer, boolean, timestamp, time or date as text following the
 * conventions of a locale, taken from the collation when the function entry builds the instance.
 * The constructor looks at the first argument's output type once and prepares the matching
 * java.text formatter or pair of boolean words, which compute() then reuses for every row. Every
 * signature ends with a string argument, and a double or decimal may also take an integer count of
 * decimals before it. So two arguments mean plain formatting and three mean a fixed number of
 * fraction digits. The state in the fields is fixed by the first argument's type and shared by all
 * later calls on the same instance.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
  * 
  * Represents a toStringL() function. 
  * 
  *
  */

public class FunctionToStringL extends AbstractLocaleSensitiveFunction {

    /**
     * Set only for timestamp, time and date arguments, using the SHORT style of the locale.
     */
    private DateFormat dateFormat;
    /**
     * Boolean words chosen in the constructor from the locale's language; not set for other types.
     */
    private String trueValue;
    private String falseValue;
    /**
     * Set for integer, double and decimal arguments. The three-argument forms set its
     * fraction-digit limits on this shared instance before each format call.
     */
    private NumberFormat numberFormat;

    public static final String NAME="toStringL";

    private static final String DESCRIPTION_KEY="DESCRIPTION_FN_TOSTRINGL";

    /**
     * Reads the largest number of fraction digits for formatting doubles from the system
     * parameters. If the lookup throws LeSelectException, the error is logged and 20 is used
     * instead.
     */
    private  static int getMaxFracDigit() {
        try {
            return SystemParameters.getInstance().getInt("MAX_NUMBER_OF_FRACTIONAL_DIGITS_FOR_TOSTRING_DOUBLE_IN_LOCALE");
        } catch (LeSelectException e) {
            TraceLog.Error(e,e.getLocalizedMessage());
            // falls back to a default hardcoded value
            return 20; 
        }
    }

    private static final  FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

    private FunctionToStringL(int resultType, Locale locale, ExpressionNode[] args) throws LeSelectException {        
        super(resultType, locale, args);
        // The formatter is picked from the first argument's declared output type, not from a
        // runtime value, so every row of this instance uses the same one. A type outside this list
        // fails at construction.
        switch(args[0].getOutputType()) {
            case ScalarTypeId.INTEGER:
                // The integer format for the locale rounds away any fraction and groups digits,
                // e.g. 1234567 becomes 1,234,567 in an English locale.
                numberFormat = NumberFormat.getIntegerInstance(locale);
                break;
            case ScalarTypeId.BOOLEAN:
                // Only the language part of the locale is compared, so en_US and en_GB both get
                // the English words. Languages not listed fall back to true and false.
                if(locale.getLanguage().equals(new Locale("en", "", "").getLanguage()))
                {
                    trueValue = "true";
                    falseValue = "false";
                }
                else if(locale.getLanguage().equals(new Locale("fr", "", "").getLanguage()))
                {
                    trueValue = "vrai";
                    falseValue = "faux";
                }
                else if(locale.getLanguage().equals(new Locale("de", "", "").getLanguage()))
                {
                    trueValue = "wahr";
                    falseValue = "falsch";
                }
                else if(locale.getLanguage().equals(new Locale("it", "", "").getLanguage()))
                {
                    trueValue = "vero";
                    falseValue = "falso";
                }
                else if(locale.getLanguage().equals(new Locale("ja", "", "").getLanguage()))
                {
                    trueValue = "\u771f";
                    falseValue = "\u507d";
                }
                else if(locale.getLanguage().equals(new Locale("es", "", "").getLanguage()))
                {
                    trueValue = "verdadero";
                    falseValue = "falso";
                }
                else
                {
                    trueValue = "true";                
                    falseValue = "false";
                }
                break;
            case ScalarTypeId.DOUBLE:
                // General number format for the locale. Its fraction-digit limit is raised to the
                // configured maximum so doubles are not cut to the factory default of three
                // digits.
                numberFormat = NumberFormat.getInstance(locale);
                numberFormat.setMaximumFractionDigits(getMaxFracDigit());
                break;
            case ScalarTypeId.TIMESTAMP:
                // Timestamps get the SHORT date and SHORT time style of the locale combined.
                dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                break;
            case ScalarTypeId.TIME:
                dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                break;
            case ScalarTypeId.DATE:
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                break;
            case ScalarTypeId.DECIMAL:
                // DecimalFormat.getInstance is the inherited NumberFormat factory, so this is the
                // same general number format as for doubles but without the raised digit limit.
                // compute() sets the limits for decimals.
                numberFormat = DecimalFormat.getInstance(locale);
                break;
            default:
                throw new LeSelectInternalException("Internal error: " + resultType);
        }


    }

    // $<-- NOT-TO-TRANSLATE-S --> 
    public String getName() {
        return NAME;
    }
    // $<-- NOT-TO-TRANSLATE-E --> 

    public short getFunctionId() {
        return FunctionRepository.TO_STRING_L;
    }

    public void compute() throws LeSelectException {
        int nbDecimals = 0;
        BigDecimal bd;

        // When computeArguments() returns true the result is not written.
        if (computeArguments())
            return;

        // Dispatches on the first holder's runtime type, which is expected to match the type the
        // constructor prepared a formatter for.
        switch(argumentHolders[0].getType()) {
            case ScalarTypeId.DOUBLE:
                // Two arguments are the value and the trailing string, so the double is formatted
                // with up to the configured maximum fraction digits.
                if(arguments.length == 2) {
                    ((StringHolder)result).value = numberFormat.format(argumentHolders[0].doubleValue());
                }
                else if(arguments.length == 3) {
                    // Three arguments put the decimal count second; a negative count is rejected.
                    nbDecimals = argumentHolders[1].intValue();
                    if(nbDecimals < 0)
                        throw new LeSelectException("Incorrect parameter value: " + nbDecimals);
                    // The double is formatted through a BigDecimal built from the holder's string
                    // form. Minimum and maximum fraction digits are both set to the count, e.g.
                    // 1.5 with 2 decimals gives 1.50 in an English locale.
                    bd = new BigDecimal(argumentHolders[0].stringValue());
                    numberFormat.setMinimumFractionDigits(nbDecimals);
                    numberFormat.setMaximumFractionDigits(nbDecimals);
                    ((StringHolder)result).value = numberFormat.format(bd);
                }
                else
                    ((StringHolder)result).value = numberFormat.format(argumentHolders[0].intValue());
                break;
            case ScalarTypeId.DECIMAL:
                if(arguments.length == 2) {
                    // The maximum fraction digits follow the value's scale, so no significant
                    // digits are cut. Trailing zeros are still dropped because the minimum stays
                    // at its default of zero, e.g. 1234.50 with scale 2 gives 1,234.5 in an
                    // English locale.
                    bd = argumentHolders[0].decimalValue();
                    numberFormat.setMaximumFractionDigits(bd.scale());
                    ((StringHolder)result).value = numberFormat.format(bd);
                }
                else if(arguments.length == 3) {
                    // Same fixed-digit rule as for doubles, applied to the decimal value directly.
                    nbDecimals = argumentHolders[1].intValue();				
                    if(nbDecimals < 0)
                        throw new LeSelectException("Incorrect parameter value: " + nbDecimals);
                    bd = argumentHolders[0].decimalValue();
                    numberFormat.setMinimumFractionDigits(nbDecimals);
                    numberFormat.setMaximumFractionDigits(nbDecimals);
                    ((StringHolder)result).value = numberFormat.format(bd);
                }
                else
                    ((StringHolder)result).value = numberFormat.format(argumentHolders[0].intValue());
                break;
            case ScalarTypeId.INTEGER:
                ((StringHolder)result).value = numberFormat.format(argumentHolders[0].intValue());
                break;
            case ScalarTypeId.BOOLEAN:
                // The words picked in the constructor for the locale's language are returned
                // unchanged.
                boolean b = argumentHolders[0].booleanValue();
                String resultStr = new String();
                if(b == true)
                    resultStr = trueValue;
                else
                    resultStr = falseValue;
                ((StringHolder)result).value = resultStr;
                break;
            case ScalarTypeId.TIMESTAMP:
                ((StringHolder)result).value = dateFormat.format(argumentHolders[0].timestampValue());
                break;
            case ScalarTypeId.TIME:
                ((StringHolder)result).value = dateFormat.format(argumentHolders[0].timeValue());
                break;
            case ScalarTypeId.DATE:
                ((StringHolder)result).value = dateFormat.format(argumentHolders[0].dateValue());
                break;
            default:
                // Types not covered above have no prepared formatter.
                throw new LeSelectInternalException("Internal error: " + resultType);
        }
    }

    /**
     * Follows the same sizing as FunctionToString. A lone boolean gets 20 characters and a lone
     * other type its display size from the declared size. Any call with more arguments gets the
     * first type's display size with -1 for the size.
     */
    public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        if (argumentTypes.length==1)
            switch (argumentTypes[0]) {
                case ScalarTypeId.BOOLEAN:
                    return 20;
                default:
                    return LSJdbcHelper.wrapperTypeColumnDisplaySize(argumentTypes[0],argumentSizes[0]);
            }
        else
            return LSJdbcHelper.wrapperTypeColumnDisplaySize(argumentTypes[0],-1);
    }

    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Nine signatures, each ending in a string argument. getInstance takes the locale from the
     * collation, so every instance formats for that collation's locale.
     */
    public static FunctionEntry getFunctionEntry() { 
        return new FunctionEntry() {
            private final Signature[] signatures = new Signature[] {
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.INTEGER, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.TIME, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.INTEGER, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.INTEGER, ScalarTypeId.STRING}),
            };
            public String getName() {
                return NAME;
            }
            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }
            public String getCategory(Locale locale) {
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
            }
            public Signature[] getSignatures() {
                return signatures;
            }
            public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
                return new FunctionToStringL(conversionType, collation.getLocale(), arguments);
            }
        };
    }
}

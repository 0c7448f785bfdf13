/*
 * Converts one value to text, or formats a double, decimal or timestamp with a second argument,
 * and registers itself through a FunctionEntry factory. The one-argument forms copy the value into
 * the string result with setFrom. The two-argument forms round numbers to a given count of
 * decimals with DecimalHelper, or format a timestamp with a pattern string through
 * TimestampHelper. computeOutputSize mirrors this split: it sizes the result from the first
 * argument's type, and for a timestamp with a pattern from the pattern argument's size.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.DecimalHelper;
import com.torvevia.datafederator.server.util.TimestampHelper;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.util.Locale;

/**
  * 
  * Represents a toString() function. 
  * 
  *
  */

public class FunctionToString extends AbstractFunction {

    public static final String NAME="toString";

    private static final String DESCRIPTION_KEY="DESCRIPTION_FN_TOSTRING";

    private static final  FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

    private FunctionToString(int resultType, ExpressionNode[] args) throws LeSelectException {
        super(resultType, args);
    }

    // $<-- NOT-TO-TRANSLATE-S --> 
    public String getName(){
        return NAME;
    }
    // $<-- NOT-TO-TRANSLATE-E --> 

    public short getFunctionId() {
        return FunctionRepository.TO_STRING;
    }

    public void compute() throws LeSelectException {

        // Count of decimals read from the second argument for the numeric two-argument forms.
        int nbDecimals = 0;

        if (computeArguments())
            return;

        // The argument count picks the form. One argument matches the nine single-type signatures;
        // two arguments match the timestamp/string, decimal/integer and double/integer ones.
        switch (arguments.length) {
            case 1:
                // Turning the value into text is left to the string result holder's setFrom.
                result.setFrom(argumentHolders[0]);
                break;			
            case 2:				
                // Dispatches on the runtime type of the first holder. Only the three types with
                // two-argument signatures are handled, and any other type is reported as an
                // internal error.
                switch (argumentHolders[0].getType()) {
                    case ScalarTypeId.DOUBLE:
                        // The double becomes a BigDecimal through new BigDecimal(double), which
                        // keeps its exact binary value (0.1 becomes
                        // 0.1000000000000000055511151231257827...). That value is rounded to the
                        // requested decimals before toString().
                        nbDecimals = argumentHolders[1].intValue();
                        // A negative count is rejected, e.g. toString(x, -1) throws. Zero is
                        // allowed and is passed to DecimalHelper.round like any other count.
                        if (nbDecimals < 0)
                            throw new LeSelectException("Incorrect parameter value: " + nbDecimals);
                        ((StringHolder)result).value = DecimalHelper.round(
                                new BigDecimal(argumentHolders[0].doubleValue()),nbDecimals).toString();
                        break;
                    case ScalarTypeId.TIMESTAMP:
                        // The second argument is the pattern handed to TimestampHelper.format. Any
                        // exception from the formatting, including one from a bad pattern, is
                        // rethrown as a LeSelectException with the cause attached.
                        try {
                            ((StringHolder)result).value = TimestampHelper.format(argumentHolders[0].timestampValue(),
                                argumentHolders[1].stringValue());
                        }
                        catch(Exception e) { 
                            throw new LeSelectException("Incorrect paremeters", e); 
                        }
                        break;
                    case ScalarTypeId.DECIMAL:
                        // Same non-negative rule as for doubles; here the decimal value is rounded
                        // directly, without going through a double.
                        nbDecimals = argumentHolders[1].intValue();				
                        if (nbDecimals < 0)
                            throw new LeSelectException("Incorrect parameter value: " + nbDecimals);
                        BigDecimal bd = DecimalHelper.round(argumentHolders[0].decimalValue(), nbDecimals);
                        ((StringHolder)result).value = bd.toString();						
                        break;
                    default: 
                        throw new LeSelectInternalException("Internal error: " + argumentHolders[0].getType());
                }
                break;
            default:
                // More than two arguments matches no signature, so this case is treated as an
                // internal error.
                throw new LeSelectInternalException("Internal error: " + resultType);
        }
    }

    /**
     * Sizes the text result from the argument types and sizes alone, so it can be called before
     * any row is computed; getOutputSize() passes the instance's own arrays.
     */
    public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        if (argumentTypes.length==1)
            switch (argumentTypes[0]) {
                case ScalarTypeId.BOOLEAN:
                    // A lone boolean argument gets a fixed size of 20 characters.
                    return 20;
                default:
                    // Other single arguments take the display size LSJdbcHelper gives for the
                    // argument's type and declared size.
                    return LSJdbcHelper.wrapperTypeColumnDisplaySize(argumentTypes[0],argumentSizes[0]);
            }
        else		
            switch (argumentTypes[0]) {
                case ScalarTypeId.TIMESTAMP:
                    // With a pattern, the result size is the declared size of the pattern string,
                    // which is the second argument.
                    return argumentSizes[1];
                default:
                    // Rounded numbers get the type's display size with -1 passed for the size, so
                    // the first argument's declared size is not used.
                    return LSJdbcHelper.wrapperTypeColumnDisplaySize(argumentTypes[0],-1);
            }
    }

    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Twelve signatures: nine one-argument forms and three two-argument forms, all returning a
     * string. getInstance ignores the collation and query context.
     */
    public static FunctionEntry getFunctionEntry() { 
        return new FunctionEntry() {
            private final Signature[] signatures = new Signature[] {
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.INTEGER}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DOUBLE}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DECIMAL}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.BOOLEAN}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.TIMESTAMP}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.TIME}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DATE}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {WrapperTypes.NULL}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.INTEGER}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.INTEGER}),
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
                return new FunctionToString(conversionType, arguments);
            }
        };
    }
}

/*
 * Implements the SQL monthName function: compute evaluates the single argument and, unless
 * computeArguments reports a null, formats its date as the full US English month name in upper
 * case into the StringHolder result. The result width is fixed at 20 whatever the argument,
 * through both the static computeOutputSize and the instance getOutputSize. The entry accepts DATE
 * or TIMESTAMP and returns STRING.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Class maintaining monthName function
 */
public class FunctionMonthName extends AbstractFunction {
    public static final String NAME = "monthName";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_MONTHNAME";

    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

    private FunctionMonthName(int conversionType, ExpressionNode[] arguments) throws LeSelectException {
        super(conversionType, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public short getFunctionId() {
        return FunctionRepository.MONTH_NAME;
    }

    /**
     * The pattern MMMM with Locale.US gives the full English name, and toUpperCase(Locale.US)
     * keeps the case mapping independent of the server locale, so a September date yields
     * SEPTEMBER. A new formatter is built on each call, so no SimpleDateFormat instance is shared
     * between calls.
     */
    @Override
    public void compute() throws LeSelectException {
        // When computeArguments returns true, no formatter is created and the result is left as it
        // is.
        if (computeArguments()) {
            // at least one argument is NULL
            return;
        }
        // get month name out of a date value
        DateFormat dateFormat = new SimpleDateFormat("MMMM", Locale.US);
        ((StringHolder) result).value = dateFormat.format(argumentHolders[0].dateValue()).toUpperCase(Locale.US);
    }

    /**
     * Compute size (precision) of result string
     * <p/>
     * month names are 20 characters
     *
     * @param argumentTypes the WRAPPER types of arguments
     * @param argumentSizes the sizes of arguments
     * @param argumentScales the scales of arguments
     * @return the size (precision) of function
     */
    public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        // The width ignores all inputs; the longest US month name, SEPTEMBER, has 9 characters, so
        // every result fits in 20.
        return 20;
    }

    @Override
    public int getOutputSize() {
        // Delegates to the static form, so the width computed from types alone and the width
        // reported by an instance are the same value.
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Return entry for monthName function
     *
     * @return the function entry
     */
    public static FunctionEntry getFunctionEntry() {
        // Both signatures return STRING, one for a DATE argument and one for a TIMESTAMP argument.
        return new FunctionEntry() {
            /**
             * Signatures
             */
            private final Signature signatures[] = {new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]{ScalarTypeId.DATE}),
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]{ScalarTypeId.TIMESTAMP}),};

            @Override
            public String getName() {
                return NAME;
            }

            @Override
            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }

            @Override
            public String getCategory(Locale locale) {
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
            }

            @Override
            public Signature[] getSignatures() {
                return signatures;
            }

            @Override
            public ExpressionNode getInstance(final int conversionType, Collation collation, final ExpressionNode[] arguments, final QueryContext queryContext)
                    throws LeSelectException {
                return new FunctionMonthName(conversionType, arguments);
            }
        };
    }
}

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
 * Class maintaining monthNameL function
 */
public class FunctionMonthNameL extends AbstractLocaleSensitiveFunction {

    /**
     * Built once per instance from the collation locale and reused on every row, so one instance
     * must not format from several threads at once, SimpleDateFormat not being thread-safe.
     */
    private DateFormat dateFormat;

    /**
     * Constant for name of monthNameL function
     */
    public static final String NAME = "monthNameL";


    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_MONTHNAMEL";

    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

    /**
     * The locale comes from the collation passed to getInstance and fixes both the month name
     * language and the upper-casing rules.
     */
    private FunctionMonthNameL(int conversionType, Locale locale, ExpressionNode[] arguments) throws LeSelectException {
        super(conversionType, locale, arguments);
        // the format is embedded in the function
        this.dateFormat = new SimpleDateFormat("MMMM", locale);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public short getFunctionId() {
        return FunctionRepository.MONTH_NAME_L;
    }

    @Override
    public void compute() throws LeSelectException {
        // A NULL argument, the unused second one included, leaves the result NULL.
        if (computeArguments()) {
            // at least one argument is NULL
            return;
        }
        // get month name out of a date value
        ((StringHolder) result).value = dateFormat.format(argumentHolders[0].dateValue()).toUpperCase(locale);
    }

    /**
     * Compute size (precision) of result string
     *
     * month names are 20 characters
     *
     * @param argumentTypes the WRAPPER types of arguments
     * @param argumentSizes the sizes of arguments
     * @param argumentScales the scales of arguments
     * @return the size (precision) of function
     */
    public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        // Fixed at 20 for every locale; a locale whose month name is longer than 20 characters
        // will overflow this declared size.
        return 20;
    }

    @Override
    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Return entry for monthNameL function
     *
     * @return the function entry
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            // The second argument, type 4, appears in each signature but compute never reads it;
            // only the collation locale selects the language.
            private final Signature[] signatures = {new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]{ScalarTypeId.DATE, ScalarTypeId.STRING}),
                                                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]{ScalarTypeId.TIMESTAMP, ScalarTypeId.STRING})};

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
                // The collation must be non-null here, since its locale is read unconditionally.
                return new FunctionMonthNameL(conversionType, collation.getLocale(), arguments);
            }
        };
    }

}

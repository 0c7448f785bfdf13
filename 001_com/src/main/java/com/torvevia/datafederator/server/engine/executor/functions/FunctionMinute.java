/*
 * Implements the SQL minute function: compute evaluates the single argument and, unless
 * computeArguments reports a null, reads the minute field of its time value through a Calendar and
 * stores it in the IntHolder result. getFunctionEntry builds the lookup entry: the name, the
 * localized description and category, signatures for TIME and TIMESTAMP that both return INTEGER,
 * and a factory that creates an instance from the conversion type and argument nodes while
 * ignoring the collation and query context.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Calendar;
import java.util.Locale;

/**
 * Class maintaining minute function
 */
public class FunctionMinute extends AbstractFunction {
    /**
     * The same constant is returned by the instance and by its entry, so a lookup by name and the
     * built node report one name.
     */
    public static final String NAME = "minute";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_MINUTE";

    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

    private FunctionMinute(int conversionType, ExpressionNode[] arguments) throws LeSelectException {
        super(conversionType, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public short getFunctionId() {
        return FunctionRepository.MINUTE;
    }

    @Override
    public void compute() throws LeSelectException {
        // computeArguments evaluates the argument nodes first; when it returns true, the method
        // leaves the result as it is and skips the Calendar work.
        if (computeArguments()) {
            // at least one argument is NULL
            return;
        }

        // get minute portion out of a date/time value
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the minute is read in that zone;
        // MINUTE ranges from 0 to 59, e.g. a time of 14:37:05 stores 37.
        cal.setTime(argumentHolders[0].timeValue());
        ((IntHolder) result).value = cal.get(Calendar.MINUTE);
    }

    /**
     * Return entry for minute function
     *
     * @return the function entry
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            /**
             * Signatures
             */
            private final Signature signatures[] = {new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]{ScalarTypeId.TIME}),
                    new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]{ScalarTypeId.TIMESTAMP}),};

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
                return new FunctionMinute(conversionType, arguments);
            }
        };
    }
}

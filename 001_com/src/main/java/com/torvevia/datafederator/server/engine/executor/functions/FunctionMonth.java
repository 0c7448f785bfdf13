/*
 * Implements the SQL month function: compute evaluates the single argument and, unless
 * computeArguments reports a null, loads its date into a Calendar and stores the month number,
 * from 1 to 12, in the IntHolder result. The entry accepts DATE or TIMESTAMP and returns INTEGER.
 * Its factory builds an instance from the conversion type and argument nodes, ignoring the
 * collation and query context.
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
 * Class maintaining month function
 */
public class FunctionMonth extends AbstractFunction {
    public static final String NAME = "month";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_MONTH";

    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

    private FunctionMonth(int conversionType, ExpressionNode[] arguments) throws LeSelectException {
        super(conversionType, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public short getFunctionId() {
        return FunctionRepository.MONTH;
    }

    @Override
    public void compute() throws LeSelectException {
        // When computeArguments returns true, the Calendar is never touched and the result is left
        // as it is.
        if (computeArguments()) {
            // at least one argument is NULL
            return;
        }

        // get month portion out of a date value
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the month is taken in that zone; a
        // date in March reads as 2 from Calendar.MONTH and is stored as 3.
        cal.setTime(argumentHolders[0].dateValue());
        // month is starting from 0 so must increment result
        ((IntHolder) result).value = cal.get(Calendar.MONTH) + 1;
    }

    /**
     * Return entry for month function
     *
     * @return the function entry
     */
    public static FunctionEntry getFunctionEntry() {
        // Both the DATE and the TIMESTAMP signature are served by the same compute, which reads
        // the argument through dateValue.
        return new FunctionEntry() {
            /**
             * Signatures
             */
            private final Signature signatures[] = {new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]{ScalarTypeId.DATE}),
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
                return new FunctionMonth(conversionType, arguments);
            }
        };
    }
}

/*
 * Implements the SQL function hour, which returns the hour of day of a time value. The entry
 * declares an integer result for either a time or a timestamp argument. compute reads the first
 * argument through timeValue, sets it on a Calendar and stores HOUR_OF_DAY into an IntHolder.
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
 * Function hour(time)
 */
public class FunctionHour extends AbstractFunction {

    /** Function name */
    public static final String NAME = "hour";

    /** Function description key */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_" + NAME.toUpperCase();

    /** Function category */
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

    /**
     * Constructor
     */
    private FunctionHour(int outputType, ExpressionNode[] args) throws LeSelectException {
        super(outputType, args);
    }

    /**
     * Gets the function name.
     */
    public String getName() {
        return NAME;
    }

    /**
     * Gets the function ID.
     */
    public short getFunctionId() {
        return FunctionRepository.HOUR;
    }

    /**
     * Computes the function value.
     */
    public void compute() throws LeSelectException {
        // Arguments are evaluated first; when computeArguments reports true, no hour is computed
        // and the result holder is not written.
        if (computeArguments()) {
            return;
        }
        // Calendar.getInstance uses the default time zone, so the result is the wall-clock hour of
        // the value in that zone.
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY counts from 0 to 23, so a value of 14:30:00 yields 14 and a value just after
        // midnight yields 0; HOUR would give the 12-hour form instead.
        cal.setTime(argumentHolders[0].timeValue());
        ((IntHolder) result).value = cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Function entry.
     */
    public static FunctionEntry getFunctionEntry() {
        // A new anonymous entry is built on each call. Its getInstance drops the collation and
        // query context and passes only the output type and argument nodes.
        return new FunctionEntry() {
            // type codes: 1 integer, 7 time, 6 timestamp
            private final Signature[] signatures = new Signature[] {
                    new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.TIME}),
                    new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.TIMESTAMP})};

            public String getName() {
                return FunctionHour.NAME;
            }

            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(FunctionHour.DESCRIPTION_KEY, locale);
            }

            public String getCategory(Locale locale) {
                return FunctionDescriptionHelper.getDescription(FunctionHour.CATEGORY.getFunctionCategoryKey(), locale);
            }

            public Signature[] getSignatures() {
                return signatures;
            }

            public ExpressionNode getInstance(int outputType, Collation outputCollation, ExpressionNode[] args, QueryContext context)
                    throws LeSelectException {
                return new FunctionHour(outputType, args);
            }
        };
    }
}

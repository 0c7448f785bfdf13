/*
 * Returns the smallest of its arguments for boolean, integer, double, decimal, string, timestamp,
 * time and date values, with strings ordered by the collation handed to each instance. compute
 * evaluates the arguments and switches on the result type. It seeds the result from the first
 * argument and folds each later argument into it, so it handles any argument count, although every
 * registered signature has two. computeOutputSize and computeOutputScale derive the declared size
 * and scale from the first two arguments' metadata, largely through LSJdbcHelper. getFunctionEntry
 * lists eight same-type signatures and passes the collation into each instance.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * LeSelect
 *
 * Implementation of the min function
 */

public class FunctionMin extends AbstractCollationSensitiveFunction {
    public static final String NAME             = "min";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_MIN";
    private static final FunctionRepository.FunctionCategories CATEGORY 
        = FunctionRepository.FunctionCategories.NUMERIC;

    private FunctionMin(int resultType, Collation collation, 
                        ExpressionNode[] args)
    throws LeSelectException 
    {
        super(resultType, collation, args);
    }

    public String getName() {
        return NAME;
    }

    public short getFunctionId() {
        return FunctionRepository.MIN;
    }

    /**
     * Ties keep the earliest argument in the string, timestamp, time and date branches, because
     * each replaces the result only on a strictly smaller value.
     */
    public void compute() throws LeSelectException {
        if (computeArguments()) return;

        int i;
        // resultType chooses both the holder subclass that result is cast to and the comparison
        // used. A type not handled below raises LeSelectInternalException with the type number in
        // its message.
        switch (resultType) {
        case ScalarTypeId.BOOLEAN:
            // the minimum of booleans is their conjunction
            ((BooleanHolder) result).setFrom(argumentHolders[0]);
            // Example: (true, false) gives false. Once a false is folded in, the conjunction stays
            // false, which matches false ordering before true.
            for (i = 1; i < argumentHolders.length; i++) {
                ((BooleanHolder) result).value = ((BooleanHolder) result).value
                                                 && argumentHolders[i]
                                                    .booleanValue();
            }
            break;
        case ScalarTypeId.INTEGER:
            ((IntHolder) result).value = argumentHolders[0].intValue();
            // Integers compare with Math.min. Example: (7, -3) gives -3.
            for (i = 1; i < argumentHolders.length; i++) {
                ((IntHolder) result).value = Math.min(
                        ( (IntHolder)result).value,
                        argumentHolders[i].intValue());
            }
            break;
        case ScalarTypeId.DOUBLE:
            ((DoubleHolder) result).value = argumentHolders[0].doubleValue();
            // Math.min returns NaN when either value is NaN and treats -0.0 as smaller than 0.0,
            // so (0.0, -0.0) gives -0.0.
            for (i = 1; i < argumentHolders.length; i++) {
                ((DoubleHolder) result).value = Math.min(
                        ((DoubleHolder)result).value,
                        argumentHolders[i].doubleValue());
            }
            break;
        case ScalarTypeId.DECIMAL:
            // The minimum is accumulated in a local variable and written to the holder once.
            // BigDecimal.min compares numerically and returns the receiver on equality, so (1.0,
            // 1.00) keeps the first argument's scale.
            BigDecimal bd = argumentHolders[0].decimalValue();
            for (i = 1; i < argumentHolders.length; i++) {
                bd = bd.min(argumentHolders[i].decimalValue());
            }

            ((DecimalHolder) result).value = bd;
            break;
        case ScalarTypeId.STRING:
            ((StringHolder) result).value = argumentHolders[0].stringValue();
            for (i = 1; i < argumentHolders.length; i++) {
                // Order comes from the collation, not String.compareTo, so the winner depends on
                // the collation's rules; strings it reports as equal leave the earlier one in
                // place.
                if (collation.compare(argumentHolders[i]
                        .stringValue(), ((StringHolder) result).value) < 0) 
                            ((StringHolder) result).value 
                                             = argumentHolders[i].stringValue();
            }
            break;
        case ScalarTypeId.TIMESTAMP:
            ((TimestampHolder) result).setFrom(argumentHolders[0]);
            for (i = 1; i < argumentHolders.length; i++) {
                // The comparison uses the strict before test, and the result holder is set from
                // the winning argument's holder rather than from the extracted value.
                if (argumentHolders[i].timestampValue().before(
                        ((TimestampHolder) result).timestampValue())) {
                    ((TimestampHolder) result).setFrom(argumentHolders[i]);
                }
            }
            break;
        case ScalarTypeId.TIME:
            ((TimeHolder) result).setFrom(argumentHolders[0]);
            for (i = 1; i < argumentHolders.length; i++) {
                // Times follow the same strict before rule as timestamps: an equal later time does
                // not replace the earlier argument.
                if (argumentHolders[i].timeValue().before(
                        ((TimeHolder) result).timeValue())) {
                    ((TimeHolder) result).setFrom(argumentHolders[i]);
                }
            }
            break;
        case ScalarTypeId.DATE:
            ((DateHolder) result).setFrom(argumentHolders[0]);
            for (i = 1; i < argumentHolders.length; i++) {
                // Dates follow the same strict before rule, so only a strictly earlier date
                // replaces the result.
                if (argumentHolders[i].dateValue().before(
                        ((DateHolder) result).dateValue())) {
                    ((DateHolder) result).setFrom(argumentHolders[i]);
                }
            }
            break;
        default:
            throw new LeSelectInternalException(
                        "Internal error: " + resultType);
        }
    }

    /**
     * Only the first two entries of each array are read, which matches the two-argument
     * signatures, and the first argument's type drives the choice.
     */
    public static int computeOutputSize(int[] argumentTypes, 
            int[] argumentSizes, int[] argumentScales) 
    {
        switch (argumentTypes[0]) {
            case ScalarTypeId.STRING:
                // Either input may be the minimum, so the string size is the larger of the two.
                // For example, sizes 10 and 25 give 25.
                return argumentSizes[0] < argumentSizes[1] ? argumentSizes[1] :
                                                             argumentSizes[0];
            case ScalarTypeId.DECIMAL: {
                // Decimal precision is delegated to LSJdbcHelper, which receives both arguments'
                // precision and scale.
                return LSJdbcHelper.computeBiggestDecimalPrecision(
                        argumentSizes[0], argumentScales[0],
                                argumentSizes[1], argumentScales[1]);
            }
            default:
                // All other types take the helper's column size for the first argument's type.
                return LSJdbcHelper
                            .wrapperTypeColumnSize(argumentTypes[0], -1);
        }
    }

    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, 
                                                    argumentScales);
    }

    public static int computeOutputScale(int[] argumentTypes, 
            int[] argumentSizes, int[] argumentScales) 
    {
        // Scale mirrors the size logic: decimals pass both arguments' precision and scale to the
        // helper, and other types use the helper's scale for the first argument's type.
        if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
            return LSJdbcHelper.computeBiggestDecimalScale(
                    argumentSizes[0], argumentScales[0],
                    argumentSizes[1], argumentScales[1]);
        } else {
            return LSJdbcHelper.wrapperTypeScale(argumentTypes[0], -1);
        }
    }

    public int getOutputScale() {
        return computeOutputScale(argumentTypes, argumentSizes, 
                argumentScales);
    }

    /**
     * There are eight signatures, each with two arguments of one type and a result of that same
     * type; no mixed-type pairing is listed.
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.INTEGER, NAME,
                        new int[] { ScalarTypeId.INTEGER,
                            ScalarTypeId.INTEGER }),
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME,
                        new int[] { ScalarTypeId.DOUBLE,
                            ScalarTypeId.DOUBLE }),
                new SignatureImpl(ScalarTypeId.DECIMAL, NAME,
                        new int[] { ScalarTypeId.DECIMAL,
                            ScalarTypeId.DECIMAL }),
                new SignatureImpl(ScalarTypeId.STRING, NAME,
                        new int[] { ScalarTypeId.STRING,
                            ScalarTypeId.STRING }),
                new SignatureImpl(ScalarTypeId.TIMESTAMP, NAME,
                        new int[] { ScalarTypeId.TIMESTAMP,
                            ScalarTypeId.TIMESTAMP }),
                new SignatureImpl(ScalarTypeId.TIME, NAME,
                        new int[] { ScalarTypeId.TIME,
                                    ScalarTypeId.TIME }),
                new SignatureImpl(ScalarTypeId.DATE, NAME,
                        new int[] { ScalarTypeId.DATE,
                                    ScalarTypeId.DATE }),
                new SignatureImpl(ScalarTypeId.BOOLEAN, NAME,
                        new int[] { ScalarTypeId.BOOLEAN, 
                                    ScalarTypeId.BOOLEAN}),
            };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(
                        DESCRIPTION_KEY, locale);
            }

            public String getCategory(Locale locale) {
                return FunctionDescriptionHelper.getDescription(
                        CATEGORY.getFunctionCategoryKey(), locale);
            }

            public Signature[] getSignatures() {
                return signatures;
            }

            public ExpressionNode getInstance(int conversionType,
                    Collation collation, ExpressionNode[] arguments, 
                    QueryContext queryContext) 
            throws LeSelectException 
            {
                // Unlike the other functions here, the collation is passed to the instance, where
                // the STRING branch of compute uses it to order values.
                return new FunctionMin(conversionType, collation, arguments);
            }
        };
    }

}

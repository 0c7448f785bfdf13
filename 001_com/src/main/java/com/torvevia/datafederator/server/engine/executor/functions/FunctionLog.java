/*
 * Computes the natural logarithm of a numeric argument. compute evaluates the argument as a
 * double, returns null for zero or negative input, and otherwise stores Math.log of it.
 * getFunctionEntry registers one (DOUBLE) signature returning DOUBLE and builds instances through
 * the private constructor.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * LeSelect
 *
 * Implementation of the log function
 */
public class FunctionLog extends AbstractFunction {
    public static final String NAME             = "log";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_LOG";
    private static final FunctionRepository.FunctionCategories CATEGORY 
        = FunctionRepository.FunctionCategories.NUMERIC;

    private FunctionLog(int resultType, ExpressionNode[] args)
    throws LeSelectException {
        super(resultType, args);
    }

    public String getName() {
        return NAME;
    }

    public short getFunctionId() {
        return FunctionRepository.LOG;
    }

    /**
     * Examples: 1 gives 0, Math.E gives 1, and 0 or -5 give null.
     */
    public void compute() throws LeSelectException {
        if (computeArguments()) return;

        double val = argumentHolders[0].doubleValue();

        // Zero and negatives become null instead of the negative infinity or NaN that Math.log
        // would return. A NaN input fails this test and comes out as NaN, and positive infinity
        // gives positive infinity.
        if (val <=0) {
            result.isNull = true;
        } else {
            ((DoubleHolder)result).value = Math.log(val);
        }
    }

    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME,
                        new int[] { ScalarTypeId.DOUBLE }),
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

            // The collation and query context are not used by this numeric function.
            public ExpressionNode getInstance(int conversionType,
                    Collation collation, ExpressionNode[] arguments, 
                    QueryContext queryContext) throws LeSelectException {
                return new FunctionLog(conversionType, arguments);
            }
        };
    }

}

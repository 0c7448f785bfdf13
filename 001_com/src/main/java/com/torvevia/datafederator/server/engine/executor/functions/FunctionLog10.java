/*
 * Computes the base-10 logarithm of a numeric argument by dividing its natural logarithm by the
 * natural logarithm of 10. compute reads the argument as a double, yields null for non-positive
 * input, and otherwise stores the quotient. getFunctionEntry registers one (DOUBLE) signature
 * returning DOUBLE.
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
 * Implementation of the log10 function
 */
public class FunctionLog10 extends AbstractFunction {
    public static final String NAME             = "log10";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_LOG10";
    private static final FunctionRepository.FunctionCategories CATEGORY 
                                   = FunctionRepository.FunctionCategories.NUMERIC;

    /**
     * The natural log of 10 is computed once when the class loads and shared by all instances, so
     * compute performs only one logarithm per call.
     */
    private static final double LOG10 = Math.log(10);

    private FunctionLog10(int resultType, ExpressionNode[] args)
    throws LeSelectException {
        super(resultType, args);
    }

    public String getName() {
        return NAME;
    }

    public short getFunctionId() {
        return FunctionRepository.LOG10;
    }

    /**
     * Example: 100 gives about 4.6052 / 2.3026 = 2. Because the result comes from a division, an
     * exact power of ten can be off in the last bit; for example, 1000 can give slightly less than
     * 3.
     */
    public void compute() throws LeSelectException {
        if (computeArguments()) return;

        double val = argumentHolders[0].doubleValue();

        // Non-positive input becomes null rather than negative infinity or NaN. NaN input passes
        // the test and yields NaN.
        if (val <=0) {
            result.isNull = true;
        } else {
            ((DoubleHolder)result).value = Math.log(val) / LOG10;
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

            // The collation and query context are ignored here.
            public ExpressionNode getInstance(int conversionType,
                    Collation collation, ExpressionNode[] arguments, 
                    QueryContext queryContext) throws LeSelectException {
                return new FunctionLog10(conversionType, arguments);
            }
        };
    }

}

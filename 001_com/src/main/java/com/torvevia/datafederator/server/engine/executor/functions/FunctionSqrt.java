/*
 * Implements SQRT on one DOUBLE argument. Negative input gives SQL NULL; other input gives
 * Math.sqrt of the value. The FunctionEntry registers that one DOUBLE-to-DOUBLE signature and
 * builds the node.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionSqrt extends AbstractFunction {
    public static final String NAME = "sqrt"; //$NON-NLS-1$
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_SQRT"; //$NON-NLS-1$
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

    private FunctionSqrt(int resultType, ExpressionNode[] arguments)
            throws LeSelectException
    {
        super(resultType, arguments);
    }

    public String getName() {
        return NAME;
    }

    public short getFunctionId() {
        return FunctionRepository.SQRT;
    }

    public void compute() throws LeSelectException {
        // When computeArguments returns true, compute returns before the result holder is touched.
        if (computeArguments())
            return;

        double value = argumentHolders[0].doubleValue();
        // Only strictly negative values become NULL. -0.0 is not less than 0.0, so it reaches
        // Math.sqrt and gives -0.0. NaN fails the test too and gives NaN.
        if (value < 0.0) {
            result.isNull = true;
        }
        else {
            ((DoubleHolder) result).value = Math.sqrt(value);
        }
    }

    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            // There is a single signature, DOUBLE in and DOUBLE out.
            private final Signature[] signatures = { new SignatureImpl(
                        ScalarTypeId.DOUBLE, NAME,
                        new int[] { ScalarTypeId.DOUBLE })
                    };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY,
                    locale);
            }

            public String getCategory(Locale locale) {
                return FunctionDescriptionHelper.getDescription(CATEGORY
                    .getFunctionCategoryKey(), locale);
            }

            public Signature[] getSignatures() {
                return signatures;
            }

            public ExpressionNode getInstance(int resultType,
                    Collation collation, ExpressionNode[] arguments,
                    QueryContext context) throws LeSelectException {
                // The collation and query context are not used.
                return new FunctionSqrt(resultType, arguments);
            }
        };
    }
}

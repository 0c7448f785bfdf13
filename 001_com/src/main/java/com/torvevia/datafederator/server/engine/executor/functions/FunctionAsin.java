package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
* FunctionAsin returns the arc sinus of a value.
*
*/
public class FunctionAsin extends AbstractFunction {

    /**
    * Name of the function.
    */
    public static final String NAME = "asin";

    /**
     * Description of the function key
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_ASIN";

    /**
     * Category of the function
     */
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

    /**
     * Function expression
     *
     * @param resultType     result type
     * @param args           Arguments
     * @throws LeSelectException data error
     */
    private FunctionAsin(int resultType, ExpressionNode[] args)
        throws LeSelectException {
        // One double argument and a double result, per the signature.
        super(resultType, args);
    }

    /**
     * @see AbstractFunction#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * get the function id
     * @return the function id
     */
    @Override
    public short getFunctionId() {
        return FunctionRepository.ASIN;
    }

    /**
     * @see ExpressionNode#compute()
     */
    @Override
    public void compute()
        throws LeSelectException {
        // Null arguments short-circuit before the domain check below.
        if (computeArguments()) {
            return;
        }
        double argumentValue = argumentHolders[0].doubleValue();
        // asin is defined only on [-1, 1]; values outside give a null row, not NaN.
        if ((argumentValue > 1) || (argumentValue < -1)) {
            // The value field keeps the previous row's number; callers must check isNull first.
            result.isNull = true;
        } else {
            ((DoubleHolder) result).value = Math.asin(argumentValue);
        }
    }

    /**
     * Get the dynamic function entry for such a function
     * @return the dynamic function entry for such a function
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {

            // Double only; the cast to DoubleHolder in compute relies on this single signature.
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.DOUBLE}),
            };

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
            public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext)
                throws LeSelectException {
                // Out-of-range input never raises an error; compute yields null instead.
                return new FunctionAsin(conversionType, arguments);
            }
        };
    }
}

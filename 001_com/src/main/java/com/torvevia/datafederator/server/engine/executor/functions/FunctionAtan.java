package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
* FunctionAtan returns the arc tangent of a value.
*
*/
public class FunctionAtan extends AbstractFunction {

    /**
    * Name of the function.
    */
    public static final String NAME = "atan";

    /**
     * Description of the function key
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_ATAN";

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
    private FunctionAtan(int resultType, ExpressionNode[] args)
        throws LeSelectException {
        // One double argument and a double result.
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
        // The ids run in sequence with the other trigonometric functions: 301 to 304.
        return FunctionRepository.ATAN;
    }

    /**
     * @see ExpressionNode#compute()
     */
    @Override
    public void compute()
        throws LeSelectException {
        // atan has no domain limit, so null input is the only null output.
        if (computeArguments()) {
            return;
        }
        ((DoubleHolder) result).value = Math.atan(argumentHolders[0].doubleValue());
    }

    /**
     * Get the dynamic function entry for such a function
     * @return the dynamic function entry for such a function
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {

            // Double only; every real input gives a value in (-pi/2, pi/2).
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
                // Unlike acos and asin, no input value is turned into null here.
                return new FunctionAtan(conversionType, arguments);
            }
        };
    }
}

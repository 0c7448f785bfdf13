package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
* FunctionAtan2 returns the arc tangent of the two variables x and y. It is similar to calculating
* the arc tangent of y/x, except that the signs of both arguments are used to determine the quadrant of the result.
*
*/
public class FunctionAtan2 extends AbstractFunction {

    /**
    * Name of the function.
    */
    public static final String NAME = "atan2";

    /**
     * Description of the function key
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_ATAN2";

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
    private FunctionAtan2(int resultType, ExpressionNode[] args)
        throws LeSelectException {
        // Two double arguments; the first is x and the second is y.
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
        return FunctionRepository.ATAN2;
    }

    /**
     * @see ExpressionNode#compute()
     */
    @Override
    public void compute()
        throws LeSelectException {
        // Either argument being null makes the result null.
        if (computeArguments()) {
            return;
        }
        // The argument order is (x, y), but Math.atan2 takes (y, x); swapping either breaks the
        // quadrant.
        double x = argumentHolders[0].doubleValue();
        double y = argumentHolders[1].doubleValue();
        // At the origin the angle is undefined, so the result is null rather than the 0 Math.atan2
        // would return.
        if ((x == 0) && (y == 0)) {
            result.isNull = true;
        } else {
            ((DoubleHolder) result).value = Math.atan2(y, x);
        }
    }

    /**
     * Get the dynamic function entry for such a function
     * @return the dynamic function entry for such a function
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {

            // Both arguments and the result are double.
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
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
                // The result type from the signature is always double, which the DoubleHolder cast
                // needs.
                return new FunctionAtan2(conversionType, arguments);
            }
        };
    }
}

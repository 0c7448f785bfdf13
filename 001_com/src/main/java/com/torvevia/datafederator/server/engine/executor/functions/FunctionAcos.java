package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
* FunctionAcos: arc cosinus of a value.
*
*/
public class FunctionAcos extends AbstractFunction {

    /**
    * Name of the function.
    */
    public static final String NAME = "acos";

    /**
     * Description of the function key
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_ACOS";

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
    private FunctionAcos(int resultType, ExpressionNode[] args)
        throws LeSelectException {
        // The argument and the result are always double, per the only signature.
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
        return FunctionRepository.ACOS;
    }

    /**
     * @see ExpressionNode#compute()
     */
    @Override
    public void compute()
        throws LeSelectException {
        // A null argument gives a null result before any range check.
        if (computeArguments()) {
            return;
        }
        double argumentValue = argumentHolders[0].doubleValue();
        // Outside [-1, 1] acos is undefined; the result is null instead of the NaN Math.acos would
        // give.
        if ((argumentValue > 1) || (argumentValue < -1)) {
            // The earlier value field is left as it was; only the null flag marks the row.
            result.isNull = true;
        } else {
            ((DoubleHolder) result).value = Math.acos(argumentValue);
        }
    }

    /**
     * Get the dynamic function entry for such a function
     * @return the dynamic function entry for such a function
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {

            // Only double is accepted; other numeric inputs must be converted to double before
            // reaching here.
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
                // Range errors never throw; they turn into null rows in compute.
                return new FunctionAcos(conversionType, arguments);
            }
        };
    }
}

/*
 * Implements the SQL mod function on two integers: compute evaluates both arguments, returns early
 * when computeArguments reports a null, turns a zero divisor into a null result, and otherwise
 * stores the Java int remainder in the IntHolder result. The entry exposes one INTEGER, INTEGER
 * signature and builds instances from the conversion type and argument nodes.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Class maintaining mod function
 */
public class FunctionMod extends AbstractFunction {
    public static final String NAME = "mod";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_MOD";

    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

    private FunctionMod(int conversionType, ExpressionNode[] arguments) throws LeSelectException {
        super(conversionType, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public short getFunctionId() {
        return FunctionRepository.MOD;
    }

    @Override
    public void compute() throws LeSelectException {
        if (computeArguments()) {
            // at least one argument is NULL
            return;
        }

        // get arguments values
        int x = argumentHolders[0].intValue();
        // Java's % takes the sign of the dividend: mod(-7, 3) gives -1 and mod(7, -3) gives 1.
        // mod(Integer.MIN_VALUE, -1) gives 0 without overflow.
        int y = argumentHolders[1].intValue();

        // A zero divisor is checked before the remainder, because int % 0 throws
        // ArithmeticException; here it yields a null result instead.
        if (y == 0) {
            result.isNull = true;
            return;
        }

        // compute Mod
        ((IntHolder) result).value = x % y;
    }

    /**
     * Return entry for mod function
     *
     * @return the function entry
     */
    public static FunctionEntry getFunctionEntry() {
        // Only an INTEGER, INTEGER signature is offered, which is why both values are read with
        // intValue.
        return new FunctionEntry() {
            /**
             * Signatures
             */
            private final Signature signatures[] = {new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]{ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),};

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
                return new FunctionMod(conversionType, arguments);
            }
        };
    }
}

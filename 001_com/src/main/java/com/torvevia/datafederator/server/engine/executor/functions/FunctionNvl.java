/*
 * Implements the SQL nvl function: compute evaluates the first argument and copies it into the
 * result, and only when it is null evaluates the second argument and copies that instead. Result
 * precision and scale come from the first argument's type. For decimals, the larger precision and
 * scale of the two arguments are computed through LSJdbcHelper. For strings, the larger size is
 * used. For other types, the type's standard size and scale are used. The entry lists one
 * signature per type, each taking two arguments of that type and returning the same type, from
 * INTEGER through BINARY and NULL.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Class maintaining nvl function
 */
public class FunctionNvl extends AbstractFunction {
    /**
     * The same constant is returned by the instance and by its entry.
     */
    public static final String NAME = "nvl";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_NVL";

    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.SYSTEM;

    private FunctionNvl(int conversionType, ExpressionNode[] arguments) throws LeSelectException {
        super(conversionType, arguments);
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public short getFunctionId() {
        return FunctionRepository.NVL;
    }

    @Override
    public void compute() throws LeSelectException {
        // computeArguments is not used here, because a null first argument is the case this
        // function handles, not a reason to return early.
        arguments[0].compute(); // compute first argument
        if (argumentHolders[0].isNull) {
            // compute second argument if first argument is null
            arguments[1].compute();
            // The second argument is evaluated only on this branch, so its cost is skipped
            // whenever the first value is present. The result is copied from the second holder
            // whatever it holds.
            result.setFrom(argumentHolders[1]);
        } else {
            result.setFrom(argumentHolders[0]);
        }
    }

    /**
     * Compute size (precision) of result. if type is decimal,the biggest precision is taken
     *
     * @param argumentTypes the WRAPPER types of arguments
     * @param argumentSizes the sizes of arguments
     * @param argumentScales the scales of arguments
     * @return the size (precision) of function
     */
    public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        // Only the first argument's type is examined, which works because every signature gives
        // both arguments the same type.
        switch (argumentTypes[0]) {
            case ScalarTypeId.DECIMAL: {
                // The helper receives both precisions and scales, so the result can hold either
                // decimal argument.
                return LSJdbcHelper.computeBiggestDecimalPrecision(argumentSizes[0], argumentScales[0], argumentSizes[1], argumentScales[1]);
            }
            case ScalarTypeId.STRING: {
                // The larger declared size wins so that either string fits; e.g. sizes 10 and 25
                // give 25, and equal sizes give that size.
                return (argumentSizes[0] < argumentSizes[1] ? argumentSizes[1] : argumentSizes[0]);
            }
            default: {
                // Other types take the helper's column size for the type, with -1 passed as the
                // second argument.
                return LSJdbcHelper.wrapperTypeColumnSize(argumentTypes[0], -1);
            }
        }
    }

    @Override
    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Compute scale of result. If type is decimal, the biggest scale is taken
     *
     * @param argumentTypes the WRAPPER types of arguments
     * @param argumentSizes the sizes of arguments
     * @param argumentScales the scales of arguments
     * @return the scale of function
     */
    public static int computeOutputScale(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        // As with the size, only the first argument's type chooses the branch; for decimals the
        // helper receives both arguments' precision and scale.
        if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
            return LSJdbcHelper.computeBiggestDecimalScale(argumentSizes[0], argumentScales[0], argumentSizes[1], argumentScales[1]);
        } else {
            // Non-decimal types take the helper's scale for the type, with -1 passed as the second
            // argument.
            return LSJdbcHelper.wrapperTypeScale(argumentTypes[0], -1);
        }
    }

    @Override
    public int getOutputScale() {
        return computeOutputScale(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Return entry for nvl function
     *
     * @return the function entry
     */
    public static FunctionEntry getFunctionEntry() {
        // Each signature pairs two arguments of one type with a result of that same type; the
        // BINARY and NULL entries use WrapperTypes constants rather than ScalarTypeId.
        return new FunctionEntry() {
            /**
             * Signatures
             */
            private final Signature signatures[] = {new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]{ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
                                                    new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]{ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
                                                    new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[]{ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
                                                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]{ScalarTypeId.STRING, ScalarTypeId.STRING}),
                                                    new SignatureImpl(ScalarTypeId.TIMESTAMP, NAME, new int[]{ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
                                                    new SignatureImpl(ScalarTypeId.TIME, NAME, new int[]{ScalarTypeId.TIME, ScalarTypeId.TIME}),
                                                    new SignatureImpl(ScalarTypeId.DATE, NAME, new int[]{ScalarTypeId.DATE, ScalarTypeId.DATE}),
                                                    new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[]{ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
                                                    new SignatureImpl(WrapperTypes.BINARY, NAME, new int[]{WrapperTypes.BINARY, WrapperTypes.BINARY}),
                                                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[]{WrapperTypes.NULL, WrapperTypes.NULL}),};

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
                // The collation and query context are not needed, since nvl only copies values
                // between holders.
                return new FunctionNvl(conversionType, arguments);
            }
        };
    }
}

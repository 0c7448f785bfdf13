package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.math.BigDecimal;
import java.util.Locale;

/**
*
* FunctionAbsolute value.
*
*/
public class FunctionAbs extends AbstractFunction {

    /**
    * Name of the function.
    */
    public static final String NAME = "abs";

    /**
     * Description of the function key
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_ABS";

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
    private FunctionAbs(int resultType, ExpressionNode[] args)
        throws LeSelectException {
        // Only reached through getFunctionEntry, so the result type always matches a listed
        // signature.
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
        return FunctionRepository.ABS;
    }

    /**
     * @see ExpressionNode#compute()
     */
    @Override
    public void compute()
        throws LeSelectException {
        // The holder is taken before computing; it is the same object the argument fills during
        // computeArguments.
        ValueHolder argumentHolder = argumentHolders[0];
        if (computeArguments()) {
            return;
        }
        // The result type equals the argument type through the signatures, so each branch reads
        // the matching value.
        switch (resultType) {
        case ScalarTypeId.INTEGER: // integer
            ((IntHolder) result).value = Math.abs(argumentHolder.intValue());
            break;
        case ScalarTypeId.DOUBLE: // double
            ((DoubleHolder) result).value = Math.abs(argumentHolder.doubleValue());
            break;
        case ScalarTypeId.DECIMAL: // decimal
            BigDecimal bd = argumentHolder.decimalValue();
            ((DecimalHolder) result).value = bd.abs();
            break;
        default:
            // Unreachable for the listed signatures; it guards against a result type with no
            // matching branch.
            throw new LeSelectInternalException("Internal error: " + resultType);
        }
    }

    /**
     * @param argumentTypes types of arguments
     * @param argumentSizes sizes of arguments
     * @param argumentScales scales of arguments
     * @return size of the output of the function.
     */
    public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        // A decimal keeps its argument's precision, because the absolute value never needs more
        // digits.
        if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
            return argumentSizes[0];
        }
        // For int and double the size is the fixed default of that type.
        return LSJdbcHelper.wrapperTypeColumnSize(argumentTypes[0], -1);
    }

    /**
     * @see AbstractFunction#getOutputSize()
     */
    @Override
    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * @param argumentTypes types of arguments
     * @param argumentSizes sizes of arguments
     * @param argumentScales scales of arguments
     * @return scale of the output of the function.
     */
    public static int computeOutputScale(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        // A decimal keeps its argument's scale, so abs(-12.50) stays 12.50.
        if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
            return argumentScales[0];
        }
        return LSJdbcHelper.wrapperTypeScale(argumentTypes[0], -1);
    }

    /**
     * @see AbstractFunction#getOutputScale()
     */
    @Override
    public int getOutputScale() {
        return computeOutputScale(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Get the dynamic function entry for such a function
     * @return the dynamic function entry for such a function
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {

            // Each signature has the same type in and out, so the result type doubles as the
            // argument type in compute.
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.INTEGER}),
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.DOUBLE}),
                new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.DECIMAL}),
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
                // The conversion type becomes the result type that compute switches on.
                return new FunctionAbs(conversionType, arguments);
            }
        };
    }
}

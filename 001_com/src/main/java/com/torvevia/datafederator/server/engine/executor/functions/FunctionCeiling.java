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

import java.math.RoundingMode;
import java.util.Locale;

/**
 * Returns the smallest integer which is equal or larger than the input. For example : ceiling(42.7) =
 * 43.
 * 
 * <pre>
 * LeSelect syntax :
 * function : {fn ceiling( arg0 ) }
 * arguments : arg0 is integer, double or decimal. Result type is the same as the argument type.
 * </pre>
 * 
 * Related functions {@link FunctionFloor}.
 * 
 */
public class FunctionCeiling extends AbstractFunction
{
    /**
     * reference name for this function
     */
    public static final String NAME = "ceiling";

    // Key of the localized description of this function.
    private final static String DESCRIPTION_KEY = "DESCRIPTION_FN_CEILING";

    private final static FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

    /**
     * Factory method for this function.
     * 
     * @param resultType_
     *            the type of result required for the result
     * @param arguments_
     *            the argument expressions of the function : one single expression
     */
    private FunctionCeiling(int resultType_, ExpressionNode[] arguments_)
    throws LeSelectException
    {
        super(resultType_, arguments_);
    }

    /**
     * Gives the name of the LE_SELECT function associated with this expression node.
     * 
     * @return the name of the LE_SELECT function associated with this expression node
     */
    public String getName()
    {
        return NAME;
    }

    /**
     * provides a unique ordinal identifying the function (between 0 and 65535) as used inside
     * serialized expressions. To ensure forward compatibility with future versions, this ordinal
     * cannot be changed after it has been declared the first time, and ranges for future functions
     * are already reserved.
     * 
     * @return function id.
     */
    public short getFunctionId()
    {
        return FunctionRepository.CEILING;
    }

    /**
     * Computes the specific {@link java.lang.Math#ceil(double)} specified in the javadoc for this
     * function.
     * 
     * @throws LSTypeConversionException
     *             if some data type conversion was required and failed.
     */
    public void compute() throws LeSelectException
    {
        ValueHolder arg0 = argumentHolders[0];
        // When computeArguments returns true, the result is left as the argument handling set it,
        // and no ceiling is computed.
        if (computeArguments())
            return;

        // The branch is chosen by the argument type, and the result holder has the same type
        // because each signature maps a type to itself.
        switch (arg0.getType())
        {
            // An integer is already its own ceiling, so it is copied unchanged.
            case ScalarTypeId.INTEGER:
                ((IntHolder) result).value = arg0.intValue();
                break;
            case ScalarTypeId.DOUBLE:
                ((DoubleHolder) result).value = Math.ceil(arg0.doubleValue());
                break;
            // The decimal is rounded towards positive infinity to a whole number, keeping all of
            // its digits, so 42.7 becomes 43.
            case ScalarTypeId.DECIMAL:
                // The ceiling is computed directly on the decimal value.
                ((DecimalHolder) result).value = ((DecimalHolder) arg0).value.setScale(0, RoundingMode.CEILING);
                break;
            default:
                // This is only reached when the argument type is not 1, 3 or 10, which the
                // registered signatures do not allow.
                throw new LeSelectInternalException("Internal error: " + this.resultType);
        }

    }

    /**
     * Compute output size: the input size for DECIMAL, otherwise the default size of the type.
     * 
     * @return output size
     */
    public static int computeOutputSize(int[] argumentTypes_, int[] argumentSizes_, int[] argumentScales_)
    {
        if (argumentTypes_[0] == ScalarTypeId.DECIMAL)
        {
            // A decimal result keeps the declared size of its input. For example, DECIMAL(10,2)
            // gives a size of 10.
            return argumentSizes_[0];
        }
        return LSJdbcHelper.wrapperTypeColumnSize(argumentTypes_[0],-1);
    }

    /**
     * Computes the output size of the function.
     * 
     * @return output size
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getOutputSize()
     */
    public int getOutputSize()
    {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Computes the output scale of the function.
     * 
     * @return output scale
     * @see #computeOutputScale(int[], int[], int[])
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getOutputScale()
     */
    public int getOutputScale()
    {
        return computeOutputScale(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Computes the output scale of the function: it is taken from the argument for DECIMAL
     * output, otherwise it is the default scale of the type.
     * 
     * @param argumentTypes_
     *            array of the types of all the arguments of this function
     * @param argumentSizes_
     *            array of the output sizes of all the arguments of this function
     * @param argumentScales_
     *            array of the output scales of all the arguments of this function
     * @return the output scale
     */
    public static int computeOutputScale(int[] argumentTypes_, int[] argumentSizes_, int[] argumentScales_)
    {
        if (argumentTypes_[0] == ScalarTypeId.DECIMAL)
        {
            // The input scale is kept even though the value is now a whole number. For example,
            // DECIMAL(10,2) still reports a scale of 2.
            return argumentScales_[0];
        }
        return LSJdbcHelper.wrapperTypeScale(argumentTypes_[0],-1);
    }

    /**
     * Return a factory object for this function. The factory objects are used by the function
     * registry, in order to hold the static information about the function and to give out instance
     * objects.
     * 
     * @return the factory object for this function.
     */
    public static FunctionEntry getFunctionEntry()
    {
        return new FunctionEntry()
        {
            // Each signature pairs the result type with the same single argument type: 1, 3 and
            // 10.
            private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[]
            { ScalarTypeId.INTEGER }),
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]
                { ScalarTypeId.DOUBLE }),
                new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[]
                { ScalarTypeId.DECIMAL }) };

            public String getName()
            {
                return NAME;
            }

            public String getDescription(Locale requestedLocale_)
            {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, requestedLocale_);
            }

            public String getCategory(Locale requestedLocale_)
            {
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), requestedLocale_);
            }

            public Signature[] getSignatures()
            {
                return signatures;
            }

            public ExpressionNode getInstance(int resultType_, Collation collation_,
                    ExpressionNode[] arguments_, QueryContext aParserContext) throws LeSelectException
            {
                return new FunctionCeiling(resultType_, arguments_);
            }
        };
    }

}

package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Calculates the trigonometric cotangent of an angle.
 * 
 * <pre>
 * LeSelect syntax :
 * function : {fn cot( arg0 ) }
 * arguments : arg0 type must be a double. Result is a double.
 * 
 * </pre>
 * 
 */
public class FunctionCot extends AbstractFunction
{
    /**
     * reference name for this function
     */
    public static final String NAME = "cot";

    // Key of the localized description of this function.
    private final static String DESCRIPTION_KEY = "DESCRIPTION_FN_COT";

    private final static FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

    /**
     * Factory method for this function.
     * 
     * @param resultType_
     *            the type of result required for the result
     * @param arguments_
     *            the argument expressions of the function : one single expression ( the angle )
     */
    private FunctionCot(int resultType_, ExpressionNode[] arguments_)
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
        return FunctionRepository.COT;
    }

    /**
     * Computes the specific {@link java.lang.Math#cos(double)}
     *  and {@link java.lang.Math#sin(double)} specified in the javadoc for this function.
     * Return a null value if sine of treated value = 0 (cotangent not computable).
     * @throws LSTypeConversionException
     *             if some data type conversion was required and failed.
     */
    public void compute() throws LeSelectException
    {
        DoubleHolder result = (DoubleHolder) this.result;

        if (computeArguments())
            return;

        double arg0 = argumentHolders[0].doubleValue();
        // The sine is computed once and used both for the zero test and as the divisor.
        double sine = Math.sin(arg0);

        // Only an exact zero sine gives null, as for an argument of 0. Near multiples of pi the
        // sine is tiny but not zero, so the result is very large rather than null.
        if (sine == 0)
        {
            result.isNull = true;
            return;
        }

        // The cotangent is calculated as cos/sin. For example, an argument of pi/4 gives about
        // 1.0.
        result.value = Math.cos(arg0) / sine;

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
            // The argument and result types are both 3, the double type.
            private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[]
            { ScalarTypeId.DOUBLE }) };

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
                return new FunctionCot(resultType_, arguments_);
            }
        };
    }

}

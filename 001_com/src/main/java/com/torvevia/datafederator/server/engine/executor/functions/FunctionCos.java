package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Calculates the trigonometric cosine of an angle.
 * 
 * <pre>
 * LeSelect syntax :
 * function : {fn cos( arg0 ) }
 * arguments : arg0 type must be a double. return value is a double.
 * </pre>
 * 
 */
public class FunctionCos extends AbstractFunction
{
    /**
     * reference name for this function
     */
    public static final String NAME = "cos";

    // Key of the localized description of this function.
    private final static String DESCRIPTION_KEY = "DESCRIPTION_FN_COS";

    private final static FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

    /**
     * Factory method for this function.
     * 
     * @param resultType_
     *            the type of result required for the result
     * @param arguments_
     *            the argument expressions of the function : one single expression ( the angle )
     */
    private FunctionCos(int resultType_, ExpressionNode[] arguments_)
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
        return FunctionRepository.COS;
    }

    /**
     * Computes the specific {@link java.lang.Math#cos(double)} specified in the javadoc
     * for this function.
     * 
     * @throws LSTypeConversionException
     *             if some data type conversion was required and failed.
     */
    public void compute() throws LeSelectException
    {
        // The cast assumes the result holder is a DoubleHolder, which the type 3 signature
        // guarantees.
        DoubleHolder result = (DoubleHolder) this.result; // not necessary, but eases the syntax

        if (computeArguments())
            return;

        // The argument is treated as an angle in radians, as Math.cos expects. For example, cos(0)
        // gives 1.0.
        result.value = Math.cos(argumentHolders[0].doubleValue());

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
            // There is one signature, which takes a double and returns a double.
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
                return new FunctionCos(resultType_, arguments_);
            }
        };
    }

}

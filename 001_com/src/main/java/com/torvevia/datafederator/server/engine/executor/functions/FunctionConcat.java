package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Returns the concatenation of the two string arguments. String concatenation may also be done using
 * the native expression operator.
 * 
 * <pre>
 * LeSelect syntax :
 * function : {fn concat( arg0, arg1 ) }
 * arguments : arg0, arg1 must be characters. Result type is character.
 * </pre>
 * 
 * 
 */
public class FunctionConcat extends AbstractFunction
{
    /**
     * reference name for this function
     */
    public static final String NAME = "concat";

    // Key of the localized description of this function.
    private final static String DESCRIPTION_KEY = "DESCRIPTION_FN_CONCAT";

    private final static FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

    /**
     * Factory method for this function.
     * 
     * @param resultType_
     *            the type of result required for the result
     * @param arguments_
     *            the argument expressions of the function : two strings
     */
    private FunctionConcat(int resultType_, ExpressionNode[] arguments_)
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
        // Id 0 is part of the serialized expression format and must not be reused by another
        // function.
        return FunctionRepository.CONCAT;
    }

    /**
     * Performs string concatenation on all the arguments, whatever their types.
     * 
     * @throws LSTypeConversionException
     *             if some data type conversion was required and failed.
     */
    public void compute() throws LeSelectException
    {
        StringHolder result = (StringHolder) this.result;
        if (computeArguments())
            return;

        StringBuffer resultBuf = new StringBuffer();
        // All argument holders are joined in order, so "ab" and "cd" give "abcd". The signature
        // declares exactly two arguments.
        for (int i = 0; i < argumentHolders.length; i++)
            resultBuf.append(argumentHolders[i].stringValue());
        result.value = resultBuf.toString();
    }

    /**
     * Compute the output size: the sum of the sizes of all the arguments.
     * 
     * @param argumentTypes_
     *            array of the types of all the arguments of this function
     * @param argumentSizes_
     *            array of the output sizes of all the arguments of this function
     * @param argumentScales_
     *            array of the output scales of all the arguments of this function
     * @return Result is output size
     */
    public static int computeOutputSize(int[] argumentTypes_, int[] argumentSizes_, int[] argumentScales_)
    {
        int result = 0;
        for (int i = 0; i < argumentSizes_.length; i++)
        {
            // The size is the sum of the argument sizes. For example, 10 + 20 gives 30. A very
            // large total could overflow int.
            result += argumentSizes_[i];
        }
        return result;
    }

    /**
     * @return output size
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getOutputSize()
     */
    public int getOutputSize()
    {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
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
            // Both arguments and the result are type 4.
            private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]
            { ScalarTypeId.STRING, ScalarTypeId.STRING }) };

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
                return new FunctionConcat(resultType_, arguments_);
            }
        };
    }

}

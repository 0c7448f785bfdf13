package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Returns the character having the nth ASCII rank. The parameter must be between 0 and 255,
 * otherwise return a null string. The target result type for this function is a String.
 * 
 * <pre>
 * LeSelect syntax :
 * function : {fn char( arg0 ) }
 * arguments : arg0 is an integer. The result type is a String.
 * 
 * </pre>
 * 
 */
public class FunctionChar extends AbstractFunction
{
    /**
     * reference name for this function
     */
    public static final String NAME = "char";

    // Key of the localized description of this function.
    private final static String DESCRIPTION_KEY = "DESCRIPTION_FN_CHAR";

    private final static FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

    /**
     * Factory method for this function.
     * 
     * @param resultType_
     *            the type of result required for the result
     * @param arguments_
     *            the argument expressions of the function : one single expression ( the character
     *            code )
     */
    private FunctionChar(int resultType_, ExpressionNode[] arguments_)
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
        return FunctionRepository.CHAR;
    }

    /**
     * Converts the integer argument to the character having this code, as specified in the javadoc
     * for this function.
     * 
     * @throws LSTypeConversionException
     *             if some data type conversion was required and failed.
     */
    public void compute() throws LeSelectException
    {
        if (computeArguments())
            return;
        StringHolder result = (StringHolder) this.result;
        // The argument is read after computeArguments, so a null argument has already returned
        // before this point.
        int arg0 = argumentHolders[0].intValue();

        // Only codes 0 to 255 produce a character. Any other code, including a negative one, gives
        // an SQL null instead of an exception.
        if (arg0 >= 0 && arg0 <= 255)
        {
            // The cast keeps the code point unchanged in this range. For example, 65 gives "A".
            Character res = new Character((char) arg0);
            result.value = res.toString();
        }
        else
        // arg0 = non authorized
        result.isNull = true;
    }

    /**
     * Compute the output size. For this particular case, always 1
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
        // The declared size is 1 whatever the argument is, because the result is always a single
        // character or null.
        return 1;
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
            // The result is type 4 and the argument is type 1, matching the integer that intValue
            // reads.
            private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]
            { ScalarTypeId.INTEGER }) };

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
                return new FunctionChar(resultType_, arguments_);
            }
        };
    }

}

package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Returns true if a string argument contains only digit characters. Returns false if it contains
 * any non digit character. return true for empty string argument.
 * 
 * <pre>
 * LeSelect syntax :
 * function : {fn containsOnlyDigits( arg0 ) }
 * arguments : arg0 is a string. Result type is boolean.
 * </pre>
 * 
 */
public class FunctionContainsOnlyDigits extends AbstractFunction
{
    /**
     * reference name for this function
     */
    public static final String NAME = "containsOnlyDigits";

    // Key of the localized description of this function.
    private final static String DESCRIPTION_KEY = "DESCRIPTION_FN_CONTAINSONLYDIGITS";

    private final static FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

    /**
     * Factory method for this function.
     * 
     * @param resultType_
     *            the type of result required for the result
     * @param arguments_
     *            the argument expressions of the function : one single expression ( the string to
     *            check )
     */
    public FunctionContainsOnlyDigits(int resultType_, ExpressionNode[] arguments_)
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
        return FunctionRepository.CONTAINS_ONLY_DIGITS;
    }

    /**
     * Checks that every character of the first argument is a digit, according to the javadoc for
     * this function.
     * 
     * @throws LSTypeConversionException
     *             if some data type conversion was required and failed.
     */
    public void compute() throws LeSelectException
    {
        BooleanHolder result = (BooleanHolder) this.result;
        if (computeArguments())
            return;
        // An empty string skips the loop, so the result is true.
        String str = argumentHolders[0].stringValue();
        // careful: Character.isDigit(char) will return true for "digits" of
        // other alphabets (Unicode digits)
        for (int i = 0; i < str.length(); i++)
        {
            // The first character that is not a digit stops the scan with false. For example,
            // "12a4" returns false at index 2.
            if (!Character.isDigit(str.charAt(i)))
            {
                result.value = false;
                return;
            }
        }
        // This is reached only when every character passed Character.isDigit.
        result.value = true;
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
            // The result is type 2, the boolean result, and it takes one argument of type 4.
            private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[]
            { ScalarTypeId.STRING }) };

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
                return new FunctionContainsOnlyDigits(resultType_, arguments_);
            }
        };
    }

}

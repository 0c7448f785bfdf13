/*
 * Right-pads a string with repeated copies of a padding string up to an exact length, or cuts it
 * to that length when it is already long enough. compute returns null for empty padding or a
 * length that is not positive. Otherwise it builds the tail from whole copies of the padding and
 * trims it to fit. The output size is declared as the maximum string size, because the real length
 * depends on a runtime argument.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * RPAD function.
 * 
 */
@SuppressWarnings("deprecation")
public class FunctionRPad
        extends AbstractFunction
{

    @SuppressWarnings("hiding")
    public static final String NAME = "rPad";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_RPAD";
    
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

    private FunctionRPad(int resultType, ExpressionNode[] args) throws LeSelectException
    {
        super(resultType, args);
    }

    public String getName()
    {
        return NAME;
    }

    @Override
    public short getFunctionId()
    {
    	return FunctionRepository.RPAD;
    }
    
    public void compute() throws LeSelectException
    {
        // Compute arguments
        if (computeArguments())
        {
            return;
        }

        // All lengths below are counted in Java chars.
        final String source = argumentHolders[0].stringValue();
        final String padding = argumentHolders[1].stringValue();
        final int length = argumentHolders[2].intValue();

        // With empty padding, the loop below would never reach the target length, so this case is
        // turned into null first.
        if (padding.length() == 0)
        {
            result.isNull = true;
            return;
        }

        // A length of zero or less gives null, not an empty string.
        if (length <= 0)
        {
            result.isNull = true;
            return;
        }

        // A source that is already long enough is truncated and no padding is used. For example,
        // "hello" with a length of 3 gives "hel".
        if (source.length() >= length)
        {
            ((StringHolder) this.result).value = source.substring(0, length);
        }
        else
        {
            // Always at least 1 here, because the source is shorter than the target length.
            final int diffLength = length - source.length();
            int toAddLength = 0;

            final StringBuffer sb = new StringBuffer("");

            // Whole copies are appended until at least diffLength chars exist, and substring then
            // trims the surplus. For example, with "ab", "xy" and a length of 5, diffLength is 3.
            // After one copy there are 2 chars, which is still short. After two copies there are
            // 4, and the trim keeps "xyx", giving "abxyx".
            do
            {
                sb.append(padding);
                toAddLength = toAddLength + padding.length();

            }
            while (toAddLength < diffLength);

            ((StringHolder) this.result).value = source + sb.toString().substring(0, diffLength);
        }
    }

    /**
     * Compute the output size of a function before the creation of the function.
     */
     public static int computeOutputSize
     (int argumentTypes[], int argumentSizes[], int argumentScales[])
     {
        // The output size is the maximum string size.
        return LSJdbcHelper.getMaxStringSize();
     }

    /**
     * get the size of the output of the function according to its argument size
     * 
     * @return size of the output of the function
     */
    public int getOutputSize()
    {
    	// Forwards this instance's argument arrays, which the static computation ignores.
    	return computeOutputSize(this.argumentTypes, this.argumentSizes, this.argumentScales);
    }
    /**
     * get a holder for the expression representing this function.
     *
     * @return a function instance holder.
     */
    public static FunctionEntry getFunctionEntry()
    {
        return new FunctionEntry()
        {
            // List of signatures for functions with this name.
            private final Signature[] signatures =
            {
                // String, String, Int -> String
                new SignatureImpl(ScalarTypeId.STRING, NAME, 
                    new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING,
                     ScalarTypeId.INTEGER}),
            };

            // Entry methods
            public String getName()              { return NAME;      }
            @SuppressWarnings("unused")
            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }
            @SuppressWarnings("unused")
            public String getCategory(Locale locale){
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
            }
            public Signature[] getSignatures()   { return signatures;}
            public ExpressionNode getInstance(
                int conversionType, @SuppressWarnings("unused") Collation collation, ExpressionNode[] arguments, 
                @SuppressWarnings("unused") QueryContext queryContext)
                throws LeSelectException
            {
                // The collation and query context are not used because padding compares no
                // strings.
                return new FunctionRPad(conversionType, arguments);
            }
        };
    }
}

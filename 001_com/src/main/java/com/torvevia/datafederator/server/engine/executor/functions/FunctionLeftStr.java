/*
 * Returns the first n characters of a string, where n is the integer second argument. compute
 * reads both evaluated arguments and chooses one of three cases. A non-positive count gives null,
 * a count beyond the length gives the whole string, and any other count gives a prefix. The
 * declared output size is the input string's size, and getFunctionEntry registers the single
 * (STRING, INTEGER) signature.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * LeSelect
 *
 * Implementation of the leftStr function
 */

public class FunctionLeftStr extends AbstractFunction {
    public static final String NAME = "leftStr";

    private static final String DESCRIPTION_KEY
        = "DESCRIPTION_FN_LEFTSTR";
    private static final FunctionRepository.FunctionCategories CATEGORY
        = FunctionRepository.FunctionCategories.STRING;

    private FunctionLeftStr(int resultType, ExpressionNode[] args) 
    throws LeSelectException {
        super(resultType, args);
    }

    public String getName() {
        return NAME;
    }

    public short getFunctionId() {
        return FunctionRepository.LEFTSTR;
    }

    /**
     * Examples with "hello": a count of 3 gives "hel", 5 or 7 gives "hello", and 0 or -2 gives
     * null.
     */
    public void compute() throws LeSelectException {
        if (computeArguments()) return;

        String string   = argumentHolders[0].stringValue();
        int index       = argumentHolders[1].intValue();

        // A zero or negative count sets the result to null instead of an empty string, so the
        // substring call below always receives an index from 1 to the length.
        if(index <= 0) {
            result.isNull = true;
        }
        else if (index > string.length()){
            ((StringHolder) result).value = string;
        }
        else {
            ((StringHolder) result).value = string.substring(0, index);
        }
    }

    /**
     * A prefix is never longer than its input, so the first argument's size bounds the output.
     */
    public static int computeOutputSize(int[] argumentTypes, int[]
            argumentSizes, int[] argumentScales) 
    {
        return argumentSizes[0];
    }

    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.STRING,NAME,
                        new int[] { ScalarTypeId.STRING,
                            ScalarTypeId.INTEGER }),
            };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(
                        DESCRIPTION_KEY, locale);
            }

            public String getCategory(Locale locale) {
                return FunctionDescriptionHelper.getDescription(
                        CATEGORY.getFunctionCategoryKey(), locale);
            }

            public Signature[] getSignatures() {
                return signatures;
            }

            public ExpressionNode getInstance(int conversionType,
                    Collation collation, ExpressionNode[] arguments, 
                    QueryContext queryContext) throws LeSelectException {
                // The collation and query context are ignored; instances depend only on the result
                // type and the argument nodes.
                return new FunctionLeftStr(conversionType, arguments);
            }
        };
    }
}

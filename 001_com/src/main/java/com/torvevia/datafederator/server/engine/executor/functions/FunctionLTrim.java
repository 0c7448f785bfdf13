/*
 * Strips leading characters from a string argument and stores the remainder as the result, turning
 * an empty remainder into null. compute evaluates the arguments and chooses the characters to
 * strip: a default set when there is one argument, or the single character given as the second
 * argument. It then moves a cursor past leading characters in that set and keeps the rest.
 * getFunctionEntry registers a one-argument and a two-argument string signature and builds
 * instances through the private constructor.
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
 * Implementation of the lTrim function
 */

public class FunctionLTrim extends AbstractFunction {
    /**
     * Default strip set used when only one argument is given: space, carriage return and tab. A
     * newline is not in this set, so a leading newline stops the trim.
     */
    private static final String TO_ELIM = new String(" \r\t");

    public static final String NAME = "lTrim";

    private static final String DESCRIPTION_KEY
        = "DESCRIPTION_FN_LTRIM";
    private static final FunctionRepository.FunctionCategories CATEGORY
        = FunctionRepository.FunctionCategories.STRING;

    private FunctionLTrim(int resultType, ExpressionNode[] args)
    throws LeSelectException {
        super(resultType, args);
    }

    public String getName() {
        return NAME;
    }

    public short getFunctionId() {
        return FunctionRepository.LTRIM;
    }

    /**
     * Example: "  \tab " with one argument skips three characters, so cursor ends at 3 and the
     * result is "ab "; trailing characters are never touched.
     */
    public void compute() throws LeSelectException {
        if (computeArguments()) return;

        String str  = argumentHolders[0].stringValue();

        boolean moreDelim = true;
        int cursor = 0;
        String delimitators = null;

        // trim the string
        if (argumentHolders.length == 1) {
            // one argument: trim the default characters
            delimitators = TO_ELIM;
        }
        else {
            // The second argument must hold exactly one character. An empty or longer string
            // raises LeSelectException rather than being used as a set of several characters.
            if (argumentHolders[1].stringValue().length() != 1) {
                throw new LeSelectException("the second argument of the "
                        + "function 'lTrim' must be a single character");
            }
            delimitators  = argumentHolders[1].stringValue().charAt(0) + "";
        }

        // Each pass tests the character at cursor against every strip character and stops the loop
        // once a character matches none of them; cursor then points at the first character that is
        // kept.
        while (moreDelim && cursor < str.length()) {
            moreDelim = false;

            char currentChar = str.charAt(cursor);
            for (int i = 0; i < delimitators.length(); i++) {
                if (currentChar == delimitators.charAt(i)) {
                    moreDelim = true;
                    break;
                }
            }

            if (moreDelim) {
                cursor++;
            }

            // When every character has been stripped, cursor equals the length and substring
            // returns an empty string.
            if (cursor == str.length()) break;
        }

        ((StringHolder) result).value = str.substring(cursor);
        // An empty remainder becomes null, whether the input was empty or made only of strip
        // characters; the holder's value is still set to the empty string.
        if (((StringHolder) result).value.length() == 0) {
            result.isNull = true;
            return;
        }
    }

    public static int computeOutputSize(int[] argumentTypes, int[]
            argumentSizes, int[] argumentScales) 
    {
        // Trimming can only shorten the string, so the first argument's size serves as the
        // declared output size.
        return argumentSizes[0];
    }

    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Both signatures share the name and return STRING; the collation and query context passed to
     * getInstance are not used.
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.STRING,NAME,
                        new int[] { ScalarTypeId.STRING }),
                new SignatureImpl(ScalarTypeId.STRING,NAME,
                        new int[] { ScalarTypeId.STRING,
                            ScalarTypeId.STRING }),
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
                return new FunctionLTrim(conversionType, arguments);
            }
        };
    }
}

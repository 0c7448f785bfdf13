package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Class maintaining permute function
 */
public class FunctionPermute extends AbstractCollationSensitiveFunction {

    /**
     * Key of permute function
     */
    public static final String NAME = "permute";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_PERMUTE";

    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

    private FunctionPermute(int conversionType, Collation collation, ExpressionNode[] arguments) throws LeSelectException {
        super(conversionType, collation, arguments);
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public short getFunctionId() {
        return FunctionRepository.PERMUTE;
    }

    @Override
    public void compute() throws LeSelectException {
        // A NULL in any of the three strings gives a NULL result before the length check.
        if (computeArguments()) {
            // at least one argument is NULL
            return;
        }
        // get arguments values
        String src = argumentHolders[0].stringValue();
        String tmp1 = argumentHolders[1].stringValue();
        String tmp2 = argumentHolders[2].stringValue();
        // we check permute arguments
        if (tmp1.length() != src.length()) {
            throw new LeSelectException("the string to permute and the first template do not have same number of characters");
        }
        // this is the result of permute
        StringBuffer result = new StringBuffer();
        // Marks template positions already consumed so repeated characters in the second template
        // map to successive occurrences, e.g. src "abcd", tmp1 "xxyy", tmp2 "yxyx" gives "cadb".
        boolean[] used = new boolean[tmp1.length()];
        // loop on characters of second template
        try {
            for (int i = 0; i < tmp2.length(); i++) {
                String s = "" + tmp2.charAt(i);
                // the index of the found index in first template
                int index = -1;
                // we check if index is used or not
                while (true) {
                    // Matching goes through the collation, so characters the collation treats as
                    // equal can match one another.
                    index = collation.indexOf(tmp1, s, index + 1);
                    // case the occurrence of tmp2 in tmp1 does not exist
                    if (index == -1) {
                        break;
                    }
                    // Skips occurrences already used and searches further along the first
                    // template.
                    if (!used[index]) {
                        used[index] = true;
                        break;
                    }
                }
                // if the occurrence is not found then we append the char of tmp2
                if (index != -1) {
                    result.append(src.charAt(index));
                } else {
                    // A character with no unused occurrence in the first template is copied
                    // through literally.
                    result.append(tmp2.charAt(i));
                }
            }
        } catch (StringIndexOutOfBoundsException ex) {
            throw new LeSelectException("could not permute: " + src + " with templates: " + tmp1 + " and " + tmp2);
        }
        ((StringHolder) this.result).value = result.toString();
    }

    /**
     * Compute size (precision) of result string
     *
     * @param argumentTypes the WRAPPER types of arguments
     * @param argumentSizes the sizes of arguments
     * @param argumentScales the scales of arguments
     * @return the size (precision) of function
     */
    public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        // Output length equals the second template's length, since exactly one character is
        // appended per character in it.
        return argumentSizes[2];
    }

    @Override
    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Return entry for permute function
     *
     * @return the function entry
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            /**
             * Signatures
             */
            private final Signature signatures[] = {new SignatureImpl(ScalarTypeId.STRING, NAME, new int[]{ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.STRING}),};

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
            public ExpressionNode getInstance(final int conversionType, Collation collation, final ExpressionNode[] arguments, final QueryContext queryContext)
                    throws LeSelectException {
                return new FunctionPermute(conversionType, collation, arguments);
            }
        };
    }
}

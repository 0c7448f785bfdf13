package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
* Function gets the first character code of a string
*
*/
public class FunctionAscii extends AbstractFunction {

    /**
    * Name of the function.
    */
    public static final String NAME = "ascii";

    /**
     * Description of the function key
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_ASCII";

    /**
     * Category of the function
     */
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

    /**
     * Function expression
     *
     * @param resultType     result type
     * @param args           Arguments
     * @throws LeSelectException data error
     */
    private FunctionAscii(int resultType, ExpressionNode[] args)
        throws LeSelectException {
        // Takes one string argument and yields an int, as in the signature below.
        super(resultType, args);
    }

    /**
     * @see AbstractFunction#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * get the function id
     * @return the function id
     */
    @Override
    public short getFunctionId() {
        // Unlike the numeric functions in the 300s, this id sits in the 400s.
        return 404;
    }


    /**
     * @see ExpressionNode#compute()
     */
    @Override
    public void compute()
        throws LeSelectException {
        if (computeArguments()) {
            return;
        }
        // Only the first character is read; the rest of the string is ignored.
        String s = argumentHolders[0].stringValue();
        // An empty string has no first character, so the result is null instead of an index error.
        if (s.length() == 0) {
            result.isNull = true;
            return;
        }
        ((IntHolder) result).value = s.charAt(0);
    }

    /**
     * Get the dynamic function entry for such a function
     * @return the dynamic function entry for such a function
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {

            // Type 4 is the string argument and type 1 the int result.
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.STRING}),
            };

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
            public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext)
                throws LeSelectException {
                // Empty input is handled in compute by giving a null, not by rejecting it here.
                return new FunctionAscii(conversionType, arguments);
            }
        };
    }
}

/*
 * Tests whether a whole string matches a Java regular expression given as the second argument and
 * produces a boolean. compute evaluates both arguments, compiles the pattern text with
 * java.util.regex.Pattern, and calls Matcher.matches. That call requires the entire input to
 * match, not just a substring. getFunctionEntry registers one (STRING, STRING) signature returning
 * BOOLEAN; the constructor here is public, while its siblings' constructors are private.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LeSelect
 *
 * Implementation of the match function
 */
public class FunctionMatch extends AbstractFunction {
    private Pattern pattern = null;

    public static final String NAME = "match";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_MATCH";
    private static final FunctionRepository.FunctionCategories CATEGORY 
        = FunctionRepository.FunctionCategories.STRING;

    public FunctionMatch(int resultType, ExpressionNode[] args) 
    throws LeSelectException {
        super(resultType, args);
    }

    public String getName() {
        return NAME;
    }

    public short getFunctionId() {
        return FunctionRepository.MATCH;
    }

    /**
     * Example: the input "abc123" with the regex [a-z]+\d+ gives true, but with [a-z]+ gives
     * false, because matches needs the whole input to match. To test for containment, the pattern
     * must allow text on both sides, as in .*x.*.
     */
    public void compute() throws LeSelectException, ArithmeticException {
        if (computeArguments()) return;

        ValueHolder stringArg = argumentHolders[0];
        ValueHolder iPatternArg = argumentHolders[1];

        String input = stringArg.stringValue();

        String sPattern = null;
        Pattern pattern = null;

        // Both branches compile the pattern text within this call. Malformed text makes
        // Pattern.compile throw PatternSyntaxException, which is unchecked and is not converted
        // into a LeSelectException.
        if (arguments[1].isConstant()) {
            if (pattern == null) {
                sPattern = iPatternArg.stringValue();
                pattern  = Pattern.compile(sPattern);
            }
        } else {
            sPattern = iPatternArg.stringValue();
            pattern  = Pattern.compile(sPattern);
        }

        Matcher m = pattern.matcher(input);
        ((BooleanHolder) result).value = m.matches();
    }

    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.BOOLEAN,NAME,
                        new int[] { ScalarTypeId.STRING,
                            ScalarTypeId.STRING}),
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

            // The collation and query context are not passed on; matching is case- and
            // locale-sensitive exactly as the regex defines.
            public ExpressionNode getInstance(int conversionType,
                    Collation collation, ExpressionNode[] arguments, 
                    QueryContext queryContext) throws LeSelectException {
                return new FunctionMatch(conversionType, arguments);
            }
        };
    }
}

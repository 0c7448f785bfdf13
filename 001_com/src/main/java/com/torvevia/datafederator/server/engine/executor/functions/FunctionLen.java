/*
 * Computes the length of a string argument as an integer. compute evaluates the argument and
 * stores the Java String length in the integer result holder. getFunctionEntry registers a single
 * (STRING) signature returning INTEGER and creates instances through the private constructor.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * LeSelect
 *
 * Implementation of the len function
 */

public class FunctionLen extends AbstractFunction {
    public static final String NAME = "len";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_LEN";
    private static final FunctionRepository.FunctionCategories CATEGORY
        = FunctionRepository.FunctionCategories.STRING;

    private FunctionLen(int resultType, ExpressionNode[] args)
    throws LeSelectException {
        super(resultType, args);
    }

    public String getName() {
        return NAME;
    }

    public short getFunctionId() {
        return FunctionRepository.LEN;
    }

    /**
     * The count is in UTF-16 code units, as String.length reports, so a character outside the
     * Basic Multilingual Plane counts as 2. All spaces, trailing ones included, are counted, and
     * an empty string gives 0.
     */
    public void compute() throws LeSelectException {
        // When computeArguments returns true, the method returns before the result holder is
        // written.
        if (computeArguments()) return;

        ((IntHolder) result).value = argumentHolders[0].stringValue().length();
    }

    /**
     * The INTEGER return type of the signature matches the IntHolder cast in compute. The factory
     * ignores the collation and query context it receives.
     */
    public static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {
            private final Signature[] signatures = {
                new SignatureImpl(ScalarTypeId.INTEGER, NAME,
                        new int[] { ScalarTypeId.STRING }),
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
                return new FunctionLen(conversionType, arguments);
            }
        };
    }
}

/*
 * Turns a value of any supported type into an expression typed as NULL: each of its ten signatures
 * takes one argument and declares WrapperTypes.NULL as the result type. The FunctionEntry returned
 * by getFunctionEntry() is the only way to create an instance, since the constructor is private.
 * compute() evaluates the argument and copies its holder into the result with setFrom, so what the
 * NULL-typed result keeps of that copy is decided by the result holder.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
  * 
  * Represents a toNull() function. 
  * 
  *
  */

public class FunctionToNull extends AbstractFunction {

    /**
     * Name under which the function is listed; getName() and the registry entry both return it.
     */
    public static final String NAME="toNull";

    private static final String DESCRIPTION_KEY="DESCRIPTION_FN_TONULL";

    /**
     * Places the function among the conversion functions when the category text is resolved for a
     * locale.
     */
    private static final  FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

    private FunctionToNull(int resultType, ExpressionNode[] args) throws LeSelectException {
        super(resultType, args);
    }

    // $<-- NOT-TO-TRANSLATE-S --> 
    public String getName(){
        return NAME;
    }
    // $<-- NOT-TO-TRANSLATE-E --> 

    public short getFunctionId() {
        return FunctionRepository.TO_NULL;
    }

    public void compute() throws LeSelectException {

        // If computeArguments() returns true the result is left as it is. Otherwise the single
        // argument is copied into the result with setFrom, with no type checks in this method.
        if (computeArguments())
            return;

        result.setFrom(argumentHolders[0]);
    }

    /**
     * The signatures cover integer, double, decimal, binary, boolean, string, timestamp, time,
     * date and NULL inputs, so one argument of any of these types is accepted. getInstance ignores
     * the collation and query context.
     */
    public static FunctionEntry getFunctionEntry() { 
        return new FunctionEntry() {
            private final Signature[] signatures = new Signature[] {
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.INTEGER}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.DOUBLE}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.DECIMAL}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {WrapperTypes.BINARY}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.BOOLEAN}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.STRING}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.TIMESTAMP}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.TIME}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.DATE}),
                    new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {WrapperTypes.NULL}),
            };
            public String getName() {
                return NAME;
            }
            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }
            public String getCategory(Locale locale) {
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
            }
            public Signature[] getSignatures() {
                return signatures;
            }
            public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
                return new FunctionToNull(conversionType, arguments);
            }
        };
    }
}

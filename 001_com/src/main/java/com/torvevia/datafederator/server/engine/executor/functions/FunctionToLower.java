/*
 * Lower-cases a single string argument with the case rules of Locale.US and registers itself
 * through a FunctionEntry factory. The entry advertises one signature, string to string. Its
 * getInstance is the only way to build the function, since the constructor is private. At run time
 * compute() first evaluates the arguments, then writes the lower-cased text into the string result
 * holder, and the reported output size equals the input size.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
  * 
  * Represents a toLower() function. 
  * 
  *
  */

public class FunctionToLower extends AbstractFunction {

    /**
     * Name under which the function is listed; getName() and the registry entry both return it.
     */
    public static final String NAME="toLower";

    private static final String DESCRIPTION_KEY="DESCRIPTION_FN_TOLOWER";

    private static final  FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

    private FunctionToLower(int resultType, ExpressionNode[] args) throws LeSelectException {
        super(resultType, args);
    }

    // $<-- NOT-TO-TRANSLATE-S --> 
    public String getName(){
        return NAME;
    }
    // $<-- NOT-TO-TRANSLATE-E --> 

    public short getFunctionId() {
        return FunctionRepository.TO_LOWER;
    }

    public void compute() throws LeSelectException {

        StringHolder ostring = (StringHolder)result;

        // When computeArguments() returns true the method stops without touching the result.
        // Otherwise the first argument's text is lower-cased with Locale.US, so the mapping does
        // not change with the server's default locale.
        if (computeArguments())
            return;

        ((StringHolder)result).value = argumentHolders[0].stringValue().toLowerCase(Locale.US);
    }

    /**
     * The declared output size is simply the first argument's size, e.g. a string of declared size
     * 30 yields 30.
     */
    public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
        return argumentSizes[0];
    }

    public int getOutputSize() {
        return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
    }

    /**
     * Builds the registry entry. Description and category text are looked up by key for the
     * caller's locale. getInstance passes the conversion type through as the result type and does
     * not use the collation or query context.
     */
    public static FunctionEntry getFunctionEntry() { 
        return new FunctionEntry() {
            private final Signature[] signatures = new Signature[] {
                    new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.STRING}),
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
                return new FunctionToLower(conversionType, arguments);
            }
        };
    }
}

/*
 * Converts a string, timestamp, time or NULL argument to a time value. compute() evaluates the
 * argument and turns a string made only of blanks into a null result. Otherwise it copies the
 * argument into the time result holder with setFrom, with no parsing in this class. The
 * FunctionEntry from getFunctionEntry() lists the four accepted input types and is the only way to
 * create an instance.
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
  * Represents a toTime() function. 
  * 
  *
  */

public class FunctionToTime extends AbstractFunction {

    public static final String NAME="toTime";

    private static final String DESCRIPTION_KEY="DESCRIPTION_FN_TOTIME";

    /**
     * Places the function among the conversion functions when the category text is resolved.
     */
    private static final  FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

    private FunctionToTime(int resultType, ExpressionNode[] args) throws LeSelectException {
        super(resultType, args);
    }

    // $<-- NOT-TO-TRANSLATE-S --> 
    public String getName() {
        return NAME;
    }
    // $<-- NOT-TO-TRANSLATE-E --> 

    public short getFunctionId() {
        return FunctionRepository.TO_TIME;
    }

    public void compute() throws LeSelectException {

        // If computeArguments() returns true the method stops and leaves the result untouched.
        if (computeArguments())
            return;

        // a blank string argument yields null
        if(argumentTypes[0] == ScalarTypeId.STRING && argumentHolders[0].stringValue().trim().length() == 0)
            result.isNull = true;			
        else 			
            result.setFrom(argumentHolders[0]);

    }

    /**
     * All four signatures take one argument and return TIME. getInstance ignores the collation and
     * query context.
     */
    public static FunctionEntry getFunctionEntry() { 
        return new FunctionEntry() {
            private final Signature[] signatures = new Signature[] {
                    new SignatureImpl(ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.STRING}),
                    new SignatureImpl(ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.TIMESTAMP}),
                    new SignatureImpl(ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.TIME}),
                    new SignatureImpl(ScalarTypeId.TIME, NAME, new int[] {WrapperTypes.NULL}),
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
                return new FunctionToTime(conversionType, arguments);
            }
        };
    }
}

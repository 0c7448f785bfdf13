/*
 * Parses a string into a time value using the SHORT time format of a locale, taken from the
 * collation when the instance is built. The only signature takes two string arguments, and
 * compute() reads the first as the text to parse. Blank text becomes a null result. Any other
 * string is parsed with the format prepared in the constructor, and unparseable text is reported
 * as a conversion error for the TIME type.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
  * 
  * Represents a toTimeL() function. 
  * 
  *
  */

public class FunctionToTimeL extends AbstractLocaleSensitiveFunction {

    /**
     * Created once per instance for the collation's locale and reused for every row.
     */
    private DateFormat timeFormat;    

    public static final String NAME="toTimeL";

    private static final String DESCRIPTION_KEY="DESCRIPTION_FN_TOTIMEL";

    private static final  FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

    private FunctionToTimeL(int resultType, Locale locale, ExpressionNode[] args) throws LeSelectException {
        super(resultType, locale, args);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    }

    // $<-- NOT-TO-TRANSLATE-S --> 
    public String getName() {
        return NAME;
    }
    // $<-- NOT-TO-TRANSLATE-E --> 

    public short getFunctionId() {
        return FunctionRepository.TO_TIME_L;
    }

    public void compute() throws LeSelectException {

        if (computeArguments())
            return;

        // A string that is empty after trim(), e.g. three spaces, gives null instead of a parse
        // error.
        if(argumentTypes[0] == ScalarTypeId.STRING && argumentHolders[0].stringValue().trim().length() == 0)
            result.isNull = true;
        else if (argumentTypes[0] == ScalarTypeId.STRING) {			
            String stringTime = argumentHolders[0].stringValue();
            Date date = null;
            try {
                // DateFormat.parse reads from the start of the text and throws ParseException if
                // no time can be read there. Fields the SHORT time pattern does not contain, such
                // as the date, keep their default values.
                date = timeFormat.parse(stringTime);
            } catch (ParseException e) {
                // The failure is reported with the original text and the TIME type.
                throw new LeSelectConversionException(argumentHolders[0].stringValue(), LeSelectTypes.TIME);
            }
            // Only the millisecond value of the parsed date is kept. It passes through
            // java.sql.Date into a java.sql.Time, which is stored in the time holder.
            java.sql.Date sqlDate = new java.sql.Date(date.getTime());
            ((TimeHolder)result).value = new Time(sqlDate.getTime());				
        } else 
            throw new LeSelectInternalException("Internal error: " + resultType);
    }

    /**
     * A single signature, (string, string) returning TIME. getInstance takes the locale from the
     * collation.
     */
    public static FunctionEntry getFunctionEntry() { 
        return new FunctionEntry() {
            private final Signature[] signatures = new Signature[] {
                    new SignatureImpl(ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING}),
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
                return new FunctionToTimeL(conversionType, collation.getLocale(), arguments);
            }
        };
    }
}

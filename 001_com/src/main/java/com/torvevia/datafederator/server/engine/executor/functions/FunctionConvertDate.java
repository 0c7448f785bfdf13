package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.sql.Date;
import java.util.Calendar;
import java.util.Locale;

/**
 * Returns a date according to the argument and the date format.
 * <p>
 * Only the format code 1 (Cofinoga) is supported; any other format code returns null.
 * </p>
 * <pre>
 * LeSelect syntax :
 * function : {fn convertDate( arg0, arg1 ) }
 *   arg0: A date as a non null String value.
 *   arg1: A switch integer argument representing the input format.
 *     
 * </pre>
 * 
 */
public class FunctionConvertDate extends AbstractFunction
{
    /**
     * reference name for this function
     */
    public static final String NAME = "convertDate";

    // Key of the localized description of this function.
    private final static String DESCRIPTION_KEY = "DESCRIPTION_FN_CONVERTDATE";

    private final static FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

    /**
     * Factory method for this function.
     * 
     * @param resultType_
     *            the type of result required for the result
     * @param arguments_
     *            the argument expressions of the function : the date string and the format code
     */
    private FunctionConvertDate(int resultType_, ExpressionNode[] arguments_)
    throws LeSelectException
    {
        super(resultType_, arguments_);
    }

    /**
     * Gives the name of the LE_SELECT function associated with this expression node.
     * 
     * @return the name of the LE_SELECT function associated with this expression node
     */
    public String getName()
    {
        return NAME;
    }

    /**
     * provides a unique ordinal identifying the function (between 0 and 65535) as used inside
     * serialized expressions. To ensure forward compatibility with future versions, this ordinal
     * cannot be changed after it has been declared the first time, and ranges for future functions
     * are already reserved.
     * 
     * @return function id.
     */
    public short getFunctionId()
    {
        return FunctionRepository.CONVERT_DATE;
    }

    /**
     * Call the specific compute.
     * These are used to keep a clear separation between each part of the computation, and to keep a
     * code manageable.
     * @throws LeSelectException
     *             if there is a typing or computing issue.
     */
    public void compute() throws LeSelectException
    {
        if (computeArguments())
            return;
        
        // The format code comes from the second argument. The first argument is only read by the
        // format-specific method.
        int codeArg1 = argumentHolders[1].intValue();
        switch (codeArg1)
        {
            case FunctionConvertDate.COFINOGA:
                computeCofinogaDate();
                break;
            // Any format code other than COFINOGA gives a null result.
            default:
                // unsupported format code
                result.isNull = true;
        }
    }
    /**
     * Cofinoga format: CYYMMDD (7 characters string describing a date, where C is 1 for 19xx and
     * 2 for 20xx).
     */
    private static final int COFINOGA = 1;

    /**
     * the implementation for the function convertDate with a CYYMMDD string as input.
     * Returns null when the input is not a valid date.
     */
    private void computeCofinogaDate() throws LeSelectException
    {
        int year = 0;
        int month = 0;
        int day = 0;
        String input = argumentHolders[0].stringValue();

        // The input must be exactly 7 characters, so "1990101" is accepted and "19900101" gives
        // null.
        if (input.length() != 7)
        {
            result.isNull = true;
            return;
        }

        // The first character sets the century: '1' gives 1900 and '2' gives 2000. Anything else
        // gives null.
        switch (input.charAt(0))
        {
            case '1':
                year = 19 * 100;
                break;
            case '2':
                year = 20 * 100;
                break;
            default:
                result.isNull = true;
                return;
        }

        Calendar cal = Calendar.getInstance();
        try
        {
            // The index steps through YY, MM and DD at offsets 1, 3 and 5. For example, "2240229"
            // gives 2024, month 1 (February) and day 29.
            int i = 1;
            year += Integer.parseInt(input.substring(i, i + 2));
            i += 2;
            month =
                // january is 0 in java and 01 in cofinoga so remove 1
                Integer.parseInt(input.substring(i, i + 2)) - 1;
            i += 2;
            day = Integer.parseInt(input.substring(i, i + 2));
        }
        catch (NumberFormatException n)
        {
            // Fields that are not numeric give null instead of an exception.
            result.isNull = true;
            return;
        }
        // computing the date
        // this code checks that the input date is valid e.g. 20000229 is a leap year.
        cal.clear();
        // cal.clear() beforehand resets the time fields to zero, so the resulting Date has no
        // time-of-day part.
        cal.set(year, month, day);

        int newYear = cal.get(Calendar.YEAR);
        int newMonth = cal.get(Calendar.MONTH);
        int newDay = cal.get(Calendar.DATE);
        // The Calendar is lenient, so an invalid date rolls over. For example, 2023-02-29 becomes
        // March 1, which does not match the input and gives null.
        if (day != newDay || month != newMonth || year != newYear)
        {
            // same day, same month, same year, if this first test fails for one item of these three
            // values, then one value has been incremented to the next
            // calendar date (eg: input month = 2; output month = 3)
            result.isNull = true;
            return;
        }

        ((DateHolder) result).value = new Date(cal.getTimeInMillis());
    }

    /**
     * Return a factory object for this function. The factory objects are used by the function
     * registry, in order to hold the static information about the function and to give out instance
     * objects.
     * 
     * @return the factory object for this function.
     */
    public static FunctionEntry getFunctionEntry()
    {
        return new FunctionEntry()
        {
            // The result is type 8, the date holder, and it takes a string and an integer code.
            private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.DATE, NAME, new int[]
            { ScalarTypeId.STRING, ScalarTypeId.INTEGER }) };

            public String getName()
            {
                return NAME;
            }

            public String getDescription(Locale requestedLocale_)
            {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, requestedLocale_);
            }

            public String getCategory(Locale requestedLocale_)
            {
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), requestedLocale_);
            }

            public Signature[] getSignatures()
            {
                return signatures;
            }

            public ExpressionNode getInstance(int resultType_, Collation collation_,
                    ExpressionNode[] arguments_, QueryContext aParserContext) throws LeSelectException
            {
                return new FunctionConvertDate(resultType_, arguments_);
            }
        };
    }

}

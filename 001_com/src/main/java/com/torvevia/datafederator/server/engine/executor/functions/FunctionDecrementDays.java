/*
 * Implements the SQL function decrementDays, which moves a timestamp or date back by a number of
 * days. getFunctionEntry gives the repository two signatures: (timestamp, integer) returning
 * timestamp, and (date, integer) returning date. Its getInstance builds the node. compute then
 * reads the evaluated argument holders and writes a new value of the first argument's type into
 * the result holder.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

/*******************************************************************************
 * function decrementDays(dateTimeValue,numberDays)
 ******************************************************************************/
public class FunctionDecrementDays extends AbstractFunction
{
  /** Function name */
  public static final String NAME = "decrementDays";
  /** Function description key */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_" + NAME.toUpperCase();
  /** Function category */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

  private FunctionDecrementDays(int outputType, ExpressionNode[] arguments) throws LeSelectException
  {
    super(outputType, arguments);
  }

  public String getName()
  {
    return NAME;
  }

  public short getFunctionId()
  {
    return FunctionRepository.DECREMENT_DAYS;
  }

  public void compute() throws LeSelectException
  {
    // Arguments are evaluated first; when computeArguments reports true, the method returns and
    // leaves the result holder unwritten.
    if (computeArguments()) { return; }
    // A new Calendar in the default time zone and locale is made on each call, so the day
    // arithmetic follows that zone's calendar rules.
    Calendar calendar = Calendar.getInstance();

    // The case is chosen by the first argument's runtime type, which the signatures limit to
    // timestamp or date; in both cases the second argument is read as an int.
    switch (argumentHolders[0].getType()) {
      case ScalarTypeId.TIMESTAMP: // timestamp
        calendar.setTime(argumentHolders[0].timestampValue());
        // Negating the count moves backward, and Calendar rolls over month and year boundaries.
        // For example, the first of a month minus 1 day gives the last day of the previous month,
        // and a negative count moves forward instead.
        calendar.add(Calendar.DATE, -argumentHolders[1].intValue());
        ((TimestampHolder) result).value = new Timestamp(calendar.getTimeInMillis());
        break;

      case ScalarTypeId.DATE: // date
        calendar.setTime(argumentHolders[0].dateValue());
        // Uses the same day arithmetic as the timestamp case; the resulting milliseconds are
        // wrapped in a java.sql.Date for the date holder.
        calendar.add(Calendar.DATE, -argumentHolders[1].intValue());
        ((DateHolder) result).value = new java.sql.Date(calendar.getTimeInMillis());
        break;

      default:
        throw new LeSelectInternalException("Internal error: " + resultType);
    }
  }

  public static FunctionEntry getFunctionEntry()
  {
    return new FunctionEntry()
    {
      // type codes: 6 timestamp, 8 date, 1 integer
      private final Signature[] signatures = new Signature[]
      {
       new SignatureImpl(ScalarTypeId.TIMESTAMP, NAME, new int[] { ScalarTypeId.TIMESTAMP, ScalarTypeId.INTEGER }),
       new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] { ScalarTypeId.DATE, ScalarTypeId.INTEGER })
      };

      public String getName()
      {
        return FunctionDecrementDays.NAME;
      }

      public String getDescription(Locale locale)
      {
        return FunctionDescriptionHelper.getDescription(FunctionDecrementDays.DESCRIPTION_KEY, locale);
      }

      public String getCategory(Locale locale)
      {
        return FunctionDescriptionHelper.getDescription(FunctionDecrementDays.CATEGORY.getFunctionCategoryKey(), locale);
      }

      public Signature[] getSignatures()
      {
        return signatures;
      }

      public ExpressionNode getInstance(int outputType, Collation outputCollation, ExpressionNode[] arguments, QueryContext context)
        throws LeSelectException
      {
        return new FunctionDecrementDays(outputType, arguments);
      }
    };
  }
}

/*
 * Adds a signed number of days to a date or timestamp and returns a value of the same kind. It
 * does this through a Calendar in the JVM's default time zone. The two signatures tie the result
 * type to the type of the first argument, and compute picks its branch from the holder type of
 * that argument.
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

/**
 * incrementDays(Date/Timestamp, days) --> increments days to the date
 * 
 */
public class FunctionIncrementDays extends AbstractFunction {
  public static final String NAME = "incrementDays";
  static final private String DESCRIPTION_KEY = "DESCRIPTION_FN_INCREMENTDAYS";
  static final private FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

  private FunctionIncrementDays(int resultType, ExpressionNode[] args) throws LeSelectException {
    super(resultType, args);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public short getFunctionId() {
    return FunctionRepository.INCREMENT_DAYS;
  }

  public void compute() throws LeSelectException {
    // When computeArguments returns true, compute leaves without writing a value, and handling of
    // the result is left to that helper.
    if (computeArguments()) return;
    // Calendar.getInstance uses the default time zone and locale, so day steps follow that zone's
    // calendar. Across a daylight-saving change, adding 1 keeps the wall-clock time instead of
    // adding exactly 24 hours.
    Calendar cal = Calendar.getInstance();
    switch (argumentHolders[0].getType()) {
      case ScalarTypeId.TIMESTAMP:
        cal.setTime(argumentHolders[0].timestampValue());
        // Calendar.add rolls larger fields over, so adding 40 days crosses month and year
        // boundaries, and a negative count moves backwards.
        cal.add(Calendar.DATE, argumentHolders[1].intValue());
        ((TimestampHolder) (result)).value = new Timestamp(cal.getTimeInMillis());
        break;
      case ScalarTypeId.DATE:
        cal.setTime(argumentHolders[0].dateValue());
        cal.add(Calendar.DATE, argumentHolders[1].intValue());
        ((DateHolder) (result)).value = new Date(cal.getTimeInMillis());
        break;
      default:
        // This branch is reached only when argument 0 is neither TIMESTAMP nor DATE, which the two
        // signatures rule out.
        throw new LeSelectInternalException("Internal error: " + resultType);
    }
  }

  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {

      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.TIMESTAMP, ScalarTypeId.INTEGER}),
        new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.DATE, ScalarTypeId.INTEGER})
      };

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

      public Signature[] getSignatures() {
        return signatures;
      }

      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
        return new FunctionIncrementDays(conversionType, arguments);
      }

    };
  }
}

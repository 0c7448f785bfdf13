/*
 * Implements dayOfWeek, returning the weekday of a DATE or TIMESTAMP argument as an INTEGER in
 * Calendar's numbering, where Sunday is 1 and Saturday is 7. getFunctionEntry supplies both
 * signatures and builds instances. compute, run per row, evaluates the argument via
 * computeArguments and returns early when that reports true; otherwise it fills the IntHolder
 * result from a Calendar set to the argument's date.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Calendar;
import java.util.Locale;

/**
 * Implementation of the dayOfWeek function.
 * 
 */
public class FunctionDayOfWeek extends AbstractFunction {
  /**
   * function name
   */
  public static final String NAME = "dayOfWeek";

  @Override
  public String getName() {
    return NAME;
  }
  
  /**
   * corresponding id
   */
  @Override
  public short getFunctionId() {
    return FunctionRepository.DAY_OF_WEEK;
  }
  
  
  private FunctionDayOfWeek(int conversionType, ExpressionNode[] args) throws LeSelectException {
    super(conversionType, args);
  }

  /**
   * Builds a fresh Calendar on every call with the default time zone and locale, so the weekday is
   * read in the server's zone; a Wednesday gives 4 and a Saturday gives 7.
   */
  @Override
  public void compute() throws LeSelectException {
    // check if arg is not null
    if (computeArguments()) return;
    // get day of week
    Calendar calendar = Calendar.getInstance();
    // The argument's date is set before any field is read, so the result reflects it rather than
    // the moment the calendar was created.
    calendar.setTime(argumentHolders[0].dateValue());
    // US setting
    calendar.setFirstDayOfWeek(Calendar.SUNDAY);
    ((IntHolder)result).value = calendar.get(Calendar.DAY_OF_WEEK);
  }  
  
  
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_DAYOFWEEK";
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;
  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      private final Signature[] signatures = new Signature[] {
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.DATE }),
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.TIMESTAMP })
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
      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException{
        // Unlike dayOfWeekL, no locale is taken from the collation here, so the numbering stays
        // fixed.
        return new FunctionDayOfWeek(conversionType, arguments);
      }
    };
  }
}

/*
 * Implements dayOfWeekL, numbering the weekday of a DATE or TIMESTAMP argument from 1 to 7,
 * starting at the first weekday of the collation's locale. One Calendar built in the constructor
 * is reused on each row. compute evaluates the arguments via computeArguments and returns early
 * when that reports true; otherwise it sets the calendar to the date and shifts its DAY_OF_WEEK.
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
 * Implementation of the locale-sensitive dayOfWeekL function.
 * 
 */
public class FunctionDayOfWeekL extends AbstractLocaleSensitiveFunction {
  /**
   * calendar of the function's locale
   */
  private Calendar calendar;
  /**
   * function name
   */
  public static final String NAME = "dayOfWeekL";

  @Override
  public String getName() {
    return NAME;
  }
  
  /**
   * corresponding id
   */
  @Override
  public short getFunctionId() {
    return FunctionRepository.DAY_OF_WEEK_L;
  }
  
  
  private FunctionDayOfWeekL(int conversionType, Locale locale, ExpressionNode[] args) throws LeSelectException {
    super(conversionType, locale, args);
    // One Calendar per node, reused and overwritten on each row; its locale fixes
    // getFirstDayOfWeek for the node's life.
    this.calendar = Calendar.getInstance(locale);
  }

  @Override
  public void compute() throws LeSelectException {
    // check if arg is not null
    if (computeArguments()) return;
    // get day of week relative to the locale's first day of week
    calendar.setTime(argumentHolders[0].dateValue());
    // Shifts Calendar numbering (Sunday 1 to Saturday 7) so the locale's first weekday becomes 1;
    // with Monday first (value 2), a Monday gives 2-2+1 = 1 and a Saturday 7-2+1 = 6.
    int result = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 1;
    // Days before the first weekday come out zero or negative and wrap: with Monday first, a
    // Sunday gives 1-2+1 = 0, plus 7 makes 7.
    if (result <= 0) result += 7;
    ((IntHolder)this.result).value = result;
  }  
  
  
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_DAYOFWEEKL";
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;  
  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      private final Signature[] signatures = new Signature[] {
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.DATE, ScalarTypeId.STRING }),
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.TIMESTAMP, ScalarTypeId.STRING })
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
        return new FunctionDayOfWeekL(conversionType, collation.getLocale(), arguments);
      }
     
    };
  }
}

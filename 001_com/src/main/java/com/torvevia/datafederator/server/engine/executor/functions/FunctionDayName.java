/*
 * Implements dayName, which returns the English name of a day in upper case for a DATE or
 * TIMESTAMP argument. The engine obtains instances through getFunctionEntry, whose two signatures
 * share one STRING result type. compute runs per row: it first evaluates the argument via
 * computeArguments and stops early when that reports true, otherwise it formats the date into the
 * StringHolder result. The declared output size is a constant independent of the argument.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implementation of the dayName function (upper-case English day name).
 * 
 */
public class FunctionDayName extends AbstractFunction {
  /**
   * function name
   */
  public static final String NAME = "dayName";

  @Override
  public String getName() {
    return NAME;
  }
  
  /**
   * corresponding id
   */
  @Override
  public short getFunctionId() {
    return FunctionRepository.DAY_NAME;
  }
  
  private FunctionDayName(int conversionType, ExpressionNode[] args) throws LeSelectException {
    super(conversionType, args);
  }

  /**
   * Formats with pattern EEEE under Locale.US for the full weekday name, then upper-cases with the
   * same locale so the casing does not depend on the server default; a Monday yields MONDAY. A
   * fresh formatter is built on each call, so the node keeps no formatter state between rows.
   */
  @Override
  public void compute() throws LeSelectException {
    // check if args are not null
    if (computeArguments()) return;
    // format date
    DateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.US);
    ((StringHolder)result).value = dateFormat.format(argumentHolders[0].dateValue()).toUpperCase(Locale.US);
  }  
  
  /**
   * Output field size
   */
  public static int computeOutputSize(int[] argTypes, int[] argSizes, int[] argScales) {
    // Fixed width of 20 characters, more than the longest US weekday name, WEDNESDAY, at 9.
    return 20;
  }
  
  @Override
  public int getOutputSize() {
    return computeOutputSize(argumentTypes,argumentSizes,argumentScales);
  }
  
  
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_DAYNAME";
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME; 
  
  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      private final Signature[] signatures = new Signature[] {
          new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] { ScalarTypeId.DATE }),
          new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] { ScalarTypeId.TIMESTAMP })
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
        return new FunctionDayName(conversionType, arguments);
      }
    };
  }
}

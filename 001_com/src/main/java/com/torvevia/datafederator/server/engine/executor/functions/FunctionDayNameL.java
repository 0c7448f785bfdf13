/*
 * Implements dayNameL, the locale-aware counterpart of dayName: it returns the full weekday name
 * of a DATE or TIMESTAMP argument, upper-cased, in the locale of the collation passed to
 * getInstance. The constructor builds one SimpleDateFormat for that locale and keeps it in a
 * field. compute, run per row, evaluates the arguments via computeArguments and stops early when
 * that returns true; otherwise it writes the formatted name into the StringHolder result. Both
 * signatures take a second STRING argument and return STRING, with a fixed declared output size.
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
 * Implementation of the locale-sensitive dayNameL function.
 * 
 */
public class FunctionDayNameL extends AbstractLocaleSensitiveFunction {
  /**
   * date formatter
   */
  private DateFormat dateFormat;
  /**
   * function name
   */
  public static final String NAME = "dayNameL";

  public String getName() {
    return NAME;
  }
  
  /**
   * corresponding id
   */
  @Override
  public short getFunctionId() {
    return FunctionRepository.DAY_NAME_L;
  }
  
  private FunctionDayNameL(int conversionType, Locale locale, ExpressionNode[] args) throws LeSelectException {
    super(conversionType, locale, args);
    // Formatter is created once per node and reused for every row, so its pattern and locale stay
    // fixed for the node's life.
    this.dateFormat = new SimpleDateFormat("EEEE", locale);
  }

  /**
   * Upper-casing uses the node's locale, so that locale's case rules apply to the formatted name
   * rather than those of the default locale.
   */
  @Override
  public void compute() throws LeSelectException {
    // check if args are not null
    if (computeArguments()) return;
    // format date
    ((StringHolder)result).value = dateFormat.format(argumentHolders[0].dateValue()).toUpperCase(locale);
  }
  
  /**
   * Output field size
   */
  public static int computeOutputSize(int[] argTypes, int[] argSizes, int[] argScales) {
    return 20;
  }
  
  public int getOutputSize() {
    return computeOutputSize(argumentTypes,argumentSizes,argumentScales);
  }
  
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_DAYNAMEL";
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME; 
  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      private final Signature[] signatures = new Signature[] {
          new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] { ScalarTypeId.DATE, ScalarTypeId.STRING }),
          new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] { ScalarTypeId.TIMESTAMP, ScalarTypeId.STRING })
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
        // Locale is taken from the collation handed to this factory.
        return new FunctionDayNameL(conversionType, collation.getLocale(), arguments);
      }
    };
  }
}

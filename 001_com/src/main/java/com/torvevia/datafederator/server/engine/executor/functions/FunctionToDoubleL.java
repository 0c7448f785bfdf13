package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Locale-sensitive version of Function ToDouble .
 */
public class FunctionToDoubleL extends AbstractLocaleSensitiveFunction {
  /**
   * Function internal name
   */
  public static final String NAME = "toDoubleL";

  /**
   * Function description (String ID of string in resource bundle with description)
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TODOUBLEL";

  /**
   * Function category
   */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

  /**
   * A plain locale number instance, so parsing yields a Long or Double; the result is always
   * stored as a double.
   */
  private NumberFormat doubleFormat;

  /** This flag indicates whether space is used as group separator. In this case, we take care of non-breaking spaces
   when parsing the string argument.  */
  private boolean allowSpaceSeparator = false;

  /**
   * Constructor.
   * @param resultType result type.
   */
  private FunctionToDoubleL(final int resultType, final Locale locale, final ExpressionNode[] args)
      throws LeSelectException {
    super(resultType, locale, args);
    doubleFormat = NumberFormat.getInstance(locale);

    // Get the group separator
    DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
    char groupingSeparator = dfs.getGroupingSeparator();

    // Check if grouping separator is non breaking space
    if (groupingSeparator == '\u00A0') {
      // Make sure we take care of non-breaking spaces
      allowSpaceSeparator = true;
    }
  }

  /**
   * @{inheritDoc}
   */
  public String getName() {
    return NAME;
  }

  /**
   * @{inheritDoc}
   */
  public short getFunctionId() {
    return FunctionRepository.TO_DOUBLE_L;
  }

  /**
   * @{inheritDoc}
   */
  public void compute() throws LeSelectException {
    // Compute the arguments
    if (computeArguments()) {
      // Null
      return;
    }
    // an empty string converts to NULL too
    if (argumentTypes[0] == ScalarTypeId.STRING
        && argumentHolders[0].stringValue().trim().length() == 0) {
      result.isNull = true;
      return;
    }
    if (argumentTypes[0] == ScalarTypeId.STRING) {
      String stringDouble = argumentHolders[0].stringValue();

      if (allowSpaceSeparator) {
        stringDouble = stringDouble.replace(' ', (char)160); 
      }
      
      // convert to double
      Number parsedDouble;
      try {
        // Parsing stops at the first unusable character, so text following a valid prefix is
        // ignored.
        parsedDouble = doubleFormat.parse(stringDouble);
      } catch (ParseException e) {
        // The error message reports the string after space replacement.
        throw new LeSelectConversionException(stringDouble, LeSelectTypes.DOUBLE);
      }
      // set the result
      ((DoubleHolder) result).value = parsedDouble.doubleValue();
      return;
    }
    throw new LeSelectInternalException("Internal error: " + resultType);
  }

  /**
   * Returns the function entry.
   * 
   * @return The function entry.
   */
  public static FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      /**
       * Valid signatures for this function
       */
      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(
            ScalarTypeId.DOUBLE,
            NAME,
            new int[] {
              ScalarTypeId.STRING,
              ScalarTypeId.STRING})};

      /**
       * @return Function name
       */
      public String getName() {
        return NAME;
      }

      /**
       * Get function description.
       * @param locale The preferred locale.
       * @return function description.
       */
      public String getDescription(Locale locale) {
        return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }

      /**
       * Get category to which function belongs.
       * @param locale The preferred locale.
       * @return function category.
       */
      public String getCategory(Locale locale) {
        return FunctionDescriptionHelper.getDescription(
            CATEGORY.getFunctionCategoryKey(),
            locale);
      }

      /**
       * Get function signatures.
       * @return function signatures.
       */
      public Signature[] getSignatures() {
        return signatures;
      }

      /**
       * Create an instance of the function
       * @param conversionType the type of the result
       * @param collation the collation of the result
       * @param arguments arguments
       * @param queryContext Query context
       * @return created function
       * @throws LeSelectException in case of error
       */
      public ExpressionNode getInstance(
          final int conversionType,
          final Collation collation,
          final ExpressionNode[] arguments,
          final QueryContext queryContext) throws LeSelectException {
        return new FunctionToDoubleL(conversionType, collation.getLocale(), arguments);
      }
    };

  }

}

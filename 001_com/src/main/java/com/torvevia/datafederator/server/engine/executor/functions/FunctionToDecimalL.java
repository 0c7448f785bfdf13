package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Locale-sensitive version of Function ToDecimal .
 */
public class FunctionToDecimalL extends AbstractLocaleSensitiveFunction {
  /**
   * Function internal name
   */
  public static final String NAME = "toDecimalL";

  /**
   * Function description (String ID of string in resource bundle with description)
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TODECIMALL";

  /**
   * Function category
   */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

  /**
   * setParseBigDecimal is turned on below so parsing keeps every digit instead of rounding through
   * double.
   */
  private NumberFormat decimalFormat;

  /** This flag indicates whether space is used as group separator. In this case, we take care of non-breaking spaces
   when parsing the string argument.  */
  private boolean allowSpaceSeparator = false;

  /**
   * Constructor.
   * @param resultType result type.
   */
  private FunctionToDecimalL(final int resultType, final Locale locale, final ExpressionNode[] args)
      throws LeSelectException {
    super(resultType, locale, args);
    decimalFormat = NumberFormat.getInstance(locale);
    ((DecimalFormat) decimalFormat).setParseBigDecimal(true);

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
    return FunctionRepository.TO_DECIMAL_L;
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
      String stringDecimal = argumentHolders[0].stringValue();

      if (allowSpaceSeparator) {
        // Every ordinary space is replaced, including leading or trailing ones, so surrounding
        // blanks are not removed by this step.
        stringDecimal = stringDecimal.replace(' ', (char)160); 
      }
      
      // convert to decimal
      Number parsedDecimal;
      try {
        // NumberFormat.parse reads from the start and stops at the first character it cannot use.
        // Trailing text after a valid number is ignored rather than rejected; only an unparsable
        // start throws ParseException.
        parsedDecimal = decimalFormat.parse(stringDecimal);
      } catch (ParseException e) {
        // An unparsable string raises a conversion error carrying the text after space
        // replacement.
        throw new LeSelectConversionException(stringDecimal, LeSelectTypes.DECIMAL);
      }
      // The parsed Number is rebuilt through its string form. This keeps the exact digits of a
      // BigDecimal result and normalises any other Number subclass to BigDecimal.
      BigDecimal bd = new BigDecimal(parsedDecimal.toString());
      // set the result
      ((DecimalHolder) result).value = bd;
      return;
    }
    // Only string arguments are expected here, as the signature allows type 4 only.
    throw new LeSelectInternalException("Internal error: " + resultType);
  }

  /**
   * Return the output precision
   * @param argumentTypes the types of the arguments.
   * @param argumentSizes the sizes of the arguments.
   * @param argumentScales the scales of the arguments.
   * @return the output precision.
   */
  public static int computeOutputSize(
      final int[] argumentTypes,
      final int[] argumentSizes,
      final int[] argumentScales) {
    // Precision and scale use the same first-argument rule as toDecimal, so both functions declare
    // identical decimal types for the same input.
    return LSJdbcHelper.getDecimalPrecision(
        argumentTypes[0],
        argumentSizes[0],
        argumentScales[0]);
  }

  /**
   *@{inheritDoc}
   */
  public int getOutputSize() {
    return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
  }

  /**
   * Return the output scale.
   * @param argumentTypes the types of the arguments.
   * @param argumentSizes the sizes of the arguments.
   * @param argumentScales the scales of the arguments.
   * @return the output scale.
   */
  public static int computeOutputScale(
      final int[] argumentTypes,
      final int[] argumentSizes,
      final int[] argumentScales) {
    return LSJdbcHelper.getDecimalScale(
        argumentTypes[0],
        argumentSizes[0],
        argumentScales[0]);
  }

  /**
   * Returns the function entry.
   * 
   * @return The function entry.
   */
  public static FunctionEntry getFunctionEntry() {
    // Two string arguments; the format locale comes from the collation, and only the first
    // argument is parsed.
    return new FunctionEntry() {
      /**
       * Valid signatures for this function
       */
      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(
            ScalarTypeId.DECIMAL,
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
        return new FunctionToDecimalL(conversionType, collation.getLocale(), arguments);
      }
    };

  }

}

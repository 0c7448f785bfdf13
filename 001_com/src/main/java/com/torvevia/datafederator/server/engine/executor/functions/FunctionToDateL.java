package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Locale-sensitive version of Function ToDate .
 */
public class FunctionToDateL extends AbstractLocaleSensitiveFunction {
  /**
   * Function internal name
   */
  public static final String NAME = "toDateL";

  /**
   * Function description (String ID of string in resource bundle with description)
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TODATEL";

  /**
   * Function category
   */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

  /**
   * Built once per instance from the locale passed to the constructor, so every row is parsed with
   * the short date style of that locale. A DateFormat keeps internal state while parsing, so this
   * instance is not shared between functions.
   */
  private DateFormat dateFormat;

  /**
   * Constructor.
   * @param resultType result type.
   */
  private FunctionToDateL(final int resultType, final Locale locale, final ExpressionNode[] args)
      throws LeSelectException {
    super(resultType, locale, args);
    dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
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
    return FunctionRepository.TO_DATE_L;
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
      // Strings made only of blanks are treated like SQL NULL rather than being passed to the
      // parser, which would reject them.
      result.isNull = true;
      return;
    }
    if (argumentTypes[0] == ScalarTypeId.STRING) {
      String stringDate = argumentHolders[0].stringValue();
      // convert to date
      Date parsedDate = null;
      try {
        parsedDate = dateFormat.parse(stringDate);
      } catch (ParseException e) {
        // A string that the short locale pattern cannot parse is reported as a conversion error
        // carrying the original text. It never yields a NULL result.
        throw new LeSelectConversionException(stringDate, LeSelectTypes.DATE);
      }
      // DateFormat.parse returns a java.util.Date whose time of day is midnight in the default
      // time zone. Only its millisecond value is carried over into the java.sql.Date held by the
      // result.
      java.sql.Date date = new java.sql.Date(parsedDate.getTime());
      // set the result
      ((DateHolder) result).value = date;
      return;
    }
    // Only string arguments (type 4) are handled; any other argument type reaching this point is
    // an internal inconsistency, not a user error.
    throw new LeSelectInternalException("Internal error: " + resultType);
  }

  /**
   * Returns the function entry.
   * 
   * @return The function entry.
   */
  public static FunctionEntry getFunctionEntry() {
    // The single signature takes two string arguments. Only the first is parsed here; the locale
    // comes from the collation given to getInstance.
    return new FunctionEntry() {
      /**
       * Valid signatures for this function
       */
      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(
            ScalarTypeId.DATE,
            NAME,
            new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING})};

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
       * @param collation the collation providing the locale to be used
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
        // The locale is fixed when the node is created, so changing the collation later does not
        // affect an existing instance.
        return new FunctionToDateL(conversionType, collation.getLocale(), arguments);
      }
    };

  }

}

package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Specific algorithm of toDecimal function.
 */
public class FunctionToDecimal extends AbstractFunction {
  /** internal name of the function toDecimal. */
  public static final String NAME = "toDecimal";

  /**
   * Function description (String ID of string in resource bundle with description)
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TODECIMAL";

  /**
   * Function category
   */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

  /**
   * Constructor
   *@param resultType The result type.
   *@param nodes The parameters.
   */
  private FunctionToDecimal(final int resultType, final ExpressionNode[] nodes)
      throws LeSelectException {
    super(resultType, nodes);
  }

  /**
   *@{inheritDoc}
   */
  public String getName() {
    return NAME;
  }

  /**
   *@{inheritDoc}
   */
  public short getFunctionId() {
    return FunctionRepository.TO_DECIMAL;
  }

  /**
   *@{inheritDoc}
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
      // A blank string becomes NULL instead of reaching setFrom. A string of spaces therefore
      // never raises a conversion error.
      result.isNull = true;
      return;
    }
    // Non-blank values of every accepted type are converted by the result holder's setFrom. The
    // conversion rules and errors for strings therefore live in the holder, not here.
    result.setFrom(argumentHolders[0]);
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
    // Precision depends only on the first argument's type, size and scale, so the same input
    // column always yields the same decimal width.
    return LSJdbcHelper.getDecimalPrecision(
        argumentTypes[0],
        argumentSizes[0],
        argumentScales[0]);
  }

  /**
   *@{inheritDoc}
   */
  public int getOutputSize() {
    // Instance form of the static computation, using the arguments bound to this node.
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
    // Scale follows the same first-argument rule as the precision above; both must stay consistent
    // for the declared decimal type.
    return LSJdbcHelper.getDecimalScale(
        argumentTypes[0],
        argumentSizes[0],
        argumentScales[0]);
  }

  /**
   * Returns the function entry.
   * @return The function entry.
   */
  public static FunctionEntry getFunctionEntry() {
    // One signature per accepted source type, all producing type 10. Adding a source type here
    // also requires the holder's setFrom to support it.
    return new FunctionEntry() {
      /**
       * Valid signatures for this function
       */
      private final Signature[] signatures = new Signature[] {
          new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.INTEGER}),
          new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.DOUBLE}),
          new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.DECIMAL}),
          new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.STRING}),
          new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] {WrapperTypes.NULL})};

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
        // The collation is ignored because this conversion is not locale sensitive.
        return new FunctionToDecimal(conversionType, arguments);
      }
    };

  }

}

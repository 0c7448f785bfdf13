package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Specific algorithm of toDouble function.
 */
public class FunctionToDouble extends AbstractFunction {
  /** internal name of the function toDouble. */
  public static final String NAME = "toDouble";
  /**
   * Function description (String ID of string in resource bundle with description)
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TODOUBLE";

  /**
   * Function category
   */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

  /**
   * Constructor.
   *@param resultType The resultType.
   *@param nodes The parameters.
   */
  private FunctionToDouble(final int resultType, final ExpressionNode[] nodes)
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
    return FunctionRepository.TO_DOUBLE;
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
      // A blank string yields NULL before it reaches setFrom, so whitespace never causes a
      // conversion error.
      result.isNull = true;
      return;
    }
    // setFrom in the result holder performs the conversion for every non-blank input type listed
    // in the signatures.
    result.setFrom(argumentHolders[0]);
  }

  /**
   * Returns the function entry.
   * 
   * @return The function entry.
   */
  public static FunctionEntry getFunctionEntry() {
    // Every accepted source type (1, 3, 10, 4, 9) produces type 3. A new source type must also be
    // supported by the holder's setFrom.
    return new FunctionEntry() {
      /**
       * Valid signatures for this function
       */
      private final Signature[] signatures = new Signature[] {
          new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.INTEGER}),
          new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.DOUBLE}),
          new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.DECIMAL}),
          new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.STRING}),
          new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {WrapperTypes.NULL})};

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
        // The collation is unused; this conversion ignores the locale.
        return new FunctionToDouble(conversionType, arguments);
      }
    };

  }

}

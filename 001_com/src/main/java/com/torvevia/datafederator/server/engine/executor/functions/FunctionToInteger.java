package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Specific algorithm of toInteger function.
 */
public class FunctionToInteger extends AbstractFunction {
  /** internal name of the function toInteger. */
  public static final String NAME = "toInteger";
  /**
   * Function description (String ID of string in resource bundle with description)
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TOINTEGER";

  /**
   * Function category
   */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

  /**
   * Constructor.
   *@param resultType The resultType.
   *@param nodes The parameters.
   */
  private FunctionToInteger(final int resultType, final ExpressionNode[] nodes)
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
    return FunctionRepository.TO_INTEGER;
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
      // A blank string maps to NULL instead of becoming a conversion error.
      result.isNull = true;
      return;
    }
    // Conversion of non-blank values is delegated to the result holder's setFrom, including string
    // parsing and range handling.
    result.setFrom(argumentHolders[0]);
  }

  /**
   * Returns the function entry.
   * 
   * @return The function entry.
   */
  public static FunctionEntry getFunctionEntry() {
    // Five source types convert to type 1. Any type added here must be handled by the holder's
    // setFrom.
    return new FunctionEntry() {
      /**
       * Valid signatures for this function
       */
      private final Signature[] signatures = new Signature[] {
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.INTEGER}),
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.DOUBLE}),
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.DECIMAL}),
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.STRING}),
          new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {WrapperTypes.NULL})};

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
        // The collation is unused because this variant is not locale sensitive.
        return new FunctionToInteger(conversionType, arguments);
      }
    };

  }

}

/*
 * Evaluates a three-argument conditional that returns its second argument when the boolean first
 * argument is true and its third otherwise. Only the chosen branch is computed for each call.
 * Output size and scale are worked out statically from the types, sizes and scales of the two
 * branches, so they are known before any row is evaluated. The function entry lists the accepted
 * signatures, in which the else branch may be the NULL type, and builds instances through the
 * private constructor.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class FunctionIfElse extends AbstractFunction {
  public static final String NAME = "ifElse";
  static final private String DESCRIPTION_KEY = "DESCRIPTION_FN_IFELSE";
  static final private FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.SYSTEM;

  private FunctionIfElse(int resultType, ExpressionNode[] args) throws LeSelectException {
    super(resultType, args);
  }

  public String getName() {
    return NAME;
  }

  public short getFunctionId() {
    return FunctionRepository.IF_ELSE;
  }

  public void compute() throws LeSelectException {
    // The condition is computed on its own instead of through computeArguments. A null condition
    // therefore does not turn the whole call into null; it selects the else branch.
    arguments[0].compute();

    int index;
    // A null condition counts as false, so ifElse(NULL, a, b) sets index to 2 and yields b. The
    // cast relies on every signature declaring argument 0 as BOOLEAN.
    if (!argumentHolders[0].isNull && ((BooleanHolder) (argumentHolders[0])).value)
      index = 1;
    else
      index = 2;

    // Only the selected branch is computed, so the expression in the other branch is not evaluated
    // for this call.
    arguments[index].compute();
    if (argumentHolders[index].isNull)
      result.isNull = true;
    else {
      // isNull is set in both directions because the result holder is a field that outlives a
      // single compute call. A null from an earlier call must not stick.
      result.isNull = false;
      result.setFrom(argumentHolders[index]);
    }
  }

  /**
   * The switch tests the second argument's type because each signature gives the then branch the
   * result type. For strings the larger of the two branch sizes wins, so sizes 10 and 25 give 25.
   * Decimals combine the precision and scale of both branches through the helper. Any other type
   * uses that type's default column size.
   */
  static public int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
    int size = 0;
    // ifElse(condition, result, elseResult)
    switch (argumentTypes[1]) {
      case ScalarTypeId.STRING:
        size = argumentSizes[1] < argumentSizes[2] ? argumentSizes[2] : argumentSizes[1];
        break;
      case ScalarTypeId.DECIMAL:
        size = LSJdbcHelper.computeBiggestDecimalPrecision(argumentSizes[1], argumentScales[1], argumentSizes[2], argumentScales[2]);
        break;
      default:
        size = LSJdbcHelper.wrapperTypeColumnSize(argumentTypes[1], -1);
    }
    return size;
  }

  @Override
  public int getOutputSize() {
    return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
  }

  static public int computeOutputScale(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
    // Uses the same rule as the size: decimals take the combined scale of both branches, and every
    // other type takes its default scale.
    return argumentTypes[1] == ScalarTypeId.DECIMAL ? LSJdbcHelper.computeBiggestDecimalScale(argumentSizes[1], argumentScales[1], argumentSizes[2], argumentScales[2]) : LSJdbcHelper.wrapperTypeScale(argumentTypes[1], -1);
  }

  @Override
  public int getOutputScale() {
    return computeOutputScale(argumentTypes, argumentSizes, argumentScales);
  }

  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {

      // Each result type is listed twice, once with an else branch of the same type and once with
      // a NULL else branch. The last entry covers the case where both branches are NULL.
      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
        new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.INTEGER, WrapperTypes.NULL}),
        new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.DOUBLE, ScalarTypeId.DOUBLE}),
        new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.DOUBLE, WrapperTypes.NULL}),
        new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.DECIMAL, ScalarTypeId.DECIMAL}),
        new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.DECIMAL, WrapperTypes.NULL}),
        new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.STRING, ScalarTypeId.STRING}),
        new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.STRING, WrapperTypes.NULL}),
        new SignatureImpl(ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP}),
        new SignatureImpl(ScalarTypeId.TIMESTAMP, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.TIMESTAMP, WrapperTypes.NULL}),
        new SignatureImpl(ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.TIME, ScalarTypeId.TIME}),
        new SignatureImpl(ScalarTypeId.TIME, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.TIME, WrapperTypes.NULL}),
        new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.DATE, ScalarTypeId.DATE}),
        new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.DATE, WrapperTypes.NULL}),
        new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN}),
        new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.BOOLEAN, ScalarTypeId.BOOLEAN, WrapperTypes.NULL}),
        new SignatureImpl(WrapperTypes.BINARY, NAME, new int[] {ScalarTypeId.BOOLEAN, WrapperTypes.BINARY, WrapperTypes.BINARY}),
        new SignatureImpl(WrapperTypes.BINARY, NAME, new int[] {ScalarTypeId.BOOLEAN, WrapperTypes.BINARY, WrapperTypes.NULL}),
        new SignatureImpl(WrapperTypes.NULL, NAME, new int[] {ScalarTypeId.BOOLEAN, WrapperTypes.NULL, WrapperTypes.NULL})
      };

      public String getName() {
        return NAME;
      }

      @Override
      public String getDescription(Locale locale) {
        return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }

      @Override
      public String getCategory(Locale locale) {
        return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
      }

      public Signature[] getSignatures() {
        return signatures;
      }

      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
        // conversionType becomes the result type. Collation and queryContext are not used by this
        // function.
        return new FunctionIfElse(conversionType, arguments);
      }
    };
  }
}

package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Evaluates its condition first and then only the chosen branch, so the branch not taken is never
 * computed for the row.
 */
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
    return 5;
  }

  public void compute() throws LeSelectException {
    arguments[0].compute();

    int index;
    // A null condition counts as false and selects the else branch (index 2), as does an explicit
    // false.
    if (!argumentHolders[0].isNull && ((BooleanHolder) (argumentHolders[0])).value)
      index = 1;
    else
      index = 2;

    // The selected argument is computed only after the condition is known; computing both branches
    // up front would run the other one's work for nothing.
    arguments[index].compute();
    if (argumentHolders[index].isNull)
      result.isNull = true;
    else {
      result.isNull = false;
      result.setFrom(argumentHolders[index]);
    }
  }

  static public int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
    int size = 0;
    // ifElse(condition, result, elseResult)
    switch (argumentTypes[1]) {
      case 4:
        // For type 4 the wider of the two branch sizes is kept, for example sizes 10 and 25 give
        // 25, so either branch fits the result.
        size = argumentSizes[1] < argumentSizes[2] ? argumentSizes[2] : argumentSizes[1];
        break;
      case 10:
        // For type 10 both precision and scale of the two branches feed the combined precision, so
        // neither branch is truncated.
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
    // Scale mirrors computeOutputSize: combined from both branches for type 10, otherwise taken
    // from the then-branch type alone.
    return argumentTypes[1] == 10 ? LSJdbcHelper.computeBiggestDecimalScale(argumentSizes[1], argumentScales[1], argumentSizes[2], argumentScales[2]) : LSJdbcHelper.wrapperTypeScale(argumentTypes[1], -1);
  }

  @Override
  public int getOutputScale() {
    return computeOutputScale(argumentTypes, argumentSizes, argumentScales);
  }

  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {

      // Each result type pairs a same-typed else branch with a type-9 variant; the result type
      // always equals the then-branch type.
      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(1, NAME, new int[] {2, 1, 1}),
        new SignatureImpl(1, NAME, new int[] {2, 1, 9}),
        new SignatureImpl(3, NAME, new int[] {2, 3, 3}),
        new SignatureImpl(3, NAME, new int[] {2, 3, 9}),
        new SignatureImpl(10, NAME, new int[] {2, 10, 10}),
        new SignatureImpl(10, NAME, new int[] {2, 10, 9}),
        new SignatureImpl(4, NAME, new int[] {2, 4, 4}),
        new SignatureImpl(4, NAME, new int[] {2, 4, 9}),
        new SignatureImpl(6, NAME, new int[] {2, 6, 6}),
        new SignatureImpl(6, NAME, new int[] {2, 6, 9}),
        new SignatureImpl(7, NAME, new int[] {2, 7, 7}),
        new SignatureImpl(7, NAME, new int[] {2, 7, 9}),
        new SignatureImpl(8, NAME, new int[] {2, 8, 8}),
        new SignatureImpl(8, NAME, new int[] {2, 8, 9}),
        new SignatureImpl(2, NAME, new int[] {2, 2, 2}),
        new SignatureImpl(2, NAME, new int[] {2, 2, 9}),
        new SignatureImpl(5, NAME, new int[] {2, 5, 5}),
        new SignatureImpl(5, NAME, new int[] {2, 5, 9}),
        new SignatureImpl(9, NAME, new int[] {2, 9, 9})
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
        return new FunctionIfElse(conversionType, arguments);
      }
    };
  }
}

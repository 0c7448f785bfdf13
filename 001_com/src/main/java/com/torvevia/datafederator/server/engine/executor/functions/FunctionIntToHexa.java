/*
 * Converts an integer argument to its upper-case hexadecimal text using Integer.toHexString, which
 * reads the value as an unsigned 32-bit number. The declared output size is fixed at eight
 * characters, the most a 32-bit value can need.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Returns the upper-case hexadecimal string value of the integer argument.
 * 
 */
public class FunctionIntToHexa extends AbstractFunction {
  public static final String NAME = "intToHexa";
  static final private String DESCRIPTION_KEY = "DESCRIPTION_FN_INTTOHEXA";
  static final private FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

  public FunctionIntToHexa(int resultType, ExpressionNode[] args) throws LeSelectException {
    super(resultType, args);
  }

  public String getName() {
    return NAME;
  }

  public short getFunctionId() {
    return FunctionRepository.INT_TO_HEXA;
  }

  public void compute() throws LeSelectException {
    // Negative values come out in two's complement, so -1 becomes "FFFFFFFF" and 255 becomes "FF".
    // Upper-casing with Locale.ENGLISH keeps the letters independent of the default locale.
    if (computeArguments()) return;
    ((StringHolder) (result)).value = Integer.toHexString(argumentHolders[0].intValue()).toUpperCase(Locale.ENGLISH);
  }

  static public int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
    // A 32-bit int has at most 8 hex digits, so no argument size is needed.
    return 8;
  }

  public int getOutputSize() {
    return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
  }

  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {

      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.INTEGER})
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
        return new FunctionIntToHexa(conversionType, arguments);
      }
    };

  }
}

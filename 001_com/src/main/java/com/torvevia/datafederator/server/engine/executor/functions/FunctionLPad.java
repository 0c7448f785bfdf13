/*
 * Pads a string on the left to an exact length by repeating a padding string, or truncates it when
 * it is already long enough. An empty padding string or a non-positive length yields null. The
 * declared output size is the engine's maximum string size, because the target length is only
 * known at run time.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionLPad extends AbstractFunction {
  public static final String NAME = "lPad";
  static final private String DESCRIPTION_KEY = "DESCRIPTION_FN_LPAD";
  static final private FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

  private FunctionLPad(int resultType, ExpressionNode[] args) throws LeSelectException {
    super(resultType, args);
  }

  public String getName() {
    return NAME;
  }

  public short getFunctionId() {
    return FunctionRepository.LPAD;
  }

  public void compute() throws LeSelectException {
    if (computeArguments())
      return;
    String input = argumentHolders[0].stringValue();
    String padding = argumentHolders[1].stringValue();
    int length = argumentHolders[2].intValue();
    // This check also keeps the do-while loop below from running forever, since a padding of
    // length 0 would never increase toAddLength.
    if (padding.length() == 0) {
      result.isNull = true;
    }
    else {
      // A length of zero or less yields null rather than an empty string.
      if (length <= 0) {
        result.isNull = true;
        return;
      }

      // Longer input is cut from the right and keeps its first length characters: lPad("abcdef",
      // "*", 3) gives "abc".
      if (input.length() >= length) {
        ((StringHolder) result).value = input.substring(0, length);
      }
      else {
        // The padding is repeated until it covers at least diffLength characters, then cut to fit.
        // For lPad("ab", "xyz", 7), diffLength is 5 and the buffer holds "xyzxyz", so the result
        // is "xyzxy" + "ab" = "xyzxyab".
        int diffLength = (length - input.length());
        int toAddLength = 0;
        StringBuffer sb = new StringBuffer("");

        do {
          sb.append(padding);
          toAddLength = toAddLength + padding.length();
        } while (toAddLength < diffLength);

        ((StringHolder) result).value = sb.toString().substring(0, diffLength) + input;
      }
    }
  }

  static public int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
    // The target length is a run-time value, so the size cannot be bounded from the argument
    // sizes.
    return LSJdbcHelper.getMaxStringSize();
  }

  @Override
  public int getOutputSize() {
    return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
  }

  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      private final Signature[] signatures = new Signature[] {
                new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] { ScalarTypeId.STRING, ScalarTypeId.STRING,
                        ScalarTypeId.INTEGER }) };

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
        return new FunctionLPad(conversionType, arguments);
      }
    };
  }
}

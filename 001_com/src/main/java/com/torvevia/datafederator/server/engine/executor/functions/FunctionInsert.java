/*
 * Builds the result by taking the prefix before the 1-based start position, then the new string,
 * then whatever remains after skipping length characters. Positions outside the string and
 * negative lengths produce null. The declared output size is the sum of the sizes of the original
 * and inserted strings.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * insert(str, start, length, newStr) replaces length characters of str from the
 * 1-based position start with newStr; returns null when start or length is out of range.
 * 
 */

public class FunctionInsert extends AbstractFunction {
  public static final String NAME = "insert";
  static final private String DESCRIPTION_KEY = "DESCRIPTION_FN_INSERT";
  static final private FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

  private FunctionInsert(int resultType, ExpressionNode[] args) throws LeSelectException {
    super(resultType, args);
  }

  public String getName() {
    return NAME;
  }

  public short getFunctionId() {
    return FunctionRepository.INSERT;
  }

  public void compute() throws LeSelectException {
    if (computeArguments()) return;
    String oldStr = argumentHolders[0].stringValue();
    int start = argumentHolders[1].intValue();
    int length = argumentHolders[2].intValue();
    String strToInsert = argumentHolders[3].stringValue();
    // start must fall in 1..oldStr.length(), so an empty original always gives null, and start
    // cannot point just past the end. For example, insert("abc", 4, 0, "X") is null.
    if ((start <= 0) || (start > oldStr.length())) {
      result.isNull = true;
    }
    else if (length < 0) {
      result.isNull = true;
    }
    else if (length + start - 1 >= oldStr.length()) {
      ((StringHolder) (result)).value = oldStr.substring(0, start - 1) + strToInsert;
    }
    else {
      ((StringHolder) (result)).value = oldStr.substring(0, start - 1) + strToInsert + oldStr.substring(start + length - 1);
    }
  }

  static public int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
    // This is an upper bound, since the result is at most the whole original plus the whole
    // inserted string.
    return argumentSizes[0] + argumentSizes[3];
  }

  public int getOutputSize() {
    return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
  }

  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {

      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(ScalarTypeId.STRING, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.INTEGER, ScalarTypeId.INTEGER,
          ScalarTypeId.STRING})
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

      // Unlike the localized overload, this returns the raw enum constant name.
      public String getCategory() {
        return CATEGORY.name();
      }

      public Signature[] getSignatures() {
        return signatures;
      }

      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
        return new FunctionInsert(conversionType, arguments);
      }
    };

  }
}

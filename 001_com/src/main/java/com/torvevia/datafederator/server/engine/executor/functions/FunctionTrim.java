/*
 * Removes delimiter characters from both ends of a string: either the default set of space,
 * carriage return and tab, or one character given as a second argument. compute scans forward past
 * leading delimiters and cuts that prefix, then scans backward from the end of what remains and
 * stores the middle in the inherited result holder. A result with no characters becomes null. The
 * entry registers one-argument and two-argument string signatures, and the output size is the
 * input size.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Function trim
 */
public class FunctionTrim extends AbstractFunction {

  /**
   * These default delimiters are used when only one argument is given; a newline is not in the
   * set, so it is kept at either end.
   */
  private static final String TO_ELIM = new String(" \r\t");

  public static final String NAME = "trim";

  public FunctionTrim(int resultType, ExpressionNode[] args) throws LeSelectException {
    super(resultType, args);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public short getFunctionId() {
    return FunctionRepository.TRIM;
  }

  @Override
  public void compute() throws LeSelectException {
    if (computeArguments()) {
      return;
    }

    String str = argumentHolders[0].stringValue();
    boolean moreDelim = true;
    int cursor = 0;
    String delimitators = null;
    // The second argument must be exactly one character; an empty or longer string raises the
    // error below before any scanning.
    if (argumentHolders.length == 1) {
      delimitators = TO_ELIM;
    } else if (argumentHolders[1].stringValue().length() == 1) {
      delimitators = argumentHolders[1].stringValue().charAt(0) + "";
    } else {
      throw new LeSelectException("the second argument of the function 'trim' must be a single character");
    }

    // Forward scan: cursor stops on the first character not in delimitators, or at the string's
    // length if every character matched.
    while (moreDelim && cursor < str.length()) {
      moreDelim = false;
      char currentChar = str.charAt(cursor);
      for (int i = 0; i < delimitators.length(); i++) {
        if (currentChar == delimitators.charAt(i)) {
          moreDelim = true;
          break;
        }
      }
      if (moreDelim) {
        cursor++;
      }
      if (cursor == str.length()) {
        break;
      }
    }

    // This drops the leading delimiters; for "  ab \t" with the defaults, cursor is 2 and str
    // becomes "ab \t".
    str = str.substring(cursor);
    moreDelim = true;
    cursor = str.length();
    // Backward scan: cursor starts one past the end and is decremented before each test, so it
    // ends on the last non-delimiter. For "ab \t" it tests the tab at 3 and the space at 2, then
    // stops on 'b' at 1, and the substring below keeps "ab".
    while (moreDelim && cursor >= 0) {
      cursor--;
      moreDelim = false;
      // An empty remainder, or one made only of delimiters, drives cursor to -1, which makes the
      // substring below empty.
      if (cursor < 0) {
        break;
      }
      char currentChar = str.charAt(cursor);
      for (int i = 0; i < delimitators.length(); i++) {
        if (currentChar == delimitators.charAt(i)) {
          moreDelim = true;
          break;
        }
      }
    }

    ((StringHolder) result).value = str.substring(0, cursor + 1);

    // An empty result is returned as null
    if (((StringHolder) result).value.length() == 0) {
      // So "   " or "" yields null rather than an empty string.
      result.isNull = true;
      return;
    }
  }

  /** Category of the function */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

  /** Key of the description */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TRIM";

  /**
   * Implementation-specific method to compute the output size for the function
   * 
   * @param argumentTypes Types of the arguments
   * @param argumentSizes Sizes of the arguments
   * @param argumentScales Scales of the arguments
   * @return output size
   */
  public static int computeOutputSize(final int[] argumentTypes, final int[] argumentSizes, final int[] argumentScales) {
    // Trimming never lengthens a string, so the first argument's size bounds the result.
    return argumentSizes[0];
  }

  /**
   * Get the output size of the function [Overridden to use a static method]
   * 
   * @return output size
   */
  @Override
  public int getOutputSize() {
    return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
  }

  /**
   * Get the function entry
   * 
   * @return function entry
   */
  public static FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      // The two-argument form compares both string arguments by single characters; only its
      // one-character second argument is accepted at run time.
      private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.STRING, getName(), new int[] { ScalarTypeId.STRING }),
          new SignatureImpl(ScalarTypeId.STRING, getName(), new int[] { ScalarTypeId.STRING, ScalarTypeId.STRING }) };

      // Function name
      @Override
      public String getName() {
        return NAME;
      }

      // Description
      @Override
      public String getDescription(final Locale locale) {
        return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }

      // Category
      @Override
      public String getCategory(final Locale locale) {
        return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
      }

      // Signatures
      @Override
      public Signature[] getSignatures() {
        return signatures;
      }

      // Instance
      @Override
      public ExpressionNode getInstance(final int conversionType, final Collation collation, final ExpressionNode[] arguments, final QueryContext queryContext)
          throws LeSelectException {
        return new FunctionTrim(conversionType, arguments);
      }
    };
  }
}

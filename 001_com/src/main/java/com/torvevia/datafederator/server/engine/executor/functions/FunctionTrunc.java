/*
 * Truncates a number to a count of decimal places, or a timestamp as TimestampHelper.trunc defines
 * it, keeping the first argument's type. compute switches on the runtime type of the first
 * argument's holder and calls DoubleHelper, DecimalHelper or TimestampHelper. It reads an optional
 * second argument as the number of places, and zero is used when that argument is absent. The
 * static computeOutputSize and computeOutputScale derive the result's precision from the first
 * argument: DECIMAL keeps its own size and scale, while other types take the column values
 * LSJdbcHelper reports.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.legacycore.DoubleHelper;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.DecimalHelper;
import com.torvevia.datafederator.server.util.TimestampHelper;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

/**
 * Function trunc
 */
public class FunctionTrunc extends AbstractFunction {
  public static final String NAME = "trunc";

  private FunctionTrunc(int resultType, ExpressionNode[] args) throws LeSelectException {
    super(resultType, args);
  }

  public String getName() {
    return NAME;
  }

  public short getFunctionId() {
    return FunctionRepository.TRUNC;
  }

  public void compute() throws LeSelectException {
    if (computeArguments()) {
      return;
    }

    // Zero places apply when no second argument is given; the TIMESTAMP branch never reads one.
    int decimalPlaces = 0;

    // The switch dispatches on the holder's actual type, so the cast of result in each branch
    // depends on each signature's result type equalling its first parameter type.
    switch (argumentHolders[0].getType()) {
      case ScalarTypeId.INTEGER:

        if (argumentHolders.length != 1) {
          decimalPlaces = argumentHolders[1].intValue();
        }

        // An integer has no fractional digits, so zero or positive places leave it unchanged and
        // skip the double path.
        if (decimalPlaces >= 0) {
          ((IntHolder) result).value = argumentHolders[0].intValue();

        } else {
          // Negative places act to the left of the decimal point, and the calculation goes through
          // double arithmetic.
          double dValue = DoubleHelper.trunc(argumentHolders[0].doubleValue(), decimalPlaces);

          // The range is checked before the cast because a plain (int) cast would clamp an
          // out-of-range double to Integer.MAX_VALUE or Integer.MIN_VALUE without any error.
          if ((dValue > Integer.MAX_VALUE) || (dValue < Integer.MIN_VALUE)) {
            throw new LeSelectException("Numeric overflow when computing TRUNC");
          }

          ((IntHolder) result).value = (int) dValue;
        }
        break;

      case ScalarTypeId.DOUBLE:
        // As in the integer branch, a second argument overrides the zero default; any int value,
        // including a negative one, is passed straight to DoubleHelper.trunc.
        if (argumentHolders.length != 1) {
          decimalPlaces = argumentHolders[1].intValue();
        }
        ((DoubleHolder) result).value = DoubleHelper.trunc(argumentHolders[0].doubleValue(), decimalPlaces);
        break;

      case ScalarTypeId.DECIMAL:
        // The decimal branch passes the places value to DecimalHelper without a range check of its
        // own.
        if (argumentHolders.length != 1) {
          decimalPlaces = argumentHolders[1].intValue();
        }

        ((DecimalHolder) result).value = DecimalHelper.trunc(argumentHolders[0].decimalValue(), decimalPlaces);
        break;

      // The timestamp form takes no places argument, since the only timestamp signature has a
      // single parameter.
      case ScalarTypeId.TIMESTAMP:
        ((TimestampHolder) result).value = TimestampHelper.trunc(argumentHolders[0].timestampValue());
        break;

      default:
        // Any other holder type reaches this branch; the message shows the result type, not the
        // argument type.
        throw new LeSelectInternalException("Internal error: " + resultType);
    }
  }

  /** Category of the function */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

  /** Key of the description */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TRUNC";

  /**
   * Implementation-specific method to compute the output size for the function
   * 
   * @param argumentTypes Types of the arguments
   * @param argumentSizes Sizes of the arguments
   * @param argumentScales Scales of the arguments
   * @return output size
   */
  public static int computeOutputSize(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
    // A DECIMAL result keeps the input's declared size, because truncation cannot add digits.
    if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
      return argumentSizes[0];
    }

    // Every other type takes the column size that LSJdbcHelper reports for the first argument's
    // type.
    return LSJdbcHelper.wrapperTypeColumnSize(argumentTypes[0], -1);
  }

  /**
   * Get the output size of the function [Overridden to use a static method]
   * 
   * @return output size
   */
  public int getOutputSize() {
    return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
  }

  /**
   * Implementation-specific method to compute the output scale for the function
   * 
   * @param argumentTypes Types of the arguments
   * @param argumentSizes Sizes of the arguments
   * @param argumentScales Scales of the arguments
   * @return output scale
   */
  public static int computeOutputScale(int[] argumentTypes, int[] argumentSizes, int[] argumentScales) {
    // A DECIMAL result keeps its declared scale whatever the places argument is, because that
    // argument is only known per row.
    if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
      return argumentScales[0];
    }

    // Non-decimal types take the scale that LSJdbcHelper reports for the first argument's type.
    return LSJdbcHelper.wrapperTypeScale(argumentTypes[0], -1);
  }

  /**
   * Get the function entry
   * 
   * @return function entry
   */
  public static FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {

      // There are seven signatures, covering decimal, double and integer with or without an
      // INTEGER places argument, plus a one-argument timestamp form.
      private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.DECIMAL, getName(), new int[] { ScalarTypeId.DECIMAL }),
          new SignatureImpl(ScalarTypeId.DECIMAL, getName(), new int[] { ScalarTypeId.DECIMAL, ScalarTypeId.INTEGER }),
          new SignatureImpl(ScalarTypeId.DOUBLE, getName(), new int[] { ScalarTypeId.DOUBLE }),
          new SignatureImpl(ScalarTypeId.DOUBLE, getName(), new int[] { ScalarTypeId.DOUBLE, ScalarTypeId.INTEGER }),
          new SignatureImpl(ScalarTypeId.INTEGER, getName(), new int[] { ScalarTypeId.INTEGER }),
          new SignatureImpl(ScalarTypeId.INTEGER, getName(), new int[] { ScalarTypeId.INTEGER, ScalarTypeId.INTEGER }),
          new SignatureImpl(ScalarTypeId.TIMESTAMP, getName(), new int[] { ScalarTypeId.TIMESTAMP }), };

      // Function name
      public String getName() {
        return NAME;
      }

      // Description
      public String getDescription(Locale locale) {
        return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }

      // Category
      public String getCategory(Locale locale) {
        return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
      }

      // Signatures
      public Signature[] getSignatures() {
        return signatures;
      }

      // Instance
      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
        // Arguments and conversionType pass straight through; the collation and query context are
        // not used.
        return new FunctionTrunc(conversionType, arguments);
      }
    };
  }
}

/*
 * Translates literals and boolean tests for the Text driver through JdbcExpressionTranslator.
 * Integer, decimal and double literals are each wrapped in an escape-syntax conversion to
 * SQL_DOUBLE. When the inherited supportsBoolean flag is false, boolean expressions are rewritten
 * with nested IIF calls into a value the driver can handle. Sorting always uses the column
 * expression option.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.math.BigDecimal;

/**
 * Overrides for JdbcExpressionTranslator to set capabilities of Text Driver. Number literals are wrapped in a conversion to SQL_DOUBLE.
 */

public class TextCapabilities extends JdbcExpressionTranslator {

  private static final String NULL = "NULL";

  public TextCapabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException {
    super(translationContext, "Text", functionTranslator);
  }

  /**
   * Integer 5 becomes "{FN CONVERT(5, SQL_DOUBLE)}", so integer, decimal and double literals all
   * reach the driver as doubles.
   */
  @Override
  public String intToString(int intVal, boolean isNull) throws WrapperException {
    if (isNull) {
      return NULL;
    } else {
      return "{FN CONVERT(" + Integer.toString(intVal) + ", SQL_DOUBLE)}";
    }
  }

  @Override
  public String decimalToString(BigDecimal decimalVal, boolean isNull) throws WrapperException {
    if (isNull) {
      return NULL;
    } else {
      // BigDecimal.toString may give scientific notation, such as 1E+3, and that text is placed
      // inside the conversion unchanged.
      return "{FN CONVERT(" + decimalVal.toString() + ", SQL_DOUBLE)}";
    }
  }

  @Override
  public String doubleToString(double doubleVal, boolean isNull) throws WrapperException {
    if (isNull) {
      return NULL;
    } else {
      return "{FN CONVERT(" + Double.toString(doubleVal) + ", SQL_DOUBLE)}";
    }
  }

  /**
   * Returns the same option for every type; the type argument is ignored.
   */
  @Override
  public int getOrderByOption(int type) {
    return ORDER_BY_OPTION_COLUMN_EXPRESSION;
  }

  /**
   * When the driver does not support booleans, a boolean expression is evaluated as 1, 0 or NULL.
   */
  @Override
  public String evaluateToString(int type, String value, WrapperExpressionMetaData metaData) {

    // The rewrite needs all three conditions. metaData is only read when the type is BOOLEAN,
    // because the && short-circuits, and a literal NULL boolean is left as it is.
    if ((type == WrapperTypes.BOOLEAN) && (!metaData.isNull()) && (!supportsBoolean)) {

      // For value "x" the result is IIF( (x), 1, IIF((NOT (x)), 0, NULL)), with extra spaces: true
      // gives 1, false gives 0, and unknown falls through to NULL.
      StringBuffer sb = new StringBuffer("IIF( ");

      sb.append(" ( ");
      sb.append(value);
      sb.append(" ), ");
      sb.append(" 1, ");
      sb.append(" IIF( ");
      sb.append(" (NOT ( ");
      sb.append(value);
      sb.append(" )), ");
      sb.append(" 0, ");
      sb.append(NULL);
      sb.append(" ))");
      return sb.toString();
    }
    return value;

  }

  @Override
  public String isNotNullToString(int type, String value) throws WrapperException {
    // The nested IIF turns the boolean into true, false or NULL first, so IS NOT NULL tests a
    // plain value rather than a bare condition.
    if ((type == WrapperTypes.BOOLEAN) && (!supportsBoolean)) {
      return "(IIF((" + value + "), true, IIF(NOT(" + value + "), false, NULL))) IS NOT NULL";
    } else {
      // Any other case gives, for value "a", "( a IS NOT NULL)".
      return "( " + value + " IS NOT NULL)";
    }
  }

  @Override
  public String isNullToString(int type, String value) throws WrapperException {
    if ((type == WrapperTypes.BOOLEAN) && (!supportsBoolean)) {
      // This mirrors isNotNullToString: the IIF result is NULL only when the expression is neither
      // true nor false.
      return "(IIF((" + value + "), true, IIF(NOT(" + value + "), false, NULL))) IS NULL";
    } else {
      return "( " + value + " IS NULL)";
    }
  }

}

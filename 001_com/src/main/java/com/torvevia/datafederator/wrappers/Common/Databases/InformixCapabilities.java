package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Expression translator for Informix. Each NULL constant is written as an expression of a specific
 * type so the NULL carries a datatype where a bare NULL would not.
 */
public class InformixCapabilities
  extends JdbcExpressionTranslator
{
  private static final String NULL_INTEGER   = "ABS(NULL)";
  private static final String NULL_DATE      = "DATE(NULL)";     
  /**
   * Time and timestamp NULLs share one expression: a fixed time plus a NULL date, which stays
   * NULL.
   */
  private static final String NULL_TIME      = "DATETIME (00:00:00.0) HOUR TO FRACTION + DATE(NULL)";
  private static final String NULL_TIMESTAMP = "DATETIME (00:00:00.0) HOUR TO FRACTION + DATE(NULL)";
  private static final String NULL_VARCHAR   = "TO_CHAR(NULL)";
  /**
   * A boolean NULL is written as a comparison with a NULL integer, so the comparison itself is
   * NULL.
   */
  private static final String NULL_BOOLEAN   = "1 = ABS(NULL)";
  private static final String TRUE           = "(1 = 1)";
  private static final String FALSE          = "(0 = 1)";

  /**
   * Creates the expression translator for Informix.
   * 
   * @param translationContext
   *          the translation context
   * @param functionTranslator
   *          the function translator
   */

  public InformixCapabilities(
    TranslationContext translationContext,
    Translator functionTranslator) throws WrapperException
  {
    super(translationContext, "INFORMIX", functionTranslator);
  }

  /**
   * returns the translation of a date value.
   * 
   * @param value
   *          the value of the date to represent
   * @param isNull
   *          true if <code>null</code> has to be returned
   * @return a string representing the translation of the date value
   * @throws WrapperException
   */
  public String dateToString(
    Date value,
    boolean isNull) throws WrapperException
  {
    if (isNull)
      return NULL_DATE;
    return "{d '" + value.toString() + "'}";
  }

  /**
   * returns the translation of a timestamp value.
   * 
   * @param value
   *          the value of the timestamp to represent
   * @param isNull
   *          true if <code>null</code> has to be returned
   * @return a string representing the translation of the timestamp value
   * @throws WrapperException
   */
  public String timestampString(
    Timestamp value,
    boolean isNull) throws WrapperException
  {
    if (isNull)
      return NULL_TIMESTAMP;
    return "{ts '" + value.toString() + "'}";
  }

  /**
   * returns the translation of a time value.
   * 
   * @param value
   *          the value of the time to represent
   * @param isNull
   *          true if <code>null</code> has to be returned
   * @return a string representing the translation of the time value
   * 
   * @throws WrapperException
   */
  public String timeToString(
    Time value,
    boolean isNull) throws WrapperException
  {
    if (isNull)
      return NULL_TIME;
    // Unlike date and timestamp, time uses to_date with an hour-minute-second format instead of a
    // JDBC escape.
    return "to_date('" + value.toString() + "', '%H:%M:%S')";
  }

  /**
   * returns the translation of an int value.
   * 
   * @param value
   *          the value of the integer to represent
   * @param isNull
   *          true if <code>null</code> has to be returned
   * @return a string representing the translation of the integer value
   * @throws WrapperException
   */
  public String intToString(
    int value,
    boolean isNull) throws WrapperException
  {
    if (isNull)
      return NULL_INTEGER;
    return Integer.toString(value);
  }

  /**
   * returns the translation of a decimal value.
   * 
   * @param value
   *          the value of the decimal to represent
   * @param isNull
   *          true if <code>null</code> has to be returned
   * @return a string representing the translation of the decimal value
   * @throws WrapperException
   */
  public String decimalToString(
    BigDecimal value,
    boolean isNull) throws WrapperException
  {
    // Decimal and double NULLs reuse the integer NULL form.
    if (isNull)
      return NULL_INTEGER;
    return value.toString();
  }

  /**
   * returns the translation of a double value, using <code>toString</code>
   * on <code>value</code>.
   * 
   * @param value
   *          the value of the double to represent
   * @param isNull
   *          true if <code>null</code> has to be returned
   * @return a string representing the translation of the double value
   * @throws WrapperException
   */
  public String doubleToString(
    double value,
    boolean isNull) throws WrapperException
  {
    if (isNull)
      return NULL_INTEGER;
    return Double.toString(value);
  }

  /**
   * Returns a <code>NULL</code> form that has an explicit datatype, for use
   * e.g. in an expression such as:
   * <code>CASE WHEN foo THEN INT 2 ELSE NULL END</code>.
   * 
   * @returns the <code>NULL</code> representation for Informix
   */

  public String nullToString()
  {
    return NULL_VARCHAR;
  }

  /**
   * returns the translation of a boolean value. Value is either
   * <code>NULL_BOOLEAN</code>, <code>TRUE</code>, or <code>FALSE</code>.
   * 
   * @param value
   *          the value of the boolean to represent
   * @param isNull
   *          true if <code>null</code> has to be returned
   * @return a string representing the translation of the boolean value
   * @throws WrapperException
   */
  public String booleanToString(
    boolean value,
    boolean isNull) throws WrapperException
  {
    if (isNull)
      return NULL_BOOLEAN;
    if (value)
      return TRUE;
    else
      return FALSE;
  }

  public String stringToString(
    String value,
    boolean isNull) throws WrapperException
  {
    if (isNull)
      return NULL_VARCHAR;
    // Single quotes are doubled so the value stays one literal.
    return "'" + value.replaceAll("'", "''") + "'";
  }

}

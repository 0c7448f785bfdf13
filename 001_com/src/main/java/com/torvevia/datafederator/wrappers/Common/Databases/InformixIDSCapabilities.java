package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Expression translator for Informix IDS. Booleans are written as the conditions (1 = 1) and (0 =
 * 1), so comparisons between two booleans are rewritten into logical expressions.
 */
public class InformixIDSCapabilities
  extends JdbcExpressionTranslator
{
  private static final String NULL_INTEGER   = "CAST(NULL AS INTEGER)";
  private static final String NULL_DATE      = "CAST(NULL AS DATE)";     
  private static final String NULL_TIME      = "CAST(NULL AS DATETIME HOUR TO SECOND)";
  private static final String NULL_TIMESTAMP = "CAST(NULL AS DATETIME YEAR TO FRACTION)";
  private static final String NULL_VARCHAR   = "CAST(NULL AS VARCHAR)";
  private static final String TRUE           = "(1 = 1)";
  private static final String FALSE          = "(0 = 1)";
  private static final String NULL_DECIMAL   = "CAST(NULL AS DECIMAL)";
  private static final String NULL_DOUBLE    = "CAST(NULL AS FLOAT)";

  /**
   * Creates the expression translator for Informix IDS.
   * 
   * @param translationContext
   *          the translation context
   * @param functionTranslator
   *          the function translator
   */

  public InformixIDSCapabilities(
    TranslationContext translationContext,
    Translator functionTranslator) throws WrapperException
  {
    super(translationContext, "INFORMIXIDS", functionTranslator);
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
    return "to_date('" + value.toString() + "','%Y-%m-%d')";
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
    return "cast('" + value.toString() + "' as DATETIME HOUR TO SECOND)";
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
    if (isNull)
      return NULL_DECIMAL;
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
      return NULL_DOUBLE;
    return Double.toString(value);
  }

  /**
   * Returns a <code>NULL</code> form that has an explicit datatype, for use
   * e.g. in an expression such as:
   * <code>CASE WHEN foo THEN INT 2 ELSE NULL END</code>.
   * 
   * @returns the <code>NULL</code> representation for Informix IDS
   */

  public String nullToString()
  {
    return NULL_VARCHAR;
  }

  /**
   * returns the translation of a boolean value. Value is either
   * a comparison with <code>NULL_INTEGER</code>, <code>TRUE</code>, or <code>FALSE</code>.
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
    // The boolean NULL is written as a comparison with the integer NULL cast, which is unknown.
    if (isNull)
      return "(" + NULL_INTEGER + " = 1)";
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
    return "'" + value.replaceAll("'", "''") + "'";
  }

  /**
   * @param values
   *          the values to search
   * @param target
   *          the value to look for
   * @return the index of <code>target</code> in <code>values</code>, or -1
   */
  private int getIngex(
    String[] values,
    String target)
  {
    for (int i = 0; i < values.length; i++)
    {
      if (values[i].equals(target))
        return i;
    }
    return -1;
  }

  /**
   * Returns the SQL representation of a comparison expression. Comparisons
   * of two booleans are rewritten into logical expressions.
   * the comparator can be any of: "="|"<"|"<="|">"|>="|"<>"
   * 
   * @param comparator
   *          the comparator represetantion of the comparison
   * @param argumentTypes
   *          the types of the two compared arguments
   * @param arguments
   *          an array containing the two compared arguments
   * @param metadata
   *          the metadata of the two compared arguments
   */
  public String comparisonToString(
    String comparator,
    int[] argumentTypes,
    String[] arguments,
    WrapperExpressionMetaData[] metadata) throws WrapperException
  {
    // Type code 2 is taken here as the boolean type; both sides must carry it for the rewrite,
    // otherwise the base class translates the comparison.
    if (argumentTypes[0] == WrapperTypes.BOOLEAN && argumentTypes[1] == WrapperTypes.BOOLEAN)
    {
      String[] comarators =
      {
        "<",
        "<=",
        "=",
        ">=",
        ">",
        "<>"
      };
      // The position in this array selects the case below, so the order of the array and the case
      // numbers must match.
      switch (getIngex(comarators, comparator))
      {
        // Each case checks the left constant first, then the right. A side is folded only when its
        // metadata marks it constant and its text is exactly TRUE or FALSE as produced by
        // booleanToString.
        case 0: // <
          if (metadata[0].isConstant() && arguments[0].equals(TRUE))
          {
            // Nothing is below true, so TRUE < x is always false.
            return "(1=0)";
          }
          else if(metadata[0].isConstant() && arguments[0].equals(FALSE))
          {
            return "(" + arguments[1] + ")";
          }
          else if (metadata[1].isConstant() && arguments[1].equals(TRUE))
          {
            return "(not (" + arguments[0] + "))";
          }
          else if(metadata[1].isConstant() && arguments[1].equals(FALSE))
          {
            return "(1=0)";
          }
          else
          {
            // With false ordered below true, a < b holds only for a false and b true.
            return "((" + arguments[1] + ") and (not " + arguments[0] + "))";
          }
        case 1: // <=
          if (metadata[0].isConstant() && arguments[0].equals(TRUE))
          {
            return "(" + arguments[1] + ")";
          }
          else if(metadata[0].isConstant() && arguments[0].equals(FALSE))
          {
            return "((" + arguments[1] + ") or (not " + arguments[1] + "))";
          }
          else if (metadata[1].isConstant() && arguments[1].equals(TRUE))
          {
            return "((" + arguments[0] + ") or (not " + arguments[0] + "))";
          }
          else if(metadata[1].isConstant() && arguments[1].equals(FALSE))
          {
            return "(not " + arguments[0] + ")";
          }
          else
          {
            return "(((" + arguments[1] + ") and (not "
            + arguments[0] + "))" + " or "
            + "((( " + arguments[0] + ") and ( " + arguments[1] + " ))" + " or " + "((not ( " + arguments[0] + ")) and (not ( "
            + arguments[1] + " )))" + "))";
          }
        case 2: // =
          if (metadata[0].isConstant() && arguments[0].equals(TRUE))
          {
            return "(" + arguments[1] + ")";
          }
          else if(metadata[0].isConstant() && arguments[0].equals(FALSE))
          {
            return "(not (" + arguments[1] + "))";
          }
          else if (metadata[1].isConstant() && arguments[1].equals(TRUE))
          {
            return "(" + arguments[0] + ")";
          }
          else if(metadata[1].isConstant() && arguments[1].equals(FALSE))
          {
            return "(not (" + arguments[0] + "))";
          }
          else
          {
            // Equal when both are true or both are false.
            return "(((" + arguments[0] + ") and ( " + arguments[1] + " ))" + " or " + "((not (" + arguments[0] + ")) and ( not("
            + arguments[1] + " ))))";
          }
        case 3: // >=
          if (metadata[0].isConstant() && arguments[0].equals(TRUE))
          {
            return "((" + arguments[1] + ") or (not (" + arguments[1] + ")))";
          }
          else if(metadata[0].isConstant() && arguments[0].equals(FALSE))
          {
            return "(not (" + arguments[1] + "))";
          }
          else if (metadata[1].isConstant() && arguments[1].equals(TRUE))
          {
            return "(" + arguments[0] + ")";
          }
          else if(metadata[1].isConstant() && arguments[1].equals(FALSE))
          {
            return "((" + arguments[0] + ") or (not (" + arguments[0] + ")))";
          }
          else
          {
            return "(((" + arguments[0] + ") and (not (" + arguments[1] + "))) or " + "((( " + arguments[0] + ") and ( "
            + arguments[1] + " ))" + " or " + "((not ( " + arguments[0] + ")) and (not ( " + arguments[1] + " )))" + "))";
          }
        case 4: // >
          if (metadata[0].isConstant() && arguments[0].equals(TRUE))
          {
            return "(not (" + arguments[1] + "))";
          }
          else if(metadata[0].isConstant() && arguments[0].equals(FALSE))
          {
            return "(1=0)";
          }
          else if (metadata[1].isConstant() && arguments[1].equals(TRUE))
          {
            return "(1=0)";
          }
          else if(metadata[1].isConstant() && arguments[1].equals(FALSE))
          {
            return "(" + arguments[0] + ")";
          }
          else
          {
            return "((" + arguments[0] + ") and (not (" + arguments[1] + ")))";
          }
        case 5: // <>
          if (metadata[0].isConstant() && arguments[0].equals(TRUE))
          {
            return "(not (" + arguments[1] + "))";
          }
          else if(metadata[0].isConstant() && arguments[0].equals(FALSE))
          {
            return arguments[1];
          }
          else if (metadata[1].isConstant() && arguments[1].equals(TRUE))
          {
            return "(not (" + arguments[0] + "))";
          }
          else if(metadata[1].isConstant() && arguments[1].equals(FALSE))
          {
            return "(" + arguments[0] + ")";
          }
          else
          {
            // Not equal when exactly one side is true.
            return "(((" + arguments[0] + ") and (not (" + arguments[1] + ")))" + " or " + "((" + arguments[1] + ") and (not ("
            + arguments[0] + "))))";
          }
        default:
          // Returned when the comparator is none of the six listed.
          return "1111";
      }
    }
    else
    {
      return super.comparisonToString(comparator, argumentTypes, arguments, metadata);
    }
  }

}

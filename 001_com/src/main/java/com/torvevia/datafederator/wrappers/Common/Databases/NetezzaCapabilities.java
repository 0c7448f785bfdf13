package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Expression translator for Netezza, which concatenates strings with || and casts temporal escapes
 * to explicit types.
 */
public class NetezzaCapabilities
  extends JdbcExpressionTranslator
{

  /**
   * Creates the expression translator for Netezza.
   * 
   * @param translationContext
   *          the translation context
   * @param functionTranslator
   *          the function translator
   */

  public NetezzaCapabilities(
    TranslationContext translationContext,
    Translator functionTranslator) throws WrapperException
  {
    super(translationContext, "NETEZZA", functionTranslator);
  }

  /**
   * This method produces a string that represents the translation of an
   * arithmetic operation. "+" on two strings is translated into
   * <code>(a || b)</code>.
   * 
   * @param op the operator
   * @param argumentTypes the types of the arguments
   * @param arguments the translated arguments
   * @throws WrapperException 
   */

  public String arithmeticToString(
    String op,
    int[] argumentTypes,
    String[] arguments) throws WrapperException
  {
    // Type code 4 is taken here as the string type; "+" on two such operands becomes ||.
    if (op.equals("+") && argumentTypes[0] == WrapperTypes.STRING && argumentTypes[1] == WrapperTypes.STRING)
    {
      return "(" + arguments[0] + " || " + arguments[1] + ")";
    }
    else
    {
      return super.arithmeticToString(op, argumentTypes, arguments);
    }
  }

  /**
   * <code>stringToString</code> generates the Netezza SQL representation of
   * a string constant, concatenated with an empty string.
   * 
   * @param value the value of the string to represent
   * @param isNull true if <code>null</code> has to be returned
   * @throws WrapperException
   */
  public String stringToString(
    String value,
    boolean isNull) throws WrapperException
  {
	if (isNull)
  	  {
      // Concatenating with an empty string gives the literal, or the NULL, a string type; NULL ||
      // '' is still NULL.
      return "(NULL || '')";
  	  }
      // Quotes are doubled, e.g. it's becomes ('it''s' || '').
      return "('" + value.replaceAll("'", "''") + "' || '')";
  }

  /**
   * This method returns a string containing the translation of a timestamp
   * literal.
   * @param value  the value of the timestamp to represent
   * @param isNull true if <code>null</code> has to be returned
   * @return a string containing a representation of the timestamp value
   * @throws WrapperException
   */
  public String timestampString(Timestamp value, boolean isNull) throws WrapperException
  {
  	if (isNull) return "NULL";
  	// The JDBC escape is wrapped in a CAST so the result has an explicit TIMESTAMP type; time and
  	// date are cast the same way below.
  	return "CAST({ts '" + value.toString() + "'} AS TIMESTAMP)";
  }
  
  /**
   * This method returns a string containing the translation of a time
   * literal.
   * @param value  the value of the time to represent
   * @param isNull true if <code>null</code> has to be returned
   * @return a string containing a representation of the time value
   * @throws WrapperException
   */
  public String timeToString(Time value, boolean isNull) throws WrapperException
  {
  	if (isNull) return "NULL";
  	return "CAST({t '" + value.toString() + "'} AS TIME)";
  }

  /**
   * This method returns a string containing the translation of a date
   * literal. If the value is null, this method returns <code>NULL</code>.
   * @param value  the value of the date to represent
   * @param isNull true if <code>null</code> has to be returned
   * @return a string containing a representation of the date value
   * @throws WrapperException
   */
  public String dateToString(Date value, boolean isNull) throws WrapperException
  {
  	if(isNull)
  		return "NULL";
  	return "CAST({d '" + value.toString() + "'} AS DATE)";  	
  }
  
}

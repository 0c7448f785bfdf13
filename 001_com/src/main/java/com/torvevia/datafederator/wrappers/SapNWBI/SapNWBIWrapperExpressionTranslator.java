package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.dialect.SapNWBIDialect;
import com.torvevia.datafederator.wrappers.WrapperDefaultExpressionTranslator;

import java.sql.Date;
import java.sql.Time;

public class SapNWBIWrapperExpressionTranslator extends WrapperDefaultExpressionTranslator {

	/**
	 * SapNW BI has no NULL literal, so null values of any type translate to an empty string.
	 */
	private static final String NULL_IN_SAP_NW_BI = "";

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the associated query context
	 */
	public SapNWBIWrapperExpressionTranslator(TranslationContext context) {
		super(context);
	}

	
	@Override
	public SQLDialect getDialect() {
		return SapNWBIDialect.getInstance();
	}

	private String removeParenthesis(String expression){
		// Checks run on the trimmed text but substring cuts the untrimmed text, so a leading space
		// before "(" makes it cut the space and loop again until the parenthesis goes.
		while (startsWith(expression, "("))
			expression = expression.substring(1);
		while (endsWith(expression, ")"))
			expression = expression.substring(0,expression.length()-1);
		return expression;
	}
	
	private String removeEqualTrue(String expression){
		//removes parenthesis and " = true" at the end of string
		
		expression = removeParenthesis(expression);
		// Strips " = true" so a boolean test like "(myCol = true)" becomes just "myCol".
		if (expression.endsWith(" = true"))
			expression = expression.substring(0,expression.length()-" = true".length());
		expression = removeParenthesis(expression);
		return expression;
	}
	
	private boolean startsWith(String toCompare, String expression){
		String tmp = toCompare.trim();
		return tmp.startsWith(expression);
	}
	
	private boolean endsWith(String toCompare, String expression){
		String tmp = toCompare.trim();
		return tmp.endsWith(expression);
	}
	
	/**
	 * Instance state shared across translate calls; it decides whether leaf clauses get EXCLUDE or
	 * INCLUDE, so one translator must not translate expressions concurrently.
	 */
	private boolean wasNOT = false;
	/**
	 * Every leaf clause starts with a newline and ends its keyword with a tab; logicalToString
	 * concatenates clauses relying on this separator.
	 */
	private final static String EXCLUDE_PATTERN="\nEXCLUDE\t";
	private final static String INCLUDE_PATTERN="\nINCLUDE\t";
	
	/**
	 * Helper to convert comparison operations.
	 * 
	 * @param comparator
	 *            the comparator in string format
	 * @param argumentTypes
	 *            the types of the arguments
	 * @param arguments
	 *            the arguments in string format (their order corresponds with
	 *            the order in the argumentTypes array)
	 * @param metadata
	 *            the metadata arrays
	 * @return the resulting string expression
	 */
	@Override
	public String comparisonToString(String comparator, int[] argumentTypes, String[] arguments,
			WrapperExpressionMetaData[] metadata) throws WrapperException {
		//special behavior of SapNW BI concerning boolean comparison operators (type 2: boolean)
		if ((argumentTypes[0] == WrapperTypes.BOOLEAN)
				&& (argumentTypes[1] == WrapperTypes.BOOLEAN) && (!supportsBoolean)) {
			return booleanComparisonToLogicalString(comparator, arguments);
		}
		if (argumentTypes[0] == WrapperTypes.BOOLEAN
				&& argumentTypes[1] == WrapperTypes.BOOLEAN) {
			String expression;
			expression = arguments[0];
			return expression;
		}
		
		//Normal conversion
		String expression = arguments[0] + " " + comparator + " "
		+ arguments[1];
		StringBuffer toReturn = new StringBuffer();
		
		//in SapNW BI no boolean so can be in the shape of myCol = true or myCol <> true
		//should thus be converted into myCol or (not(myCol)) or be excluded from the query
		//another point : in SapNW BI the negation must be treated at the leaf level
		expression = removeEqualTrue(expression);
		// The clause becomes EXCLUDE if the flag was set when this comparison was translated.
		if (wasNOT){
			toReturn.append(EXCLUDE_PATTERN);
			toReturn.append(expression);
		}else{
			toReturn.append(INCLUDE_PATTERN);
			toReturn.append(expression);
		}
		
		return toReturn.toString();
	}

	/**
	 * Helper to convert logical operations.
	 * 
	 * @param op
	 *            the operator in string format
	 * @param arguments
	 *            the arguments in string format
	 * @return the resulting string expression
	 */
	@Override
	public String logicalToString(String op, String[] arguments) throws WrapperException {
		StringBuffer toReturn = new StringBuffer();
		//there is no boolean datatype 
		if (arguments.length == 2) {
			toReturn.append(arguments[0]);
			toReturn.append(arguments[1]);
		} else {
			//NOT
			wasNOT = true;
			String expression = arguments[0];
			// For NOT, every INCLUDE leaf becomes EXCLUDE and every EXCLUDE leaf becomes INCLUDE,
			// so all leaves under the NOT are negated.
			expression = expression.replace(INCLUDE_PATTERN, "\n\0\t")
					.replace(EXCLUDE_PATTERN, INCLUDE_PATTERN).replace("\n\0\t", EXCLUDE_PATTERN);
			toReturn.append(expression);
			// The flag is reset within the same call.
			wasNOT = false;
		}
		return toReturn.toString();
	}

	/**
	 * Helper to convert IN operations.
	 * 
	 * @param types
	 *            the types of the arguments
	 * @param arguments
	 *            the arguments in string format (their order corresponds with
	 *            the order in the types array)
	 * @return the resulting string expression
	 */
	@Override
	public String inValuesToString(int[] types, String[] arguments) throws WrapperException {
		String expression = arguments[0];
		//compCollate clause should be added only if the dataype is string.
		if (requiresCompCollateClause(types[0])) {
            expression = addCompCollateClause(expression);
        }
		//will have an include for each arg
		StringBuffer toReturn = new StringBuffer();
		// "col IN (1, 2)" becomes two clauses, "INCLUDE col = 1" and "INCLUDE col = 2"; with no
		// values after the column, the result is empty.
		for (int i=1; i < arguments.length; i++){
			if (wasNOT){
				toReturn.append(EXCLUDE_PATTERN);
			}else{
				toReturn.append(INCLUDE_PATTERN);
			}
			toReturn.append(expression);
			toReturn.append(" = ");
			toReturn.append(arguments[i]);
		}
		return toReturn.toString();
	}
	
	/**
	 * Helper to convert LIKE.
	 * 
	 * @param arguments
	 *            the arguments in string format
	 * @param metadata
	 *            the metadata arrays
	 * @return the resulting string expression
	 */
	@Override
	@SuppressWarnings("null")
	public String likeToString(String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException {
		String expression = arguments[0];
		Character escapeChar = null;
		if (arguments[2] != null){
			// Character 1 is used, which assumes the escape argument is a quoted literal like
			// "'\\'".
			escapeChar = arguments[2].charAt(1);
		}
		String abapPattern = likePatternToAbapPattern(arguments[1],escapeChar);
		StringBuffer toReturn = new StringBuffer();
		if (wasNOT)
			toReturn.append(EXCLUDE_PATTERN);
		else
			toReturn.append(INCLUDE_PATTERN);
		toReturn.append(expression);
		toReturn.append(" LIKE ");
		toReturn.append(abapPattern);
		return toReturn.toString();
	}

	private String likePatternToAbapPattern(String likePattern, Character escapeChar) throws WrapperException{
		StringBuffer result = new StringBuffer();
		boolean isEscaping = false;
		for (int i = 0; i < likePattern.length(); i++) {
			char c = likePattern.charAt(i);
			switch(c){
			// SQL % maps to the ABAP * and SQL _ maps to +; an escaped % or _ stays literal. For
			// example "a%b_" becomes "a*b+".
			case '%':
				if (isEscaping){
					result.append('%');
					isEscaping = false;
				} else {
					result.append('*');
				}
				break;
			case '_':
				if (isEscaping){
					result.append('_');
					isEscaping = false;
				} else {
					result.append('+');
				}
				break;
			default:
				if ((escapeChar != null) && (c == escapeChar.charValue())){
					// A doubled escape character produces one literal escape character.
					if (isEscaping){
						result.append(escapeChar);
						isEscaping = false;
					} else {
						isEscaping = true;
					}
				} else {
					// An escape character followed by anything other than %, _ or itself is
					// rejected. An escape at the very end of the pattern is silently dropped.
					if (isEscaping)
						throw SapNWBIWrapperExceptionHelper.invalidEscapeSequence(
								""+escapeChar+c);
					result.append(c);
				}
			}
			
		}
		return result.toString();
	}
	
	
	
	/**
	 * Helper to convert BETWEEN.
	 * 
	 * @param types
	 *            the types of the arguments
	 * @param arguments
	 *            the arguments in string format (their order corresponds with
	 *            the order in the types array)
	 * @param metadata
	 *            the metadata arrays
	 * @return the resulting string expression
	 */
	@Override
	public String betweenToString(int[] types, String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException {
		StringBuffer toReturn = new StringBuffer();
		String expression = arguments [0];
		if (wasNOT)
			toReturn.append(EXCLUDE_PATTERN);
		else
			toReturn.append(INCLUDE_PATTERN);
		toReturn.append(expression);
		toReturn.append(" BETWEEN ");
		toReturn.append(arguments[1]);
		toReturn.append(" ");
		toReturn.append(arguments[2]);
		return toReturn.toString();
	}

	/**
	 * Helper to convert NOT BETWEEN.
	 * 
	 * @param types
	 *            the types of the arguments
	 * @param arguments
	 *            the arguments in string format (their order corresponds with
	 *            the order in the types array)
	 * @param metadata
	 *            the metadata arrays
	 * @return the resulting string expression
	 */
	@Override
	public String notBetweenToString(int[] types, String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException {
		
		StringBuffer toReturn = new StringBuffer();
		String expression = arguments [0];
		if (wasNOT)
			toReturn.append(EXCLUDE_PATTERN);
		else
			toReturn.append(INCLUDE_PATTERN);
		toReturn.append(expression);
		// The operator is written as a single word, NOTBETWEEN, with no space, and notLikeToString
		// likewise writes NOTLIKE.
		toReturn.append(" NOTBETWEEN ");
		toReturn.append(arguments[1]);
		toReturn.append(" ");
		toReturn.append(arguments[2]);
		return toReturn.toString();
	}

	/**
	 * Helper to convert NOT LIKE.
	 * 
	 * @param arguments
	 *            the arguments in string format
	 * @param metadata
	 *            the metadata arrays
	 * @return the resulting string expression
	 */
	@Override
	public String notLikeToString(String[] arguments, WrapperExpressionMetaData[] metadata) throws WrapperException {
		String expression = arguments[0];
		Character escapeChar = null;
		if (arguments[2] != null){
			escapeChar = arguments[2].charAt(1);
		}
		String abapPattern = likePatternToAbapPattern(arguments[1],escapeChar);
		StringBuffer toReturn = new StringBuffer();
		if (wasNOT)
			toReturn.append(EXCLUDE_PATTERN);
		else
			toReturn.append(INCLUDE_PATTERN);
		toReturn.append(expression);
		toReturn.append(" NOTLIKE ");
		toReturn.append(abapPattern);
		return toReturn.toString();
	}
	
	/**
	 * Convert a string value to a SapNW string literal.
	 * Use '' as NULL value.
	 * 
	 * @param value
	 *            the value
	 * @param isNull
	 *            true if it's a null value of the type
	 * @return the equivalent string
	 */
	@Override
	public String stringToString(String value, boolean isNull) throws WrapperException {
		//NULL are not supported
		//can send null value but not personalize them : use ''
		if (value != null && !isNull){
			// The value is wrapped in quotes without escaping any quote characters inside it.
			return "'"+value+"'";
		}
		return NULL_IN_SAP_NW_BI;
	}

	/**
	 * Convert a date value to a string.
	 * 
	 * @param value
	 *            the date
	 * @param isNull
	 *            true if it's a null value of the type
	 * @return the equivalent string
	 */
	@Override
	public String dateToString(Date value, boolean isNull) throws WrapperException {
		//NULL values are not supported
		
		if (value != null && !isNull) {
			StringBuffer sb=new StringBuffer(value.toString());
			
			//here the date is a string under the form YYYY-MM-DD, but abap needs YYYYMMDD
			sb.deleteCharAt(4);
			sb.deleteCharAt(6);
			return sb.toString();
		} 
		return NULL_IN_SAP_NW_BI;
	}

	/**
	 * Convert a time value to a string.
	 * 
	 * @param value
	 *            the time
	 * @param isNull
	 *            true if it's a null value of the type
	 * @return the equivalent string
	 */
	@Override
	public String timeToString(Time value, boolean isNull) throws WrapperException {
		//NULL values are not supported
		
		if (value != null && !isNull) {
			StringBuffer sb=new StringBuffer(value.toString());
			
			//here the time is a string under the form HH:MM:SS, but abap needs HHMMSS
			sb.deleteCharAt(2);
			sb.deleteCharAt(4);
			return sb.toString();
		} 
		return NULL_IN_SAP_NW_BI;
	}
}

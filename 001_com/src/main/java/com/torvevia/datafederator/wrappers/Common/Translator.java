package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Wrapper for the expressions translation mechanism.
 * <p>
 * When an expression has to be translated, <code>getFormattedSql()</code> is called
 * for this expression and the translator looks in the HashMap signaturesMap object
 * for the key corresponding to the expression, and so obtains the SQL result.
 * <p>
 * Different translations can be used depending on the Locale, and the SQL templates
 * are filled with the arguments using the Java MessageFormat functionality.
 * 
 * @see java.text.MessageFormat
 */
public class Translator {
	// A hash table which contains the different signatures possible for the expressions.
	private HashMap<String, HashMap> signaturesMap;

	// Needed for manage the NULL values.
	private BootstrapContext bootstrapContext;

	/**
	 * Construct a translator resource .
	 * 
	 * @param signaturesMap a hashtable with all signatures corresponding to an 
	 * expression of the selected XML expression translation file.
	 */
	public Translator(HashMap<String, HashMap> signaturesMap, BootstrapContext bootstrapContext) {
		this.signaturesMap = signaturesMap;
		this.bootstrapContext = bootstrapContext;
	}

	/**
	 * Gets the SQL translation with arguments formatted with MessageFormat.
	 * <p>
	 * Depending on the arguments types the SQL corresponding to the expression is
	 * returned as '<code>getSqlMap(...)</code>' method does it.
	 * <p>
	 * Then, it is formatted by <code>MessageFormat</code> with arguments of the expression.
	 * For TIMESTAMPADD and TIMESTAMPDIFF the first argument is passed as an integer.
	 * <p>
	 * If Locale is invariant in the XML, Locale object given is <code>null</code>.
	 * 
	 * @param wxt translator used to build NULL literals
	 * @param functionName expression label (example: length, myrow..)
	 * @param argumentTypes array of the expression arguments types
	 * @param arguments array of the arguments (real values of the args)
	 * @param metadata array of values describing the arguments
	 * @param locale object needed for the translation depending on the LOCALE 
	 *
	 * @see WrapperExpressionMetaData
	 * 
	 * @return the formatted SQL string, or null if there is no translation
	 * @throws WrapperException 
	 */
	public String getFormattedSql(
		WrapperExpressionTranslator wxt,
		String functionName,
		int[] argumentTypes,
		String[] arguments,
		WrapperExpressionMetaData[] metadata,
		Locale locale)
		throws WrapperException {
		// Retrieves the expression SQL
		String sql =
			getSqlMap(wxt, functionName, argumentTypes, arguments, metadata, locale);

		if (sql == null) {
			return null;
		}

		// These functions take their first argument as an integer
		if (functionName.toUpperCase(Locale.ENGLISH).startsWith("TIMESTAMPADD")
			|| functionName.toUpperCase(Locale.ENGLISH).startsWith("TIMESTAMPDIFF")) {
			// The first argument is parsed as an integer, which throws NumberFormatException if it
			// is not one. Only three arguments are passed, so any placeholder past {2} is left
			// unfilled.
			return MessageFormat.format(sql, 
					new Integer(arguments[0]), arguments[1], arguments[2]);
		} else
			return MessageFormat.format(sql, (Object[]) arguments);

	}

	/**
	 * Is a signature supported for a given function (given Locale invariant) ?
	 * @param functionName
	 * @param argumentTypes
	 * @return <code>true</code> or <code>false</code>.
	 */
	public boolean isSupportedSignature(String functionName, int[] argumentTypes) {
		// Passing no locale checks only that the signature exists, whichever locale keys it holds.
		return signaturesMap.containsKey(getKey(functionName, argumentTypes));
	}

	/**
	 * Is a signature supported for a given function and Locale ?
	 * @param functionName
	 * @param argumentTypes
	 * @return <code>true</code> or <code>false</code>.
	 */
	public boolean isSupportedSignature(String functionName, int[] argumentTypes, Locale locale) {
		if (isSupportedSignature(functionName, argumentTypes)) {
			HashMap currentSqls =
				signaturesMap.get(getKey(functionName, argumentTypes));
			if (currentSqls.containsKey(getLocaleString(locale))) {
				return true;
			}
			// This falls back from the full locale code to the language alone, so fr_CA can use an
			// FR translation.
			return currentSqls.containsKey(locale.getLanguage().toUpperCase(Locale.ENGLISH));
		} else {
			return false;
		}
	}

	/**
	 * Returns the SQL corresponding to the current expression if 
	 * there is a translation for it and null if not.
	 * <p>
	 * With a null <i>Locale</i> the DEFAULT translation is used. Otherwise the method first
	 * looks up the translation for the locale code, then for the locale language.
	 * <p>
	 * This method also handles SQL NULL arguments. For each NULL argument, a SQL registered
	 * for its index is used if there is one; otherwise, if the function propagates NULL,
	 * the NULL literal of the function result type is returned.
	 * 
	 * @param wxt translator used to build NULL literals
	 * @param functionName name of the calculation to be done
	 * @param argumentTypes types of the arguments of the expression
	 * @param arguments real values of the arguments for this context
	 * @param metadata array of WrapperExpressionMetadata permitting to get the SQL NULL metadata
	 * @param locale the locale
	 * @return sql the parsed SQL
	 * @throws WrapperException
	 */
	private String getSqlMap(
		WrapperExpressionTranslator wxt,
		String functionName,
		int[] argumentTypes,
		String[] arguments,
		WrapperExpressionMetaData[] metadata,
		Locale locale)
		throws WrapperException {

		String key = functionName;
		for (int i = 0; i < argumentTypes.length; i++) {
			key = key + argumentTypes[i];
		}
		// Unlike getKey, the type codes are appended before upper-casing; digits are not changed
		// by case, so the keys are the same.
		HashMap currentSqls = signaturesMap.get(key.toUpperCase(Locale.ENGLISH));
		String defaultSql = null;
		if (currentSqls == null) {
			return null;
		}

		// Get the defaultSQL if the locale is null.
		if (locale == null) {
			// A null locale uses only the DEFAULT entry, so functions that depend on locale give
			// no SQL here.
			defaultSql = (String) currentSqls.get("DEFAULT");
		} else { 
			// Look up the SQL for this locale.
			defaultSql = (String) currentSqls.get(getLocaleString(locale));

			if (defaultSql == null) {
				// There is no translation corresponding to a specific locale so
				// get the defaultSQL using the Locale's language.
				defaultSql = (String) currentSqls.get(locale.getLanguage().toUpperCase(Locale.ENGLISH));
			}
		}
		
		for (int i = 0; i < arguments.length; i++) {
			if (metadata[i].isNull()) {
					// try to get a specific SQL template for null argument
				if (currentSqls.containsKey(i)) {
						// Specific treatment for null value.
					defaultSql = (String) currentSqls.get(i);
				}
				else if (
					bootstrapContext
					.getFunctionService()
					.propagatesNull(functionName.toUpperCase(Locale.ENGLISH))) {
						// Null literal executed as default.
						// Find the correct type to build the appropriate Literal.
					defaultSql =
					getNullLiteral(
						wxt,
						bootstrapContext.getFunctionService().getResultType(
							functionName.toUpperCase(Locale.ENGLISH),
							argumentTypes));
					// Returns at once with the NULL literal, skipping the other arguments;
					// MessageFormat is still run on it later.
					return defaultSql;
				}
			}
		}
		// This can be null when no key matches the locale and no argument is NULL; the caller then
		// returns null.
		return defaultSql;
	}

		/**
		 * Concatenates the <code>functionName</code> with its arguments types.
		 * @param functionName name of the expression 
		 * @param argumentTypes types of arguments
		 * @return the key (represented as a string) corresponding to the function and its arguments types
		 */
	private String getKey(String functionName, int[] argumentTypes) {
		String key = functionName.toUpperCase(Locale.ENGLISH);
		for (int i = 0; i < argumentTypes.length; i++) {
			key = key + argumentTypes[i];
		}
		return key;
	}

	/** Returns the locale code of a Locale object, in uppercase.
	 * @param locale
	 * @return the upper-cased locale code
	 */
	private String getLocaleString(Locale locale) {
		return LocaleHelper.getLocaleCode(locale).toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Gets the NULL literal corresponding to an int which represents the type of
	 * the NULL object, built by the given expression translator.
	 * @param wxt the wrapper-specific expression translator used to represent the NULL literal
	 * @param type int which represent the type of the NULL object
	 * @return String the request representation depending on the type.
	 * @throws WrapperException if we can't return the NULL request.
	 */
	private String getNullLiteral(WrapperExpressionTranslator wxt, int type) throws WrapperException {
		String expression;
		// These codes are the types returned by getResultType, and unknown codes fall back to the
		// untyped NULL literal. The value passed with true is only a placeholder for the NULL
		// form.
		switch (type) {
			case WrapperTypes.INTEGER : // integer
				expression = wxt.intToString(0, true);
				break;
			case WrapperTypes.BOOLEAN : // boolean
				expression = wxt.booleanToString(false, true);
				break;
			case WrapperTypes.DOUBLE : // real
					expression = wxt.doubleToString(0.0d, true);
				break;
			case WrapperTypes.STRING : // string
				expression = wxt.stringToString(null, true);
				break;
			case WrapperTypes.DECIMAL : // decimal
					expression = wxt.decimalToString(null, true);
				break;
			case WrapperTypes.DATE : // date
				expression = wxt.dateToString(null, true);
				break;
			case WrapperTypes.TIME : // time
				expression = wxt.timeToString(null, true);
				break;
			case WrapperTypes.TIMESTAMP : // timestamp
				expression = wxt.timestampString(null, true);
				break;
			case WrapperTypes.NULL : // null
				expression = wxt.nullToString();
				break;
			default:
				expression = wxt.nullToString();
				break;
		}
		return expression;
	}

}

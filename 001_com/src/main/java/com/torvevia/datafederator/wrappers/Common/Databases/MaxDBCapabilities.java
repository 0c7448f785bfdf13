package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.Common.Translator;
import com.torvevia.datafederator.wrappers.Common.dialect.MaxDBDialect;

/**
 * Expression translator for MaxDB, which also installs the MaxDB dialect.
 */
public class MaxDBCapabilities extends JdbcExpressionTranslator
{

	/**
	 * Creates the expression translator for MaxDB and sets the MaxDB dialect.
	 * 
	 * @param translationContext
	 *        the translation context
	 * @param functionTranslator
	 *        the function translator
	 */
	public MaxDBCapabilities(
			TranslationContext translationContext, Translator functionTranslator)
			throws WrapperException
	{
		super(translationContext, "MAXDB", functionTranslator);
		// The dialect is set after the base constructor has run, replacing whatever the base set.
		super.setDialect (MaxDBDialect.getInstance()); 
	}

	public String getTemporaryTableName(int id)
	{
		// Temporary tables are placed under the TEMP prefix, e.g. id 7 gives TEMP.TMP7.
		return "TEMP.TMP" + id;
	}

	/**
	 * This method produces either the default form or the Unicode form for 
	 * a given string, depending on <code>useUnicodeStrings</code>.<br><br>
	 * The Unicode form is the default form prefixed with N.
	 * 
	 * @param value the value of the string to represent
	 * @param isNull the string's null attribute
	 * @returns the string representation of <code>value</code>
	 * @throws WrapperException
	 */

	public String stringToString(
			String value,
			boolean isNull) throws WrapperException
			{
		// Returns early so a NULL never gets the N prefix.
		if (isNull)
			return "NULL";
		String quotedValue = super.stringToString(value, isNull);

		if (super.useUnicodeStrings)
			return "N" + quotedValue;
		else
			return quotedValue;
			}
}

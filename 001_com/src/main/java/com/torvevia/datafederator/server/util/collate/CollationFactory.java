package com.torvevia.datafederator.server.util.collate;

import com.torvevia.datafederator.common.i18n.LocaleHelper;

import java.util.Locale;

/**
 * Factory for creating collation strategies for strings or to handle collation parameters.
 */
public class CollationFactory
{
	/**
	 * The parameter is matched in upper case, after the input has been upper-cased with the
	 * English locale.
	 */
	protected static final String BINARY_COLLATION_PARAMETER = "BINARY";

	/**
	 * Linguistic collation parameter regular expression<br>
	 * &nbsp;&nbsp; LocaleCode [AI | AS] [CI | CS]<br>
	 * &nbsp;&nbsp; [AI | AS] - accent insensitive/accent sensitive<br>
	 * &nbsp;&nbsp; [CI | CS] - case insensitive/case sensitive<br>
	 * &nbsp;&nbsp; this order is important!
	 */
	private static final String LINGUISTIC_COLLATION_REGULAR_EXPRESSION = "[A-Z][A-Z]_[A-Z][A-Z]_A[IS]_C[IS]";

	/**
	 * Gets a collation implementation for the given collation parameter. Throws
	 * proper exception is the parameter is not a binary or linguistic collation or is an
	 * invalid or unsupported parameter.
	 * 
	 * @param collationParameter
	 * @return the specified collation
	 * @throws LeSelectCollateException if an invalid or unsupported collation parameter.
	 */
	public static Collation getCollation(String collationParameter) throws LeSelectCollateException
	{
		if (collationParameter == null)
		{
			throw CollateExceptionHelper.invalidCollationParameter(null);
		}

		// Upper-casing with the English locale keeps the result the same under every default
		// locale.
		String collParameter = collationParameter.toUpperCase(Locale.ENGLISH);

		if (collParameter.equals(BINARY_COLLATION_PARAMETER))
		{
			// binary collation
			return new BinaryCollation();
		}
		else
		{
			// check to see if this is a linguistic collation
			if (collParameter.matches(LINGUISTIC_COLLATION_REGULAR_EXPRESSION))
			{
				// linguistic collation
				String localeCode = collParameter.substring(0, 5);
				// A well-formed code that LocaleHelper does not know is still rejected.
				Locale locale = LocaleHelper.getLocale(localeCode);
				if (locale == null)
				{
					// invalid collation parameter
					throw CollateExceptionHelper.invalidCollationParameter(collationParameter);
				}

				// get accent sensitive and case sensitive parameters
				boolean isAccentSensitive = (collParameter.charAt(7) == 'S');
				// Offsets 7 and 10 are the second letters of the AS/AI and CS/CI parts; in
				// FR_FR_AS_CI, index 7 is S and index 10 is I.
				boolean isCaseSensitive = (collParameter.charAt(10) == 'S');

				// create linguistic collation object
				try
				{
					// A collator failure, such as a failed cast to RuleBasedCollator, is reported
					// as an unsupported parameter.
					return new LinguisticCollation(locale, isAccentSensitive, isCaseSensitive);
				}
				catch (Exception exc)
				{
					// unsupported collation parameter
					throw CollateExceptionHelper.invalidCollationParameter(collationParameter);
				}
			}
			else
			{
				// invalid collation parameter
				throw CollateExceptionHelper.invalidCollationParameter(collationParameter);
			}
		}
	}

	/**
	 * Returns the normalized collation parameter
	 * 
	 * @param collationParameter
	 * @return the normalized collation parameter
	 */
	public static String normalizeCollationParameter(String collationParameter)
	{
		// This returns null where getCollation would throw, for every kind of invalid input.
		if (collationParameter == null)
		{
			return null;
		}

		collationParameter = collationParameter.toUpperCase(Locale.ENGLISH);

		if (collationParameter.equals(BINARY_COLLATION_PARAMETER))
		{
			// binary collation
			return BINARY_COLLATION_PARAMETER;
		}
		else
		{
			// check to see if this is a linguistic collation
			if (collationParameter.matches(LINGUISTIC_COLLATION_REGULAR_EXPRESSION))
			{
				// linguistic collation
				String localeCode = collationParameter.substring(0, 5);
				Locale locale = LocaleHelper.getLocale(localeCode);
				if (locale == null)
				{
					// invalid collation parameter
					return null;
				}

				// get accent sensitive and case sensitive parameters
				boolean isAccentSensitive = (collationParameter.charAt(7) == 'S');
				boolean isCaseSensitive = (collationParameter.charAt(10) == 'S');

				// create linguistic collation object and get the collation
				// parameter from it
				// such that the format is consistent
				try
				{
					// The parameter is rebuilt from the Locale, so the result follows the locale's
					// own language and country case.
					Collation col = new LinguisticCollation(locale, isAccentSensitive, isCaseSensitive);
					return col.getCollationParameter();
				}
				catch (Exception exc)
				{
					// unsupported collation parameter
					return null;
				}
			}
			else
			{
				// invalid collation parameter
				return null;
			}
		}
	}

	/**
	 * Gets the default collation parameter for all the strings in the engine, i.e. BINARY.
	 * 
	 * @return a string representing the collation parameter
	 */
	public static String getDefaultCollationParameter()
	{
		return BINARY_COLLATION_PARAMETER;
	}

	/**
	 * Appends the collation parameter
	 * Only append collation if it differ from the default collating sequence
	 * 
	 * @param sb
	 * @param collation
	 */
	public static void printCollationParameter(StringBuffer sb, Collation collation)
	{
		String collationParameter = collation.getCollationParameter();
		// Output is skipped only for BINARY; a null parameter would throw here.
		if (!collationParameter.equals(getDefaultCollationParameter()))
		{
			sb.append(" collate ");
			sb.append(collationParameter);
		}
	}

	/**
	 * Appends the collation parameter
	 * Only append collation if it differ from the default collating sequence
	 * 
	 * @param sb
	 * @param collation
	 */
	public static void printCollationParameter(StringBuilder sb, Collation collation)
	{
		// This is the same as the StringBuffer overload.
		String collationParameter = collation.getCollationParameter();
		if (!collationParameter.equals(getDefaultCollationParameter()))
		{
			sb.append(" collate ");
			sb.append(collationParameter);
		}
	}
}

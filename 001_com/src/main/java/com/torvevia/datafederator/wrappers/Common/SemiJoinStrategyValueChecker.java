package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyValueChecker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Value checker for the <code>semiJoinExecutionStrategies</code> property.
 * 
 * @see WrapperPropertyValueChecker
 */
public class SemiJoinStrategyValueChecker implements WrapperPropertyValueChecker {

	public static final String PROPERTY_NAME = "semiJoinExecutionStrategies";
	public static final String DEFAULT_VALUE = "DEFAULT";

	/**
	 * NONE value
	 */
	private static final String NONE_VALUE = "NONE";

	/**
	 * Separator used in value list
	 */
	private static final String SEPARATOR = ",";

	/**
	 * Domain of the semijoin readable strategies names.
	 */
	private static final String[] DOMAIN_VALUES = { "I", "T", "P" };

	/**
	 * @see WrapperPropertyValueChecker#getNormalizedValue(String)
	 */
	public String getNormalizedValue(String value) throws WrapperException {
		if (value == null)
			throw WrapperExceptionHelper.invalidPropertyValue(PROPERTY_NAME, value);

		// Upper-casing with a fixed English locale keeps "i" from turning into a dotted capital
		// under some default locales, so "i" still matches "I".
		String originalValue = value.toUpperCase(Locale.ENGLISH).trim();
		String modifiedValue = "";

		if (originalValue.equals(""))
			throw WrapperExceptionHelper.invalidPropertyValue(PROPERTY_NAME, value);

		// Specific case analysis
		if (NONE_VALUE.equals(originalValue) || DEFAULT_VALUE.equals(originalValue))
			return originalValue;

		// split drops trailing empty strings, so "I,T," yields two items; an empty middle item
		// such as "I,,T" fails the domain check below.
		String[] s = originalValue.split(SEPARATOR);
		if (s.length > 3 || s.length < 1)
			throw WrapperExceptionHelper.invalidPropertyValue(PROPERTY_NAME, value);

		List<String> domainValues = Arrays.asList(DOMAIN_VALUES);

		for (int i = 0; i < s.length; i++) {
			// For each item in the comma separated list
			String element = s[i].trim();

			// Each letter may appear only once, so "I,I" is rejected; the output joins trimmed
			// items with commas, so " i , t " normalizes to "I,T".
			if (!domainValues.contains(element) || modifiedValue.indexOf(element) != -1) {
				throw WrapperExceptionHelper.invalidPropertyValue(PROPERTY_NAME, value);
			}

			modifiedValue += element;

			// Ajout de ',' s'il reste d'autres elements
			if (i != s.length - 1)
				modifiedValue += SEPARATOR;

		}

		return modifiedValue;

	}

}

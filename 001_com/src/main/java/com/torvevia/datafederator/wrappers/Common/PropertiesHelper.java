/*
 * Reads string attributes supplied by a subclass through getAttributeValue and converts them to
 * strings, ints, enum indexes, booleans, maps and lists. Each typed getter has a strict form that
 * throws UndefinedParameterException when the attribute is null and InvalidParameterException when
 * the text cannot be converted. Each defaulting overload calls its strict form and returns the
 * default only on UndefinedParameterException, so a present but malformed value still throws.
 * Boolean parsing is built on getEnumIndex.
 */
package com.torvevia.datafederator.wrappers.Common;

import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helper class for reading properties.
 * <p>
 * This class provides utility methods for reading at <code>String</code> key/value attributes,
 * interpreting its content according to the target type (integer, string, boolean, etc.),
 * with validation and default value when needed.
 */
public abstract class PropertiesHelper {

	/**
	 * Only null counts as absent; an empty string is returned as is, not replaced by the default.
	 */
	public String getString(String key, String defaultValue) {
		String parameterValueStr = getAttributeValue(key);
		if (parameterValueStr == null) {
			return defaultValue;
		}
		return parameterValueStr;
	}

	public String getString(String key) throws UndefinedParameterException {
		String parameterValueStr = getAttributeValue(key);
		if (parameterValueStr == null) {
			throw new UndefinedParameterException(key);
		}
		return parameterValueStr;
	}

	/**
	 * A present but unparsable value is not caught here, so InvalidParameterException reaches the
	 * caller.
	 */
	public int getInt(String key, int defaultValue) throws InvalidParameterException {
		try {
			return getInt(key);
		} catch (UndefinedParameterException e) {
			return defaultValue;
		}
	}

	public Integer getInteger(String key, Integer defaultValue) throws InvalidParameterException {
		int value;
		try {
			value = getInt(key);
		} catch (UndefinedParameterException e) {
			return defaultValue;
		}
		return value;
	}

	public int getInt(String key) throws UndefinedParameterException, InvalidParameterException {
		String parameterValueStr = getAttributeValue(key);
		if (parameterValueStr == null) {
			throw new UndefinedParameterException(key);
		}
		try {
			// The value is trimmed first, so " 42 " gives 42; a value outside int range such as
			// "3000000000" fails parseInt and is reported as an invalid integer.
			int parameterValue = Integer.parseInt(parameterValueStr.trim());
			return parameterValue;
		} catch (NumberFormatException e) {
			throw new InvalidParameterException(key, "integer", parameterValueStr);
		}
	}

	/**
	 * The Integer default may be null, letting callers tell an undefined attribute from any real
	 * number.
	 */
	public Integer getInt(String key, Integer defaultValue) throws InvalidParameterException {
		int value;
		try {
			value = getInt(key);
		} catch (UndefinedParameterException e) {
			return defaultValue;
		}
		return value;
	}

	public int getEnumIndex(String key, String[] validValues, int defaultValueIndex) throws InvalidParameterException {
		try {
			return getEnumIndex(key, validValues);
		} catch (UndefinedParameterException e) {
			return defaultValueIndex;
		}
	}

	public int getEnumIndex(String key, String[] validValues) throws UndefinedParameterException, InvalidParameterException {
		String parameterValueStr = getAttributeValue(key);
		if (parameterValueStr == null) {
			throw new UndefinedParameterException(key);
		}

		// Matching ignores case and surrounding spaces and returns the first matching index; with
		// an empty validValues array every defined value is invalid.
		for (int i = 0; i < validValues.length; i++) {
			if (parameterValueStr.trim().equalsIgnoreCase(validValues[i])) {
				return i;
			}
		}

		throw new InvalidParameterException(key, arrayToString(validValues), parameterValueStr);
	}

	public boolean getBoolean(String key, boolean defaultValue) throws InvalidParameterException {
		try {
			return getBoolean(key);
		} catch (UndefinedParameterException e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String key) throws UndefinedParameterException, InvalidParameterException {
		// The order is the rule: the first three entries mean true and the last three false, so
		// "yes" gives index 0 and true, while " 0 " gives index 5 and false.
		String[] validValues = new String[] { "YES", "TRUE", "1", "NO", "FALSE", "0" };
		int index = getEnumIndex(key, validValues);
		if (index < 3) {
			return true;
		}
		return false;
	}

	public Boolean getBoolean(String key, Boolean defaultValue) throws InvalidParameterException {
		boolean value;
		try {
			value = getBoolean(key);
		} catch (UndefinedParameterException e) {
			return defaultValue;
		}
		return new Boolean(value);
	}
	
	public Map<String,String> getMap(String key) throws UndefinedParameterException, InvalidParameterException {
		String parameterValueStr = getAttributeValue(key);
		if (parameterValueStr == null) {
			throw new UndefinedParameterException(key);
		}
		
		Map<String,String> map = new HashMap<String,String>();		
		
		// StringTokenizer skips empty tokens, so "a=1;;b=2" yields two entries; each token splits
		// at its first '=', so "k=a=b" maps k to "a=b". Keys and values are not trimmed, and a
		// repeated key keeps its last value.
		StringTokenizer tokenizer = new StringTokenizer(parameterValueStr, ";");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int index = token.indexOf('=');
			if (index < 0) {
				throw new InvalidParameterException(key, "property list", parameterValueStr);
			}
			String left = token.substring(0, index);
			String right = token.substring(index + 1);
			
			map.put(left, right);
		}
 		
		TraceLog.S("Map for attribute '" + key + "': " + map);
		return map;
	}
	
	public Map<String,String> getMap(String key, Map<String,String> defaultValue) throws InvalidParameterException {
		try {
			return getMap(key);
		} catch (UndefinedParameterException e) {
			return defaultValue;
		}
	}

	/**
	 * An empty string or one made only of ';' yields an empty list, not the default.
	 */
	public List<String> getList(String key) throws UndefinedParameterException, InvalidParameterException {
		String parameterValueStr = getAttributeValue(key);
		if (parameterValueStr == null) {
			throw new UndefinedParameterException(key);
		}
		
		List<String> list = new ArrayList<String>();
		
		StringTokenizer tokenizer = new StringTokenizer(parameterValueStr, ";");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			
			list.add(token);
		}
		
		TraceLog.S("List for attribute '" + key + "': " + list);
		return list;
	}

	public List<String> getList(String key, List<String> defaultValue) throws InvalidParameterException {
		try {
			return getList(key);
		} catch (UndefinedParameterException e) {
			return defaultValue;
		}
	}

	/**
	 * Implementations return null for an undefined key; every getter relies on that to choose the
	 * default or throw UndefinedParameterException.
	 */
	protected abstract String getAttributeValue(String key);
	
	/**
	 * Builds the expected-type text of the enum error, for example "{ YES, TRUE, 1, NO, FALSE, 0
	 * }".
	 */
	private String arrayToString(String[] array) {
		StringBuffer sb = new StringBuffer();
		sb.append("{ ");
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(array[i]);
		}
		sb.append(" }");
		return sb.toString();
	}

}

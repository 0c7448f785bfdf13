package com.torvevia.datafederator.server.util;

import com.sap.tracelog.TraceLog;

/**
 * A helper class for escaping the wildcard sql
 */
public class WildcardQuoter
{
	/**
	 * Quotes wildcards in input string.
	 */
	public static String quote(String s)
	{
		// The single-argument quote does not check for null, so a null input fails at the first
		// replace.
		String old = s;
		// double every backslash first, so one in the input stays literal
		s = s.replace("\\", "\\\\");
		// replace all '%' with "\%"
		int i = 0;
		StringBuffer sb = null;
		int x = s.indexOf('%', i);

		// The buffer is created only when a '%' occurs, so input without wildcards comes back as
		// the same string.
		if (x != -1)
		{
			sb = new StringBuffer();
			while (x != -1)
			{
				sb.append(s.substring(i, x));
				sb.append("\\%");
				i = x + 1;
				x = s.indexOf('%', i);
			}
			sb.append(s.substring(i));
			s = sb.toString();
		}
		// replace all '_' with "\_"
		i = 0;
		x = s.indexOf('_', i);

		if (x != -1)
		{
			if (sb == null)
			{
				sb = new StringBuffer();
			}
			else
			{
				// The buffer may still hold the '%' pass, and s already carries that result, so it
				// is cleared before the second pass.
				sb.setLength(0);
			}
			while (x != -1)
			{
				sb.append(s.substring(i, x));
				sb.append("\\_");
				i = x + 1;
				x = s.indexOf('_', i);
			}
			sb.append(s.substring(i));
			s = sb.toString();
		}

		TraceLog.S("Quoted " + old + " into " + s);
		return s;
	}

	/**
	 * Unquotes the wildcards: "\%" and "\_"
	 * to: "%" and "_"
	 */
	public static String unquote(String input)
	{
		if (input == null)
		{
			return null;
		}

		// The pairs \% and \_ are turned back into % and _ first; only after that is a doubled
		// backslash reduced to one.
		String unquotedString = input.replaceAll("\\\\%", "%").replaceAll("\\\\_", "_");

		// Example: a\\b becomes a\b, and \% becomes %.
		unquotedString = unquotedString.replaceAll("\\\\\\\\", "\\\\");

		TraceLog.S("Unquoted " + input + " into " + unquotedString);
		return unquotedString;
	}

	/**
	 * Quotes a list of wildcars in input string.
	 * For example,
	 *
	 *  quote("abc_def%", "%_", '^') -> "abc^_def^%"
	 *  quote("abc_def%", "_", '\\') -> "abc\\_def%"
	 */
	public static String quote(String input, String wildcardList, String escape)
	{
		if (input == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		char c = ' ';

		// Every character found in wildcardList gets the escape string put before it, so the
		// escape character is itself escaped only when it is in the list.
		for (int i = 0; i < input.length(); ++i)
		{
			c = input.charAt(i);
			if (wildcardList.indexOf(c) != -1)
			{
				sb.append(escape); //add escape character
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Similar wit quote(String input, String wildcards, String escape), but
	 * uses as escape character a <char>.
	 */
	public static String quote(String input, String wildcardList, char escape)
	{
		// The char overload just turns the escape into a one-character string.
		return quote(input, wildcardList, "" + escape);
	}
}

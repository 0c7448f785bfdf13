/*
 * Parses JDBC URLs of the forms jdbc:datafederator:boe..., jdbc:datafederator... and
 * jdbc:leselect... into a bare connection prefix and a set of Properties.
 * parseLeSelectConnectionURL tries the boe pattern first and then the general one, reads host,
 * port, catalog and the trailing ";name=value" list from numbered regex groups, and passes each
 * value through unescapeStartEnd before storing it. The single shared instance holds only compiled
 * patterns; each call creates its own Matcher.
 */
package com.torvevia.datafederator.common;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class URLHelper
{
	// Singleton thing
	private static final URLHelper URLHELPER = new URLHelper();
	
	// Constants
	public static final String HOST = "datafederator.connection.host";
	public static final String PORT = "datafederator.connection.port";
	public static final String CATALOG = "catalog";
	public static final String PASSWORD_PARAM = "password";
	public static final String USERNAME_PARAM = "user";
	public static final String BOE_AUTH_TYPE = "authentication";
	public static final String BOE_SESSION_TOKEN = "sessionToken";
	public static final String BOE_SESSION = "serializedSession";
	public static final String SERVER_NAME_PARAM = "serverName";
	
	public static final String ALTERNATE_SERVERS = "alternateServers";
	public static final String USE_ALTERNATE_SERVERS_FILE = "useAlternateServersFile";
	
	public static final String DEFAULT_BOE_AUTH_TYPE = "secEnterprise";
	
	// Regular expressions
	private final String escapedSequenceRegEx = "(([^;{\"'=]*((\\{([^'\"{}]*((\"[^\"]*\")|('[^']*'))?)*\\})|(\"[^\"]*\")|('[^']*'))?)*)";
	/**
	 * A value may mix plain text (no ; { " ' =) with double-quoted, single-quoted or braced runs,
	 * so in x="a;b" the ";" stays inside the value. Each embedded copy of escapedSequenceRegEx
	 * adds ten groups, so editing it shifts the group numbers used below.
	 */
	private final String parameterRegEx = ";(([^;={\"']+)=" + escapedSequenceRegEx + ")?";
	
	/**
	 * The host part may be empty, and the port may be any text without / or ;, not only digits.
	 * The (:?) alternative lets a URL end right after its prefix, as in "jdbc:datafederator:boe".
	 */
	private final String hostPortCatalog = "((:(//([^/:;]*))?(:([^/;]+))?(/" + escapedSequenceRegEx + ")?)|(:?))";
	private final String boeConnectionURLRegEx = "^(jdbc:datafederator:(boe" + hostPortCatalog + "))((" + parameterRegEx + ")*)$";
	private final String leSelectConnectionURLRegEx = "^(jdbc:((datafederator)|(leselect))" + hostPortCatalog + ")((" + parameterRegEx + ")*)$";
	
	// RE Patterns
	private final Pattern leSelectConnectionURLPattern = Pattern.compile(leSelectConnectionURLRegEx);
	private final Pattern boeConnectionURLPattern = Pattern.compile(boeConnectionURLRegEx);
	private final Pattern parameterPattern = Pattern.compile(parameterRegEx);
	
	private URLHelper() {}
	
	public static final URLHelper getInstance()
	{
		return URLHELPER;
	}
	
	public final String parseLeSelectConnectionURL(String url, Properties urlProp) throws URLFormatException
	{
		String parameters = null;
		String catalog = null;
		
		Matcher matcher = boeConnectionURLPattern.matcher(url);
		
		if (matcher.matches())
		{
			url = matcher.group(1);
			
			if(matcher.group(3) == null)
			{
				throw new URLFormatException();
			}
		
			// In the boe pattern, host is group 6, port 8, catalog 9 and parameters 21. The
			// general pattern's prefix alternation adds two groups, giving 8, 10, 11 and 23.
			String host = matcher.group(6);
			if (host != null)
			{
				urlProp.setProperty(HOST, host);
			}
			else
			{
				// BOE connection string does not have the DM host name
				urlProp.setProperty(HOST, "");
			}
			
			// PORT is set only when non-empty, so otherwise any PORT value already in urlProp is
			// kept.
			String port = matcher.group(8);
			if(port != null && port.length() != 0)
			{
				urlProp.setProperty(PORT, port);
			}
			
			catalog = matcher.group(9);
			
			parameters = matcher.group(21);
		}
		else
		{
			matcher = leSelectConnectionURLPattern.matcher(url);
			if (matcher.matches())
			{
				url = matcher.group(1);
				
				// Unlike the boe branch, a missing host here leaves HOST unset instead of setting
				// it to "".
				String host = matcher.group(8);
				if(host != null)
				{
					urlProp.setProperty(HOST, host);
				}
				
				String port = matcher.group(10);
				if(port != null && port.length() != 0)
				{
					urlProp.setProperty(PORT, port);
				}
				
				catalog = matcher.group(11);
				
				parameters = matcher.group(23);
			}
			else
			{
				throw new URLFormatException();
			}
		}		
			
		if(parameters != null)
		{
			matcher = parameterPattern.matcher(parameters);
			// Each find consumes one ";..." segment. A bare ";" matches with group 2 null and is
			// skipped, and a repeated name overwrites its earlier value.
			while(matcher.find())
			{
				String param = matcher.group(2);
				if(param != null)
				{
					String value = matcher.group(3);
					if(value == null)
					{
						throw new URLFormatException();
					}
					
					value = unescapeStartEnd(value);
					urlProp.setProperty(param, value);
				}
			}
		}
		
		// The catalog is stored after the parameters, so a catalog taken from the path overrides a
		// catalog=... parameter.
		if(catalog != null && catalog.length() != 0)
		{
			urlProp.setProperty(CATALOG, catalog);
		}
		
		return url;
	}
	
	/**
	 * Strips quotes only when the same quote character opens and closes the value, and every quote
	 * inside must then be doubled. So "a""b" becomes a"b, while "a"b" throws URLFormatException.
	 * Braced or unbalanced values, null and "" are returned unchanged.
	 */
	public String unescapeStartEnd(String escapedString) throws URLFormatException
	{
		if (escapedString != null && escapedString.length() > 0)
		{
			// If the given string is quoted, strip the quotes and unescape doubled quotes
			if (escapedString.charAt(0) == '\"' && escapedString.charAt(escapedString.length() - 1) == '\"')
			{
				escapedString = escapedString.substring(1, escapedString.length() - 1);
				// Removing the doubled pairs first exposes any lone quote that is left over.
				String verifyString = escapedString.replaceAll("\"\"", "");
				if (verifyString.indexOf('\"') != -1)
					throw new URLFormatException();
				else
					escapedString = escapedString.replaceAll("\"\"", "\"");
			}
			else if (escapedString.charAt(0) == '\'' && escapedString.charAt(escapedString.length() - 1) == '\'')
			{
				escapedString = escapedString.substring(1, escapedString.length() - 1);
				String verifyString = escapedString.replaceAll("''", "");
				if (verifyString.indexOf('\'') != -1)
					throw new URLFormatException();
				else
					escapedString = escapedString.replaceAll("''", "\'");
			}
		}
		return escapedString;
	}
}

/*
 * Keeps one MessageFormat template per query object and builds query text from it through static
 * format overloads that fill placeholders {0} to {4}, or any number through an array. Arguments go
 * in as given; callers who need quoting first pass them through protectString or
 * protectDoubleQuotedString, which hand the work to Util. MessageFormat reads an apostrophe as a
 * quote mark, so a literal single quote in a template must be written twice.
 */
package com.torvevia.datafederator.common;

import java.text.MessageFormat;

/*
 * This class represents generic system query
 * it holds and formats pre-defined query templates
 */
public abstract class AbstractQuery {

	/**
	 * Shared empty argument array for the no-argument overload; any placeholder left in the
	 * template then appears in the output as written.
	 */
	private static final Object[] VOID = new Object[0];
	private String query;

	/*
	 * constructor stores the query template
	 */
	protected AbstractQuery(String query) {
		this.query=query;
	}
	
	
	public static String format(AbstractQuery systemQuery) {
		 return MessageFormat.format(systemQuery.query,VOID);
	}

	public static String format(AbstractQuery systemQuery,String arg0) {
		 return MessageFormat.format(systemQuery.query,arg0);
	}

	public static String format(AbstractQuery systemQuery,String arg0,String arg1) {
		 return MessageFormat.format(systemQuery.query,arg0,arg1);
	}

	public static String format(AbstractQuery systemQuery,String arg0,String arg1,String arg2) {
		 return MessageFormat.format(systemQuery.query,arg0,arg1,arg2);
	}

	public static String format(AbstractQuery systemQuery,String arg0,String arg1,String arg2,String arg3) {
		 return MessageFormat.format(systemQuery.query,arg0,arg1,arg2,arg3);
	}

	public static String format(AbstractQuery systemQuery,String arg0,String arg1,String arg2,String arg3,String arg4) {
		 return MessageFormat.format(systemQuery.query,arg0,arg1,arg2,arg3,arg4);
	}

	public static String format(AbstractQuery systemQuery,Object[] args) {
		return MessageFormat.format(systemQuery.query, args);
	}

	
	public static String protectString(String argument) {
		return Util.doEscapeSimpleQuoted(argument);
	}

	public static String protectDoubleQuotedString(String argument) {
		return Util.doEscapeDoubleQuoted(argument);
	}

}

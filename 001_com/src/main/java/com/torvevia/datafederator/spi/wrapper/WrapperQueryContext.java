package com.torvevia.datafederator.spi.wrapper;

import java.util.Locale;

/**
 * The context of execution of a query.
 *
 * Instances of this class provide informations about a query that is to be
 * executed.
 *
 */
public interface WrapperQueryContext
{
	/**
	 * Returns an unique identifier identifying the query in the database.
	 * 
	 * This identifier is useful for wrappers generating the SQL text of the query 
	 * dynamically, for example to pass as an argument to a stored procedure or put
	 * in a comment in the SQL text.
	 *
	 * The query ID is unique and constant for the whole query execution
	 * lifetime. It is not required for a wrapper to use the query ID in
	 * the queries it send to a datasource.
	 */
	String getQueryID();

	/**
	 * Returns an object containing hints about the query about to be executed.
	 * The object returned can be <code>null</code> if no hints are associated
	 * with the query.
	 *
	 * These hints can improve the performance of the execution of the query.
	 * It is not required for a wrapper to use the hints.
	 */
	WrapperQueryHints getHints();

	/**
	 * Returns a string giving the collation to use for strings comparison
	 * when executing this query.
	 *
	 * If a wrapper supports more than one collations (for example relations
	 * having fields encoded in EBCDIC, as well as in ASCII), it can use this
	 * information to request the correct conversion.
	 *
	 * If a wrapper supports only one collation, that information may be used
	 * to verify that this colation is what is to be used.
	 *
	 * Among the possible values for the collation names are 'ASCII' or
	 * 'EBCDIC'. If a comparison between strings is to be performed with the
	 * standard java strings comparison operator, 'ASCII' should be used (as the
	 * result of 'EBCDIC(str1) &gt; EBCDIC(str) will be the same as 'str1 &lt;
	 * str2' with java strings). 
	 *
	 * Note that the collation name is neither the name of the collation of the
	 * strings, nor the name of a standard collation (in other words, it cannot
	 * d irectly be reused). A description of the internal use of this
	 * attribute follows:
	 *
	 * For character columns encoded in ASCII, comparing a string 'str1' with
	 * an andother 'str2' using the &lt;, &gt;, ... operators can involve
	 * either comparing 'str1' and 'str2' directly (in this case one calls
	 * 'sourceColName &gt; targetColName'), or comparing 'EBCDIC(str1)' and
	 * 'EBCDIC(str2)' to get the same result (in this case one calls
	 * 'EBCDIC(sourceColName) &gt; EBCDIC(targetColName)').
	 * 
	 * In this case, the query context (and more precisely the collation
	 * string) tells the wrapper wether it is to be ASCII or EBCDIC that should
	 * be used.
	 *
	 */
	String getCompCollation();

	/**
	 * Returns a string giving the collation to use for strings comparison
	 * when sorting the results of this query.
	 *
	 * See the method <code>WrapperQueryContext.getCompCollation()</code> for more detailed
	 * explanations.
	 */
	String getSortCollation();

	/**
	 * Locale to use when creating date objects from string representation of
	 * dates for this query.
	 * 
	 * This method returns the locale that must be used by the wrapper
	 * when calling methods to create date object from strings. The method is
	 * generally called <code>WrapperResultSet.xxxDateFromString()</code>.
	 */
	Locale getDataLocale();
}


// Local Variables:
// mode: java
// tab-width: 4
// End:

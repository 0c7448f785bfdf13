package com.torvevia.datafederator.spi.wrapper;

/**
 * Special instructions attached to a query.
 *
 * A query may be associated with a set of hints. These hints may express
 * constraints that wrappers must verify to execute the query, or bonus
 * informations such as the number of lines that are expected to be returned
 * by the data source.
 *
 */
public interface WrapperQueryHints
{
	/**
	 * Number of lines that are expected to be fetched. The returned
	 * value is the expected maximum number of lines. After reading this
	 * amount of lines, the user will generally request the immediate
	 * closing of the statement, either because only a few lines had
	 * to be returned, or the user will call back the server to get
	 * the rest of the rows.
	 *
	 * A wrapper can use this information to set the expected fetch
	 * size in the data source. 
	 *
	 */
	int getFetchSize();
}


// Local Variables:
// mode: java
// tab-width: 4
// End:

/*
 * Exception for the query rewriting service whose messages come from the service exception base
 * class and a package-local resource bundle.
 */
package com.sap.datafederator.rewriting;

import com.sap.datafederator.service.exception.DataFederationServiceException;
import com.sap.datafederator.service.exception.MessageResourceLocator;

public class QueryRewritingException extends DataFederationServiceException {
	private static final long serialVersionUID = -2515053766006439541L;
	/**
	 * Message texts are looked up in the "query_rewriting_service" resource of this class's
	 * package.
	 */
	private static final MessageResourceLocator LOCATOR = new MessageResourceLocator(QueryRewritingException.class
			.getPackage().getName(), "query_rewriting_service");
	/**
	 * The ID constants are message keys for that resource, passed as messageKey to the
	 * constructors.
	 */
	public static final String MISSING_ARGUMENT_ID = "MissingArgumentException";
	public static final String AMBIGUOUS_FUNCTION_CALL_ID = "AmbiguousFunctionCallException";
	public static final String VIEW_NOT_FOUND_ID = "ViewNotFoundException";
	public static final String INVALID_SQL_ID = "InvalidSqlException";
	public static final String DF_EXCEPTION_ID = "DFException";
	public static final String AMBIGUOUS_VIEW_DEFINITION_ID = "AmbiguousViewDefinitionException";

	/**
	 * Keeps the underlying cause; the varargs arguments fill the message text looked up by
	 * messageKey.
	 */
	public QueryRewritingException(String messageKey, Throwable cause, Object... arguments) {
		super(LOCATOR, messageKey, cause, arguments);
	}

	/**
	 * A call whose second argument is a Throwable binds to the constructor above, so the Throwable
	 * becomes the cause rather than a message argument.
	 */
	public QueryRewritingException(String messageKey, Object... arguments) {
		super(LOCATOR, messageKey, arguments);
	}
}

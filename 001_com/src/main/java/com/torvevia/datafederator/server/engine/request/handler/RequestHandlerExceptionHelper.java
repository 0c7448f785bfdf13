package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.engine.request.Request;

import java.util.Locale;

/**
 * Helper class for request handler errors
 */

public class RequestHandlerExceptionHelper {
	/** Error component */
	protected final static Component COMPONENT = new Component(
			RequestHandlerExceptionHelper.class.getPackage(), "request");

	/** Usage: missing connector name */
	public static final String SYNTAX_MISSING_CONNECTOR_NAME = "SYNTAX_MISSING_CONNECTOR_NAME";

	/** Usage: invalid option */
	public static final String INVALID_OPTION = "INVALID_OPTION";

	/** Usage: unknown syntax */
	public static final String UNKNOWN_SYNTAX = "UNKNOWN_SYNTAX";

	/** Underlying exception */
	public static final String UNDERLYING_EXCEPION = "UNDERLYING_EXCEPION";

	/** Insufficient privilege for a request */
	public static final String INSUFFICIENT_PRIVILEGE = "INSUFFICIENT_PRIVILEGE";

	/**
	 * Creates a missing connector name exception
	 * 
	 * @return a missing connector name exception
	 */
	static RequestHandlerException missingConnectorName() {
		// This key takes no message arguments.
		return new RequestHandlerException(COMPONENT,
				SYNTAX_MISSING_CONNECTOR_NAME);
	}

	/**
	 * Creates an unknown syntax exception
	 * 
	 * @param request
	 *            the offending request
	 * @return an unknown syntax exception
	 */
	static RequestHandlerException unknownSyntax(Request request) {
		// Both the request name and the request text are upper-cased with the English locale, so
		// the message does not change with the default locale.
		return new RequestHandlerException(COMPONENT, UNKNOWN_SYNTAX, request
				.getName().toUpperCase(Locale.ENGLISH), request.getRequest()
				.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Creates an invalid option exception
	 * 
	 * @param name
	 *            the name of the request
	 * @param expected
	 *            the expected optionname
	 * @param found
	 *            the found optionname
	 * @return an invalid option exception
	 */
	static RequestHandlerException invalidOption(String name, String expected,
			String found) {
		// The message arguments are the request name, then the expected option, then the option
		// found.
		return new RequestHandlerException(COMPONENT, INVALID_OPTION, name,
				expected, found);
	}

	/**
	 * Creates an exception reporting an underlying exception
	 * 
	 * @param e
	 *            the underlying exception
	 * @return an exception reporting an underlying exception
	 */
	static RequestHandlerException reportUnderlyingException(Exception e) {
		return new RequestHandlerException(COMPONENT, UNDERLYING_EXCEPION, e);
	}

	/**
	 * Creates an insufficient privilege exception
	 * 
	 * @param r
	 *            the request which requires more privileges
	 * @return an insufficient privilege exception
	 */
	static RequestHandlerException insufficientPrivilege(Request r) {
		// Only the request name is used as a message argument.
		return new RequestHandlerException(COMPONENT, INSUFFICIENT_PRIVILEGE,
				r.getName());
	}
}

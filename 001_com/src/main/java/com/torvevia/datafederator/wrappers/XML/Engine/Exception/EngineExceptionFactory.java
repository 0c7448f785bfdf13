/*
 * Builds an EngineException for each failure kind. Each method wraps the given message as the only
 * argument of a fixed message key and returns the exception without throwing it, so callers write
 * "throw EngineExceptionFactory.x(...)".
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Exception;

public class EngineExceptionFactory {

	public static EngineException querySyntacticException(String message) {
		return new EngineException("QUERY_SYNTAX_EXCEPTION",
				new Object[] { message });
	}

	public static EngineException queryParseException(String message) {
		return new EngineException("QUERY_PARSE_EXCEPTION",
				new Object[] { message });
	}

	public static EngineException queryIOException(String message) {
		return new EngineException("QUERY_IO_EXCEPTION",
				new Object[] { message });
	}

	public static EngineException xmlParseException(String message) {
		return new EngineException("XML_PARSE_EXCEPTION",
				new Object[] { message });
	}

	public static EngineException invalidQueryException(String message) {
		return new EngineException("INVALID_QUERY_EXCEPTION",
				new Object[] { message });
	}

	public static EngineException invalidTupleValueException(String message) {
		return new EngineException("INVALID_TUPLE_VALUE_EXCEPTION",
				new Object[] { message });
	}
}

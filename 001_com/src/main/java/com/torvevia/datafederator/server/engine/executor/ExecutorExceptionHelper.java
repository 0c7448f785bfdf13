/*
 * Static factories that build the executor's LeSelectException objects, each tagged with this
 * package's COMPONENT, a message key and the arguments that fill that message. None of them throw;
 * callers throw the result. insufficientMemory and notANumber also write an error to TraceLog
 * before building the exception, so the failure is logged even if the caller later handles it.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.executor.buffer.MemoryUtil;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.sql.SQLException;

/**
 * Use this class to instantiate the list of {@link Exception}s in the executor bundle.
 */
public class ExecutorExceptionHelper {
	/**
	 * ID of the component
	 */
	public static final Component COMPONENT = new Component(
			ExecutorExceptionHelper.class.getPackage(), "executor");

	/**
	 * Both the trace line and the exception format the two byte counts with
	 * MemoryUtil.memorySizeToString. The message arguments are ordered operator name, obtained
	 * size, required size.
	 */
	public static LeSelectException insufficientMemory(String operatorName,
			long obtainedMemory, long requiredMemory) {
		TraceLog.Error("Insufficient memory for the " + operatorName + " :"
				+ "\n got : " + MemoryUtil.memorySizeToString(obtainedMemory)
				+ "\n required : " + MemoryUtil.memorySizeToString(requiredMemory));
		return new LeSelectException(COMPONENT, "INSUFFICIENT_MEMORY",
				new String[] { operatorName,
						MemoryUtil.memorySizeToString(obtainedMemory),
						MemoryUtil.memorySizeToString(requiredMemory) });
	}

	/**
	 * This and the two factories below pass the QueryPlan itself as the single message argument
	 * rather than a string.
	 */
	public static LeSelectException invalidWrapperQuerySyntax(QueryPlan query) {
		return new LeSelectException(COMPONENT, "INVALID_WRAPPER_QUERY_SYNTAX",
				query);
	}

	public static LeSelectException invalidUnionWrapperQuery(QueryPlan query) {
		return new LeSelectException(COMPONENT, "INVALID_UNION_WRAPPER_QUERY",
				query);
	}

	public static LeSelectException invalidParameterizedWrapperQuery(
			QueryPlan query) {
		return new LeSelectException(COMPONENT,
				"INVALID_PARAMETERIZED_WRAPPER_QUERY", query);
	}

	public static LeSelectException unsupportedExecutableNode(String executableNode) {
		return new LeSelectException(COMPONENT, "UNSUPPORTED_EXECUTABLE_NODE", executableNode);
	}
	
	/**
	 * The numeric id becomes its decimal text, so an id of 7 is passed as "7".
	 */
	public static LeSelectException unknownAggregate(int aggregateId) {
		return new LeSelectException(COMPONENT, "UNKNOWN_AGGREGATE", ""+aggregateId);
	}

	/**
	 * The raw type code is turned into a readable type name by WrapperTypes.typeName before it
	 * goes into the message.
	 */
	public static LeSelectException unsupportedAggregateArgumentType(
			String aggName, int type) {
		return new LeSelectException(COMPONENT,
				"UNSUPPORTED_AGGREGATE_ARGUMENT_TYPE", new String[] { aggName,
						WrapperTypes.typeName(type) });
	}

	public static LeSelectException unsupportedAggregateSignature(String aggName,
			int nbOfArguments) {
		return new LeSelectException(COMPONENT,
				"UNSUPPORTED_AGGREGATE_SIGNATURE", new String[] { aggName,
						String.valueOf(nbOfArguments) });
	}

	/**
	 * For example, ("X", 2, 4, true) gives the arguments {"X", "2", "4", ">="}, and false would
	 * give "<=".
	 */
	public static LeSelectException invalidExecutorParameter(
			String parameterName, int currentValue, int requiredValue,
			boolean mustBeGreater) {
		String sign = (mustBeGreater) ? ">=" : "<=";
		return new LeSelectException(COMPONENT, "INVALID_EXECUTOR_PARAMETER",
				new String[] { parameterName, String.valueOf(currentValue),
						String.valueOf(requiredValue), sign });
	}

	/**
	 * The SQLException's message fills the message text, and the exception itself is kept as the
	 * cause.
	 */
	public static LeSelectException reportedSQLException(SQLException e) {
		return new LeSelectException(COMPONENT, "REPORTED_SQL_EXCEPTION", e
				.getMessage(), e);
	}

	public static LeSelectException invalidEscapeCharacterLength(
			String escapeString) {
		return new LeSelectException(COMPONENT,
				"INVALID_ESCAPE_CHARACTER_LENGTH", escapeString);
	}

	public static LeSelectException notANumber(String nodeName) {
		TraceLog.Error("Numeric Exception : Not A Number found in node "
				+ nodeName);
		return new LeSelectException(COMPONENT, "NOT_A_NUMBER",new String[] {nodeName});
	}

}

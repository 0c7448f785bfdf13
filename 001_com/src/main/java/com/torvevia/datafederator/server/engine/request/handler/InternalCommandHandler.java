/*
 * Runs an internal command for admin connections. The query text is parsed into CommandArguments,
 * which name the implementation class; that class is loaded by name, created with its no-argument
 * constructor and executed. The command gets a list holding the arguments, query context,
 * connection context, observer and query executor, in that order. Failures in parsing, loading,
 * creating or executing become LeSelectInternalException with the cause attached, while a
 * LeSelectException from the command passes through as is. The created command is kept in a field
 * so cancel and close can reach it.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.commands.Command;
import com.torvevia.datafederator.server.engine.commands.CommandArguments;
import com.torvevia.datafederator.server.engine.commands.parser.CommandParser;
import com.torvevia.datafederator.server.engine.commands.parser.ParseException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

public class InternalCommandHandler extends AbstractDefaultHandler {
	/**
	 * Set only once the implementation instance is created, so it is still null if parsing or
	 * loading failed.
	 */
	Command command = null;

	@Override
	protected LSResultSet executeInternal() throws LeSelectException {
		if (!getQueryContext().getConnectionContext().isAdmin()) {
			throw RequestHandlerExceptionHelper.insufficientPrivilege(getRequest());
		}
		CommandParser parser = new CommandParser(getRequest().getQuery());
		CommandArguments arguments = null;
		try {
			arguments = parser.parse();
		} catch (ParseException e) {
			TraceLog.Error(e, "Command syntax error");
			LeSelectException lse = new LeSelectInternalException(e.getMessage());
			lse.initCause(e);
			throw lse;
		}

		List<Object> commandExecutionEnvironment = new ArrayList<Object>();
		commandExecutionEnvironment.add(arguments);
		commandExecutionEnvironment.add(getQueryContext());
		commandExecutionEnvironment.add(getQueryContext().getConnectionContext());
		commandExecutionEnvironment.add(getObserver());
		commandExecutionEnvironment.add(getQueryEngine().getQueryExecutor());
		Class<?> commandImplClass = null;
		try {
			commandImplClass = Class.forName(arguments.getCommandImplClassName());
		} catch (ClassNotFoundException e) {
			TraceLog.Error(e, "Command implementation not found");
			LeSelectException lse = new LeSelectInternalException(e.getMessage());
			lse.initCause(e);
			throw lse;
		}
		try {
			command = (Command) commandImplClass.newInstance();
		} catch (Exception e) {
			TraceLog.Error(e, "Failed creating command instance.");
			LeSelectException lse = new LeSelectInternalException(e.getMessage());
			lse.initCause(e);
			throw lse;
		}

		LSResultSet result = null;
		try {
			result = command.execute(commandExecutionEnvironment);
			// The command has already run by this point. When the connection may not see plans,
			// its result is replaced by a generated placeholder result named after the command's
			// simple class name.
			if (getQueryEngine().canShowPlan(getQueryContext().getConnectionContext())){
				return result;
			}
			else {
				return getQueryEngine().generateGarbagePlanResultSet(getQueryContext(), command.getClass().getSimpleName());	
			}
		} catch (LeSelectException lse) {
			throw lse;
		} catch (Exception e) {
			TraceLog.Error(e, "Error occurred while executing command ");
			LeSelectException lse = new LeSelectInternalException(e.getMessage());
			lse.initCause(e);
			throw lse;
		}
	}

	@Override
	protected void cancelInternal() throws LeSelectException {
		// Errors from the command's cancel are only logged, so cancelling never fails the request.
		// This includes the case where no command was created yet.
		try {
			command.cancel();
		} catch (Exception e) {
			TraceLog.Error(e.getMessage(), e);
		}
	}

	@Override
	protected void closeInternal() throws LeSelectException {
		// As with cancel, any exception from close, including one from a command never created, is
		// logged and not thrown.
		try {
			command.close();
		} catch (Exception e) {
			TraceLog.Error(e.getMessage(), e);
		}
	}

}

/*
 * Answers a help request. With no query text it returns the name of each RequestType, sorted, one
 * per row. Otherwise it looks the text up as a request type and returns that handler's usage text,
 * or an unknown-command message.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.commands.MutableResultSet;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.engine.request.RequestType;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the available commands, or shows the usage of the given command
 *
 */
public class Help extends AbstractDefaultHandler {

	@Override
	public LSResultSet executeInternal() throws LeSelectException {
		if (getRequest().getQuery() == null) {
			return getCommandList();
		}
		// Instantiation and access errors from building the handler are rewrapped as
		// LeSelectException, keeping the message and cause.
		try {
			return getCommandUsage();
		} catch (InstantiationException e) {
			throw new LeSelectException(e.getLocalizedMessage(), e);
		} catch (IllegalAccessException e) {
			throw new LeSelectException(e.getLocalizedMessage(), e);
		}
	}

	private LSResultSet getCommandList() {
		List<String> list = new ArrayList<String>(RequestType.values().length);
		for (RequestType type : RequestType.values()) {
			list.add(type.getName());
		}
		// Sorting before appending gives alphabetical rows whatever the enum order.
		Collections.sort(list);
		MutableResultSet rs = new MutableResultSet(getQueryContext(), "Result");
		for (String name : list) {
			rs.append(name);
		}
		return rs;
	}
	
	private LSResultSet getCommandUsage() throws InstantiationException, IllegalAccessException {
		RequestType type = RequestType.getRequestType(getRequest().getQuery());
		MutableResultSet rs = new MutableResultSet(getQueryContext(), "Result");
		// A null type means the text names no known request; the reply is then a message row
		// rather than an exception.
		if (type != null) {
			RequestHandler handler = type.getHandler();
			rs.append(handler.getUsage());
		} else {
			rs.append("Unknown command: " + getRequest().getQuery());
		}
		return rs;
	}
}

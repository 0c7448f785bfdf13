package com.torvevia.datafederator.server.communication.simple;

import com.torvevia.datafederator.common.AbstractQuery;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.LSStatement;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.api.LSDriver;
import com.torvevia.datafederator.server.communicationinterface.module.CommModule;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;
import com.torvevia.datafederator.server.communicationinterface.module.ModuleListener;
import com.torvevia.datafederator.server.security.BasicAuthenticationModule;
import com.sap.tracelog.TraceLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The simple communication module: a line based TCP server (the server side of
 * misc.SimpleClient and misc.ShutdownServer). Each client gets its own session
 * {@link Context}; each UTF-8 line is one command, answered by text lines:
 * <ul>
 * <li>SET [ECHO|PROMPT|ERRORCODE|STACKTRACE|TIME ON|OFF]: set an option, or list them</li>
 * <li>CONNECT user password: open the session's connection (by default the session connects
 * on its first statement with the default administrator account)</li>
 * <li>OPEN cursor query, FETCH cursor [rows], CLOSE cursor, CURSORS: named cursors</li>
 * <li>SCAN, TABLES, COLUMNS, KEYS, IMPORTED_KEYS, CONNECTORS, VIEWS, HISTORY followed by
 * their arguments: the {@link SimpleModuleQuery} shortcuts</li>
 * <li>SHUTDOWN: stops the server; QUIT: ends the session</li>
 * <li>any other line: a statement, whose result set is printed as a text table</li>
 * </ul>
 */
public class SimpleModule implements CommModule {

	/**
	 * Read from SimpleModuleInstallParameters to pick the listening port.
	 */
	private static final String P_SIMPLE_MODULE_PORT = "com.torvevia.datafederator.server.comm.simple.port";

	private static final String CHARSET_NAME = "UTF-8";

	/**
	 * Every session connects to the local driver through this URL.
	 */
	private static final String URL = "jdbc:datafederator:";

	/**
	 * The shortcuts, by command name.
	 */
	private static final Map SHORTCUTS = new HashMap();

	static {
		// Keys are upper case because commands are upper-cased before the lookup.
		SHORTCUTS.put("SCAN", SimpleModuleQuery.SCAN);
		SHORTCUTS.put("TABLES", SimpleModuleQuery.TABLES);
		SHORTCUTS.put("COLUMNS", SimpleModuleQuery.COLUMNS);
		SHORTCUTS.put("KEYS", SimpleModuleQuery.KEYS);
		SHORTCUTS.put("IMPORTED_KEYS", SimpleModuleQuery.IMPORTED_KEYS);
		SHORTCUTS.put("CONNECTORS", SimpleModuleQuery.CONNECTORS);
		SHORTCUTS.put("VIEWS", SimpleModuleQuery.VIEWS);
		SHORTCUTS.put("HISTORY", SimpleModuleQuery.HISTORY);
	}

	private LSDriver driver;

	private ModuleListener listener;

	private ServerSocket serverSocket;

	/**
	 * Sockets of the open sessions, closed by stop.
	 */
	private final Set clients = Collections.synchronizedSet(new HashSet());

	/**
	 * The port is bound here, so a busy port fails initialization rather than run.
	 */
	public boolean initialize(LSDriver ls, ModuleListener listener) throws CommModuleException {
		this.driver = ls;
		this.listener = listener;
		int port = SimpleModuleInstallParameters.getInstance().getInt(P_SIMPLE_MODULE_PORT);
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			throw new CommModuleException("Cannot listen on port " + port + ": " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Accepts clients until stop closes the server socket. Sessions run on daemon threads, so open
	 * sessions do not keep the JVM alive.
	 */
	public void run() {
		TraceLog.L("Running on port " + serverSocket.getLocalPort());
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				// Registered before the thread starts, so stop can close it even if its session
				// has not begun.
				clients.add(socket);
				Thread session = new Thread() {
					public void run() {
						serve(socket);
					}
				};
				session.setName("Simple-Session-" + session.getName());
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// stop closes the socket to end accept
				if (!serverSocket.isClosed()) {
					TraceLog.Warning(e, "Client connection error:");
				}
			}
		}
		TraceLog.L("Finishing");
	}

	/**
	 * Closing the server socket makes accept throw and ends run; closing each client socket makes
	 * its readLine fail, so the session ends and closes its connection. Iterating holds the set's
	 * lock, as a synchronized set requires.
	 */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignore) {
		}
		synchronized (clients) {
			for (Iterator it = clients.iterator(); it.hasNext();) {
				try {
					((Socket) it.next()).close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	public String getName() {
		return "Simple";
	}

	/**
	 * Runs the session of one client until QUIT, SHUTDOWN or the end of its stream; its
	 * connection, and so its cursors, are closed at the end.
	 */
	private void serve(Socket socket) {
		Context context = new Context();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET_NAME));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), CHARSET_NAME));
			String line;
			boolean more = true;
			while (more && (line = in.readLine()) != null) {
				// The answer is sent at once, as SimpleClient reads while lines are ready.
				more = execute(context, line.trim(), out);
				out.flush();
			}
		} catch (IOException e) {
			TraceLog.S("Session ended: " + e);
		} finally {
			// Runs on every exit, also after an I/O error, so the connection and its cursors are
			// released.
			setConnection(context, null);
			clients.remove(socket);
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Runs one command line and writes its answer.
	 * 
	 * @return false when the session ends
	 */
	private boolean execute(Context context, String line, PrintWriter out) {
		// Prompt and echo come before the answer, so the client sees the command, then its result.
		if (isOn(context, "PROMPT")) {
			out.print("> ");
		}
		if (isOn(context, "ECHO")) {
			out.println(line);
		}
		long start = System.currentTimeMillis();
		// An empty line gives one empty word, which falls through to the statement branch.
		String[] words = line.split("\\s+");
		String command = words[0].toUpperCase(Locale.ENGLISH);
		try {
			if (command.equals("QUIT")) {
				out.println("Bye");
				return false;
			} else if (command.equals("SHUTDOWN")) {
				out.println("Server shutdown requested");
				// Flushed before the shutdown request, so the client gets the answer before the
				// server stops.
				out.flush();
				listener.shutdownRequest();
				return false;
			} else if (command.equals("SET") && words.length == 1) {
				out.println(context);
			} else if (command.equals("SET") && words.length == 3 && context.getValue(words[1].toUpperCase(Locale.ENGLISH)) != null
					&& (words[2].equalsIgnoreCase("ON") || words[2].equalsIgnoreCase("OFF"))) {
				context.setParam(words[1].toUpperCase(Locale.ENGLISH), words[2].toUpperCase(Locale.ENGLISH));
				out.println(words[1].toUpperCase(Locale.ENGLISH) + " is " + words[2].toUpperCase(Locale.ENGLISH));
			} else if (command.equals("CONNECT")) {
				// A missing user or password is sent as an empty string; the new connection
				// replaces the old one and closes its cursors.
				connect(context, words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
				out.println("Connected");
			} else if (command.equals("OPEN") && words.length > 2) {
				// The query is the rest of the line after the command and cursor name. Example:
				// "OPEN c1  select * from t" gives "select * from t".
				String query = line.substring(words[0].length()).trim().substring(words[1].length()).trim();
				LSResultSet rs = connection(context).lsCreateStatement().lsExecuteQuery(query);
				try {
					// If the cursor cannot be added, its result set is closed so it does not stay
					// open without a name.
					context.addCursor(words[1], rs);
				} catch (CommModuleException e) {
					rs.lsClose();
					throw e;
				}
				out.println("Cursor '" + words[1] + "' opened");
			} else if (command.equals("FETCH") && words.length > 1) {
				// Without a count one row is fetched; a count that is not a number is answered as
				// an error line.
				print(context.getCursor(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1, out);
			} else if (command.equals("CLOSE") && words.length == 2) {
				context.delCursor(words[1]).lsClose();
				out.println("Cursor '" + words[1] + "' closed");
			} else if (command.equals("CURSORS")) {
				for (Iterator it = context.getCursors(); it.hasNext();) {
					out.println(it.next());
				}
				out.println("(" + context.cursors.size() + " cursors)");
			} else {
				AbstractQuery shortcut = (AbstractQuery) SHORTCUTS.get(command);
				if (shortcut != null) {
					Object[] args = new Object[] { "", "", "" };
					// Up to three arguments fill the shortcut; missing ones stay empty. SCAN
					// arguments go in as typed, the others through protectString.
					for (int i = 1; i < words.length && i <= args.length; i++) {
						args[i - 1] = command.equals("SCAN") ? words[i] : AbstractQuery.protectString(words[i]);
					}
					line = AbstractQuery.format(shortcut, args);
				}
				LSStatement statement = connection(context).lsCreateStatement();
				try {
					print(statement.lsExecuteQuery(line), Integer.MAX_VALUE, out);
				} finally {
					statement.lsClose();
				}
			}
		} catch (Exception e) {
			// Every error becomes answer lines and the session goes on.
			out.println(e.getMessage() != null ? e.getMessage() : e.toString());
			if (isOn(context, "ERRORCODE") && e instanceof SQLException) {
				out.println("SQLState: " + ((SQLException) e).getSQLState() + ", error code: " + ((SQLException) e).getErrorCode());
			}
			if (isOn(context, "STACKTRACE")) {
				e.printStackTrace(out);
			}
		}
		// The time includes printing the rows.
		if (isOn(context, "TIME")) {
			out.println("Time: " + (System.currentTimeMillis() - start) + " ms");
		}
		return true;
	}

	private static boolean isOn(Context context, String option) {
		return "ON".equals(context.getValue(option));
	}

	/**
	 * The session's connection, opened with the default administrator account when the client
	 * did not CONNECT.
	 */
	private LSConnection connection(Context context) throws LSDriverException {
		if (context.getConnection() == null) {
			connect(context, BasicAuthenticationModule.SYSADMIN_USER, BasicAuthenticationModule.SYSADMIN_PASSWORD);
		}
		return context.getConnection();
	}

	private void connect(Context context, String user, String password) throws LSDriverException {
		Properties props = new Properties();
		props.setProperty("user", user);
		props.setProperty("password", password);
		setConnection(context, driver.lsConnect(URL, props));
	}

	/**
	 * Replaces the session's connection, closing the previous one with its cursors.
	 */
	private static void setConnection(Context context, LSConnection connection) {
		if (context.getConnection() != null) {
			context.getConnection().lsClose();
		}
		context.setConnection(connection);
	}

	/**
	 * Prints the column names, then up to maxRows rows, then the row count.
	 */
	private static void print(LSResultSet rs, int maxRows, PrintWriter out) throws SQLException {
		ResultSetMetaData metaData = rs.lsGetMetaData();
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			sb.append(i > 1 ? " | " : "").append(metaData.getColumnName(i));
		}
		out.println(sb);
		// The dash line has the header's length: every character becomes a dash.
		out.println(sb.toString().replaceAll(".", "-"));
		int rows = 0;
		// The limit is tested first, so no row is consumed once maxRows rows are printed.
		while (rows < maxRows && rs.next()) {
			sb.setLength(0);
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				String value = rs.getString(i);
				// wasNull refers to the getString just made; SQL NULL prints as the text null.
				sb.append(i > 1 ? " | " : "").append(rs.wasNull() ? null : value);
			}
			out.println(sb);
			rows++;
		}
		out.println("(" + rows + " rows)");
	}
}

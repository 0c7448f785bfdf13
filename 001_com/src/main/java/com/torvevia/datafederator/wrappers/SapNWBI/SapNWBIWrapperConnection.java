package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.IntroscopeMetrics;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.GetCubeMetadataCommand;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.GetInfoProvTypesCommand;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.GetPotentialTablesCommand;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.GetSystemInfoCommand;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.PingCommand;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIJCOMetaData;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOServer.JCOPackageDispatcherHandler;
import com.sap.bip.jco.JCoManager;
import com.sap.conn.jco.JCoDestination;
import com.sap.tracelog.TraceLog;

/**
 * An SapNWBIWrapperConnection; it does not cache metadata.
 * 
 */
public class SapNWBIWrapperConnection implements WrapperConnection {

	/**
	 * Set only by the full constructor; the no-argument constructor leaves every field null or
	 * false.
	 */
	private JCoDestination jcoDestination;

	private SapNWBIWrapper nwWrapper;

	private int connectionID;

	private String[] sncParameters;

	private boolean sncEnabled;
	
	/**
	 * Creates a connection bound to the given wrapper and destination.
	 */
	public SapNWBIWrapperConnection(int id, SapNWBIWrapper wrapper, JCoDestination destination, String[] sncParameters, boolean sncEnabled)
			throws WrapperException {

		connectionID = id;
		nwWrapper = wrapper;
		jcoDestination = destination;
		this.sncParameters = sncParameters;
		this.sncEnabled = sncEnabled;
		// Each constructed connection is counted once here and uncounted once in close, so close
		// must run exactly once per connection.
		IntroscopeMetrics.connectionsIncrement();
	}

	public SapNWBIWrapperConnection() {
	}

	public JCoDestination getJCoDestination() {
		return jcoDestination;
	}

	public SapNWBIWrapperParameters getParameters() {
		return nwWrapper.getParameters();
	}

	SapNWBIJCOMetaData getNWFacadeMetadata() {
		return nwWrapper.getNWFacadeMetadata();
	}

	public SapNWBIMetadata getNWMetadata() {
		return nwWrapper.getNWMetadata();
	}

	/**
	 * Get the handler of the wrapper's callback server for this connection.
	 * 
	 * @return the callback handler
	 */
	public JCOPackageDispatcherHandler getCallbackHandler() throws WrapperException {
		// The callback server is looked up per connection, so the wrapper may start or select one
		// based on this connection.
		return nwWrapper.getCallbackServer(this).getCallbackHandler();
	}

	public String[] getSNCParameters() {
		return sncParameters;
	}
	
	public boolean isSNCEnabled() {
		return sncEnabled;
	}
	
	
	/**
	 * Get the metadata.
	 * 
	 * @return the metadata object
	 * @throws WrapperException
	 *             if the underlying catalog cannot be accessed
	 */
	@Override
	public WrapperMetaData getMetaData() throws WrapperException {
		// A new metadata object is built on every call; nothing is cached on the connection.
		return new SapNWBIWrapperMetaData(this);
	}

	/**
	 * Get the expression translator for the connection.
	 * 
	 * @return the translator
	 * @throws WrapperException
	 *             if there is an error
	 */
	@Override
	public WrapperExpressionTranslator getExpressionTranslator(TranslationContext context) throws WrapperException {
		return new SapNWBIWrapperExpressionTranslator(context);
	}

	
	/**
	 * Execute a wrapper specific command.
	 * 
	 * @return the result of the command
	 * @throws WrapperException
	 *             if there is an error while executing the command or the
	 *             command is unknown
	 */
	@Override
	public String[] executeCommand(String command) throws WrapperException {
		// command format is cmdName [cmdArg1 [cmdArg2...]]
		String[] parts = command.split("\\s");
		// Splitting on single whitespace characters means two spaces in a row yield an empty
		// argument, and a leading space makes the command name empty, which then falls through to
		// the unknown-command error.
		String commandName = parts[0];
		// Stays null when the command has no arguments, so commands receiving args must handle
		// null rather than an empty array.
		String[] args = null;
		if (parts.length > 1) {
			args = new String[parts.length - 1];
			System.arraycopy(parts, 1, args, 0, parts.length - 1);
		}
		// Command names are matched case-insensitively; only the arguments are passed through
		// unchanged.
		if (commandName.equalsIgnoreCase("GET_SYSTEM_INFO")) {
			GetSystemInfoCommand cmd = new GetSystemInfoCommand(jcoDestination);
			return cmd.getCommandResult();
		} else if ("GET_CUBE_METADATA".equalsIgnoreCase(commandName)) {
			GetCubeMetadataCommand cmd = new GetCubeMetadataCommand(this);
			return cmd.getCommandResult(args);
		} else if ("GET_POTENTIAL_TABLES".equalsIgnoreCase(commandName)) {
			GetPotentialTablesCommand cmd = new GetPotentialTablesCommand(this);
			return cmd.getCommandResult();
		} else if ("PING".equalsIgnoreCase(commandName)) {
			PingCommand cmd = new PingCommand(this);
			return cmd.getCommandResult();
		} else if ("GET_INFO_PROVIDER_TYPES".equalsIgnoreCase(commandName)) {
			GetInfoProvTypesCommand cmd = new GetInfoProvTypesCommand(this);
			return cmd.getCommandResult();
		} else {
			// The whole original command string, arguments included, goes into the error message.
			throw SapNWBIWrapperExceptionHelper.unknownCommand(command);
		}
	}

	/**
	 * Create a new statement
	 * 
	 * @return Statement a SapNW statement
	 * @throws WrapperException
	 *             if there is an error
	 */
	@Override
	public WrapperStatement createStatement() throws WrapperException {
		return new SapNWBIWrapperStatement(this);
	}

	/**
	 * Close this connection by removing it from connection list of the
	 * embedding wrapper and removing the destination, too
	 * 
	 * @throws WrapperException
	 *             if there is an error
	 */
	@Override
	public void close() throws WrapperException {
		// The connection is released from the wrapper before the destination check, so the
		// callback-usage test sees the wrapper state after this connection is gone.
		nwWrapper.releaseConnection(this);

		String destinationName = jcoDestination.getDestinationName();
		// The destination is kept while the wrapper's callback server may still use it; removing
		// it then would break in-flight callbacks.
		if (!nwWrapper.IsUsedByJCOCallBack()) {
			TraceLog.S("[DFJCoClient] Remove destination OK : " + destinationName);
			JCoManager.removeDestination(destinationName);
		} else {
			TraceLog.S("[DFJCoClient] Destination still in used. NOT REMOVED : " + destinationName);
		}

		// Balances the increment in the full constructor; a connection built with the no-argument
		// constructor was never counted, and closing it would also fail on the null wrapper.
		IntroscopeMetrics.connectionsDecrement();
	}

	// -------------------------------------------------------------------------------
	// special commands for prepared statement

	/**
	 * Does this connection support prepared statements?
	 * 
	 * @return true if supported
	 * @throws WrapperException
	 *             if there is an error
	 */
	@Override
	public boolean supportsPreparedStatements() throws WrapperException {
		return true;
	}

	/**
	 * Prepare a statement such that it can be executed with several
	 * executeQuery calls and the default parameter values.
	 * 
	 * @param query
	 *            the query to execute
	 * @param context
	 *            the associated context
	 * @return a PreparedStatement
	 * @throws WrapperException
	 *             if there is an error while preparing the statement
	 */
	@Override
	public WrapperPreparedStatement prepareStatement(WrapperQuery query, WrapperQueryContext context)
			throws WrapperException {
		return new SapNWBIWrapperPreparedStatement(this, query, context);
	}

	public SapNWBIWrapper getWrapper() {
		return nwWrapper;
	}

	public int getConnectionID() {
		return connectionID;
	}
}

package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.SystemParameters;

import java.sql.Types;

/**
 * A node for system parameters-related statements
 * <p>
 * AlterSystemSet ::= ::ALTER SYSTEM SET id '=' &laquo;string_literal&raquo;
 * <BR/>
 * AlterSystemResetAll ::= ::ALTER SYSTEM RESET ALL <BR/>
 * AlterSystemReset ::= ::ALTER SYSTEM RESET id <BR/>
 * 
 */
public class ParameterNode extends AbstractDDLNode {
	/****************************************************************************
	 * Members
	 ***************************************************************************/
	// System Parameters repository
	private SystemParameters systemParams = SystemParameters.getInstance();

	// This parameter stores the version of the parameters after a
	// successful modification
	private long parametersVersion = -1;

	// Possible submitted commands
	private final static int ALTER_SYSTEM_COMMAND = 1;
	private final static int ALTER_SYSTEM_RESET_ALL_COMMAND = 2;
	private final static int ALTER_SYSTEM_RESET_COMMAND = 3;

	// Command of this node
	private int command;

	// Parameter key and value
	private String paramKey;
	private String paramValue;

	/***************************************************************************
	 * Executes the system parameter command of this node
	 **************************************************************************/
	@Override
	public LSResultSet execute(ServerQueryContext queryContext)
			throws LeSelectException {
		// Authorization rule - can access this method?
		if (!queryContext.getConnectionContext().isAdmin()) {
			// The admin check runs before any change, so a non-admin caller leaves the repository
			// and the stored version untouched.
			throw DDLQueryPkgExceptionHelper.insufficientPrivilegeForAlterSystem();
		}

		String resultMessage;
		switch (command) {
		case ALTER_SYSTEM_COMMAND:
			// Each branch stores the repository version returned by the change, so
			// getParametersVersion reflects only the latest successful command.
			parametersVersion = systemParams.put(paramKey, paramValue);
			resultMessage = DDLQueryPkgMessageHelper
					.systemParameterAltered(queryContext.getConnectionContext()
							.getLocale(), paramKey, paramValue);
			break;
		case ALTER_SYSTEM_RESET_ALL_COMMAND:
			parametersVersion = systemParams.resetAll();
			resultMessage = DDLQueryPkgMessageHelper
					.systemParameterReset(queryContext.getConnectionContext()
							.getLocale());
			break;
		case ALTER_SYSTEM_RESET_COMMAND:
			parametersVersion = systemParams.reset(paramKey);
			resultMessage = DDLQueryPkgMessageHelper
					.systemParameterReset(queryContext.getConnectionContext()
							.getLocale(), paramKey);
			break;
		// Only the private constructors set the command, and they use only the three codes above,
		// so this branch cannot be reached through the factories.
		default:
			// This should never happen
			throw new RuntimeException("Unknown command code:" + command);
		}

		// The result is a single row with one VARCHAR column named "Result" that holds the
		// localized message.
		return new BasicResultSet(queryContext, new String[] { "Result" },
				new int[] { Types.VARCHAR },
				new String[][] { new String[] { resultMessage } });
	}

	/***************************************************************************
	 * INSTANCES GETTERS
	 **************************************************************************/

	/**
	 * @return a node for 'ALTER SYSTEM SET key=value'
	 */
	public static ParameterNode buildAlterSystemSetNode(String key, String value) {
		// Nodes are built only through these factories, which fix the command code together with
		// the fields it needs.
		return new ParameterNode(ALTER_SYSTEM_COMMAND, key, value);
	}

	/**
	 * @return a node for 'ALTER SYSTEM RESET ALL'
	 */
	public static ParameterNode buildAlterSystemResetAllNode() {
		return new ParameterNode();
	}

	/**
	 * @return a node for 'ALTER SYSTEM RESET key'
	 */
	public static ParameterNode buildAlterSystemResetNode(String key) {
		return new ParameterNode(key);
	}

	/***************************************************************************
	 * INTERNAL CONSTRUCTORS
	 **************************************************************************/
	/**
	 * Constructor for a given command, parameter key and value
	 */
	private ParameterNode(int command, String key, String value) {
		this.command = command;
		this.paramKey = key;
		this.paramValue = value;
	}

	/**
	 * Constructor for full reset
	 */
	private ParameterNode() {
		// Key and value stay null for a full reset, and execute never reads them for that command.
		this(ALTER_SYSTEM_RESET_ALL_COMMAND, null, null);
	}

	/**
	 * Constructor for the reset of a single parameter
	 */
	private ParameterNode(String key) {
		// The value stays null because a single reset needs only the key.
		this(ALTER_SYSTEM_RESET_COMMAND, key, null);
	}

	/***************************************************************************
	 * Retrieves the version of the Parameters repository after a successful
	 * modification
	 **************************************************************************/
	public long getParametersVersion() {
		// Stays at -1 until execute completes one command; a failed or refused command leaves it
		// unchanged.
		return parametersVersion;
	}
}

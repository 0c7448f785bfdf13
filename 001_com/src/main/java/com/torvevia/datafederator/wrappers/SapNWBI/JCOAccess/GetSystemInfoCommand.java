package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

public class GetSystemInfoCommand {
	public static final String COMMAND_NAME = "GET_SYSTEM_INFO";

	private static final String GW_SRV_NAME_PREFIX = "sapgw";

	/**
	 * Only service names of exactly this length get a port number, so sapgw0 or sapgw100 yield an
	 * empty port.
	 */
	private static final int GW_SRV_NAME_LENGTH = 7; // for instance sapgw00

	private static final String GW_PORT_NUMBER_PREFIX = "33";

	private JCoDestination jcoDestination;

	public GetSystemInfoCommand(JCoDestination jcoDestination) {
		this.jcoDestination = jcoDestination;
	}

	/**
	 * Looks up and runs the system info RFC; a missing function module is reported separately from
	 * JCo errors raised during lookup or execution.
	 */
	private JCoParameterList executeCommand() throws SapNWBIWrapperException {
		JCoFunction func;

		try {
			func = jcoDestination.getRepository().getFunction(
					"RSDRI_DF_GET_SYSTEM_INFO");
		} catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}
		if (func == null)
			throw SapNWBIWrapperExceptionHelper
					.functionNotFound("RSDRI_DF_GET_SYSTEM_INFO");
		try {
			func.execute(jcoDestination);
		} catch (JCoException e) {
			throw SapNWBIWrapperExceptionHelper.reportedJCoException(e);
		}
		return func.getExportParameterList();
	}

	/**
	 * Executes the RFC and returns the result in an array of 4 strings : <br>
	 * result[0] : gateway hostname<br>
	 * result[1] : gateway service<br>
	 * result[2] : system id<br>
	 * result[3] : gateway port number (sapgw00 -&gt; 3300, sapgw10 -&gt;
	 * 3310,...) or "" if the gateway service name is not recognized, <br>
	 * @return The result Strings array.
	 * @throws SapNWBIWrapperException
	 *             If an abap exception or another jco exception occurred.
	 */
	private String[] executeCommandAsString() throws SapNWBIWrapperException {
		JCoParameterList resultCall = executeCommand();

		String[] result = new String[4];
		String serviceName;

		serviceName = resultCall.getString("E_GATEWAY_SERVICE");

		result[0] = resultCall.getString("E_GATEWAY_HOST");
		result[1] = serviceName;
		result[2] = resultCall.getString("E_SYSID");
		// Builds synthetic gateway port number.
		result[3] = "";
		// The port is "33" followed by the two characters after the prefix, for example sapgw05
		// gives 3305; the suffix is not checked to be numeric.
		if (serviceName.startsWith(GW_SRV_NAME_PREFIX)
				&& serviceName.length() == GW_SRV_NAME_LENGTH) {
			result[3] = GW_PORT_NUMBER_PREFIX
					+ serviceName.substring(GW_SRV_NAME_PREFIX.length());
		}
		return result;
	}

	/**
	 * Each value is prefixed with a label, so an unrecognised service gives "GATEWAY_PORT_NUMBER:"
	 * with nothing after it.
	 */
	public String[] getCommandResult() throws SapNWBIWrapperException {
		String[] resultCall = executeCommandAsString();
		String[] commandResult = new String[4];

		commandResult[0] = "GATEWAY_HOST:" + resultCall[0];
		commandResult[1] = "GATEWAY_SERVICE:" + resultCall[1];
		commandResult[2] = "SYSTEM_ID:" + resultCall[2];
		commandResult[3] = "GATEWAY_PORT_NUMBER:"
				+ resultCall[3];
		return commandResult;
	}

	/**
	 * Returns the gateway host and the gateway port number of the BW server. If
	 * the gateway port number cannot be build from the gateway service name,
	 * the gateway service name is returned instead.
	 *
	 * @return A String array that contains the gateway host in position 0 and
	 *         the gateway port number (or gateway service name) in position 1
	 * @throws SapNWBIWrapperException
	 *             If an abap exception or another jco exception occurred.
	 */
	public String[] getGatewayParameters() throws SapNWBIWrapperException {
		String[] commandResult = executeCommandAsString();
		String[] result = new String[2];
		result[0] = commandResult[0];
		// An empty port string is the signal that the service name could not be converted, so the
		// raw service name is used instead.
		if (commandResult[3].length() > 0) {
			result[1] = commandResult[3];
		} else {
			result[1] = commandResult[1];
		}
		return result;
	}

	/**
	 * Returns the SAP server description in a 2-elements String array : <br>
	 * result[0] : SAP_BASIS component information (description, release and
	 * patch level)<br>
	 * result[1] : SAP_BW component information (description, release and patch
	 * level)<br>
	 * 
	 * @throws SapNWBIWrapperException
	 */
	public String[] getServerInformation() throws SapNWBIWrapperException {
		// Each call runs the RFC again rather than reusing the result of executeCommandAsString.
		JCoParameterList resultCall = executeCommand();
		JCoTable serverInfo = resultCall.getTable("E_T_SW_COMPONENT");
		String[] result = new String[2];
		// A component absent from the table leaves its slot null; if a component appears twice,
		// the last row wins.
		while (serverInfo.nextRow()) {
			if ("SAP_BASIS".equals(serverInfo.getString("COMPONENT"))) {
				result[0] = serverInfo.getString("DESC_TEXT") + " ("
						+ serverInfo.getString("RELEASE") + "-"
						+ serverInfo.getString("EXTRELEASE") + ")";
			} else if ("SAP_BW".equals(serverInfo
					.getString("COMPONENT"))) {
				result[1] = serverInfo.getString("DESC_TEXT") + " ("
						+ serverInfo.getString("RELEASE") + "-"
						+ serverInfo.getString("EXTRELEASE") + ")";
			}
		}
		return result;

	}
}

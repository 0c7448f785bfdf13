/*
 * Gets the InfoProvider type list through the wrapper's facade metadata, over the connection's JCo
 * destination, and returns it wrapped in an array.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperConnection;

/**
 * Returns the InfoProvider types known by the BW system.
 */
public class GetInfoProvTypesCommand {
	public static final String COMMAND_NAME = "GET_INFO_PROVIDER_TYPES";

	private SapNWBIWrapperConnection nwConnection;

	public GetInfoProvTypesCommand(SapNWBIWrapperConnection nwConnection) {
		this.nwConnection = nwConnection;
	}

	/**
	 * The facade yields a single string, so this result always has exactly one entry.
	 */
	public String[] getCommandResult() throws WrapperException {
		return new String[] { nwConnection.getWrapper().getNWFacadeMetadata()
				.getInfoProviderTypes(nwConnection.getJCoDestination()), };
	}
}

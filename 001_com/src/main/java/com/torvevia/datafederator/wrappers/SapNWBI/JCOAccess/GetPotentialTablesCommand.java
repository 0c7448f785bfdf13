/*
 * Gets the connection's metadata object and returns its potential-table list for the connection's
 * JCo destination, without changing it.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIMetadata;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperConnection;

/**
 * Returns all InfoProviders that can be unfolded to any Infoprovider
 *
 */
public class GetPotentialTablesCommand {
	public static final String COMMAND_NAME = "GET_POTENTIAL_TABLES";

	private SapNWBIWrapperConnection nwConnection;

	public GetPotentialTablesCommand(SapNWBIWrapperConnection nwConnection) {
		this.nwConnection = nwConnection;
	}

	/**
	 * No arguments are taken, and the array comes straight from the metadata object, so its length
	 * and order are set there.
	 */
	public String[] getCommandResult() throws WrapperException {
		SapNWBIMetadata metadata = nwConnection.getNWMetadata();
		return metadata.getPotentialTables(nwConnection.getJCoDestination());
	}
}

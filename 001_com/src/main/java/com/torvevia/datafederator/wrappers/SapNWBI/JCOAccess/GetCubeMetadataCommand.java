/*
 * Turns the string arguments of a GET_CUBE_METADATA command into a central table name, a
 * time-dependent-link flag and a maximum path length. It then asks the connection's metadata
 * object for the cube built around that table, over the connection's JCo destination.
 * parseMaxPathLength turns the optional length text into a number and uses 1 when none is given.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIMetadata;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperConnection;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;

public class GetCubeMetadataCommand {
	public static final String COMMAND_NAME = "GET_CUBE_METADATA";

	private static final int DEFAULT_TABLE_PATH_LENGTH = 1;

	private SapNWBIWrapperConnection nwConnection;

	public GetCubeMetadataCommand(SapNWBIWrapperConnection nwConnection) {
		this.nwConnection = nwConnection;
	}

	/**
	 * Returns the metadata of the cube built around a central table.
	 *
	 * @param args
	 *            The central table name, optionally followed by a TRUE/FALSE
	 *            flag for time dependent links and/or a maximum path length.
	 * @return The cube metadata
	 * @throws WrapperException
	 */
	public String[] getCommandResult(String[] args) throws WrapperException {
		String centralTableName;
		boolean findTimeDepLinks;
		String maxPathLengthAsString;
		if (args == null) {
			throw SapNWBIWrapperExceptionHelper
					.wrongNumberOfCommandArguments(COMMAND_NAME, 2, 0);
		}
		// One argument gives the table alone. With two, the second is a case-insensitive
		// TRUE/FALSE flag or, failing that, the path length text. With three, the flag comes
		// before the length. Zero arguments, or more than three, fall to the default error.
		switch (args.length) {
		case 1:
			centralTableName = args[0];
			findTimeDepLinks = false;
			maxPathLengthAsString = null;
			break;
		case 2:
			centralTableName = args[0];
			if ("TRUE".equalsIgnoreCase(args[1])) {
				findTimeDepLinks = true;
				maxPathLengthAsString = null;
			} else if ("FALSE".equalsIgnoreCase(args[1])) {
				findTimeDepLinks = false;
				maxPathLengthAsString = null;
			} else {
				findTimeDepLinks = false;
				maxPathLengthAsString = args[1];
			}
			break;
		case 3:
			centralTableName = args[0];
			if ("TRUE".equalsIgnoreCase(args[1])) {
				findTimeDepLinks = true;
			} else if ("FALSE".equalsIgnoreCase(args[1])) {
				findTimeDepLinks = false;
			} else {
				// In the three-argument form, any second value other than TRUE or FALSE, such as
				// "yes", leaves the flag false instead of failing.
				findTimeDepLinks = false;
			}
			maxPathLengthAsString = args[2];
			break;
		default:
			throw SapNWBIWrapperExceptionHelper
					.wrongNumberOfCommandArguments(COMMAND_NAME, 2, args.length);
		}

		// The path length text is parsed only while the last call argument is evaluated, so a bad
		// value like "x" is reported after the metadata object and the destination have been
		// fetched.
		SapNWBIMetadata metadata = nwConnection.getNWMetadata();
		return metadata.getCubeMetadata(nwConnection.getJCoDestination(),
				centralTableName,  findTimeDepLinks,
				parseMaxPathLength(maxPathLengthAsString));
	}

	private int parseMaxPathLength(String maxPathLengthAsString)
			throws SapNWBIWrapperException {
		// With no text the result is 1. "3" gives 3 and "0" is accepted, while "-2" and
		// non-numeric text raise errors.
		int maxPathLength = DEFAULT_TABLE_PATH_LENGTH;
		if (maxPathLengthAsString != null) {
			try {
				maxPathLength = Integer.parseInt(maxPathLengthAsString);
			} catch (NumberFormatException nfe) {
				throw SapNWBIWrapperExceptionHelper
						.errorParseMaxPathLength(nfe);
			}
			if (maxPathLength < 0) {
				throw SapNWBIWrapperExceptionHelper.negativeMaxPathLength();
			}
		}
		return maxPathLength;
	}
}

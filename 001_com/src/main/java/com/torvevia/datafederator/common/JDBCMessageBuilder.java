package com.torvevia.datafederator.common;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Helper class for building error and warning message texts from
 * chains of SQL exceptions and warnings.
 */
public class JDBCMessageBuilder
{
	/**
	 * Returns a {@code String} which is a building stone
	 * of a full-fledged error message.  Here is how it works:<br>
	 * <code>e.getMessage()</code> is embedded in a {@code String} which is
	 * returned.  This {@code String} is suitable to be an element to be built
	 * into an extended message for a freshly created exception.
	 * <p>
	 * If {@code e.getNextException()} is non-null a second element is appended
	 * to the {@code String} being built, separated by a line separator.  This
	 * process is repeated along the whole chain of next exceptions.
	 * <p>
	 * NOTE THAT only the message is included.<code>stack info</code> is not
	 * appended.
	 * @param e the exception to be incorporated as a building stone for a
	 * bigger error message
	 * @return the error message String which has been generated
	 */
	public static String getExceptionChain (SQLException e)
	{
		// A null exception yields the empty string, not "null".
		if (e != null)
			return e.getMessage() + getNextInExceptionChain (e.getNextException());

		return ""; // nothing new to add
	}

	/**
	 * @param e the next exception in the chain
	 * @return the remaining exception chain, each message preceded by a line separator
	 */
	private static String getNextInExceptionChain(SQLException e)
	{
		// Recursion depth equals the chain length, so a very long chain uses one stack frame per
		// link.
		if (e != null)
			return (Constants.EOL
             + e.getMessage()
             + getNextInExceptionChain (e.getNextException()));

		return ""; // nothing new to add
	}

	/**
	 * Returns a {@code String} which is a building stone
	 * of a full-fledged warning message.
	 * See <code>getExceptionChain</code> for details.
	 * @param e the warning exception to be incorporated as a building stone
	 * for a bigger error message
	 * @return the error message String which has been generated
	 */
	public static String getWarningChain (SQLWarning e)
	{
		if (e != null)
			return e.getMessage() + getNextInWarningChain (e.getNextWarning());

		return ""; // nothing new to add
	}

	/**
	 * @param e the next warning in the chain
	 * @return the remaining warning chain, each message preceded by a line separator
	 */
	private static String getNextInWarningChain(SQLWarning e)
	{
		if (e != null)
			return (Constants.EOL
         + e.getMessage()
         + getNextInWarningChain (e.getNextWarning()));

		return ""; // nothing new to add
	}
}

/*
 * Handles the unlock command by taking the first command argument as a key and asking the
 * connection's features to unlock SHOW_PLAN with it. It returns a one-row result on success and
 * throws otherwise.
 */
package com.torvevia.datafederator.server.engine.commands;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;

import java.util.List;

/**
 * Implementation of the command <tt>unlock</tt>.
 */
public class UnlockCommand extends AbstractCommand {

    /**
    * @param arguments list of arguments to be interpreted
    * structure expected here is:
    * 1 - CommandArguments
    * 2 - ServerQueryContext
    * 3 - ConnectionContext
    * 4 - RSObserver
    * 5 - QueryExecutor
    */
    @Override
    public LSResultSet execute(final Object arguments) throws Exception {
        validateArguments((List<Object>) arguments);

        final List<Object> args = commandArguments.getArgumentList();
        // A missing key and a refused key both end with the same LSDriverException message.
        if (args.size() == 0) {
            throw new LSDriverException("Unlocking failed");
        }
        // Leading and trailing whitespace is trimmed from the key; a first argument that is not a
        // String fails the cast in getStringArgument.
        final String key = commandArguments.getStringArgument(0).trim();

        final boolean ok = connectionContext.getConnection().getFeatures().unlock("SHOW_PLAN", key);

        if (ok) {
            return generateSingleRowResultsSet(queryContext, "RESULT", "UNLOCKED");
        } else {
            throw new LSDriverException("Unlocking failed");
        }
    }

    private LSResultSet generateSingleRowResultsSet(final ServerQueryContext qc, final String columnName, final String value) {
        // One VARCHAR column holding one row, e.g. column RESULT with value UNLOCKED.
        final LSResultSet resultSet = new BasicResultSet(qc, new String[] {columnName}, new int[] {java.sql.Types.VARCHAR}, new String[][] {{value}});

        return resultSet;
    }

}

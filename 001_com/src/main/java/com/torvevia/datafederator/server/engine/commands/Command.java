package com.torvevia.datafederator.server.engine.commands;

import com.torvevia.datafederator.common.api.LSResultSet;

/**
 * Interface that needs to be implemented by all Command client side implementation
 *
 */
public interface Command {

    /**
     * Returns usage string.
     * This function checks the file command-class-name.txt and extract from it the usage help.
     * This provide easy access for users to the command documentation.
     * @return the content of the file command-class-name.txt as a String
     */
    String getUsage();

    /**
     * Method that will be called to execute the command.
     * @param args array of arguments, in that order:
     * <ol>
     * <li> CommandArguments </li>
     * <li> ServerQueryContext </li>
     * <li> ConnectionContext </li>
     * <li> RSObserver </li>
     * <li> QueryExecutor </li>
     * </ol>
     *
     * @return a result set representing the result of the execution of the command
     * @throws Exception in any fatal case
     */
    LSResultSet execute(Object args) throws Exception;

    /**
     * Method called after result set is completely read and will not be used any more.
     */
    void close() throws Exception;

    /**
     * Method called when query cancelled
     */
    void cancel() throws Exception;
}

/*
 * Supplies shared plumbing for command implementations: getUsage loads help text from a classpath
 * resource beside the concrete class, close and cancel do nothing by default, and two helpers
 * process the argument list passed to execute. A subclass's execute must call validateArguments
 * first, because it fills the five protected fields from the fixed positions named by the index
 * constants, and the subclass then reads those fields. parseOptions turns name=value strings into
 * Option objects keyed by name.
 */
package com.torvevia.datafederator.server.engine.commands;

import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.QueryExecutor;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.request.Option;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factorization of common functionality needed for all Command client side implementation
 *
 */
public abstract class AbstractCommand implements Command {

    /**
     * Positions in the list handed to execute; they follow the order documented on Command.execute
     * and are read by validateArguments.
     */
    protected final static int ARGUMENTS = 0;
    protected final static int QUERY_CONTEXT = 1;
    protected final static int CONNECTION_CONTEXT = 2;
    protected final static int OBSERVER = 3;
    protected final static int EXECUTOR = 4;

    /**
     * These fields stay null until validateArguments sets them, one after another; if a later
     * check fails, the fields set before it keep their new values.
     */
    protected CommandArguments      commandArguments;
    protected ServerQueryContext    queryContext;
    protected ConnectionContext     connectionContext;
    protected RSObserver            observer;
    protected QueryExecutor         executor;


    /**
     * Reads the usage text from the resource file named after the implementation class, with a .txt extension.
     */
    public final String getUsage() {

        // The resource path is the class's binary name with dots turned into slashes plus .txt, so
        // a subclass x.y.Foo is looked up as x/y/Foo.txt through its own class loader.
        InputStream is = getClass().getClassLoader().getResourceAsStream(getClass().getName().replace('.', '/') + ".txt");

        StringBuilder sb = new StringBuilder();
        BufferedInputStream bis = new BufferedInputStream(is);
        int c;
        try {
            // Each byte read becomes one char, with no charset decoding.
            while ((c = bis.read()) != -1) {
                sb.append((char) c);
            }
            bis.close();
            return sb.toString();
        } catch (IOException e) {
            // A read failure is returned as the usage text itself rather than thrown.
            return "Failed reading help file: " + e.getMessage();
        }
    }


    public void close() {}


    public void cancel() {}


    /**
     * Parses the arguments as options of the form <code>name=value</code> or <code>name</code>.
     * @param arguments - array with command arguments
     * @return options mapped by their name
     */
    protected Map<String, Option> parseOptions(final List<Object> arguments) {

        final HashMap<String, Option> options = new HashMap<String, Option>();

        for (Object argument : arguments) {
            // Only an '=' after the first character splits: "a=b=c" gives name a and value b=c,
            // while "=x" and "flag" keep the whole string as the name with a null value. A null
            // element throws NullPointerException here.
            final int index = argument.toString().indexOf('=');

            String name = argument.toString();
            String value = null;

            if (index > 0) {
                name = argument.toString().substring(0, index);
                value = argument.toString().substring(index+1);
            }

            final Option option = new Option(name, value);

            // A repeated name replaces the earlier Option, so the last occurrence wins; an empty
            // list gives an empty map.
            options.put(name, option);
        }
        return options;
    }

    /**
     * @param arguments - array with command arguments
     * @throws Exception if not able to extract common arguments
     */
    @SuppressWarnings("boxing")
    protected void validateArguments(final List<Object> arguments) throws Exception {
        // The list must hold at least five elements, or get throws IndexOutOfBoundsException; a
        // null entry fails instanceof and then throws NullPointerException when its class is read
        // for the message.
        if (!(arguments.get(ARGUMENTS) instanceof CommandArguments)) {
            throw new Exception("Invalid arguments[" + ARGUMENTS + "]: " +
                    List.class + " expected, " + arguments.get(ARGUMENTS).getClass() +
                    " encountered.");
        }
        commandArguments = (CommandArguments) arguments.get(ARGUMENTS);

        if (!(arguments.get(QUERY_CONTEXT) instanceof ServerQueryContext)) {
            throw new Exception("Invalid arguments[" + QUERY_CONTEXT + "]: " +
                    ServerQueryContext.class + " expected, " + arguments.get(QUERY_CONTEXT).getClass() +
                    " encountered.");
        }
        queryContext = (ServerQueryContext) arguments.get(QUERY_CONTEXT);

        if (!(arguments.get(CONNECTION_CONTEXT) instanceof ConnectionContext)) {
            throw new Exception("Invalid arguments[" + CONNECTION_CONTEXT + "]: " +
                    ConnectionContext.class + " expected, " + arguments.get(CONNECTION_CONTEXT).getClass() +
                    " encountered.");
        }
        connectionContext = (ConnectionContext) arguments.get(CONNECTION_CONTEXT);

        if (!(arguments.get(OBSERVER) instanceof RSObserver)) {
            throw new Exception("Invalid arguments[" + OBSERVER + "]: " +
                    RSObserver.class + " expected, " + arguments.get(OBSERVER).getClass() +
                    " encountered.");
        }
        observer = (RSObserver) arguments.get(OBSERVER);

        if (!(arguments.get(EXECUTOR) instanceof QueryExecutor)) {
            throw new Exception("Invalid arguments[" + EXECUTOR + "]: " +
                    QueryExecutor.class + " expected, " + arguments.get(EXECUTOR).getClass() +
                    " encountered.");
        }
        executor = (QueryExecutor) arguments.get(EXECUTOR);
    }
}

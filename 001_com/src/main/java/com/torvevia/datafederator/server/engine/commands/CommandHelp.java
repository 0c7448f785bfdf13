/*
 * Lists every command shortcut known to CommandRepository as a three-column result set: the
 * shortcut, its mapped class name and that class's usage text. execute checks the first two
 * entries of its argument list and then builds the rows through help(). help() resolves each
 * mapped name against the external package and then the internal one, and calls getUsage by
 * reflection on a fresh instance. Unlike AbstractCommand, this class reads only the command
 * arguments and the query context, and it keeps its own copies of them.
 */
package com.torvevia.datafederator.server.engine.commands;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.sap.tracelog.TraceLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Implementation of default help when no command was found.
 *
 */
public class CommandHelp implements Command {

    /**
     * Positions within the execute argument list; only these two entries are read.
     */
    protected final static int ARGUMENTS = 0;
    protected final static int QUERY_CONTEXT = 1;

    private ServerQueryContext queryContext;
    protected CommandArguments commandArguments;


    public LSResultSet execute(Object arguments) throws Exception {

        validateArguments((List<Object>) arguments);

        // All columns default to VARCHAR, and each row from help() is a three-string array
        // matching these names.
        MutableResultSet result = new MutableResultSet(queryContext, "shortcut", "command", "help");

        if (commandArguments.isHelp()) {
            result.append(help());
        } else {
            result.append(help());
        }
        return result;
    }


    private List<Object[]> help() {
        List<Object[]> result = new ArrayList<Object[]>();
        Enumeration<String> shortcuts = CommandRepository.getShortcuts();
        List<String> keys = new ArrayList<String>();

        while (shortcuts.hasMoreElements()) {
            keys.add(shortcuts.nextElement());
        }
        // The bundle yields shortcuts in no set order, so they are sorted to give a stable
        // alphabetical listing.
        Collections.sort(keys);

        for (String key : keys) {
            String tuple[] = new String[3];
            tuple[0] = key;
            tuple[1] = CommandRepository.getName(key);

            // A fully qualified class name is used as is
            String commandImplClassName = tuple[1];
            String internalCommandImplClassName = null;

            // A bare name such as Foo is tried first as DEFAULT_COMMAND_PACKAGE + Foo and then as
            // INTERNAL_COMMANDS_PACKAGE + Foo, the same order CommandArguments uses when it
            // resolves a command.
            if (!tuple[1].startsWith(CommandArguments.DEFAULT_COMMAND_PACKAGE)) {
                commandImplClassName = CommandArguments.DEFAULT_COMMAND_PACKAGE + tuple[1];
                internalCommandImplClassName = CommandArguments.INTERNAL_COMMANDS_PACKAGE + tuple[1];
            }

            Class commandImplClass = null;

            try {
                commandImplClass = Class.forName(commandImplClassName);
            }
            catch (ClassNotFoundException e) {
                try {
                    commandImplClass = Class.forName(internalCommandImplClassName);
                }
                catch (ClassNotFoundException e2) {
                    // A shortcut whose class exists in neither package is logged and left out of
                    // the result.
                    TraceLog.Warning("Implementation not found: " + tuple[1]);
                    continue;
                }
            }

            // Create an instance of the implementation class
            try {
                // The class needs a public no-argument constructor; the instance is used only to
                // read its usage text.
                Object instance = commandImplClass.newInstance();
                Method help = commandImplClass.getMethod("getUsage");
                tuple[2] = (String) help.invoke(instance);
            }
            catch (IllegalArgumentException e) {
                // Each reflection failure becomes the help text of that row, so one failing
                // command does not stop the listing.
                tuple[2] = "IllegalArgumentException while getting help message";
            }
            catch (IllegalAccessException e) {
                tuple[2] = "IllegalAccessException while getting help message";
            }
            catch (InvocationTargetException e) {
                tuple[2] = "InvocationTargetException while getting help message";
            }
            catch (InstantiationException e) {
                tuple[2] = "InstantiationException while getting help message";
            }
            catch (SecurityException e) {
                tuple[2] = "SecurityException while getting help message";
            }
            catch (NoSuchMethodException e) {
                tuple[2] = "NoSuchMethodException while getting help message";
            }

            result.add(tuple);
        }

        return result;

    }

    public void close() {}

    public void cancel() {}

    public String getUsage() {
        return "Display help messsages for [execute] command";
    }

    /**
     * From the list of arguments the method will extract two entries <code>ServerQueryContext</code> and <code>CommandArguments</code>.
     * If one of them will not be found or will not be "legal" exception will be thrown
     * @param arguments - array with command arguments
     * @throws Exception if not able to extract common arguments
     */
    @SuppressWarnings("boxing")
    protected void validateArguments(final List<Object> arguments) throws Exception {

        // The query context is checked before the command arguments. A list shorter than two
        // entries throws IndexOutOfBoundsException, and a null entry throws NullPointerException
        // when the message is built.
        if (!(arguments.get(QUERY_CONTEXT) instanceof ServerQueryContext)) {
            throw new Exception("Invalid arguments[" + QUERY_CONTEXT + "]: " +
                    ServerQueryContext.class + " expected, " + arguments.get(QUERY_CONTEXT).getClass() +
                    " encountered.");
        }
        queryContext = (ServerQueryContext) arguments.get(QUERY_CONTEXT);

        if (!(arguments.get(ARGUMENTS) instanceof CommandArguments)) {
            throw new Exception("Invalid arguments[" + ARGUMENTS + "]: " +
                    List.class + " expected, " + arguments.get(ARGUMENTS).getClass() +
                    " encountered.");
        }
        commandArguments = (CommandArguments) arguments.get(ARGUMENTS);
    }
}

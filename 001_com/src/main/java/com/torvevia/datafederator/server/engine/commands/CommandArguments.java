package com.torvevia.datafederator.server.engine.commands;

import java.util.Iterator;
import java.util.List;

/**
 * Beans Class that gather all information about a command string executed by the federator:
 * command name, implementation class name, sql query, arguments and options.
 */
public class CommandArguments {
    /** Default package name where external command implementations must be defined. */
    public static final String DEFAULT_COMMAND_PACKAGE = CommandArguments.class.getPackage().getName() + ".";
    /** Default package name where internal command implementations are defined. */
    public static final String INTERNAL_COMMANDS_PACKAGE = DEFAULT_COMMAND_PACKAGE + "internal.";

    private String commandName;
    protected String commandImplClassName;
    protected String sql;
    protected List<Object> arguments;
    protected List<String> options;

    /**
     * Copy constructor.
     */
    protected CommandArguments(CommandArguments in) {
        // The command name is not copied, so a copy returns null from getCommandName while keeping
        // the class name. The lists are shared, not duplicated.
        commandImplClassName = in.commandImplClassName;
        sql = in.sql;
        arguments = in.arguments;
        options = in.options;

    }

    /**
     * Constructor.
     */
    public CommandArguments() {
    }

    /**
     * Search the full name (with package) of the class implementation for the given command name.
     * This method should only be called when the command name has been set, and the implementation class name has not been found yet.
     * @return the full name of the implementation class
     */
    private String searchImplementationClassName(String commandName) {

        //
        // Search for the implementation class
        //   - first on the external package for customer use,
        //   - then on the internal package for federator.
        // If not found, assume CommandHelp class will be used to print
        // a generic help or the right help page.
        //
        String commandShortcut = commandName.trim();
        // A shortcut from the repository mapping takes priority; otherwise the trimmed command
        // name itself is tried as a class name.
        commandImplClassName = CommandRepository.getName(commandShortcut);

        if (commandImplClassName == null) {
            commandImplClassName = commandShortcut;
        }

        if (commandImplClassName == null) {
            commandImplClassName = "CommandHelp";
        }

        String internalCommandImplClassName = null;

        // A name already starting with the external package is used as is and no internal
        // candidate is built.
        if (!commandImplClassName.startsWith(DEFAULT_COMMAND_PACKAGE)) {
            internalCommandImplClassName = INTERNAL_COMMANDS_PACKAGE + commandImplClassName;
            commandImplClassName = DEFAULT_COMMAND_PACKAGE + commandImplClassName;
        }

        // The external package is tried first, so an external class shadows an internal one of the
        // same simple name.
        try {
            Class.forName(commandImplClassName);
        }
        catch (ClassNotFoundException e) {
            try {
                // When the name already carried the external package, the internal candidate is
                // null here.
                Class.forName(internalCommandImplClassName);
                commandImplClassName = internalCommandImplClassName;
            }
            catch (ClassNotFoundException e2) {
                // Any unresolved name falls back to CommandHelp in the external package, so the
                // result is never null.
                commandImplClassName = DEFAULT_COMMAND_PACKAGE + "CommandHelp";
            }
        }
        return commandImplClassName;
    }

    /**
     * Sets the sql query associated with the command.
     * @param sql the value of sql to set
     */
    public void setSQL(String sql) {
        this.sql = sql;
    }

    /**
     * Sets the argument list.
     * @param arguments the argument list to set
     */
    public void setArguments(List<Object> arguments) {
        this.arguments = arguments;
    }

    /**
     * Sets the option list. Options start with a -.
     * @param options the value of options to set
     */
    public void setOptions(List<String> options) {
        this.options = options;
    }

    /**
     * @return sql
     */
    public String getSQL() {
        return sql;
    }

    /**
     * @return argument list
     */
    public List<Object> getArgumentList() {
        return arguments;
    }

    /**
     * @param index Number of the argument to get.
     * @return value of argument <em>i</em> (starting from 0)
     */
    public String getStringArgument(int index) {
        return (String) arguments.get(index);
    }

    /**
     * @param index Number of the argument to get.
     * @return value of argument <em>i</em> (starting from 0)
     */
    public Object getArgument(int index) {
        return arguments.get(index);
    }

    /**
     * @return the commandImplClassName
     */
    public String getCommandImplClassName() {
        return commandImplClassName;
    }

    /**
     * @return true if the command asked for debug output. Use option -g
     */
    public boolean isDebugEnabled() {
        // These option checks expect the leading "-" in the stored strings and throw if no option
        // list was set.
        return options.contains("-g");
    }

    /**
     * @return true if the command asked for a very short output. Use option -s
     */
    public boolean isShortOutput() {
        return options.contains("-s");
    }

    /**
     * @return true if the command asked for developer details. Use option -xp
     */
    public boolean isXP() {
        return options.contains("-xp");
    }

    /**
     * @return true if the command asked for a help. Use option -h or -?
     */
    public boolean isHelp() {
        return options.contains("-h") || options.contains("-?");
    }

    /**
     * @return true if at least one argument has been filled.
     */
    public boolean hasArguments() {
        // Throws if setArguments was never called; an empty list gives false.
        return !arguments.isEmpty();
    }

    /**
     * @param optionName name of the option to check. It starts with a -.
     * @return true if the given option has been set for this query.
     */
    public boolean hasOption(String optionName) {
        return options.contains(optionName);
    }

    /**
     * Sets the command name and searches immediately for the class implementation corresponding.
     * @param commandName Full name of the command (can be one or several words) i.e. DUMP PERFORMANCE.
     */
    public void setCommandName(String commandName) {
        this.commandName = commandName;
        // The implementation class is resolved right away, so the class name is up to date after
        // every call to setCommandName.
        searchImplementationClassName(commandName);
    }

    /**
     * @return the full name of the command
     */
    public String getCommandName() {
        return commandName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("COMMAND:\n");

        sb.append("    " + commandName);
        sb.append("(" + commandImplClassName + ")\n");

        sb.append("OPTIONS:\n");

        // The options and arguments lists must be set before toString is called, or it throws.
        Iterator<String> optionIterator = options.iterator();
        while (optionIterator.hasNext()) {
            Object option = optionIterator.next();
            sb.append("    " + option.toString() + "\n");
        }

        sb.append("ARGUMENTS:\n");

        for (Object argument : arguments) {
            sb.append("    " + argument.toString() + "\n");
        }

        sb.append("QUERY:\n");
        sb.append("    ");
        sb.append(sql);
        sb.append("\n");

        return sb.toString();
    }

}

package com.torvevia.datafederator.server.engine.commands;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Centralized class to read associations command name / command implementation class.
 *
 */
public class CommandRepository {

    private static ResourceBundle mappings;

    static  {
        synchronized (CommandRepository.class) {
            // The bundle is loaded once per class load and named after this class, so a
            // CommandRepository properties file must sit in this package.
            mappings = ResourceBundle.getBundle(CommandRepository.class.getName());
        }
    }

    /**
     * @param shortcut a command name
     * @return class name implementing this command or null if none found.
     */
    public static String getName(String shortcut) {
        String name;

        try {
            // Any failure, including a missing key or a null shortcut, comes back as null rather
            // than an exception.
            name = mappings.getString(shortcut);
        }
        catch (Throwable t) {
            name =  null;
        }
        return name;
    }

    /**
     * @return command names.
     */
    public static Enumeration<String> getShortcuts() {
        return mappings.getKeys();
    }


}

package com.torvevia.datafederator.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exception messages and traces.
 */
public class ExceptionHelper {

    private ExceptionHelper() {
    }

    /**
     * Returns the name of the method that called this one, e.g. the JDBC method that is not
     * implemented.
     */
    public static String getMethodName() {
        // The JVM may omit stack frames, or even return none, so the caller is taken only when
        // present; otherwise the empty string is returned.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is this method, stack[1] its caller.
        return stack.length > 1 ? stack[1].getMethodName() : "";
    }

    /**
     * Returns the stack trace of the throwable, starting on a new line.
     */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return Constants.EOL + sw.toString();
    }
}

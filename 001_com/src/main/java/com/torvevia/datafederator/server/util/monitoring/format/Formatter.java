/*
 * A generic contract that turns a value of type T into text.
 */
package com.torvevia.datafederator.server.util.monitoring.format;

public interface Formatter<T> {
    String format(T t);
}

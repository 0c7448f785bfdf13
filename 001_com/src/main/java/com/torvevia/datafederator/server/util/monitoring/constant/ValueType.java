/*
 * Enumerates the value kinds, from VOID with no value up to TEXT.
 */
package com.torvevia.datafederator.server.util.monitoring.constant;

public enum ValueType {
    VOID, INT, LONG, DOUBLE, STRING, TEXT;
}

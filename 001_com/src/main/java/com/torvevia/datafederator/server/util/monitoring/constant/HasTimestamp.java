/*
 * A typed two-valued flag, TRUE or FALSE, for the timestamp setting.
 */
package com.torvevia.datafederator.server.util.monitoring.constant;

public enum HasTimestamp {
    TRUE, FALSE;
}

/*
 * A typed two-valued flag, TRUE or FALSE, for the identifier setting.
 */
package com.torvevia.datafederator.server.util.monitoring.constant;

public enum HasIdentifier {
    TRUE, FALSE;
}

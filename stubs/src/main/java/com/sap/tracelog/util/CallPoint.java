/* Stand-in for the logging library com.sap.tracelog (not served by any registry): CALLER attributes an event to the caller of the logging method. */
package com.sap.tracelog.util;

public final class CallPoint {
    public static final CallPoint CALLER = new CallPoint();

    private CallPoint() {
    }
}

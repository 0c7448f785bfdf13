/* Stand-in for the logging library com.sap.tracelog (not served by any registry): severity of a trace event, lowest first. */
package com.sap.tracelog;

public enum Sev { Info, Warning, Error }

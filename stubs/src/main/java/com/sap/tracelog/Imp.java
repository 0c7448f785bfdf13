/* Stand-in for the logging library com.sap.tracelog (not served by any registry): importance of a trace event, lowest first. */
package com.sap.tracelog;

public enum Imp { XS, S, M, L, XL }

package com.torvevia.datafederator.spi.wrapper;

/**
 * No-op hooks for Introscope metrics.
 * 
 */
public class IntroscopeMetrics {

	// Wrappers metrics
	public static void connectionsIncrement(){}
	/**
	 * Each hook has an empty body, so callers can invoke them freely without any effect.
	 */
	public static void connectionsDecrement(){}
	public static void statementIncrement(){}
	public static void statementDecrement(){}

	// Connector metrics
	public static void connectorIncrement(){}
	public static void connectorDecrement(){}
}

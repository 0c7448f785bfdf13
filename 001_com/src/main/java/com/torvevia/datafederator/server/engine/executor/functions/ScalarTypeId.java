package com.torvevia.datafederator.server.engine.executor.functions;

/**
 * Type ids of the scalar values that functions take and return (the wrapper type codes).
 */
public interface ScalarTypeId {

	public static final int INTEGER = 1;

	public static final int BOOLEAN = 2;

	public static final int DOUBLE = 3;

	public static final int STRING = 4;

	/**
	 * The codes skip 5 and 9, so they cannot serve as dense array indexes.
	 */
	public static final int TIMESTAMP = 6;

	public static final int TIME = 7;

	public static final int DATE = 8;

	public static final int DECIMAL = 10;
}

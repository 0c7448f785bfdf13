package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

/**
 * Operation type storage fields
 */
public class OperationTypes {
	
	/**
	 * operation type for project operation
	 * Value: PROJECTION
	 */
	public static final String PROJECTOP = "PROJECTION";
	
}

package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

/**
 * Executor QueryPlan node name storage fields
 */
public class SQLOpTreeTypes {
	
	/**
	 * Represents the results of Project operations
	 */
	public static final String PROJECTION = "PROJECTION";
	
	/**
	 * Represents the results of cartesian product operations
	 */
	public static final String CARTESIANPRODUCT = "CARTESIANPRODUCT";
	
	/**
	 * Represents the results of scans
	 */
	public static final String SCAN = "SCAN";
	
	/**
	 * Represents the results of selections
	 */
	public static final String SELECTION = "SELECTION";
	
	/**
	 * Represents the results of structural joins
	 */
	public static final String SJOIN = "SJOIN";
	
	/**
	 * Represents the results of structural left outer joins
	 */
	public static final String SLOJ = "SLOJ";
	
}

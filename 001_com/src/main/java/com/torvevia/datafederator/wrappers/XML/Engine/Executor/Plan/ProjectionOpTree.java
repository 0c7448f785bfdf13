package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

import java.util.List;
import java.util.Map;

/**
 * represents the results of project operations.
 */
public interface ProjectionOpTree extends SQLOpTree {
	
	/**
	 * Gets all requested variables
	 * @return a List of variable names
	 */
	List getVariables();
        
	/**
	 * Gets paths to maximal scan
	 * @return a maxScan path as a String array
	 */
	String[] getMaxScanPath();
        
	/**
	 * Gets paths to attribute values
	 * @return a Map containing for each attribute of the maxScan tuple the current attribute's path
	 */
	Map getAllPaths();
	
}

package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

/**
 * Simple structure holding a variable name of an XPlan together
 * with the name of the table it belongs to.
 */
public class XPlanVariable {

	//table to which this variable belongs
	private String tableName;

	/**
	 * Column or variable name within tableName.
	 */
	private String varName;

	public XPlanVariable (String pTableName, String pVarName) {
		this.tableName = pTableName;
		this.varName = pVarName;
	}

	public String getTableName () {
		return tableName;
	}

	public String getName() {
		return varName;
	}
}

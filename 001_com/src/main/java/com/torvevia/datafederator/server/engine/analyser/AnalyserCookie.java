package com.torvevia.datafederator.server.engine.analyser;

/**
 * Analysis flags kept per table reference.
 */
public class AnalyserCookie {

	private boolean view;
	private boolean targetTable;
	/**
	 * Rights are checked unless a caller turns this off.
	 */
	private boolean needsRightsCheck = true;
	
	/**
	 * @return whether the corresponding table is a view
	 */
	public boolean isView() {
		return view;
	}

	/**
	 * @param view whether the corresponding table is a view
	 */
	public void setView(boolean view) {
		this.view = view;
	}

	/**
	 * @return whether the corresponding table is a target table
	 */
	public boolean isTargetTable() {
		return targetTable;
	}

	/**
	 * @param targetTable whether the corresponding table is a target table
	 */
	public void setTargetTable(boolean targetTable) {
		this.targetTable = targetTable;
	}

	public boolean isNeedsRightsCheck() {
		return needsRightsCheck;
	}

	public void setNeedsRightsCheck(boolean needsRightsCheck) {
		this.needsRightsCheck = needsRightsCheck;
	}
	
}

/*
 * Enumerates the table kinds, each carrying its upper-case name.
 */
package com.torvevia.datafederator.sourcedefiner;

public enum TableType {

	TABLE("TABLE"), VIEW("VIEW");

	private String name = null;

	TableType(String n) {
		this.name = n;
	}
	/**
	 * @category get
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Matches case-insensitively, so "view" gives VIEW; unmatched or null input returns null.
	 */
	public static final TableType createFromString(String str) {
		TableType[] types = TableType.values();
		for (TableType t : types) {
			if (t.name.equalsIgnoreCase(str)) {
				return t;
			}
		}
		return null; 
	}
}

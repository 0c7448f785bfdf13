/*
 * Holds one key's name, primary flag and ordered column names; columns are appended with
 * addColumnName.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import java.util.LinkedList;
import java.util.List;

/**
 * The XMLWrapperKeyImpl implementation
 */
public class XMLWrapperKeyImpl implements XMLWrapperKey {
	private boolean isPrimaryKey;
	private List columnNames;
	private String name;
	
	/**
	 * Uses the caller's list itself, so names added here also appear in that list and the other
	 * way round.
	 */
	public XMLWrapperKeyImpl(String name, boolean isPrimaryKey, List columnNames) {
		this.isPrimaryKey = isPrimaryKey;
		this.columnNames = columnNames;
		this.name = name;
	}

	public XMLWrapperKeyImpl(String name, boolean isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
		this.columnNames = new LinkedList();
		this.name = name;
	}	
	
	public String getName() {
		return name;
	}

	public int getColumnCount() {
		return columnNames.size();
	}

	/**
	 * Index is zero-based; one past the end throws from List.get.
	 */
	public String getColumnName(int index) {
		return (String)columnNames.get(index);
	}
	public boolean isPrimary() {
		return this.isPrimaryKey;
	}
	public void addColumnName(String columnName) {
		columnNames.add(columnName);
	}
}

/*
 * Holds a table's name, id path and description plus an ordered Vector of columns. addColumn
 * appends to that one list, and the list, key and map views are all read from it.
 */
package com.torvevia.datafederator.wrappers.XML.datamodel.impl;

import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;
import com.torvevia.datafederator.wrappers.XML.datamodel.RTable;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RTableImpl implements RTable {
	/**
	 * Columns in insertion order; getColumnList returns this very list, so changes made through it
	 * change the table.
	 */
	private List atts;
	private String name;
	private String idpath;
	private String desc;

	public RTableImpl(String name, String idpath,String desc) {
		this.name = name;
		atts = new Vector();
		this.idpath = idpath;
		this.desc=desc;
	}	

	public String getName() {
		return name;
	}

	public String getIDPath() {
		return idpath;
	}

	public void addColumn(RColumn column) {
		atts.add(column);
	}

	/**
	 * An index at or past the end gives null; a negative index still fails in Vector.get.
	 */
	public RColumn getColumn(int index) {
		if (index < atts.size()) {
			return (RColumn) atts.get(index);
		} else
			return null;
	}
	
	public List getColumnList() {
		// get all attributes
		return atts;
	}

	public int getColumnNumber() {
		return atts.size();
	}

	/**
	 * Builds a new list on each call, keeping column order.
	 */
	public List getPrimaryKeyColumnList() {
		//get primary key attributes
		List pkList = new Vector();
		for (int i = 0; i < atts.size(); i++) {
			RColumn att = (RColumn) atts.get(i);
			if (att.isPrimaryKey())
				pkList.add(att);
		}
		return pkList;
	}

	/**
	 * Keyed by column name in a fresh Hashtable; if two columns share a name the later one wins,
	 * and a null name makes put throw.
	 */
	public Map getColumnMap() {
		Map attMap = new Hashtable();
		for (int i = 0; i < atts.size(); i++) {
			RColumn att = (RColumn) atts.get(i);
			attMap.put(att.getName(), att);
		}
		return attMap;
	}

	public String getQualifiedName() {		
		return getName();
	}

	public String getDescription() {
		return desc;
	}

}

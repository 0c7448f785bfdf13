/*
 * Collects column metadata in insertion order: addColumn wraps each ColumnID in a new
 * ColumnMetaDataImpl and appends it, and both getters return that same list object rather than a
 * copy.
 */
package com.sap.datafederator.analyzer.impl;

import com.sap.datafederator.analyzer.ColumnID;
import com.sap.datafederator.analyzer.ColumnMetaData;
import com.sap.datafederator.analyzer.ExpressionMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the placeholder
 */
public class ExpressionMetaDataImpl implements ExpressionMetaData {
	private List<ColumnMetaData> columnList;
	
	public ExpressionMetaDataImpl() {
		columnList = new ArrayList<ColumnMetaData>();
	}

	@Override
	public Iterable<ColumnMetaData> getColumnMetaDataIterator() {
		return columnList;
	}

	List<ColumnMetaData> getColumnMetaDataList() {
		return columnList;
	}

	/**
	 * No duplicate check is made, so adding the same ID twice gives two entries.
	 */
	void addColumn(ColumnID columnId) {
		ColumnMetaDataImpl column = new ColumnMetaDataImpl();
		column.setId(columnId);
		columnList.add(column);
	}
}

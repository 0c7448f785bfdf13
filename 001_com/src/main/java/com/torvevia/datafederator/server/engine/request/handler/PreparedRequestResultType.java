package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.ResultType;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic <code>ResultType</code> to represent a prepared request result type.
 */
public class PreparedRequestResultType implements ResultType {

	/**
	 * List of columns.
	 */
	private List<ColumnType> columns;
	
	/**
	 * Constructor.
	 * @param columnCount The number of columns.
	 */
	public PreparedRequestResultType(int columnCount) {
		super();
		// The column count only sizes the initial capacity; the list starts empty and columns must
		// be added with addColumn.
		this.columns = new ArrayList<ColumnType>(columnCount);
	}

	/**
	 * Appends a column.
	 * @param column The column type.
	 */
	public void addColumn(ColumnType column) {
		// Columns are indexed in the order they are appended, so addColumn order fixes each
		// column's index.
		this.columns.add(column);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.ResultType#getColumnCount()
	 */
	public int getColumnCount() {
		return this.columns.size();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.ResultType#getColumnDisplaySize(int)
	 */
	public int getColumnDisplaySize(int c) {
		// Column indexes are zero-based list positions; an index outside 0..count-1 throws
		// IndexOutOfBoundsException.
		return this.columns.get(c).getDisplaySize();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.ResultType#getColumnName(int)
	 */
	public String getColumnName(int c) {
		return this.columns.get(c).getName();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.ResultType#getColumnSize(int)
	 */
	public int getColumnSize(int c) {
		return this.columns.get(c).getSize();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.ResultType#getColumnTable(int)
	 */
	public QualifiedName getColumnTable(int c) {
		// No table is tracked per column, so this is null for every index.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.ResultType#getColumnType(int)
	 */
	public int getColumnType(int c) {
		return this.columns.get(c).getType();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.ResultType#getPrecision(int)
	 */
	public int getPrecision(int c) {
		return this.columns.get(c).getPrecision();
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.ResultType#getScale(int)
	 */
	public int getScale(int c) {
		return this.columns.get(c).getScale();
	}

}

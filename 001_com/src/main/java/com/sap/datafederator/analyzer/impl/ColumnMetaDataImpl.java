package com.sap.datafederator.analyzer.impl;

import com.sap.datafederator.analyzer.ColumnID;
import com.sap.datafederator.analyzer.ColumnMetaData;

/**
 * Implementation of the metadata of a column.
 * The type is a java.sql.Types code; it stays 0 (java.sql.Types.NULL, the default type)
 * until the caller sets it.
 */
public class ColumnMetaDataImpl implements ColumnMetaData {
	private ColumnID id;
	private int type;

	/**
	 * Package-private, so only this package assigns the id; getId returns null until then.
	 */
	void setId(ColumnID id) {
		this.id = id;
	}

	public ColumnID getId() {
		return id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}

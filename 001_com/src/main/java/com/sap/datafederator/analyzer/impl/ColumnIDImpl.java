package com.sap.datafederator.analyzer.impl;

import com.sap.datafederator.analyzer.ColumnID;

/**
 * Implementation of a column identifier.
 * This class allows its elements to be set independently
 */
public class ColumnIDImpl implements ColumnID {
	private String tableAlias;
	private String columnName;

	/**
	 * Sets the table alias of the column ID.
	 * The table alias is the alias explicitly given to a table.
	 * Warning: the table name is not the table alias. For example,
	 * in the expression SELECT C_FIRSTNAME from CUSTOMER AS C,
	 * CUSTOMER is the table name, C is the table alias.
	 * By default the table alias is identical to the table name.
	 * In the example, it is C.
	 * 
	 * @param tableAlias
	 */
	public void setAliasName(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	/**
	 * Gets the table alias.
	 * Warning: the table name is not the table alias. For example,
	 * in the expression SELECT C_FIRSTNAME from CUSTOMER AS C,
	 * CUSTOMER is the table name, C is the table alias.
	 */
	public String getTableAlias() {
		return tableAlias;
	}

	/**
	 * Sets the column name.
	 * The column name is the database name.
	 * The column alias is the alias visible by all users.
	 * The column name equals the column alias if there is no alias.
	 * In the example, SELECT CA.C_CITY AS CUST_CITY FROM CUSTOMER AS CA,
	 * The column name is C_CITY, the column alias is CUST_CITY.
	 * The qualified column name is CA.C_CITY
	 * The column name must be set for other columns.
	 * For this column, it equals C_CITY
	 * 
	 * @param columnName
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * Gets the column name.
	 * The column name is the database name.
	 * The column alias is the alias visible by all users.
	 * The column name equals the column alias if there is no alias.
	 * In the example, SELECT CA.C_CITY AS CUST_CITY FROM CUSTOMER AS CA,
	 * The column name is C_CITY, the column alias is CUST_CITY.
	 * The qualified column name is CA.C_CITY
	 */
	public String getColumnName() {
		return columnName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any ColumnID implementation can be equal to this one, not only ColumnIDImpl, so the
		// other side is read through the interface getters.
		if (obj instanceof ColumnID) {
			ColumnID other = (ColumnID) obj;
			// Two null names are equal, and a null is never equal to a non-null name; the alias is
			// compared by the same rule.
			if (columnName == null) {
				if (other.getColumnName() != null)
					return false;
			} else if (!columnName.equals(other.getColumnName()))
				return false;
			if (tableAlias == null) {
				if (other.getTableAlias() != null)
					return false;
			} else if (!tableAlias.equals(other.getTableAlias()))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Only the two fields compared by equals feed the hash, so equal IDs always give equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field is skipped, not hashed as zero, so an ID with only an alias and one with
		// only the same string as column name hash alike; equals still tells them apart.
		if (tableAlias != null) {
			result = prime * result + tableAlias.hashCode();
		}
		if (columnName != null) {
			result = prime * result + columnName.hashCode();
		}
		return result;
	}
}

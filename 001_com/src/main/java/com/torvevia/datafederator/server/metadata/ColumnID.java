/*
 * Identifies a column by its table ID and column name; the catalog, schema and table accessors
 * delegate to the table ID, and ordering, equality and hashing all use the same two parts.
 */
package com.torvevia.datafederator.server.metadata;

/**
 * Implements the MetadataID for column, identified by its table ID and its
 * name.
 * 
 */
public final class ColumnID<T> implements MetaDataID<ColumnID<T>> {
	private TableID<T> tableID;
	private String name;

	public ColumnID(TableID<T> tableID, String name) {
		this.tableID = tableID;
		this.name = name;
	}

	public TableID<T> getTableID() {
		return this.tableID;
	}

	public CatalogID<T> getCatalogID() {
		return this.tableID.getCatalogID();
	}

	public String getSchemaName() {
		return this.tableID.getSchemaName();
	}
	
	public SchemaID<T> getSchemaID() {
		return this.tableID.getSchemaID();
	}

	public String getTableName() { // getTableName返回的是表名
		return this.tableID.getName();
	}

	public String getName() { // getName()返回的是列名
		return this.name;
	}

	@Override
	public MetaDataType getType() {
		return MetaDataType.COLUMN;
	}

	@Override
	public int compareTo(ColumnID<T> other) {
		int compareTable = this.tableID.compareTo(other.tableID);
		if (compareTable != 0)
			return compareTable;
		return this.name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (this.getClass() != obj.getClass())
			return false;
		@SuppressWarnings("unchecked")
		ColumnID<T> other = (ColumnID<T>) obj;
		if (!this.name.equals(other.name))
			return false;
		if (!this.tableID.equals(other.tableID))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Combines as 31 * (31 + table hash) + name hash, which stays consistent with equals
		// because both use only the table ID and the name.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.tableID.hashCode();
		result = prime * result + this.name.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Prints the table ID's own text, then a dot and the column name.
		return getTableID() + "." + this.name;
	}
}

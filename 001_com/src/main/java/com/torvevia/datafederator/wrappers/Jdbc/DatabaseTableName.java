/*
 * Holds a table's catalog, schema and table name, any of which may be null, for JDBC metadata
 * lookups and tracing.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

/**
 * This class represents the name of a JDBC database table.
 * 
 */
class DatabaseTableName {

	DatabaseTableName(String catalog, String schema, String table) {
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
	}

	String getCatalog() {
		return catalog;
	}

	String getSchema() {
		return schema;
	}

	String getTable() {
		return table;
	}

	@Override
	public String toString() {
		// For catalog c, null schema and table t this yields [c][null][t].
		return "[" + catalog + "]" + "[" + schema + "]" + "[" + table + "]";
	}

	private String catalog;

	private String schema;

	private String table;

}

package com.torvevia.datafederator.server.engine.parsers.dml;

import com.torvevia.datafederator.server.engine.QualifiedName;

/** This class is a placeholder for the primary tables that appear in an SQL expression. */
public class PrimaryTable {
	/**
	 * Holds the table name and the alias it was given in the query.
	 */
	private QualifiedName qualifiedName;
	private String alias;

	public PrimaryTable(QualifiedName tableName, String alias) {
		qualifiedName = tableName;
		this.alias = alias;
	}

	public QualifiedName getName() {
		return qualifiedName;
	}

	public String getAlias() {
		return alias;
	}

}

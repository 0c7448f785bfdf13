/*
 * Holds one FROM-clause reference that is either a PrimaryTable or a ParsedQuery, with type
 * recording which constructor built it. Each getAs method returns the object only when type
 * matches and null otherwise.
 */
package com.torvevia.datafederator.server.engine.parsers.dml;

import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;

public class TableReferenceHolder {
	public static final int PRIMARY_TABLE = 1;

	public static final int PARSED_QUERY = 2;

	private Object object;

	private int type;

	public TableReferenceHolder(PrimaryTable table) {
		object = table;
		type = PRIMARY_TABLE;
	}

	public TableReferenceHolder(ParsedQuery query) {
		object = query;
		type = PARSED_QUERY;
	}

	public PrimaryTable getAsPrimaryTable() {
		if (type == PRIMARY_TABLE) {
			return (PrimaryTable) object;
		} else {
			return null;
		}
	}

	public ParsedQuery getAsParsedQuery() {
		if (type == PARSED_QUERY) {
			return (ParsedQuery) object;
		} else {
			return null;
		}
	}

	/**
	 * Returns PRIMARY_TABLE or PARSED_QUERY; it never changes after construction.
	 */
	public int getType() {
		return type;
	}
}

package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.common.QueryContext;

import java.util.Locale;

/**
 * Scalar function called in an expression: the object of a FUNCT node. Two functions are equal
 * when their names are equal, ignoring case, so that equal calls give equal nodes.
 */
public class Function {

	/** Function name */
	private String name;

	/** Function id in the function repository, -1 if not set */
	private int id = -1;

	/** Context of the query, set only for non-deterministic functions */
	private QueryContext queryContext;

	/**
	 * @param name the function name
	 */
	public Function(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public QueryContext getQueryContext() {
		return queryContext;
	}

	public void setQueryContext(QueryContext queryContext) {
		this.queryContext = queryContext;
	}

	/**
	 * @return a copy with the same name, id and query context
	 */
	public Function duplicate() {
		Function function = new Function(name);
		function.id = id;
		// The query context is shared with the copy, not copied.
		function.queryContext = queryContext;
		return function;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Function)) {
			return false;
		}
		String otherName = ((Function) obj).name;
		// Ignoring case, so "upper" and "UPPER" give equal nodes.
		return name == null ? otherName == null : name.equalsIgnoreCase(otherName);
	}

	public int hashCode() {
		// Upper case in a fixed locale, so names equal ignoring case hash alike whatever the
		// default locale.
		return name == null ? 0 : name.toUpperCase(Locale.ENGLISH).hashCode();
	}

	public String toString() {
		return name;
	}
}

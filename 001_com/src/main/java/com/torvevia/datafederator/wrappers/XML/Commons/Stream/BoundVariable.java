package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

/**
 * A variable of a plan bound to a value, named "table.column". The value "?" means that no value
 * is set yet (it is then taken from the parameters of the prepared statement).
 */
public class BoundVariable {

	private String name;

	/**
	 * "?" is kept until setValue is called; it marks a value still to come from the statement
	 * parameters.
	 */
	private String value = "?";

	public BoundVariable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

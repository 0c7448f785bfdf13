package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;

/**
 * Associates a variable index with the value holder that carries its value.
 */
public interface Binding {

	/**
	 * Get the index of the variable associated to this binding
	 */
	public int getVariableIndex();

	public ValueHolder getValue();

	/**
	 * colNames is used to print variable names.
	 */
	public String toString(String[] colNames);

}

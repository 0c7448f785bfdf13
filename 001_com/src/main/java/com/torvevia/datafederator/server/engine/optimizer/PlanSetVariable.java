/*
 * Declares a plan variable grouping member variables; the implementation gives the set the largest
 * member size and a common type.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Represents a set of variables of same nature.
 */
public interface PlanSetVariable extends PlanVariable, Cloneable {

	public PlanVariable[] getVariables();

	/**
	 * The implementation replaces the entry, then recomputes size and type, throwing if no common
	 * type exists.
	 */
	public void setVariable(int indexNth, final PlanVariable newVariable) throws LeSelectException;

	public int hashCode();

	public boolean equals(Object obj);

	public Object clone();

}

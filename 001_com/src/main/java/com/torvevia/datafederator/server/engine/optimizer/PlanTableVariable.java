/*
 * Declares a plan variable tied to one table column, identified by position, name and qualified
 * name.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;

/**
 * Represents a column of a table.
 */
public interface PlanTableVariable extends PlanVariable {
	int getColumnIndex();

	String getColumnName();

	int hashCode();

	boolean equals(final Object alter);

	QualifiedColumnName getQualifiedColumnName();
}

/*
 * Contract for a component that validates a given SQLOpTree.
 */
package com.torvevia.datafederator.wrappers.XML.Engine;

import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;

public abstract interface SQLAnalyser {

	public abstract void validate(SQLOpTree paramSQLOpTree);
}

/*
 * Plan node contract that exposes a binding parameter's name and its plan variable.
 */
package com.torvevia.datafederator.server.engine.optimizer;

public interface BindingParameterNode extends PipeNode {
	String getParameterName();
	PlanBindingParameterVariable getVariable();
}

/*
 * Inference rule that seeds the projected-variables annotation for a whole plan from its root.
 * doesFilter accepts only the root node. activate then reads the retained variables of the
 * projection at the root of that node's query graph. It hands them to a
 * ProjectedVarAnnotationBuilder, which pushes them down to every node. activate returns null, so
 * the rule annotates the existing graph in place and offers no replacement nodes.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.projection;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.DefaultInferenceRuleCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Vector;

public class ProjectedVarAnnotationRule implements InferencePlanRule {

	@Override
	public PlanNode[] activate(PlanNode planNode, InferenceCookie cookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
		ProjectedVarAnnotationBuilder builder = new ProjectedVarAnnotationBuilder();
		// These casts require a CQGPlanNodeImpl whose graph root wraps a ProjectionNode; any other
		// shape fails with a ClassCastException.
		PlanNodeCQGNodeImpl cqgRoot = (PlanNodeCQGNodeImpl)((CQGPlanNodeImpl)planNode).getCQG().getRoot();
		ProjectionNode project = (ProjectionNode)cqgRoot.getPlanNode();
		Vector<PlanVariable> projectedVars = project.getVariablesToRetain();
		builder.buildAnnotationFrom(cqgRoot, projectedVars);
		return null;
	}

	@Override
	public InferenceCookie doesFilter(PlanNode planNode) throws LeSelectException {
		// A null cookie tells the engine the rule does not apply to this node.
		if (planNode.isRoot()){
			return new DefaultInferenceRuleCookie();
		}
		return null;
	}

	@Override
	public String getName() {
		// The simple class name serves as the rule's identifier.
		return getClass().getSimpleName();
	}

}

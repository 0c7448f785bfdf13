/*
 * Turns a root plan node that wraps a CQG into a QT plan node. doesFilter accepts only a root
 * CQGPlanNodeImpl and returns a marker cookie, then activate passes that node's CQG to
 * QTFactory.generateQT and returns the single result as a one-element array.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.QTFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This rule is used to generate QT from CQG
 */
public class CQGToQTGenerationRule implements InferencePlanRule {

	/**
	 * {@inheritDoc}
	 */
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
			InferenceEngine aInferenceEngine, InferenceStrategy aStrategy)
			throws LeSelectException {
		// The cast holds only because doesFilter admitted CQGPlanNodeImpl nodes alone; any other
		// node type passed here throws ClassCastException.
		PlanNode result = QTFactory.generateQT(((CQGPlanNodeImpl) aPlanNode).getCQG());
		return new PlanNode[] {result};

	}

	/**
	 * {@inheritDoc}
	 */
	public InferenceCookie doesFilter(PlanNode aPlanNode)
			throws LeSelectException {
		// only a CQG node that is also the root node
		if (aPlanNode instanceof CQGPlanNodeImpl && aPlanNode.isRoot()) {
			return new CQGToQTGenerationRuleCookie();
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return "CQGToQTGenerationRule";
	}

	/**
	 * Stateless marker cookie; doesFilter returns one to signal a match and null otherwise.
	 */
	private static class CQGToQTGenerationRuleCookie implements
			InferenceCookie {

		/**
		 * Constructor
		 */
		CQGToQTGenerationRuleCookie() {
		}
	}

}

package com.torvevia.datafederator.server.engine.optimizer.rules.binding;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.DefaultInferenceRuleCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Use the filter variable annotations to detect used and non used optional
 * columns. If a column is not used in an equality predicate, set it to free.
 * This optimization will lift some constraints for this column, however it
 * should not restrict the number of possible optimization, as this
 * optimizations is applied at a later stage.
 */
public class TransformOptionalInputColumnsRule implements InferencePlanRule {

	public PlanNode[] activate(	PlanNode planNode,
															InferenceCookie cookie,
															InferenceEngine inferenceEngine,
															InferenceStrategy inferenceStrategy)
			throws LeSelectException {

		CQG cqg = ((CQGPlanNodeImpl) planNode).getCQG();
		CQGNode cqgRoot = cqg.getRoot();

		/* 1. Annotate with FilterVariableAnnotation */
		TopDownAnnotationBuilder<FilterVariablesAnnotation> builderTopDown = new TopDownAnnotationBuilder<FilterVariablesAnnotation>(new FilterVariablesComputer());
		// Filter-variable annotations must be on every node before the scan nodes are inspected
		// below.
		builderTopDown.buildAnnotationFrom(cqgRoot, null);

		Stack<CQGNode> stack = cqg.toStack();

		while (!stack.isEmpty()) {
			CQGNode node = stack.pop();
			processNode(node);
		}

		// Null means the rule changes the scan nodes in place and returns no new plan nodes.
		return null;
	}

	/**
	 * Process only scan access nodes that contain restricted columns
	 * 
	 * @param node
	 * @throws LeSelectException
	 */
	private void processNode(CQGNode node) throws LeSelectException {

		// Type 1 marks a plan node
		if (node.getType() == CQGNode.NOT_AQG)
		{
			PlanNodeCQGNodeImpl cqgPlanNode = (PlanNodeCQGNodeImpl) node;
			PlanNode aplanNode = cqgPlanNode.getPlanNode();
			if ((aplanNode instanceof ScanAccessNode))
			{
				// Only scans with restricted variables can have optional input columns to free.
				if (((ScanAccessNode) aplanNode).hasRestrictedVariables()) {
					// This ScanAccessNode has restricted variables
					ScanAccessNode scanNode = (ScanAccessNode) aplanNode;
					List<PlanVariable> optVars = scanNode.getOptionalVariables();
					Set<PlanVariable> usedVars = ((FilterVariablesAnnotation) node.getAnnotation(CQGAnnotationType.FILTER_VARS)).getVariables();

					for (PlanVariable optVar : optVars) {
						// An optional column missing from the scan's filter variables is not
						// needed by any equality or binding above it, so its binding is removed.
						if (!usedVars.contains(optVar)) {
							// Set the optVar to free
							scanNode.removeBinding(optVar);
							// Show plan background traces
							if (TraceLog.S.wouldTrace()) {
								List<PlanTableVariable> tableVars = scanNode.getOutputVariables();
								// Assumes the optional variable is among the scan's output
								// variables; otherwise indexOf gives -1 and get throws.
								int tableIndex = tableVars.indexOf(optVar);
								PlanTableVariable tableVar = tableVars.get(tableIndex);
								TraceLog.S("The optional input column " + "\"" + "\"" + scanNode.getName() + "\""
										+ "." + "\"" + tableVar.getColumnName() + "\"" + " is not used in an equality predicate. "
										+ "It is set to free");
							}
						}
					}
					
				}
			}
		}
	}

	public InferenceCookie doesFilter(PlanNode planNode) throws LeSelectException {
		// The rule fires only on the plan root, so the whole CQG is handled in one pass.
		if (planNode.isRoot()) {
			return new DefaultInferenceRuleCookie();
		}
		return null;
	}

	public String getName() {
		return this.getClass().getSimpleName();
	}
}

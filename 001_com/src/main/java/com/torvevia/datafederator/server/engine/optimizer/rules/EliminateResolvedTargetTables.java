/*
 * Drops a target-table access restriction node once all its variables are solved: doesFilter
 * accepts only such a node with no unsolved variables, and activate replaces it with its subnode.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.TargetTableAccessRestrictionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/** Planrule associated with {@link TargetTableAccessRestrictionNode}.
 * <p/>
 * If a TargetTableAccessRestrictionNode has all variables solved, it is
 * replaced with direct access to its subnode.
 */
public class EliminateResolvedTargetTables implements InferencePlanRule {
	
	/**
	 * The cast is unchecked, so this needs a node that doesFilter accepted; the cookie, engine and
	 * strategy go unused.
	 */
	public PlanNode[] activate(PlanNode    aPlanNode,
							   InferenceCookie cookie,
							   InferenceEngine engine,
							   InferenceStrategy strategy) throws LeSelectException {

		return new PlanNode[] {((TargetTableAccessRestrictionNode)aPlanNode).getSubnode()};
	}

	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		
		if (aPlanNode instanceof TargetTableAccessRestrictionNode) {
			TargetTableAccessRestrictionNode targetTable = (TargetTableAccessRestrictionNode)aPlanNode;
	        	if (targetTable.getUnsolvedVariables().size() == 0) {
	        		return new DefaultInferenceRuleCookie();
	        	}        
				
			}

			// Null means the rule does not apply, both for other node types and for nodes with
			// unsolved variables left.
			return null;
	}

	public String getName() {
		return "EliminateResolvedTargetTables";
	}
}

package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAnalyticVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Iterator;
import java.util.List;

/** Planrule associated with {@link AnalyticPartitionByNode}.
 * <p/>
 * If a AnalyticPartitionByNode has variables whose values are not used elsewhere,
 * they are removed and no longer computed
 */
public class EliminateUselessPartitionByNodes implements InferencePlanRule {

	private static class EliminateUselessPartitionByNodesCookie implements InferenceCookie {
		EliminateUselessPartitionByNodesCookie(){}
	}

	public final String getName() {
		return "EliminateUselessPartitionByNodes";
	}
	
	
	/** {@inheritDoc}
	 * @param  aPlanNode the plan node to test
	 * @return a cookie if we filter the plan node
	 */
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		InferenceCookie theResult = null;
		if (aPlanNode instanceof AnalyticPartitionByNode) {
			theResult = new EliminateUselessPartitionByNodesCookie();
		}
		return theResult;
	}


	/** {@inheritDoc}
	 */
	public PlanNode[] activate(PlanNode aPlanNode,
							   InferenceCookie cookie,
							   InferenceEngine engine,
							   InferenceStrategy strategy) throws LeSelectException {

		// get the vars possibly used by parents
		List usedVariables = aPlanNode.getParentChainUsedVariables();

		AnalyticPartitionByNode partitionNode = (AnalyticPartitionByNode)aPlanNode;
		List producedVariables = partitionNode.getAnalyticVariables();
		int initialSize = producedVariables.size();
		// Removes unused variables through the iterator, which changes the list returned by
		// getAnalyticVariables.
		Iterator it = producedVariables.iterator();
		while (it.hasNext()) {
			PlanVariable var = (PlanVariable)it.next();
			if (!usedVariables.contains(var)) {
				it.remove();
			}
		}
		// nothing to do if all the variables are used
		if (producedVariables.size() == initialSize) {
			aPlanNode.markApplied(this);
			return null;
		}
		// if after removal we've got 0 variables we don't need that node anymore
		if (producedVariables.size() == 0) {
			return new PlanNode[]{partitionNode.getSubnode()};
		}
		// creates a new partition by node holding only the meaningful variables
		PlanTree thePlanTree = partitionNode.getPlanTree();
		// A new node is built instead of reusing the original, which now holds the pruned list.
		PlanAnalyticVariable[] newVariables = (PlanAnalyticVariable[])producedVariables.toArray(new PlanAnalyticVariable[producedVariables.size()]);
		AnalyticPartitionByNode newNode = thePlanTree.createAnalyticPartitionNode(newVariables);
		newNode.setSubnode(partitionNode.getSubnode());
		return new PlanNode[]{newNode};
	}

}

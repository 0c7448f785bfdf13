package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.optimizer.DistinctNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/** Planrule associated with dupelim nodes
 *  
 *  If a dupelim is unneccessary, it is eliminated
 */
public class EliminateUselessDistinct implements InferencePlanRule {

  /** A cookie indicating there is work to do
     */
    private static class EliminateUselessDistinctCookie implements InferenceCookie {
    	 EliminateUselessDistinctCookie(){}
    }
    
    /** the name of the rule
     */
    public String getName() {
    	return "EliminateUselessDistinct";
    }
    
    /** {@inheritDoc}
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
    	
    	//invalidate candidate keys. The planNode may have been modified since it was created.
    	aPlanNode.invalidateCandidateKeys();
        
    	// set node type 2 is a distinct union
    	if (aPlanNode instanceof DistinctNode ||
    			(aPlanNode instanceof UnionNode && ((UnionNode)aPlanNode).getSetNodeType() == SetOperationNode.UNION_DISTINCT)) {
    		return new EliminateUselessDistinctCookie();
    	}
        
        return null;
    }
   
    
    /** {@inheritDoc}
     */
    public PlanNode[] activate(PlanNode aPlanNode,
    				              InferenceCookie cookie,
		                          InferenceEngine engine,
		                          InferenceStrategy strategy) throws LeSelectException {
    	List keys;
    	List incomingFilters;

    	// The distinct is dropped when its subnode already has a key over the distinct keys, so no
    	// duplicates can reach it.
    	if (aPlanNode instanceof DistinctNode) {
    		DistinctNode distinct = (DistinctNode)aPlanNode;

    		// fortunately for us, getKeys is just a getter
    		keys = new ArrayList();
    		// Copied so that hasKey cannot alter the node's own key list.
    		keys.addAll(distinct.getKeys());

    		// hasKey alters the collection, but the Distinct has none anyway
    		incomingFilters = new ArrayList();

    		PlanNode subnode = distinct.getSubnode();
    		if (subnode.hasKey(keys, incomingFilters)) {
              			  return new PlanNode[] { subnode };
    		}

    		return null;
    	} 
    	else if ( aPlanNode instanceof UnionNode ) {

    		// to be able to call getPlanTree on the union node, we need to
    		// clone it, as it was NOT copied (during optimization the inference engine 
    		// only clones plannodes that are returned by activate !?) 
    		UnionNode union = (UnionNode)aPlanNode.clone();

    		PlanTree planTree = union.getPlanTree();

    		// all output variables of the union form the key to test
    		keys = new ArrayList();
    		keys.addAll(union.getOutputVariables());

    		// hasKey alters the collection, but the Distinct has none anyway
    		incomingFilters = new ArrayList();

    		// The new union is created without a distinct set type, so when the output variables
    		// form a key it replaces the distinct union.
    		UnionNode unionAll = planTree.createUnionNode();
    		unionAll.setSubnodes(union.getSubnodes());

    		if (unionAll.hasKey(keys, incomingFilters)) {
    			return new PlanNode[] { unionAll };
    		}

    		return null;
    	}
    	
        return null;
    }

    
}

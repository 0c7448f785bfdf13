package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Vector;

/** Planrule associated with {@link GroupByAggregateNode}.
 * 
 *  This rule eliminates any duplicate GroupBy variable.
 *
 */
public class EliminateUselessGroupByKeys implements InferencePlanRule {

    private static class EliminateUselessGroupByKeysCookie implements InferenceCookie {
     
    	 EliminateUselessGroupByKeysCookie(){}
    }

    public final String getName() {
        return "EliminateUselessGroupByKeys";
    }
    
    
    /** {@inheritDoc}
     * 
     * @param  aPlanNode the plan node to test
     * @return a cookie if the rule applies
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        if (aPlanNode instanceof GroupByAggregateNode) {
    		return new EliminateUselessGroupByKeysCookie();
    	}
        return null;
    }
   
    
    /** {@inheritDoc}
     */
	public PlanNode[] activate(PlanNode aPlanNode,
    				              InferenceCookie cookie,
		                          InferenceEngine engine,
		                          InferenceStrategy strategy) throws LeSelectException {
        
        GroupByAggregateNode gbAggNode=(GroupByAggregateNode)aPlanNode;
        // The order of first occurrence is kept; for example [a, b, a] becomes [a, b].
        Vector<PlanVariable> oldGBVars=(Vector)gbAggNode.getGroupByVariables();
        
        Vector<PlanVariable> newGBVars=new Vector<PlanVariable>(); //will hold only one occurence of each GB Var
        
        for (PlanVariable key: oldGBVars) {
        	if (!newGBVars.contains(key)) {
        		newGBVars.add(key);
        	}
        }
        
        gbAggNode.setGroupByVariables(newGBVars);
        
		// The node is changed in place, but null is returned, so the engine is not told that
		// anything changed.
		return null;
	}

}

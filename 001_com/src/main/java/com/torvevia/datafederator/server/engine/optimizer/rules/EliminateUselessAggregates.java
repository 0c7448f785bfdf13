package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

/** Planrule associated with {@link AggregateNode}.
 *  
 *  If the parent plan doesn't use any of the produced aggregate variables,
 *  they are removed from the {@link AggregateNode}.
 *  In the event that we produce 0 aggregates but do a GroupBy previously,
 *  the {@link GroupByAggregateNode} will be transformed in a distinct, thus
 *  no aggregates should be emitted at all.
 */
public class EliminateUselessAggregates implements InferencePlanRule {

	private static class EliminateUselessAggregatesCookie implements InferenceCookie {
		EliminateUselessAggregatesCookie() {
			}
	}

    
    public final String getName() {
        return "EliminateUselessAggregates";
    }
    
	/** {@inheritDoc}
     * 
     * @param  aPlanNode the plan node to test
     * @return a cookie if we filter the plan node
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		if (aPlanNode instanceof AggregateNode) {
			return new EliminateUselessAggregatesCookie();
		} 
		return null;
	}
   
    
    /** {@inheritDoc}
     */
	public PlanNode[] activate(PlanNode aPlanNode,
    				              InferenceCookie cookie,
		                          InferenceEngine engine,
		                          InferenceStrategy strategy) throws LeSelectException {
		// Unused aggregate variables are dropped and the node is returned changed, or null when
		// nothing was removed.
		AggregateNode aggregate = (AggregateNode)aPlanNode;
        List parentUsedVars = aPlanNode.getParentChainUsedVariables();
        // This adds to the list returned by getParentChainUsedVariables, so that list now also
        // holds the retained variables.
        parentUsedVars.addAll(aPlanNode.getParentVariablesToRetain());
        List aggVars = aggregate.getAggregateVariables();
        Vector toKeep = new Vector();
        
        //the aggregate variable could be a constant, then the aggVar.deepSearch will fail even if the variables equals.
        for (int i=0;i<aggVars.size();i++) {
            PlanVariable aggVar=(PlanVariable)aggVars.get(i);
            // Matched by equality rather than identity, so a constant aggregate equal to a used
            // variable is still kept.
            if (aggVar.searchEqualVariable(parentUsedVars)!=null) {
                toKeep.add(aggVar);
            }
         }
         
         //When no vars to keep, a plain aggregate still emits its first variable
         if ((toKeep.size()==0) && ((!(aggregate instanceof GroupByAggregateNode))) && (aggVars.size()>0)) {toKeep.add(aggVars.get(0));}
         // A returned node signals a change; returning it when the sizes match would make the
         // engine apply the rule again with no effect.
         if (toKeep.size()!=aggVars.size()) {
             aggregate.setAggregateVariables(toKeep);
             return new PlanNode[]{aggregate};
         }
        return null;
	}

}

package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Planrule associated with groupby and evaluation nodes. Technically these nodes would 
 *  require tree rewriting for best performance but for sake of simplicity we only modify
 *  the evaluation variables.
 *  
 *  If an evaluation in a plan padge is useless, it is removed.
 */
public class EliminateUselessEvaluations implements InferencePlanRule {


    private static class EliminateUselessEvaluationsCookie implements InferenceCookie {
    	 EliminateUselessEvaluationsCookie(){}
    }

    public final String getName() {
    	return "EliminateUselessEvaluations";
    }
    
    
    /** {@inheritDoc}
     * 
     * @param  aPlanNode the plan node to test
     * @return a cookie if we filter the plan node
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
    	InferenceCookie theResult = null;

    	if (aPlanNode instanceof EvaluationNode) {
    		theResult = new EliminateUselessEvaluationsCookie();
    	} else if (aPlanNode instanceof UnionNode) {
    		theResult = new EliminateUselessEvaluationsCookie();
    	} else if (aPlanNode instanceof GroupByAggregateNode) {
    		theResult = new EliminateUselessEvaluationsCookie();
    	}

    	return theResult;
    }
   
    
    /** {@inheritDoc}
     */
	public PlanNode[] activate(PlanNode aPlanNode,
    				              InferenceCookie cookie,
		                          InferenceEngine engine,
		                          InferenceStrategy strategy) throws LeSelectException {
    		if ( aPlanNode instanceof EvaluationNode ) {
    			// get the vars possibly used by parents
    			List usedVariables = aPlanNode.getParentChainUsedVariables();
                
                // Marked as applied before any return, so this rule does not fire again on the
                // same node.
                aPlanNode.markApplied(this);
    			
    			PlanEvalVariable evalVar =((EvaluationNode)aPlanNode).getVariable();
    			//if not used, it can be deleted
    			if (!usedVariables.contains(evalVar)) {
    				PlanNode subNode = ((EvaluationNode)aPlanNode).getSubnode();
    				if (subNode != null) {
    					return new PlanNode[] {subNode};
    				} else {
    					return null;
    				}
    			} else {
    				return null;
    			}
    		} else if ( aPlanNode instanceof UnionNode ) {
  			// get the vars possibly used by parents
    			List usedVariables =  aPlanNode.getParentChainUsedVariables();
    			
                aPlanNode.markApplied(this);
    			
    			UnionNode union =(UnionNode)aPlanNode;
    			//if not used, it can be deleted
    			List unionVars = union.getOutputVariables();
    			
    			List newUnionVars = new ArrayList();
    			List indexes = new ArrayList();
    			// The indexes record which output positions are dropped, so every child projection
    			// can drop the same positions.
    			for (int i=0; i<unionVars.size();i++) {
    				if (!(usedVariables.contains(unionVars.get(i)))){
    					indexes.add(Integer.valueOf(i));
    				}
    				else {
    					newUnionVars.add(unionVars.get(i));
    				}
    			}
    			
    			// At least one output variable is kept: when all are unused, the first one is
    			// retained.
    			if (newUnionVars.size() == 0) {
    				newUnionVars.add(unionVars.get(0)); // an union output variable should at least containt one variable
    			}
    			
    			union.setVariables((PlanSetVariable[]) newUnionVars.toArray(new PlanSetVariable[newUnionVars.size()]));
    			
    			for (int child =0; child < union.getSubnodes().length; child++) {
    				// Each union child is assumed to be a ProjectionNode whose retained variables
    				// line up by position with the union outputs.
    				ProjectionNode project = (ProjectionNode) union.getSubnodes()[child];
    				
    				Vector newProjectVars = new Vector();
    				Vector projectVars = project.getVariablesToRetain();
    				for (int i =0; i < unionVars.size(); i++) {
    					if (!(indexes.contains(Integer.valueOf(i)))){
    						newProjectVars.add(projectVars.get(i));
    					}
    				}
    				
        			// Mirrors the union: a child keeps its first variable so that its column count
        			// still matches.
        			if (newProjectVars.isEmpty()) {
        				newProjectVars.add(projectVars.get(0));
        			}
        			
        			project.setVariablesToRetain(newProjectVars);
    			}
    			return new PlanNode[] {union};
    		} else if (aPlanNode instanceof GroupByAggregateNode) {
    			
    			List usedVariables =  aPlanNode.getParentChainUsedVariables();
                
                aPlanNode.markApplied(this);
    			
    			GroupByAggregateNode groupBy =(GroupByAggregateNode)aPlanNode;
    			List<PlanVariable> aggVars = groupBy.getAggregateVariables();
    			Vector<PlanVariable> newAggVars = new Vector<PlanVariable>();
    			
    			// retain only the aggregate variables used by parents
    			for (int i=0;i<aggVars.size();i++) {
    				if (usedVariables.contains(aggVars.get(i)))
    					newAggVars.add(aggVars.get(i));
    			}
    			// Unlike the plain aggregate rule, this may leave no aggregate variables at all,
    			// since a group by can still produce its grouping columns.
    			groupBy.setAggregateVariables(newAggVars);
    			return new PlanNode[] {groupBy};
    		}
        return null;
	}

}

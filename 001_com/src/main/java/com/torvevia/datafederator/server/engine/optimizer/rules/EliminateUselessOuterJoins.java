package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Planrule associated with {@link OJoinNode}.
 *  
 *  <ul>
 *  <li>If a outer join is useless (i.e. its null-supplying table doesn't produce any column
 *      used by the parent execution plan -in this case] and, it contains a single 
 *      match constraint - its rows on the preserving side are expected by construction to
 *      produce rows independently of the null-supplying side. Thus the outer join can be removed
 *      if the columns on the preserving side of the single match constraint constitute a key.
 *  <li>If the outer join node doesn't use any column on its null-producing side (regardless of them
 *      being produced), then it can be removed.
 *  </ul>
 */
public class EliminateUselessOuterJoins implements InferencePlanRule {

    private static class EliminateUselessOuterJoinsCookie implements InferenceCookie {
    	 int ojType;
    	 EliminateUselessOuterJoinsCookie(int ojType) {
    	 	this.ojType = ojType;
    	 }
    }

    public final String getName() {
        return "EliminateUselessOuterJoins";
    }
    
    
    /** {@inheritDoc}
     * 
     * @param  aPlanNode the plan node to test
     * @return a cookie if we filter the plan node
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        InferenceCookie theResult = null;

        aPlanNode.invalidateCandidateKeys();
        
        if (aPlanNode instanceof OJoinNode) {
            
            // Type 12 is excluded here; activate treats 10 as left outer and any other value as
            // right outer.
            int type = ((OJoinNode)aPlanNode).getOuterJoinType();

			// we don't treat FULL OUTER JOIN
			if (type == OJoinNode.FULL) {
				return null;
			}

			theResult = new EliminateUselessOuterJoinsCookie(type);
        }

        return theResult;
    }
   
    
    /** {@inheritDoc}
     */
    public PlanNode[] activate(PlanNode aPlanNode,
    				              InferenceCookie cookie,
		                          InferenceEngine engine,
		                          InferenceStrategy strategy) throws LeSelectException {
        
            OJoinNode ojNode = (OJoinNode) aPlanNode;
            List usedVariables =  aPlanNode.getParentChainUsedVariables();
            int ojType = ((EliminateUselessOuterJoinsCookie)cookie).ojType;
    		PlanNode[] subnodes = aPlanNode.getSubnodes();

    		// Identify preserving and null-supplying side
    		// left outer if ojType == 10, else right outer
    		int eliminateside = (ojType == OJoinNode.LEFT)?1:0 ;
    		int keepside = (ojType == OJoinNode.LEFT)?0:1;
                
    		PlanNode nodeToEliminate = subnodes[eliminateside];
    		PlanNode nodeToKeep = subnodes[keepside];

            if (TraceLog.S.wouldTrace()) TraceLog.S("NODE TO ELIMINATE:"+nodeToEliminate);
    		List outputVars = nodeToEliminate.getOutputVariables();
    		
    		boolean eliminate = true;
            
    		// When the parents use any column from the null-supplying side, the join has to stay.
    		for (int i=0; i<outputVars.size();i++) {
    			PlanVariable var = (PlanVariable)(outputVars.get(i));
    			if (usedVariables.contains(var)) {
    				eliminate = false;
    				break;
    			}
    		}
            if (TraceLog.S.wouldTrace() && !eliminate) TraceLog.S("contains used output vars");
            

    		// satisfy this part if eliminate true
    		if (!eliminate){
                aPlanNode.markApplied(this);
                return null;
            }
            
            List keepOutputVars = nodeToKeep.getOutputVariables();            

       		List testVars = new ArrayList();
    		for (int i=0; i<keepOutputVars.size();i++) {
    			PlanVariable var = (PlanVariable)(keepOutputVars.get(i));
    			if (usedVariables.contains(var)) {
                    testVars.add(var);
    			}
    		}
            //check row multiplicity
            if (aPlanNode.isInADuplicateInsensitiveSubTree(testVars)){
               return new  PlanNode[] {(subnodes[keepside])};  
            }

            List singleMatchConstraints = ojNode.getSingleMatchConstraints();
            //we can do nothing if no single match constraints exists
            if (singleMatchConstraints.size()  == 0) {
                aPlanNode.markApplied(this);
                return null;
            }
    	
            List keyVars = new ArrayList();
            List inputVars = new ArrayList();	
            Iterator it = singleMatchConstraints.iterator();
            while (it.hasNext()) {
               // Collects every variable that appears in any single match constraint.
               inputVars.addAll(((Disjunction)(it.next())).getVariables());
            }
            // get all input vars that are on the output side
            it = outputVars.iterator();
            while (it.hasNext()) {
                PlanVariable var=(PlanVariable)it.next();
                if (inputVars.contains(var)&& (!keyVars.contains(var))) {
                    keyVars.add(var);
                }
            }
             
            if (TraceLog.S.wouldTrace()){
                StringBuffer sb = new StringBuffer();
                Iterator itdebug = keyVars.iterator();
                sb.append("[");
                while (itdebug.hasNext()) {
                   sb.append(itdebug.next()+",");
                }
                sb.append("]");
                TraceLog.S("Test :"+sb.toString());
            }
             
            //test if keyVars is a candidate key (empty filters)
            eliminate = subnodes[eliminateside].hasKey(keyVars, new ArrayList());
			 
            // This message is written whatever the result of the key test.
            if (TraceLog.S.wouldTrace()) TraceLog.S("is not key ");
                
            if (eliminate) {
                return new PlanNode[] {(subnodes[keepside])};
            }
            aPlanNode.markApplied(this);
            return null;
	}

}

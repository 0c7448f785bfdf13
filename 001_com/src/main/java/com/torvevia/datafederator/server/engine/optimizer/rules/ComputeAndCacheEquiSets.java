/*
 * At the plan root and at each direct child of a set node, fills a new VariableQuotientSet through
 * the node's enrichEquiSet and attaches it as an EqualityBasedEquiSetAnnotation via
 * addOrReplaceAnnotation. When tracing is on, the set and the node's annotations are traced. The
 * node is then marked as having had this rule applied, and null is returned, because the result
 * lives in the annotation rather than in a replacement node.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.EqualityBasedEquiSetAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.VariableQuotientSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * This rule is used to compute vectors of equivalent variables
 * in all subtrees of a plan
 */
public class ComputeAndCacheEquiSets implements InferencePlanRule {

    /**
     * Stateless marker; a non-null cookie from doesFilter is what signals that a node qualifies.
     */
    private static class ComputeAndCacheEquiSetsCookie implements InferenceCookie {
    }

    /**
     * @return the rule name
     */
    public final String getName() {
        return "computeAndCacheEquiSets";
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode)
        throws LeSelectException {
        if (aPlanNode.isRoot() || aPlanNode.isChildOfSetNode()) {
            // only at the root of the plan or directly below a set node
            return new ComputeAndCacheEquiSetsCookie();
        }
        return null;
    }

    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
        InferenceEngine aInferenceEngine, InferenceStrategy aStrategy)
        throws LeSelectException {
        VariableQuotientSet equiSet = new VariableQuotientSet();
        aPlanNode.enrichEquiSet(equiSet);
        if (TraceLog.S.wouldTrace()) {
			TraceLog.S("EQUISET:" + equiSet);
        }
        EqualityBasedEquiSetAnnotation eqba = new EqualityBasedEquiSetAnnotation(equiSet);
        aPlanNode.addOrReplaceAnnotation(eqba);
        
        if (TraceLog.S.wouldTrace()) {
        	StringBuffer sb = new StringBuffer();
        	// The printed annotations include the one just added, so the trace shows the set as
        	// attached.
        	aPlanNode.printAnnotation(sb, "", 4, 0);
			TraceLog.S("EQUISETAN" + sb );
        }
        aPlanNode.markApplied(this);
        return null;
    }
    
}

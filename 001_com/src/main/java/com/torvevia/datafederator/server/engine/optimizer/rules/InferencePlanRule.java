package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * An interface for all rules that can be applied on the query plan.
 */
public interface InferencePlanRule
{
    /**
     * Returns the name of the rule
     * 
     * @return the name of the rule
     */
    public String getName();

    /**
     * Does this rule filter a plan-node <br>
     * (return an InferenceCookie object if Yes, else return null)
     * 
     */
    public InferenceCookie doesFilter(PlanNode thePlanNode) throws LeSelectException;

    /**
     * Activate this rule by rewriting the planNode<br>
     * 
     * requires that <code>theCookie</code> is the return value of <br>the
     * method <code>doesFilter()</code>
     * 
     * @param thePlanNode
     *            the original node.
     * @param theCookie
     *            the cookie that was derived in doesFilter()
     * @param theEngine
     *            engine coordinating rules being applied
     * @param strategy
     *            the strategy used by the engine
     * @return the rewritten subtrees
     */
    public PlanNode[] activate(PlanNode thePlanNode, InferenceCookie theCookie, InferenceEngine theEngine, InferenceStrategy strategy) throws LeSelectException;
}

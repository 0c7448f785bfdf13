package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.HashSet;
import java.util.Set;

/**
 * Collection of inference annotations
 */
public class InferenceData implements Cloneable
{
    /**
     * Returns a clone of this extra data
     */
    public Object clone()
    {
        // Shares no rule set with this instance, so marking a rule on the clone leaves the
        // original's applied rules unchanged.
        return new InferenceData(this);
    }

    /**
     * Clears inference data
     */
    public final void reset()
    {
        // The optimized flag is kept; only the record of applied rules is cleared, so every rule
        // may fire again.
        applied.clear();
    }

    /**
     * Marks a rule as applied on this node
     * 
     * @param theRule
     *            The applied rule
     * 
     * @return <code>true</code> if rule was not marked as applied already
     * 
     */
    public final boolean markApplied(InferencePlanRule theRule)
    {
        // The set makes this idempotent: marking the same rule twice returns false and leaves the
        // count unchanged.
        return applied.add(theRule);
    }

    /**
     * Mark the node as being optimized.
     * 
     * Next time rewrite engine looks for inference if it should stop
     * optimization
     */
    public final void markOptimized()
    {
        optimized = true;
    }

    /**
     * Is node set as being optimized
     * 
     * @see #markOptimized()
     * 
     * @return <code>true</code> if node was marked as optimized
     */
    public final boolean isOptimized()
    {
        return optimized;
    }

    /**
     * Returns the number of rules applied on this node
     * 
     * @return the number of rules applied on this node
     */
    public int getAppliedRulesCount()
    {
        return applied.size();
    }

    /**
     * Check if a rule can be applied to a plan node
     * 
     * @param thePlanNode
     *            The node to which the rule can be applied
     * @param theRule
     *            The rule to apply
     * @return The rule's inference cookie, or <code>null</code> if the rule was
     *         already applied or does not filter the node
     * @throws LeSelectException
     */
    InferenceCookie doesRuleFilter(PlanNode thePlanNode,
        InferencePlanRule theRule) throws LeSelectException
    {
        InferenceCookie theResult = null;

        // A rule already applied is not asked to filter again, which is what stops the engine
        // re-firing it on the same node.
        if (!applied.contains(theRule))
        {
            theResult = theRule.doesFilter(thePlanNode);
        }

        return theResult;
    }

    /** Copy constructor */
    protected InferenceData(InferenceData theCopy)
    {
        optimized = theCopy.optimized;
        // The set is copied, not shared; the rules themselves are shared by reference.
        applied = new HashSet(theCopy.applied);
    }

    public InferenceData()
    {
        applied = new HashSet();
    }

    /** <code>true</code> if marked optimized */
    private boolean optimized;
    /** rules applied on the node associated to these data */
    private final Set applied;
}

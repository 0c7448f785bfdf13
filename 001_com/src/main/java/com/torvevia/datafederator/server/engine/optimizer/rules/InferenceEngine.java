package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.OptimizerException;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The inference engine coordinates the application of rewrite rules based on a
 * strategy of stages
 */
public class InferenceEngine
{
    /**
     * Build a new default engine<br>
     * The default strategy is the default strategy defined in the {@link InferenceRuleFactoryImpl}
     * 
     * @throws LeSelectException
     */
    public InferenceEngine() throws LeSelectException
    {
        this(null);
    }

    /**
     * Build a new engine with the default InferenceStrategy
     * 
     * @param strategyConfig the strategy configuration, or null
     * @throws LeSelectException
     */
    public InferenceEngine(Object strategyConfig) throws LeSelectException
    {
        super();
        nodes = new ArrayList(2);
        // Read once at construction; a trace level changed later is not seen by this engine.
        isTraceEnabled = TraceLog.S.wouldTrace();
        if (strategyConfig == null)
        {
            // Both branches build the factory's default strategy, so the configuration object has
            // no effect on the result.
            strategy = (new InferenceRuleFactoryImpl()).getInferenceStrategy();
        }
        else
        {
            strategy = (new InferenceRuleFactoryImpl()).getInferenceStrategy();
        }
    }

    /**
     * Optimizes a plan
     * 
     * @param thePlanRoot
     *            The root of the plan to optimize
     * @param theStrategy
     *            The strategy to use
     * 
     * @return The new plan root
     * 
     * @throws LeSelectException
     */
    public PlanNode optimize(PlanNode thePlanRoot, InferenceStrategy theStrategy) throws LeSelectException
    {

        if (theStrategy == null)
        {
            // A null strategy argument falls back to the one chosen at construction.
            thePlanRoot = applyStrategy(thePlanRoot, strategy);
        }
        else
        {
            thePlanRoot = applyStrategy(thePlanRoot, theStrategy);
        }

        if (thePlanRoot == null)
        {
            // Reached only if a stage returns a null root; a rule returning a null first subtree
            // is one way this can happen.
            throw new OptimizerException("There is a bad conflict with the rules: the engine didn't return any plan");
        }

        return thePlanRoot;
    }

    /**
     * Apply the strategy to a plan
     * 
     * @param thePlanRoot
     *            The root of the plan to optimize
     * @param theStrategy
     *            The strategy to use
     * 
     * @return the new plan root
     * @throws LeSelectException
     */
    private PlanNode applyStrategy(PlanNode thePlanRoot, InferenceStrategy theStrategy) throws LeSelectException
    {
        for (int i = 0; i < theStrategy.getStagesCount(); i++)
        {
            // Once the root is marked optimized, the remaining stages are skipped.
            if (thePlanRoot.getInferenceDataAlways().isOptimized()) break;

            List theNodesAux = new ArrayList();
            // The node list is taken before the stage runs, so the trace reports the plan size the
            // stage started with.
            thePlanRoot.computeSubtreeAsList(theNodesAux);

            InferenceStage theStage = theStrategy.getStage(i);
            startTimer();
            thePlanRoot = applyStage(thePlanRoot, theStage);
            stopTimer();
            traceStageTime(theStage, i, theNodesAux);
        }

        return thePlanRoot;
    }

    /**
     * Apply the stage to a plan
     * 
     * @param thePlanRoot
     *            the root of the plan to optimize
     * @param theStage
     *            the stage to apply
     * @return the new plan root
     * @throws LeSelectException
     */
    private PlanNode applyStage(PlanNode thePlanRoot, InferenceStage theStage) throws LeSelectException
    {

        // clears inference data prior to applying heuristics
        thePlanRoot.resetInferenceData();

        // The work list is a field; it is always empty when a stage ends, since the loop below
        // runs until it drains.
        nodes.add(thePlanRoot);

        while (!nodes.isEmpty())
        {
            // The head of the list is processed depth-first: children are inserted in front, ahead
            // of pending siblings.
            PlanNode theNode = (PlanNode) nodes.get(0);
            InferenceData inferenceData = theNode.getInferenceDataAlways();
            if (inferenceData.isOptimized())
            {
                // An optimized node is dropped without visiting its children, so its whole subtree
                // is left as it is.
                nodes.remove(0);

            }
            else
            {

                // Apply rules to the node
                PlanNode theNewNode = applyRules(theNode, theStage);

                if (theNewNode == null)
                {
                    // No modification
                    nodes.remove(0);
                    // Children go in only once no rule in the stage changes the node, so a parent
                    // is rewritten to a fixed point before descent.
                    prependChildren(nodes, theNode);
                }
                else
                {
                    // Replaces the node

                    if (theNode.isRoot())
                    {
                        // A replaced root has no parent to relink, so the new node becomes the
                        // returned plan root.
                        thePlanRoot = theNewNode;
                    }
                    else
                    {
                        // Relinks the parent to the new node so the tree stays consistent.
                        theNode.replaceNode(theNewNode);
                    }

                    // reapply to the new node
                    nodes.set(0, theNewNode);

                    if (theNewNode instanceof CQGPlanNodeImpl)
                    {
                        // Resets the replaced node, not the new one; the new node keeps whatever
                        // it carried in.
                        theNode.resetInferenceData();
                    }
                }
            }
        }

        return thePlanRoot;
    }

    /**
     * Add the children to a stack of nodes
     * 
     * @param theNodes
     *            a stack of nodes
     * @param thePlanRoot
     *            the plan root
     * @return the new stack
     */
    private List prependChildren(List theNodes, PlanNode thePlanRoot)
    {
        PlanNode[] theSubNodes = thePlanRoot.getSubnodes();
        for (int i = 0; i < theSubNodes.length; i++)
        {
            // Inserting at index i keeps the children in order: with children A, B and pending X,
            // the list becomes A, B, X.
            theNodes.add(i, theSubNodes[i]);
        }
        return theNodes;
    }

    /**
     * Apply rules of a stage to a node
     * 
     * @param theNode
     *            A node
     * @param theStage
     *            The stage
     * @return The new node
     * @throws LeSelectException
     */
    private PlanNode applyRules(PlanNode theNode, InferenceStage theStage) throws LeSelectException
    {
        // Reads the data directly rather than through getInferenceDataAlways, so the node must
        // already carry inference data here.
        InferenceData data = theNode.getInferenceData();
        Iterator rit = theStage.rulesIterator();

        while (rit.hasNext())
        {

            InferencePlanRule theRule = (InferencePlanRule) rit.next();

            InferenceCookie theInferenceCookie = data.doesRuleFilter(theNode, theRule);
            if (theInferenceCookie != null)
            {
                startTimer();
                // The result is only treated as a rewrite when its first subtree differs from the
                // node; any further subtrees are ignored.
                PlanNode theNewSubTrees[] = theRule.activate(theNode, theInferenceCookie, null, null);
                stopTimer();
                traceCQGRuleTime(theNode, theRule);

                // Marked after activation, so a rule that throws is not recorded as applied.
                theNode.markApplied(theRule);
                if (theNewSubTrees != null && !theNewSubTrees[0].equals(theNode))
                {
                    // Returns at the first rewrite; later rules in the stage are tried on the new
                    // node on the next pass.
                    return theNewSubTrees[0];
                }
            }
        }
        return null;
    }

    /**
     * Starts the timer used to trace execution time
     * 
     */
    private void startTimer()
    {
        if (isTraceEnabled)
        {
            startTime = System.currentTimeMillis();
            // Cleared to -1 so a trace never reports an interval left from an earlier timing.
            timer = -1;
        }
    }

    /**
     * Stops the timer used to trace execution time
     * 
     */
    private void stopTimer()
    {
        if (isTraceEnabled)
        {
            long endTime = System.currentTimeMillis();
            // Wall-clock milliseconds, so short stages often report 0 ms.
            timer = (endTime - startTime);
        }
    }

    /**
     * Trace execution time and rules applied in this stage
     * 
     * @param theStage
     *            A stage
     * @param stageIndex
     *            The stage number
     * @param nodes
     *            a list of nodes of the plan
     */
    private void traceStageTime(InferenceStage theStage, int stageIndex, List nodes)
    {
        // A timer of -1 means no measured interval, so nothing is traced.
        if (isTraceEnabled && timer != -1)
        {
            StringBuffer rulesBf = new StringBuffer("{");
            Iterator it = theStage.rulesIterator();
            InferencePlanRule planRule = null;
            while (it.hasNext())
            {
                planRule = (InferencePlanRule) it.next();
                rulesBf.append(planRule.getName());
                // Every name, the last one included, is followed by a comma, so the output reads
                // "{a, b, }".
                rulesBf.append(", ");
            }
            rulesBf.append("}");
            TraceLog.S("The stage [" + stageIndex + "] : " + timer + "ms" + " - " + nodes.size() + " nodes" + " - " + rulesBf.toString());
        }
    }

    /**
     * Trace execution time of a rule applied on a CQG node
     * 
     * @param theNode
     *            A node
     * @param theRule
     *            A rule
     */
    private void traceCQGRuleTime(PlanNode theNode, InferencePlanRule theRule)
    {
        if (isTraceEnabled && timer != -1)
        {
            // Per-rule times are traced only for CQG nodes, though every activation is timed.
            if (theNode instanceof CQGPlanNodeImpl) TraceLog.S("    The rule [" + theRule.getName() + "] : " + timer + "ms");
        }
    }

    /** <code>true</code> if the optimize trace should be written in engine trace */
    private boolean isTraceEnabled = false;

    /** The rewrite strategy */
    private InferenceStrategy strategy;

    /** work field */
    private List nodes;

    /** work field */
    private long startTime;

    /** work field */
    private long timer = -1;
}

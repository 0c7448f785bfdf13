package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.commands.OptimizationTrace;
import com.torvevia.datafederator.server.engine.commands.explain.QueryPlanFormatter;
import com.torvevia.datafederator.server.engine.optimizer.AnnotationDebugHelper;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OptimizerException;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The inference engine coordinates the application of rewrite rules based on a
 * strategy of stages and provides annotations for debug
 */
public class InferenceEngineWithAnnotation
{
    /**
     * Build a new default engine<br>
     * The default strategy is the default strategy defined in the {@link InferenceRuleFactoryImpl}
     * 
     * @throws LeSelectException
     */
    public InferenceEngineWithAnnotation() throws LeSelectException
    {
        this(null);
    }

    /**
     * Build a new engine with the default InferenceStrategy
     * 
     * @param strategyConfig the strategy configuration, or null
     * @throws LeSelectException
     */
    public InferenceEngineWithAnnotation(Object strategyConfig) throws LeSelectException
    {
        super();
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
        annotations = new ArrayList<String>();
        traces = new ArrayList();
        annotatedPlans = new ArrayList<String>();
    }

    /**
     * Optimizes a plan
     * 
     * @param thePlanRoot
     *            The root of the plan to optimize
     * @param theStrategy
     *            The strategy to use
     * @param numberOfStage
     *            index of the last stage to apply
     * @param queryPlanFormatter
     *            formatter used to print the resulting plan
     * 
     * @return The formatted annotated plans
     * 
     * @throws LeSelectException
     */
    public List<String> getAnnotatedPlans(PlanNode thePlanRoot, InferenceStrategy theStrategy, int numberOfStage, QueryPlanFormatter queryPlanFormatter) throws LeSelectException
    {
        // Resets the stage counter that numbers the traces; each call starts again from stage 1.
        stageNumber = 0;
        if (theStrategy == null)
        {
            thePlanRoot = applyStrategy(thePlanRoot, strategy, numberOfStage);
        }
        else
        {
            thePlanRoot = applyStrategy(thePlanRoot, theStrategy, numberOfStage);
        }
        if (thePlanRoot == null)
        {
            throw new OptimizerException("There is a bad conflict with the rules: the engine didn't return any plan");
        }
        // Adds to a list kept across calls, so each call appends one more formatted plan to the
        // list returned before.
        annotatedPlans.add(queryPlanFormatter.format(thePlanRoot));
        return annotatedPlans;
    }

    /**
     * Optimizes a plan
     * 
     * @param thePlanRoot
     *            The root of the plan to optimize
     * @param theStrategy
     *            The strategy to use
     * @param numberOfStage
     *            index of the last stage to apply
     * @param queryPlanFormatter
     *            formatter used to print the resulting plan
     * 
     * @return The new plan root
     * 
     * @throws LeSelectException
     */
    public PlanNode getAnnotatedRoot(PlanNode thePlanRoot, InferenceStrategy theStrategy, int numberOfStage, QueryPlanFormatter queryPlanFormatter) throws LeSelectException
    {
        // Resets the stage counter that numbers the traces; each call starts again from stage 1.
        stageNumber = 0;
        if (theStrategy == null)
        {
            thePlanRoot = applyStrategy(thePlanRoot, strategy, numberOfStage);
        }
        else
        {
            thePlanRoot = applyStrategy(thePlanRoot, theStrategy, numberOfStage);
        }
        if (thePlanRoot == null)
        {
            throw new OptimizerException("There is a bad conflict with the rules: the engine didn't return any plan");
        }
        // The formatted plan is recorded even though only the root is returned; it can be read on
        // a later getAnnotatedPlans call.
        annotatedPlans.add(queryPlanFormatter.format(thePlanRoot));
        return thePlanRoot;
    }

    /**
     * Apply the strategy to a plan
     * 
     * @param thePlanRoot
     *            The root of the plan to optimize
     * @param theStrategy
     *            The strategy to use
     * @param numberOfStage
     *            index of the last stage to apply
     * @return the new plan root
     * @throws LeSelectException
     */
    private PlanNode applyStrategy(PlanNode thePlanRoot, InferenceStrategy theStrategy, int numberOfStage) throws LeSelectException
    {
        // the last stage index must stay within the strategy
        if (numberOfStage >= theStrategy.getStagesCount())
        {
            // A stage index past the end is clamped: with 5 stages, 9 becomes 4 and all five
            // stages run. A negative value runs none.
            numberOfStage = theStrategy.getStagesCount() - 1;
        }
        // The bound is inclusive, so numberOfStage 0 still applies the first stage.
        for (int i = 0; i <= numberOfStage; i++)
        {
            if (thePlanRoot.getInferenceDataAlways().isOptimized()) break;
            // Counted before the stage runs, so the first stage is numbered 1 in the traces.
            stageNumber++;
            InferenceStage theStage = theStrategy.getStage(i);
            thePlanRoot = applyStage(thePlanRoot, theStage);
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

        // The stack is a field shared by every call; it is empty again each time a stage's loop
        // ends.
        nodes.add(thePlanRoot);

        while (!nodes.isEmpty())
        {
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
                    // Children go in only once no rule changes the node, giving a depth-first walk
                    // in child order.
                    prependChildren(nodes, theNode);
                }
                else
                {
                    // Replaces the node

                    if (theNode.isRoot())
                    {
                        thePlanRoot = theNewNode;
                    }
                    else
                    {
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
            // Inserting at index i keeps the children ahead of pending siblings and in their own
            // order.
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
        // Reads the data directly, so the node must already carry inference data here.
        InferenceData data = theNode.getInferenceData();
        Iterator rit = theStage.rulesIterator();

        while (rit.hasNext())
        {

            InferencePlanRule theRule = (InferencePlanRule) rit.next();

            InferenceCookie theInferenceCookie = data.doesRuleFilter(theNode, theRule);
            if (theInferenceCookie != null)
            {
                PlanNode theNewSubTrees[] = theRule.activate(theNode, theInferenceCookie, null, null);
                // Marked after activation, so a rule that throws is not recorded as applied.
                theNode.markApplied(theRule);
                if (theNewSubTrees != null && !theNewSubTrees[0].equals(theNode))
                {
                    // Returns at the first rewrite; remaining rules are tried on the new node on
                    // the next pass.
                    return theNewSubTrees[0];
                }
            }
        }
        return null;
    }

    /**
     * Optimizes a plan
     * 
     * @param thePlanRoot
     *            The root of the plan to optimize
     * @param theStrategy
     *            The strategy to use
     * @param ruleNameForAnnotation
     *            get the annotation for this rule
     * @param annotationName
     *            the type of annotation
     * 
     * @return The collected annotations
     * 
     * @throws LeSelectException
     */
    public List<String> getAnnotations(PlanNode thePlanRoot, InferenceStrategy theStrategy, String ruleNameForAnnotation, String annotationName) throws LeSelectException
    {
        if (theStrategy == null)
        {
            thePlanRoot = applyStrategy(thePlanRoot, strategy, ruleNameForAnnotation, annotationName);
        }
        else
        {
            thePlanRoot = applyStrategy(thePlanRoot, theStrategy, ruleNameForAnnotation, annotationName);
        }
        if (thePlanRoot == null)
        {
            throw new OptimizerException("There is a bad conflict with the rules: the engine didn't return any plan");
        }
        // Annotations build up across calls on the same engine; the list is never cleared.
        return annotations;
    }

    /**
     * Apply the strategy to a plan
     * 
     * @param thePlanRoot
     *            The root of the plan to optimize
     * @param theStrategy
     *            The strategy to use
     * @param ruleNameForAnnotation
     *            get the annotation for this rule
     * @param annotationName
     *            the type of annotation
     * @return the new plan root
     * @throws LeSelectException
     */
    private PlanNode applyStrategy(PlanNode thePlanRoot, InferenceStrategy theStrategy, String ruleNameForAnnotation, String annotationName) throws LeSelectException
    {

        for (int i = 0; i < theStrategy.getStagesCount(); i++)
        {
            if (thePlanRoot.getInferenceDataAlways().isOptimized()) break;
            // Not reset in this path, so stage numbers in the traces carry on from any earlier
            // call.
            stageNumber++;
            InferenceStage theStage = theStrategy.getStage(i);
            thePlanRoot = applyStage(thePlanRoot, theStage, ruleNameForAnnotation, annotationName);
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
     * @param ruleNameForAnnotation
     *            get the annotation for this rule
     * @param annotationName
     *            the type of annotation
     * @return the new plan root
     * @throws LeSelectException
     */
    private PlanNode applyStage(PlanNode thePlanRoot, InferenceStage theStage, String ruleNameForAnnotation, String annotationName) throws LeSelectException
    {

        // clears inference data prior to applying heuristics
        thePlanRoot.resetInferenceData();

        nodes.add(thePlanRoot);

        while (!nodes.isEmpty())
        {
            PlanNode theNode = (PlanNode) nodes.get(0);
            InferenceData inferenceData = theNode.getInferenceDataAlways();
            if (inferenceData.isOptimized())
            {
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
                    prependChildren(nodes, theNode);
                }
                else
                {
                    // Replaces the node

                    if (theNode.isRoot())
                    {
                        thePlanRoot = theNewNode;
                    }
                    else
                    {
                        theNode.replaceNode(theNewNode);
                    }

                    // reapply to the new node
                    nodes.set(0, theNewNode);

                    if (theNewNode instanceof CQGPlanNodeImpl)
                    {
                        theNode.resetInferenceData();
                    }
                }
            }
        }
        // collect the annotation if this stage contains the requested rule
        boolean getAnnotation = false;
        Iterator rit = theStage.rulesIterator();
        InferencePlanRule theRule = null;
        while (rit.hasNext())
        {
            theRule = (InferencePlanRule) rit.next();
            // The rule name is matched ignoring case; the first match stops the search and becomes
            // the rule recorded in the trace.
            if (theRule.getName().equalsIgnoreCase(ruleNameForAnnotation))
            {
                getAnnotation = true;
                break;
            }
        }
        if (getAnnotation)
        {
            // For a CQG root wrapper the annotation is read from its CQG as XML; any other root is
            // printed as an annotated tree.
            if (thePlanRoot.getNodeType() == NodeType.CQG_ROOT_WRAPPER)
            {
                CQG cqg = ((CQGPlanNodeImpl) thePlanRoot).getCQG();
                CQGAnnotationType annotationType = CQGAnnotationType.getAnnotationTypeByString(annotationName);
                if (annotationType == null)
                {
                    // An unknown annotation name is reported as text in the results rather than
                    // thrown.
                    annotations.add(new String("Annotation '") + annotationName + "' not found");
                }
                else
                {
                    annotations.add(cqg.toXMLAnnotationString(annotationType));
                }
            }
            else
            {
                annotations.add(AnnotationDebugHelper.printTreeWithAnnotation(thePlanRoot, annotationName));
            }
            // A clone is stored so later stages rewriting the plan do not change this snapshot.
            traces.add(new OptimizationTrace(stageNumber, theStage, theRule, (PlanNode) thePlanRoot.clone()));
        }

        return thePlanRoot;
    }

    /** The rewrite strategy */
    private InferenceStrategy strategy;

    /** stack of nodes */
    private List nodes = new ArrayList(2);

    /** annotations collected on the plan */
    private List<String> annotations;

    /** execution traces */
    private List traces;

    /** formatted execution plans */
    private List<String> annotatedPlans;

    /** number of the current stage */
    private int stageNumber;

}

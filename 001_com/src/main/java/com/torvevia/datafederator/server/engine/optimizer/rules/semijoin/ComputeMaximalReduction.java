/*
 * Pushes semi-join reduction estimates top-down through the plan graph, filling in each child's
 * SJ_REDUCVARS annotation from its parent's. The AQG case does the real work: it picks the
 * smallest reduced cardinality among matching parent variables and applies it to the child's
 * statistics. It then rebuilds the AQG-level statistics with and without that reduction, and
 * stores the smaller distinct count per variable. The union case maps variables by child position.
 * Most other node kinds copy a parent variable's reduced cardinality to an equal child variable.
 * All cases change the child annotations in place and refresh each current cardinality from the
 * child's statistics annotation.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsUtility;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class determines the maximum reduction of reducible variables obtained after reducing columns for a SJ_STATEMENT.
 * This calculated reduction is the minimum of both the reduced value and the current value. 
 */
public class ComputeMaximalReduction
        implements
        TopDownAnnotationComputer<ReducibleAnnotation> {

    /**
     * Result map shared by every compute method; each call clears it and returns this same
     * instance, so a caller must consume it before the next call.
     */
    private Map<CQGNode, ReducibleAnnotation> map;

    public ComputeMaximalReduction() {
        map = new HashMap<>();
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeAQG(AQGCQGNodeImpl node, ReducibleAnnotation annotation) throws LeSelectException {
        // Clears entries left by the previous node, because the same map is reused.
        map.clear();

        // Baseline per-child statistics, used to estimate the AQG output without semi-join
        // reduction.
        Map<CQGNode, StatisticsAnnotation> ccStatAnnotations = new HashMap<>();
        // Per-child statistics after the semi-join effect, used for the reduced estimate of the
        // AQG output.
        Map<CQGNode, StatisticsAnnotation> cStatAnnotations = new HashMap<>();
        // Collects the output variables of every child, not just the reduced ones, so both AQG
        // estimates cover the same columns.
        List<PlanVariable> outputVars = new ArrayList<>();
        ReducibleAnnotation childAnnotation;
        StatisticsAnnotation currentStatAnnotation;
        StatisticsAnnotation statStatAnnotation;

        for (CQGNode child : node.getSubNodes()) {
            childAnnotation = getReducibleAnnotation(child);
            // Two separate objects are built from the child's statistics: this one stays as the
            // baseline, and the next one feeds the semi-join estimate.
            currentStatAnnotation = new StatisticsAnnotation(getStatisticsAnnotation(child));
            statStatAnnotation = new StatisticsAnnotation(getStatisticsAnnotation(child));

            List<PlanVariable> factVars = new ArrayList<>();
            List<Long> cardinalities = new ArrayList<>();
            long reducedCard;
            long cCard;
            for (NewReducibleVariable rVar : childAnnotation.getVariables()) {
                List<NewReducibleVariable> inputRvs = getCorrespondingReducibleVariable(annotation, rVar.getOutputVar()); // XXX this is a O(n2). But it is within the parent class
                cCard = statStatAnnotation.getNbOfDistinctValues(rVar.getOutputVar());
                // Only the current cardinality is set in this pass; the reduced cardinality is set
                // after the AQG-level estimates exist.
                rVar.setCurrentCard(cCard);
                // Only variables found in the parent's propagated equivalence classes are reduced;
                // others keep their statistics unchanged.
                if (inputRvs.size() > 0) {
                    //The rVar is part of the reduced value. 
                    //We are going to take the minimum value
                    reducedCard = cCard;
                    // Takes the minimum over all matches, starting from the child's own count:
                    // with cCard 1000 and parent reduced cards 400 and 700, reducedCard becomes
                    // 400. A parent value above cCard never raises it.
                    for (NewReducibleVariable inputRv : inputRvs) {
                        if (inputRv.getReducedCard() < reducedCard) {
                            reducedCard = inputRv.getReducedCard();
                        }
                    }
                    // factVars and cardinalities are filled in step, so index i of each describes
                    // the same variable for computeSemiJoinEffect.
                    factVars.add(rVar.getOutputVar());
                    cardinalities.add(reducedCard);
                }

                //XXX Add the variable to the list of Variables of the whole table
                outputVars.add(rVar.getOutputVar());

            }

            ccStatAnnotations.put(child, currentStatAnnotation);
            StatisticsAnnotation newStatisticsAnnotation = StatisticsUtility.computeSemiJoinEffect(statStatAnnotation, factVars, cardinalities);
            cStatAnnotations.put(child, newStatisticsAnnotation);
        }

        // Both estimates use the same node and the same outputVars, so they differ only by the
        // semi-join reduction applied to the children.
        StatisticsAnnotation currentAQGStatisticsAnnotation = StatisticsUtility.computeAQGStatisticsAnnotation(node, ccStatAnnotations, outputVars);
        StatisticsAnnotation newAQGStatisticsAnnotation = StatisticsUtility.computeAQGStatisticsAnnotation(node, cStatAnnotations, outputVars);

        // Second pass over the children, because the reduced cardinality needs the AQG-wide
        // estimates computed from every child.
        for (CQGNode child : node.getSubNodes()) {
            childAnnotation = getReducibleAnnotation(child);
            long reducedValue;
            long outputValue;
            for (NewReducibleVariable rVar : childAnnotation.getVariables()) {
                reducedValue = newAQGStatisticsAnnotation.getNbOfDistinctValues(rVar.getOutputVar());
                outputValue = currentAQGStatisticsAnnotation.getNbOfDistinctValues(rVar.getOutputVar());
                // Keeps the smaller of the two distinct counts: with reduced 300 and current 500,
                // the reduced card is 300. With reduced 600 and current 500, it is 500, so the
                // estimate never rises above the unreduced output.
                if (reducedValue < outputValue) {
                    rVar.setReducedCard(reducedValue);
                } else {
                    rVar.setReducedCard(outputValue);
                }
            }
            // The stored annotation is the child's own object, now changed in place.
            map.put(child, childAnnotation);
        }

        return map;

    }

/**
 * Finds the reducible variables corresponding to the propagated variable in the input annotation
 * @param annotation the ReducibleAnnotation in which to search for a corresponding ReduciableVariable
 * @param propagatedVar the variable to propagate
 * @return the reducible variables in annotation corresponding to propagatedVar. 
 */
    private List<NewReducibleVariable> getCorrespondingReducibleVariable(ReducibleAnnotation annotation, PlanVariable propagatedVar) {

        // A parent variable is added once for each element that matches, so it may appear more
        // than once. This is harmless because the caller only takes the minimum.
        List<NewReducibleVariable> inputRvs = new ArrayList<>();

        // for each variable X of the reducible Annotation
        for (NewReducibleVariable rVariable : annotation.getVariables()) {

            // get the list of propagated eq. classes
            // and check if y is in any of them.
            List<EquivalenceClass<VariableVDGNode>> rVClasses = rVariable.getPropagatedEqClassVar();

            // Matching is by plan variable equality on the elements of each propagated equivalence
            // class.
            for (EquivalenceClass<VariableVDGNode> eqClass : rVClasses) {

                for (VariableVDGNode vdgVar : eqClass.getElements()) {
                    // if so, we have found our I(s) for X.
                    if (vdgVar.getPlanVariable().equals(propagatedVar)) {
                        inputRvs.add(rVariable);
                    }
                }
            }
        }
        return inputRvs;
    }

    /**
     * Maps the union's variables to child columns by position. Each union output variable is a
     * PlanSetVariable whose element at a child's index is that child's column.
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeUnion(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        Set<NewReducibleVariable> unionRVars = rootAnnotation.getVariables();

        map.clear();

        List<CQGNode> children = node.getSubNodes();

        for (int index = 0; index < children.size(); index++) {
            CQGNode childNode = children.get(index);

            ReducibleAnnotation childAnnotation = getReducibleAnnotation(childNode);
            StatisticsAnnotation statAnnotation = getStatisticsAnnotation(childNode);

            for (NewReducibleVariable var : unionRVars) {
                PlanSetVariable unionVar = (PlanSetVariable) var.getOutputVar();
                // Assumes the set variable lists one column per child, in the same order as
                // getSubNodes().
                PlanVariable childVar = unionVar.getVariables()[index];
                for (NewReducibleVariable childAnnVar : childAnnotation.getVariables()) {
                    if (childVar.equals(childAnnVar.getOutputVar())) {
                        // The union passes its reduced cardinality unchanged to each branch; only
                        // the first child variable with an equal output variable is updated.
                        childAnnVar.setReducedCard(var.getReducedCard());
                        childAnnVar.setCurrentCard(statAnnotation.getNbOfDistinctValues(childAnnVar.getOutputVar()));
                        break;
                    }
                }
            }

            map.put(childNode, childAnnotation);
        }

        return map;

    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeAggregation(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        // Handled like a pass-through node: equal variables inherit the parent's reduced
        // cardinality.
        return propagateToChildren(node);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeCacheOrStore(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        // Cache/store nodes use the generic pass-through in computeUnhandled.
        return computeUnhandled(node, rootAnnotation);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeBindQuery(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        return computeUnhandled(node, rootAnnotation);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeEmpty(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        return propagateToChildren(node);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeFullOuterJoin(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        return propagateToChildren(node);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeGroupBy(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        return propagateToChildren(node);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeOrderBy(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        return propagateToChildren(node);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeProjection(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        return propagateToChildren(node);
    }

    /**
     * The root keeps the annotation already attached to it; the variables list is not used.
     */
    @Override
    public ReducibleAnnotation computeRootNode(PlanNodeCQGNodeImpl node, List variables) throws LeSelectException {
        return getReducibleAnnotation(node);
    }

    @Override
    public ReducibleAnnotation computeRootNode(AQGCQGNodeImpl node, List variables) throws LeSelectException {
        return getReducibleAnnotation(node);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeStarSemiJoinNode(PlanNodeCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException {
        return propagateToChildren(node);
    }

    @Override
    public Map<CQGNode, ReducibleAnnotation> computeUnhandled(PlanNodeCQGNodeImpl node, ReducibleAnnotation rootAnnotation)
            throws LeSelectException {
        return propagateToChildren(node);
    }

    @Override
    public CQGAnnotationType getAnnotationType() {
        // Identifies which annotation slot this computer reads and fills on each node.
        return CQGAnnotationType.SJ_REDUCVARS;
    }

    private ReducibleAnnotation getReducibleAnnotation(CQGNode node) {
        return (ReducibleAnnotation) node.getAnnotation(CQGAnnotationType.SJ_REDUCVARS);
    }

    private StatisticsAnnotation getStatisticsAnnotation(CQGNode node) {
        return (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
    }

    /**
     * Pass-through for nodes that keep their children's variables. A child variable that equals a
     * parent variable takes the parent's reduced cardinality and gets its current cardinality from
     * the child's statistics. Variables with no equal parent variable are left unchanged.
     */
    private Map<CQGNode, ReducibleAnnotation> propagateToChildren(CQGNode node) {
        map.clear();

        ReducibleAnnotation annotation = getReducibleAnnotation(node);
        for (CQGNode child : node.getSubNodes()) {

            ReducibleAnnotation chAnnotation = getReducibleAnnotation(child);
            StatisticsAnnotation sAnnotation = getStatisticsAnnotation(child);
            for (NewReducibleVariable chVar : chAnnotation.getVariables()) {
                for (NewReducibleVariable pVar : annotation.getVariables()) {
                    if (chVar.equals(pVar)) {
                        chVar.setReducedCard(pVar.getReducedCard());
                        chVar.setCurrentCard(sAnnotation.getNbOfDistinctValues(chVar.getOutputVar()));
                        // Stops at the first equal parent variable, so at most one parent value is
                        // copied per child variable.
                        break;
                    }
                }
            }
            // Each child is added even if none of its variables matched, so the caller gets an
            // entry for every child.
            map.put(child, chAnnotation);
        }
        return map;
    }

}

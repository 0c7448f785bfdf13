/*
 * Derives the statistics of an evaluation node from the STATISTICS annotation of its subnode, so
 * that annotation must already hold a filled statistics list. Groups of dependent columns that
 * contain any input variable of the evaluated expression are merged by cartesian product, and the
 * evaluated variable is added to the merged group. The other groups pass through unchanged. With
 * no subnode, a one-tuple statistic is built instead.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Statistics node for evaluation. */
public class EvaluationStatisticsAnnotation extends StatisticsAnnotation {

    /** Initiate evaluation statistics from EvaluationNode */
    public EvaluationStatisticsAnnotation(PlanNode planNode) {
        super(planNode);
    }

    public void computeStatistics(List usefulVariables)
            throws LeSelectException {
        EvaluationNode evalNode = (EvaluationNode) planNode;
        PlanEvalVariable evalVar = evalNode.getVariable();
        PlanNode subnode = evalNode.getSubnode();
        if (subnode == null) {
            // No input rows, so the expression is evaluated once and yields exactly one tuple.
            statistics = createOneSingleTupleStat(evalVar);
            return;
        }
        // statistics annotation of the subnode
        StatisticsAnnotation substats = (StatisticsAnnotation) subnode.getAnnotation(Annotation.STATISTICS);
        List inputVars = evalVar.getExpression().getVariables();
        // A TreeSet of group indices counts a group once even when it holds several input
        // variables; for example, if inputs a and b both sit in group 2, index 2 is stored once.
        Set usefulStatRefs = new TreeSet();
        for (int vi = 0; vi < inputVars.size(); vi++) {
            PlanVariable inputVar = (PlanVariable) inputVars.get(vi);
            for (int i = 0; i < substats.statistics.size(); i++) {
                StatisticsForDependentColumns stat = substats.statistics.get(i);
                if (stat.getAllUsefulVariables().contains(inputVar)) {
                    usefulStatRefs.add(new Integer(i));
                }
            }
        }
        List statToMerge = new ArrayList();
        List statToKeep = new ArrayList();
        // If no group holds an input variable, as with a constant expression, group 0 receives the
        // new variable and the other groups are kept; this needs at least one group.
        if (usefulStatRefs.size() == 0) {
            statToMerge.add(substats.statistics.get(0));
            statToKeep.addAll(substats.statistics);
            statToKeep.remove(0);
        } else {
            for (int i = 0; i < substats.statistics.size(); i++) {
                if (usefulStatRefs.contains(new Integer(i))) {
                    statToMerge.add(substats.statistics.get(i));
                } else {
                    statToKeep.add(substats.statistics.get(i));
                }
            }
        }
        // The first selected group is the base, and each further one is merged into it; for
        // example, selected groups 1 and 3 give a duplicate of group 1 combined with group 3.
        StatisticsForDependentColumns merge = (StatisticsForDependentColumns) statToMerge.get(0);
        merge = merge.duplicate();
        for (int i = 1; i < statToMerge.size(); i++) {
            merge.mergeOnCartesianProduct((StatisticsForDependentColumns) statToMerge.get(i));
        }
        merge.addEvaluation(evalVar, evalNode.getPlanTree());
        // The merged group is appended after the kept groups, so it ends up last in the list.
        statToKeep.add(merge);
        statistics = statToKeep;
    }

    /**
     * A single tuple makes the evaluated variable a key on its own, with cardinality 1.
     */
    private List createOneSingleTupleStat(PlanVariable evalVar) {
        List allDvis = new ArrayList();
        ColumnInfo ci = new ColumnInfo();
        ci.setNbDistinctValues(1);
        ci.setNbResultsOnEqSel(1);
        allDvis.add(new DistinctValuesInfo(evalVar,ci));
        List key = new ArrayList();
        key.add(evalVar);
        List keys = new ArrayList();
        keys.add(key);
        CardinalityInfo card = new CardinalityInfo();
        card.setCardinality(1);
        List res = new ArrayList();
        res.add(new StatisticsForDependentColumns(allDvis,keys,card,null,null));
        return res;
    }
}

/*
 * Works out which plan variables may be null in the output of the whole AQG behind a CQG node, and
 * records each one as nullable or non-nullable in a single NullableAnnotation. compute first
 * copies the NULLABLE annotations already attached to the root block's leaves. It then judges the
 * root's eval variables through computeOnEvaluation, which reads that partly built annotation.
 * Next, trusted root filters may mark variables non-nullable, and finally variables from the other
 * blocks are marked nullable, so later steps override earlier ones. Every leaf must already carry
 * its NULLABLE annotation before compute runs.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.nullability;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.PVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * compute the nullable variable annotation for the full aqg tree.
 */
public class NullableComputerForAQG {

    /**
     * the aqg of the rootBlock
     */
    private AQG aqg;

    /**
     * the vdg of the rootBlock
     */
    private VDG vdg;

    /**
     * analyser to get the vdgnode of same planvariable
     */
    private EquivalenceManager<VariableVDGNode> equivalenceManager;

    /**
     * Result being built by compute and shared with computeOnEvaluation, which looks up eval
     * inputs in it, so it must hold the leaf results before any eval is judged.
     */
    private NullableAnnotation<PlanVariable> outputAnnotation;

    /**
     * Only captures the AQG and its VDG; every call to compute builds a fresh result and
     * equivalence manager.
     */
    public NullableComputerForAQG(AQGCQGNodeImpl node) {
        this.aqg = node.getAQG();
        this.vdg = aqg.getVDG();
    }

    /**
     * build the NULLABLE annotation of the whole aqg.
     * 
     * @throws LeSelectException
     */
    public NullableAnnotation<PlanVariable> compute()
            throws LeSelectException
    {
        this.equivalenceManager = vdg.buildEquivalenceManager();
        List<BlockExpression> bes = AQGUtil.generateBlockExpressionOrder(aqg);
        outputAnnotation = new NullableAnnotation<PlanVariable>();
        BlockExpression root = aqg.getRootBlock();
        CQGNode[] leaves = root.getLeaves();
        for (CQGNode leaf : leaves) {
            @SuppressWarnings("unchecked")
            NullableAnnotation<PlanVariable> leafAnnotation =
                    (NullableAnnotation<PlanVariable>) leaf
                            .getAnnotation(CQGAnnotationType.NULLABLE);
            List<PlanVariable> nullableVars = leafAnnotation.getNullableList();
            outputAnnotation.getNullableList().addAll(nullableVars);
            List<PlanVariable> nonNullableVars =
                    leafAnnotation.getNonNullableList();
            outputAnnotation.getNonNullableList().addAll(nonNullableVars);
        }
        // start with root
        EVDGNode[] evals = vdg.getEval(root);
        for (EVDGNode eval : evals) {
            PlanEvalVariable evalVar = eval.getPlanEvalVariable();
            boolean nullable = computeOnEvaluation(evalVar);
            outputAnnotation.setNullable(eval.getPlanVariable(), nullable);
        }
        FVDGNode[] filters = vdg.getFilters(root);
        // Runs after the evals so that a trusted filter can turn an eval variable judged nullable
        // into non-nullable; filters only ever set false here. For example, a trusted filter whose
        // disjunction answers rejectNull(x) with true marks x non-nullable.
        for (FVDGNode filter : filters) {
            if (filter.isTrusted()) {
                Disjunction disj = filter.getDisjunction();
                List<PlanVariable> planVars = disj.getVariables();
                for (PlanVariable planVar : planVars) {
                    boolean nullable =
                            !disj
                                    .rejectNull(planVar);
                    if (!nullable) {
                        outputAnnotation.setNullable(planVar,
                                nullable);
                    }
                }
            }
        }
        // Blocks other than the root: the variables in both lists of their leaves go into the
        // nullable list, and each of their eval variables is set nullable without looking at its
        // expression.
        for (BlockExpression be : bes) {
            if (be == root) {
                continue;
            }
            leaves = be.getLeaves();
            for (CQGNode leaf : leaves) {
                NullableAnnotation<PlanVariable> leafAnnotation =
                        (NullableAnnotation<PlanVariable>) leaf
                                .getAnnotation(CQGAnnotationType.NULLABLE);
                outputAnnotation.getNullableList().addAll(
                        leafAnnotation.getNullableList());
                outputAnnotation.getNullableList().addAll(
                        leafAnnotation.getNonNullableList());
            }

            EVDGNode[] vdgEvals = vdg.getEval(be);
            for (EVDGNode vdgEval : vdgEvals) {
                vdgEval.getPlanEvalVariable();
                boolean nullable = true;
                outputAnnotation.setNullable(vdgEval
                        .getPlanVariable(), nullable);
            }
        }
        // Last pass: any plan variable whose block is not the root is set nullable, overriding
        // whatever earlier steps recorded for it.
        PVDGNode[] vdgVars = vdg.getPVariables();
        for (PVDGNode vdgVar : vdgVars) {
            if (vdgVar.getBlockExpression() != root) {
                outputAnnotation.setNullable(vdgVar
                        .getPlanVariable(), true);
            }
        }

        return outputAnnotation;
    }

    /**
     * compute the nullable property for alias variable.
     * 
     * @param evaluation
     *            the plan evalvariable
     * @return boolean true nullable, false non nullable.
     */
    private boolean computeOnEvaluation(PlanEvalVariable evaluation)
    {
        // Starts as nullable; only a non-null constant, or a not-null-propagating expression whose
        // inputs are all non-nullable, yields false.
        boolean nullable = true;
        if (evaluation.getExpression().isConstant()) {
            if (evaluation.getExpression().isNullConstant()) {
                nullable = true;
            } else {
                nullable = false;
            }
        } else {
            // For an expression that propagates not-null over inputs a and b, a non-nullable with
            // b nullable gives nullable, both non-nullable gives non-nullable, and an expression
            // with no variables gives non-nullable.
            if (evaluation.getExpression().propagatesNotNull()) {
                List<PlanVariable> planVars =
                        evaluation.getExpression().getVariables();
                nullable = false;
                for (PlanVariable planVar : planVars) {
                    vdg.getVariable(planVar);
                    if (outputAnnotation.isNullable(planVar)) {
                        nullable = true;
                        break;
                    }
                }
            } else {
                nullable = true;
            }
        }
        return nullable;
    }
}

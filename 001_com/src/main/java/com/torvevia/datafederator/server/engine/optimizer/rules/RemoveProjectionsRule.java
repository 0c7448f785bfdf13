/*
 * Replaces a projection node with a clone of its child, provided the child's localization can
 * project, and moves the projection's retained variables onto that clone. doesFilter picks the
 * node and activate builds the replacement. activate casts without checking, so it relies on being
 * called only on nodes doesFilter accepted. Each retained variable is swapped for its equal among
 * the clone's output variables, and any that has no match raises an internal error. If the
 * projection retains nothing, the clone keeps its first output variable instead. The prefetch flag
 * and the DBJA annotation are copied across.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.Annotation;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NewOptimizerExceptionHelper;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.Vector;

/**
 * Replaces a projection by a copy of its child when the child's localization
 * can project.
 */
public class RemoveProjectionsRule implements InferencePlanRule {

    public final String getName() {
        return "RemoveProjectionsRule";
    }

    public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
        if (!(aPlanNode instanceof ProjectionNode)) {
            return null;
        }
        ProjectionNode projectionNode = (ProjectionNode) aPlanNode;
        // The decision rests only on the child's localization; the projection's own localization
        // is never consulted.
        Localization childL10n = (projectionNode.getSubnode()).getLocalization();
        if (childL10n.canProject()) {
            return new RemoveProjectionsCookie();
        }
        return null;
    }

    public PlanNode[] activate(
        PlanNode aPlanNode,
        InferenceCookie aCookie,
        InferenceEngine inferenceEngine,
        InferenceStrategy inferenceStrategy)
        throws LeSelectException {
        PlanNode theResultNode = null;
        ProjectionNode projectionNode = (ProjectionNode) aPlanNode;
        // All setters below act on this clone, not on the child that still hangs under the
        // projection.
        theResultNode = (PlanNode) ((projectionNode.getSubnode()).clone());

        Vector outputVars = theResultNode.getOutputVariables();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("REM outputVars:" + outputVars);
        }

        Vector variablesToRetain = projectionNode.getVariablesToRetain();

        // A null vector and an empty vector both fall to the else branch.
        if (variablesToRetain != null && variablesToRetain.size() > 0) {

            if (TraceLog.S.wouldTrace()) {
                for (int i = 0; i < variablesToRetain.size(); i++) {
                    TraceLog.S("SET VARIABLE TO RETAIN" + variablesToRetain.get(i));
                }
            }

            for (int i = 0; i < variablesToRetain.size(); i++) {

                PlanVariable theVariable = (PlanVariable) variablesToRetain.get(i);
                // Matching is against the clone's outputs. For example, if retained [a, b] find
                // equal variables a2 and b2, the vector ends up as [a2, b2].
                PlanVariable eqVariable = theVariable.searchEqualVariable(outputVars);
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("SET VARIABLE TO RETAIN" + theVariable + " IS " + eqVariable);
                }
                // The projection asks for a variable the child does not produce, so the rule
                // aborts with an internal error rather than return a plan that refers to an absent
                // variable.
                if (eqVariable == null) {
                    TraceLog.Error("[OPT] PROJECTION VARIABLE NOT FOUND" + variablesToRetain.get(i));
                    TraceLog.Error("[OPT] PROJECTION VARIABLE NOT FOUND" + theResultNode);
                    throw NewOptimizerExceptionHelper.internalError("REMOVEPROJ: projection variable is not found");
                }
                // The vector keeps the child's equal variable, so the clone retains its own
                // outputs.
                variablesToRetain.set(i, eqVariable);
            }

            theResultNode.setVariablesToRetain(variablesToRetain);
        } else {
            if (TraceLog.S.wouldTrace()) {
                // This branch needs at least one output variable on the child, because
                // Vector.get(0) on an empty vector throws ArrayIndexOutOfBoundsException.
                TraceLog.S("ADD ARTIFICIALY VAR:" + outputVars.get(0));
            }
            if (variablesToRetain == null) {
                variablesToRetain = new Vector();
            }
            // With child outputs [x, y] and nothing retained, the clone retains [x].
            variablesToRetain.add(outputVars.get(0));
            theResultNode.setVariablesToRetain(variablesToRetain);
        }

        // The flag is only ever set to true here, so a clone whose own flag is already set keeps
        // it even when the projection's flag is off.
        if (projectionNode.doAsynchronousPrefetch()) {
            theResultNode.setDoAsynchronousPrefetch(true);
        }
        // Only the DBJA annotation is transferred; any other annotation on the projection is lost
        // when the projection is removed.
        Annotation annotation = projectionNode.getAnnotation(Annotation.DBJA);
        if (annotation != null) {
            theResultNode.addOrReplaceAnnotation(annotation);
        }

        return new PlanNode[] { theResultNode };

    }

    /**
     * Empty marker cookie; activate never reads it.
     */
    private static class RemoveProjectionsCookie implements InferenceCookie {
    }

}

/*
 * Holds an ordered list of plan variables with no duplicates, stored on a query-graph node as its
 * projected-variables annotation, and renders that list as a comma-separated string. Variables are
 * added one at a time or in bulk; a variable already present by equals is skipped. getVariables
 * hands out the internal list itself, so a caller that changes it changes the annotation. When the
 * list is empty, the string form is "EMPTY".
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.projection;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Note that projected variables annotations are mutable objects.
 *
 *
 */
public class ProjectedVarAnnotation implements CQGAnnotation {

    private List<PlanVariable> projectedVars = new ArrayList<>();

    public void addVariable(PlanVariable usedVar) {
        if (projectedVars == null) {
            projectedVars = new ArrayList<>();
        }
        // contains scans the list with equals, so adding n variables one by one costs quadratic
        // time, which is fine for short variable lists.
        if (!projectedVars.contains(usedVar)) {
            projectedVars.add(usedVar);
        }
    }

    public void addVariables(List<PlanVariable> usedVars) {
        if (projectedVars == null) {
            projectedVars = new ArrayList<>();
        }
        for (PlanVariable var : usedVars) {
            if (!projectedVars.contains(var)) {
                projectedVars.add(var);
            }
        }
    }

    /**
     * This is the live list, not a copy; callers that need to extend it copy it first.
     */
    public List<PlanVariable> getVariables() {
        return projectedVars;
    }

    @Override
    public CQGAnnotationType getType() {
        return CQGAnnotationType.PROJECTED_VARS;
    }

    @Override
    public String toXMLString() {
        StringBuffer sb = new StringBuffer();
        // Add node outputVariable
        int outputVarSize = projectedVars.size();
        if (outputVarSize == 0) {
            sb.append("EMPTY");
        }
        // For variables a and b this produces "a, b", with the separator written only between
        // items.
        for (int i = 0; i < outputVarSize; i++) {
            PlanVariable var = projectedVars.get(i);
            sb.append(var.toAnnotationString());
            if (i + 1 < outputVarSize) {
                sb.append(',');
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Delegates so that debug output and the annotation dump show the same text.
        return toXMLString();
    }
}

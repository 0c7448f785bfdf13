package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.common.Intervals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Associates a PlanSetVariable with the pruning intervals of its
 * sub-variables and the parameters created for them.
 * 
 */
public class UnionPruningVariable {

    /**
     * The given PlanSetVariable.
     */
    private PlanSetVariable variable;

    /**
     * The pruning interval of each sub-variable, or null when the
     * sub-variable has none.
     */
    private Intervals[] pruningIntervals;

    /**
     * The new parameters created when instantiating this PlanSetVariable
     * in a given query.
     */
    private List[] parameters;

    public UnionPruningVariable(PlanSetVariable var,
                                Intervals[] pruningIntervals) {
        this.variable = var;
        this.pruningIntervals = pruningIntervals;
    }

    public List[] getParameters() {
        return parameters;
    }

    /**
     * Sub-variables with a null pruning interval get no parameter list, so their slot stays null.
     * The loop walks the sub-variables of the PlanSetVariable but indexes pruningIntervals and
     * parameters, so it needs as many pruning intervals as sub-variables.
     */
    public void addParameters(QueryParameter param) {
        if (parameters == null) {
            // The array is sized once, from the intervals present at the first call; a later
            // setPruningIntervals does not resize it.
            parameters = new ArrayList[pruningIntervals.length];
        }
        PlanVariable[] subvars = variable.getVariables();
        for (int i = 0; i < subvars.length; i++) {
            if (pruningIntervals[i] != null) {
                // Copy the parameter onto the sub-variable.
                if (parameters[i] == null) {
                    parameters[i] = new ArrayList();
                }
                // Each sub-variable gets its own duplicate of the parameter, and repeated calls
                // append to the same per-slot list.
                parameters[i].add(param.duplicate(subvars[i]));
            }
        }
    }

    public Intervals[] getPruningIntervals() {
        return pruningIntervals;
    }

    public void setPruningIntervals(Intervals[] pruningIntervals) {
        this.pruningIntervals = pruningIntervals;
    }

    public PlanSetVariable getVariable() {
        return variable;
    }

    public void setVariable(PlanSetVariable variable) {
        this.variable = variable;
    }

    /**
     * @return benefit the number of distinct single values of the pruning
     *         intervals, or -1 if there is none
     */
    public long getBenefit() {
        long benefit = -1;

        // Only intervals that reduce to a single value count, and equal values collapse into one
        // element. For example, {5}, {5}, {7} and a range give a benefit of 2.
        Set disjointValues = computeDisjointClasses(pruningIntervals);
        // An empty set leaves the -1 sentinel, so callers can tell "no single-valued interval"
        // apart from a count.
        if (disjointValues.size() >= 1) {
            benefit = disjointValues.size();
        }
        return benefit;
    }

    /**
     * This is true only when every slot holds a distinct single value. A null slot, a range or a
     * repeated value makes the set smaller than the array.
     */
    public boolean isOnDisjointIntervals() {
        Set disjointValues = computeDisjointClasses(pruningIntervals);
        return disjointValues.size() == pruningIntervals.length;
    }

    /**
     * @return different single value in the pruning intervals
     */
    private Set computeDisjointClasses(Intervals[] intervals) {
        // A TreeSet orders by compareTo, so the single values must be mutually comparable. Mixing
        // value types can throw ClassCastException.
        Set disjointValues = new TreeSet();
        // The argument is ignored; the field is always what gets read.
        for (int i = 0; i < pruningIntervals.length; i++) {
            Intervals ivi = pruningIntervals[i];
            if (ivi != null) {
                Comparable value = ivi.getSingleValue();
                if (value != null) {
                    disjointValues.add(value);
                }
            }
        }
        return disjointValues;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<UPV>");
        sb.append(" SETVAR:" + variable);
        sb.append(" PIS=");
        for (int i = 0; i < pruningIntervals.length; i++) {
            sb.append(pruningIntervals[i] + ", ");
        }
        sb.append("PARAMS=");
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                sb.append(parameters[i]);
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public String toAnnotationString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[" + pruningIntervals.length + ":");
        sb.append(variable + "]");
        return sb.toString();
    }
}

package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a group-by and aggregation computed on a CQGNode
 * 
 * 
 */
public class GbAggAnnotation implements CQGAnnotation {

    /* ****************************
     * Internal classes
     * ****************************/

    /**
     * An inner class which represents an aggregate var of the group by
     */
    private class AggregateVariableAnnotation {

        private PlanVariable inputVariable = null;

        private List<Aggregate> aggs = null;

        /**
         * Each input variable owns one list of aggregates, created empty, so a variable can be
         * registered before any aggregate is attached to it.
         */
        protected AggregateVariableAnnotation(final PlanVariable inputVar) {
            inputVariable = inputVar;
            aggs = new ArrayList<Aggregate>();
        }

        /**
         * Look for an aggregate with given properties
         * @param function the aggregate function
         * @param withDistinct true if the aggregate is computed with distinct processing
         * @return the corresponding Aggregate object if it exists, null otherwise
         */
        public Aggregate get(int function, boolean withDistinct) {

            // Linear scan; lists are expected to be short, and the (function, distinct) pair is
            // unique per list because the add methods check it first.
            for (Aggregate agg : aggs) {
                if (agg.getAggregateFunction() == function
                        && agg.isAggregateWithDistinct() == withDistinct) {
                    return agg;
                }
            }
            return null;
        }
    }

    /* ****************************
     * Fields
     * ****************************/

    /** The grouping attributes */
    List<PlanVariable> groupingVariables;

    /** Variables whose values are aggregated */
    List<AggregateVariableAnnotation> aggVariables;

    /** set to true iff the rewriting of the source sites requires duplication factors */
    boolean hasDuplicationFactor = false;

    /** 
     * Instantiates an empty group-by-aggregate annotation
     */
    public GbAggAnnotation() {
        groupingVariables = new ArrayList<PlanVariable>();
        aggVariables = new ArrayList<AggregateVariableAnnotation>();
        hasDuplicationFactor = false;
    }

    /**
     * add var as a new plan var which appears in the group-by list
     * @param var the grouping variable
     */
    public void addGroupingVariable(final PlanVariable var) {
        // Keeps the grouping list free of duplicates, using PlanVariable.equals, while preserving
        // first-insertion order for toString and toXMLString.
        if (!groupingVariables.contains(var)) {
            groupingVariables.add(var);
        }
    }

    /**
     * @return the planvariables appearing in the group by
     */
    public List<PlanVariable> getGroupingVariables() {
        // Returns the live list, so callers that modify it bypass the duplicate check in
        // addGroupingVariable.
        return groupingVariables;
    }

    /**
     * @param var
     * @return true if specified plan variable is a grouping var
     */
    public boolean isGroupingVariables(final PlanVariable var) {
        return groupingVariables.contains(var);
    }

    /**
     * @param var
     * @return true if specified plan variable is a source of aggregation (e.g. is aggregated by some aggregation)
     */
    public boolean isAggregateInput(final PlanVariable var) {

        // A variable counts as aggregated once it has an entry, even if its aggregate list is
        // empty.
        return (getVariableAnnotation(var) != null);
    }

    /**
     * Add an aggregation over some variable
     * @param input the variable on which we compute the aggregation
     * @param newAgg the aggregate
     */
    public void addAggregate(PlanVariable input, Aggregate newAgg) {

        AggregateVariableAnnotation varAnnot = getVariableAnnotation(input);

        // The entry is created before the duplicate check, so adding an aggregate always registers
        // the input variable even when the aggregate itself is skipped.
        if (varAnnot == null) {
            varAnnot = new AggregateVariableAnnotation(input);
            aggVariables.add(varAnnot);
        }

        // An aggregate with the same function and distinct flag as one already present is dropped,
        // e.g. adding SUM(x) twice keeps one SUM(x) while SUM(distinct x) is kept alongside it.
        if (null == varAnnot.get(newAgg.getAggregateFunction(), newAgg.isAggregateWithDistinct())) {
            // The aggregate's own input is not compared with the input parameter; it is filed
            // under the input passed in.
            varAnnot.aggs.add(newAgg);
        }
    }

    /**
     * Add a set of aggregations over some variable
     * @param input the variable on which we compute the aggregation
     * @param newAggs the list of aggregate
     */
    public void addAggregate(PlanVariable input, List<Aggregate> newAggs) {

        // Same registration as the single-aggregate form; an empty newAggs list still leaves an
        // entry with no aggregates.
        AggregateVariableAnnotation varAnnot = getVariableAnnotation(input);
        if (varAnnot == null) {
            varAnnot = new AggregateVariableAnnotation(input);
            aggVariables.add(varAnnot);
        }

        for (Aggregate aggFunction : newAggs) {
            // Duplicates are also filtered within newAggs itself, since each accepted aggregate is
            // visible to the next check.
            if (null == varAnnot.get(aggFunction.getAggregateFunction(), aggFunction.isAggregateWithDistinct())) {
                varAnnot.aggs.add(aggFunction);
            }
        }
    }

    /**
     * Remove all aggregates for given variable
     * @param input the aggregated variable
     */
    public void removeAggregate(PlanVariable input) {

        AggregateVariableAnnotation varAnnot = getVariableAnnotation(input);
        if (varAnnot != null) {
            // Removes the entry and all its aggregates at once; nothing happens if the variable
            // was not aggregated.
            aggVariables.remove(varAnnot);
        }
    }

    /**
     * @return the variables on which we compute the aggregates
     */
    public List<PlanVariable> getAggregateInputs() {

        // Built fresh on each call, so changes to the result do not affect the annotation.
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        for (AggregateVariableAnnotation varAnnot : aggVariables) {
            result.add(varAnnot.inputVariable);
        }
        return result;
    }

    /**
     * Give the list of aggregates computed on a given input variable
     * @param input the variable which is aggregated
     * @return the aggregate functions applied to this variable (an empty list if the variable is not aggregated)
     */
    public List<Aggregate> getAggregateFunctions(PlanVariable input) {

        AggregateVariableAnnotation varAnnot = getVariableAnnotation(input);
        if (varAnnot == null) {
            // A new empty list is returned here, so additions to it are lost, while the list
            // returned for an aggregated variable is the live one.
            return new ArrayList<Aggregate>();
        } else {
            // Live list; adding to it skips the duplicate check of addAggregate.
            return varAnnot.aggs;
        }
    }

    /**
     * Set to true if the duplication factor has to be set up on the output of the corresponding node
     * @param value the new state for the flag
     */
    public void setDuplicationFactor(boolean value) {
        hasDuplicationFactor = value;
    }

    /**
     * Tells if a duplication factor has to be added after this CQGNode
     * @return true if an operator has to be added after the CQGNode
     */
    public boolean hasDuplicationFactor() {
        return hasDuplicationFactor;
    }

    /* ****************************
     * Inheritance of CQGAnnotation
     * ****************************/

    /**
     * @return the group-by annotation type
     */
    public CQGAnnotationType getType() {
        return CQGAnnotationType.GBAGG;
    }

    /**
     * 
     * @return the list of group-by variables and aggs variables
     */
    public String toString() {
        // Debug rendering: one "G :" line per grouping variable, then one "FUNC(input)" line per
        // aggregate, then the duplication flag.
        StringBuffer sb = new StringBuffer();

        for (PlanVariable gVar : groupingVariables) {
            sb.append("G : " + gVar.toSQLString() + " \n");
        }

        for (AggregateVariableAnnotation varAnnot : aggVariables) {
            List<Aggregate> aggs = varAnnot.aggs;
            for (int i = 0; i < aggs.size(); i++) {
                Aggregate agg = aggs.get(i);
                sb.append(AggregateFunction.getName(agg.getAggregateFunction()));
                sb.append("(");
                if (agg.isAggregateWithDistinct()) {
                    sb.append("distinct ");
                }
                sb.append(varAnnot.inputVariable.toSQLString());
                sb.append(") \n");
            }
        }

        sb.append("hasDuplicationFactor: " + hasDuplicationFactor);

        return sb.toString();
    }

    /**
     * Finds the annotation of an aggregated variable
     * @param input the aggregated variable
     * @return the corresponding annotation, or null if the variable is not aggregated
     */
    private AggregateVariableAnnotation getVariableAnnotation(PlanVariable input) {

        for (AggregateVariableAnnotation aggVarAnno : aggVariables) {
            // Lookup relies on PlanVariable.equals; entries hold non-null input variables only if
            // callers never pass null.
            if (aggVarAnno.inputVariable.equals(input)) {
                return aggVarAnno;
            }
        }
        return null;
    }
    
    /**
     * <p>Transfers the annotation to the XML format.</p>
     * <p><i>There exists no DTD for this format.</i></p>
     * @return the string containing the annotation in XML format
     */
    public String toXMLString() {
        // Same layout as toString wrapped in tags; values from toSQLString are inserted without
        // escaping.
        StringBuffer sb = new StringBuffer();

        for (PlanVariable gVar : groupingVariables) {
            sb.append("<G>" + gVar.toSQLString() + "</G>\n");
        }

        for (AggregateVariableAnnotation varAnnot : aggVariables) {
            List<Aggregate> aggs = varAnnot.aggs;
            for (int i = 0; i < aggs.size(); i++) {
                Aggregate agg = aggs.get(i);
                sb.append("<aggfunct>");
                sb.append(AggregateFunction.getName(agg.getAggregateFunction()));
                sb.append("(");
                if (agg.isAggregateWithDistinct()) {
                    sb.append("distinct ");
                }
                sb.append(varAnnot.inputVariable.toSQLString());
                sb.append(")</aggfunct> \n");

            }
        }

        sb.append("<hasDuplicationFactor>" + hasDuplicationFactor + "</hasDuplicationFactor>");

        return sb.toString();
    }

}

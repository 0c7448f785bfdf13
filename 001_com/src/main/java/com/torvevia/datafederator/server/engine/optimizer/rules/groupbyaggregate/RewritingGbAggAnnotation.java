package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a push-down group-by which has been executed
 * on a cqgnode.
 * 
 * 
 */
public class RewritingGbAggAnnotation implements CQGAnnotation {

    /**
     * Per input variable, the aggregates pushed below the node and an optional duplication factor
     * variable.
     */
    private class AggregateVariableAnnotation {

        /**
         * Null means no factor was set for this input.
         */
        private PlanVariable duplicationFactor = null;

        private List<PushedAggregate> pushedAggs = null;
        private PlanVariable inputVariable = null;
        
        protected AggregateVariableAnnotation(final PlanVariable inputVar) {
            inputVariable = inputVar;
            duplicationFactor = null;
            pushedAggs = new ArrayList<PushedAggregate>();
        }

        public PushedAggregate get(int function, boolean withDistinct) {
            for(PushedAggregate pushAgg : pushedAggs){
                if(pushAgg.getAggregateFunction() == function &&
                        pushAgg.isAggregateWithDistinct() == withDistinct) {
                    return pushAgg;
                }
            }
            return null;
        }
    }
    
    /**
     * When rewriting group by, the variable which carries the duplication factor
     * this value has to be null if no rewriting has been applied
     */
    private PlanVariable duplicationFactor = null;

    /**
     * The pre-aggregated variables with their pushed aggregates
     */
    private List<AggregateVariableAnnotation> aggregatedVariables;

    public RewritingGbAggAnnotation() {
        duplicationFactor = null;
        // The node-level factor starts null, meaning no rewriting has been applied yet.
        aggregatedVariables = new java.util.ArrayList<AggregateVariableAnnotation>();
    }

    /**   
     * @return the group-by annotation type
     */
    public CQGAnnotationType getType() {
        return CQGAnnotationType.REWRITING_GBAGG;
    }

    /**
     * @return the duplicationFactor
     */
    public PlanVariable getDuplicationFactor() {
        return duplicationFactor;
    }

    /**
     * @param duplicationFactor the duplicationFactor to set
     */
    public void setDuplicationFactor(final PlanVariable duplicationFactor) {
        this.duplicationFactor = duplicationFactor;
    }

    /**
     * Sets the duplication factor associated with a pre aggregated input
     * @param input the aggregated variable
     * @param duplicationFactor the duplicationFactor to set
     */
    public void setDuplicationFactor(final PlanVariable input, final PlanVariable duplicationFactor) {
        
        AggregateVariableAnnotation varAnnotation = getVariableAnnotation(input);
        if (varAnnotation == null) {
            varAnnotation = new AggregateVariableAnnotation(input);
            // Registering a factor alone creates the entry, so isPreAggregated becomes true even
            // when no aggregate has been pushed.
            this.aggregatedVariables.add(varAnnotation);    
        }
        
        varAnnotation.duplicationFactor = duplicationFactor;
    }

    /**
     * Add an aggregation pushed to the child of the node with this annotation
     * @param pushedAgg
     */
    public void addPreAggregation(final PushedAggregate pushedAgg) {

        PlanVariable input = pushedAgg.getAggregateInput(); 
        AggregateVariableAnnotation varAnnotation = getVariableAnnotation(input);
        if (varAnnotation == null) {
            varAnnotation = new AggregateVariableAnnotation(input);
            this.aggregatedVariables.add(varAnnotation);
        }
        
        // No duplicate check, unlike GbAggAnnotation; the same (function, distinct) pair can be
        // added twice, and get returns the first one.
        varAnnotation.pushedAggs.add(pushedAgg);
    }

    /**
     * Tells if an aggregation has been previously pushed for a given input
     * @param input
     * @return true if a such aggregation was pushed
     */
    public boolean isPreAggregated(final PlanVariable input) {

        // True as soon as an entry exists, whether it holds pushed aggregates or only a
        // duplication factor.
        return (getVariableAnnotation(input) != null);
    }

    /**
     * Gives the duplication factor associated with a pre aggregated output
     * @param input
     * @return the corresponding factor, or null if there is no such
     */
    public PlanVariable getDuplicationFactor(final PlanVariable input) {
        AggregateVariableAnnotation varAnnotation = getVariableAnnotation(input);
        if (varAnnotation == null) {
            return null;
        }
        return varAnnotation.duplicationFactor;
    }

    /**
     * Gives the aggregation pushed with the given input variable,
     * aggregate function and distinct processing
     * @param input
     * @param aggregateFunction
     * @param withDistinct
     * @return the pushed aggregate if it exists. Null otherwise
     */
    public PushedAggregate getPreAggregation(final PlanVariable input,
            final int aggregateFunction, boolean withDistinct) {
        
        AggregateVariableAnnotation varAnnotation = getVariableAnnotation(input);
        if (varAnnotation == null) {
            return null;
        }
        
        
        return varAnnotation.get(aggregateFunction, withDistinct);
    }
    
    /**
     * 
     * @param input the aggregated variable
     * @return the aggregations pushed for this variable, or null if there is none
     */
    public List<PushedAggregate> getPreAggregations(PlanVariable input) {
        
        AggregateVariableAnnotation varAnnotation = getVariableAnnotation(input);
        if (varAnnotation == null) {
            // Unlike GbAggAnnotation.getAggregateFunctions, null is returned for an unknown input,
            // so callers must test for it.
            return null;
        }
          
        // Live list; modifying it changes the annotation.
        return varAnnotation.pushedAggs;
    }

    /**
     * 
     * @return aggregate variable appearing in the aggregate definitions
     */
    public List<PlanVariable> getInputAggVariables() {
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        for(AggregateVariableAnnotation varAnnot: aggregatedVariables){
            result.add(varAnnot.inputVariable);
        }
        return result;
    }
    
    /**
     * tell if this pushed aggregation introduced a duplication factor
     * @param oldInput the aggregated variable
     * @return true if a duplication factor is set or a pushed aggregate is duplicate sensitive
     */
    public boolean requiresDuplicationFactor(final PlanVariable oldInput) {
        AggregateVariableAnnotation varAnnotation = getVariableAnnotation(oldInput);
        if (varAnnotation == null) {
            return false;
        }
        
        // An explicitly set factor takes priority over checking the aggregates themselves.
        if(varAnnotation.duplicationFactor != null) {
            return true;
        }
        
        for(PushedAggregate pushedAgg : varAnnotation.pushedAggs) {
            // Otherwise a factor is needed if any pushed aggregate would change its result when
            // input rows are repeated, e.g. SUM without distinct.
            if(PushGbAggOnSourcesRule.
                    isDuplicateSensitive(pushedAgg.getAggregateFunction(), 
                    		pushedAgg.isAggregateWithDistinct())){
                return true;
            }
        }
        return false;
    }


    /**
     * Finds the annotation of an aggregated variable
     * @param input the aggregated variable
     * @return the corresponding annotation, or null if the variable is not aggregated
     */
    private AggregateVariableAnnotation getVariableAnnotation(PlanVariable input) {
        
        for(AggregateVariableAnnotation aggVarAnno : aggregatedVariables){
            // Matching uses PlanVariable.equals on the stored input.
            if(aggVarAnno.inputVariable.equals(input)){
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
        StringBuffer sb = new StringBuffer();

        for (AggregateVariableAnnotation varAnnot : this.aggregatedVariables) {
            sb.append("<aggVar>");

            List<PushedAggregate> aggs = varAnnot.pushedAggs;
            for (PushedAggregate agg : aggs) {

                sb.append("<aggfunct>");
                sb.append(AggregateFunction.getName(agg.getAggregateFunction()));
                sb.append("(");
                if(agg.aggregateWithDistinct){
                    sb.append("distinct ");
                }
                sb.append(varAnnot.inputVariable.toSQLString());
                sb.append(",");
                sb.append(agg.newAggregateVariable.toSQLString());
                sb.append(")</aggfunct> \n");
            }

            // An absent factor is written as an empty element rather than omitted, so every aggVar
            // has the same shape.
            sb.append("<duplicationFactor>"
                    + (varAnnot.duplicationFactor == null ? "" : varAnnot.duplicationFactor.toSQLString())
                    + "</duplicationFactor>");
            
            sb.append("</aggVar>");
        }

        // The node-level factor follows all per-variable entries and uses the same element name,
        // so readers tell them apart only by nesting.
        sb.append("<duplicationFactor>"
                + (this.duplicationFactor == null ? "" : this.duplicationFactor.toSQLString())
                + "</duplicationFactor>");

        return sb.toString();
    }

}

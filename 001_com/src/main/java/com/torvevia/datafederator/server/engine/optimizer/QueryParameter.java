/*
 * Pairs a plan variable with a numeric parameter id and renders the pair as annotation or debug
 * text.
 */
package com.torvevia.datafederator.server.engine.optimizer;

/**stores query parameters*/
public class QueryParameter  {
    private PlanVariable variable;
    private int parameterId;
    
    public QueryParameter(PlanVariable variable, int parameterId) {
        this.variable = variable;
        this.parameterId = parameterId;
    }
    public int getParameterId() {
        return parameterId;
    }
    public PlanVariable getVariable() {
        return variable;
    }
    /**
     * Keeps the same parameter id but binds it to the given variable, leaving this object
     * unchanged.
     */
    public QueryParameter duplicate(PlanVariable var) {
        return new QueryParameter(var, parameterId);
    }
    public String toString() {
        return "<QP> id=" + parameterId + " var=" + variable.toAnnotationString() + "<QP>";
    }

    /**
     * Returns a string for inference purposes
     * @return a string for inference purposes
     */
    public String toAnnotationString() {
        // Builds p, the id, an equals sign and the variable's annotation text, so id 3 gives p3=
        // followed by that text.
        return "p" + parameterId + "=" + variable.toAnnotationString();
    }
}

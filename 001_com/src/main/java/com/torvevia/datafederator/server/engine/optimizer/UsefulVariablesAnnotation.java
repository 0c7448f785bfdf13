package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;

/**
 * The class of the annotation objects which contain the variable useful to a
 * node after it.
 * 
 */
public class UsefulVariablesAnnotation extends Annotation {

    /**
     * The useful variables.
     */
    protected List usefulVariables;

    /**
     * @param variables
     */
    public UsefulVariablesAnnotation(List variables) {
        // This annotation is registered under kind 9.
        super(Annotation.USEFUL);
        usefulVariables = variables;
    }

    public List getUsefulVariables() {
        return usefulVariables;
    }

    public String toAnnotationString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < usefulVariables.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Each element must be a PlanVariable, or the cast fails while the annotation is
            // printed.
            sb.append(((PlanVariable) usefulVariables.get(i)).toAnnotationString());
        }
        sb.append("}");
        return sb.toString();
    }
}

/*
 * Holds the ordered list of plan variables that a CQG node outputs, under the OUTPUT_VARS
 * annotation type, and prints it as one comma-separated line.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Annotation storing the output variables of a CQG node.
 */
public class OutputVarAnnotation
    implements CQGAnnotation
{
    /**
     * Starts empty; setOutputVariables stores the caller's list object itself, so later changes to
     * that list show up here.
     */
    List<PlanVariable> outputVariables = new ArrayList<PlanVariable>();

    public List<PlanVariable> getOutputVariables()
    {
        return outputVariables;
    }

    public void setOutputVariables(List<PlanVariable> outputVariables)
    {
        this.outputVariables = outputVariables;

    }

    @Override
    public CQGAnnotationType getType()
    {
        return CQGAnnotationType.OUTPUT_VARS;
    }

    @Override
    public String toXMLString()
    {
        // Joins each variable's annotation string with a comma and a space and adds no trailing
        // separator: strings a, b and c give "a, b, c", and an empty list gives an empty string.
        StringBuffer sb = new StringBuffer();
        int outputVarSize = outputVariables.size();
        for (int i = 0; i < outputVarSize; i++) {
            PlanVariable var = outputVariables.get(i);
            sb.append(var.toAnnotationString());
            if ((i + 1) < outputVarSize) {
                sb.append(',');
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public String toString()
    {
        return toXMLString();
    }

}

package com.torvevia.datafederator.server.engine.optimizer.annotations;

import com.torvevia.datafederator.server.engine.optimizer.Annotation;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;

import java.util.List;

/**
 * Annotation for nullable output columns of a plan node.
 * 
 * 
 */
public class NullableVariablesAnnotation extends Annotation
{
    /**
     * The list of nullable variables
     */
    private List<PlanVariable> nullableVariables;

    /**
     * Constructor
     * 
     * @param nullableColums
     */
    public NullableVariablesAnnotation(List<PlanVariable> nullableColums)
    {
        // annotation type id of nullable variables annotations
        super(Annotation.NULLABLE_VARIABLES);
        
        // The list is stored as given, so changes the caller makes to it later show through this
        // annotation.
        nullableVariables = nullableColums;
    }

    /**
     * Gets the list of nullable variables
     * 
     * @return
     */
    public List<PlanVariable> getNullableVariables()
    {
        return nullableVariables;
    }

    /**
     * Outputs annotation as string
     * 
     * @return
     */
    @Override
    public String toAnnotationString()
    {
        StringBuffer sb = new StringBuffer("{");
        // The output is brace-wrapped and comma separated: an empty list gives "{}", two variables
        // give "{a, b}".
        for (int i = 0; i < nullableVariables.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(nullableVariables.get(i).toAnnotationString());
        }
        sb.append("}");

        return sb.toString();
    }

	
}

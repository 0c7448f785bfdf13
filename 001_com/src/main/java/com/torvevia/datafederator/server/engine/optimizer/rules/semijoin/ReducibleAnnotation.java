/*
 * Holds the set of reducible variables attached to a CQG node under the SJ_REDUCVARS annotation
 * type. Membership follows NewReducibleVariable.equals, which compares only the wrapped output
 * variable, so two wrappers around equal variables count as one.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.Set;

public class ReducibleAnnotation implements CQGAnnotation
{
    private Set<NewReducibleVariable>     variables = new TinySet<NewReducibleVariable>();

    

    /**
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation#getType()
     */
    @Override
    public CQGAnnotationType getType()
    {
        return CQGAnnotationType.SJ_REDUCVARS;
    }

    /**
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation#toXMLString()
     */
    @Override
    public String toXMLString()
    {
        return this.variables.toString();
    }

    public boolean isEmpty()
    {
        return this.variables.isEmpty();
    }

    public void clear()
    {
        this.variables.clear();
    }

    public void addVariable(NewReducibleVariable var)
    {
        this.variables.add(var);
    }
    
    public void removeVariable(NewReducibleVariable var)
    {
        this.variables.remove(var);
    }
    
    /**
     * Returns the live set, not a copy; changes made through it, or to the wrappers in it, change
     * this annotation.
     */
    public Set<NewReducibleVariable> getVariables()
    {
        return this.variables;
    }

    /**
     * Builds a new set of the wrapped plan variables on each call, so changing it leaves the
     * annotation untouched.
     */
    public Set<PlanVariable> getPlanVariables()
    {
        Set<PlanVariable> planVars = new TinySet<PlanVariable>();
        for (NewReducibleVariable rvar : getVariables())
        {
            planVars.add(rvar.getOutputVar());
        }
        return planVars;
    }

    /**
     * Keeps this instance's wrappers whose output variable also appears in the other annotation,
     * so any cardinalities or equivalence classes on the kept wrappers are this instance's, not
     * the other's.
     */
    public void intersect(ReducibleAnnotation otherAnnotation)
    {
        this.variables.retainAll(otherAnnotation.getVariables());
    }

    @Override
    public String toString()
    {
        // Each variable is written with a leading space and trailing comma, then only the last
        // comma is dropped, so two variables give a space, the first RV text, a comma, a space and
        // the second RV text; an empty set gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (NewReducibleVariable variable:variables)
        {
            sb.append(' ');
            sb.append(variable.toString());
            sb.append(',');
        }
        if (sb.length() > 0)
        {
            sb.setLength(sb.length()-1);
        }
        return sb.toString();
    }
   
}

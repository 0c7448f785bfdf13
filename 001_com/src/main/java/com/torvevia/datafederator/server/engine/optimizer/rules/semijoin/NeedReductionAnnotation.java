package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.Set;

/**
 * This class implements a CQGAnnotation wrapper for a Set of NeedReductionVariables instances. There are used to compute
 * all the additional information that are required to compute the reducing nodes.
 * 
 */
public class NeedReductionAnnotation implements CQGAnnotation
{

    /**
     * Set of the associated variable for the annotated CQGNode.
     */
    Set<NeedReductionVariable> variables = new TinySet<NeedReductionVariable>();

    /**
     * Add a new NeedReductionVariable instance for the annotation.
     * 
     * @param nrVar : the NeedReductionVariable instance.
     */
    public void addVariable(NeedReductionVariable nrVar)
    {
        // Duplicates are detected through NeedReductionVariable equality. That class does not
        // override equals, so this is identity.
        variables.add(nrVar);
    }

    /**
     * Return the of NeedReductionVariables set.
     * 
     * @return the list of NeedReductionVariables.
     */
    public Set<NeedReductionVariable> getVariables()
    {
        // Returns the live set; changes made by callers change the annotation.
        return this.variables;
    }

    /**
     * Return the set of instance of PlanVariables. These instances are the one from the reducible variables.
     * 
     * @return the set of planVariable instances.
     */
    public Set<PlanVariable> getPlanVariables()
    {
        Set<PlanVariable> vars = new TinySet<PlanVariable>();
        for (NeedReductionVariable nrv : variables)
        {
            // The result holds each reducible variable's output variable, and duplicates collapse
            // in the set.
            vars.add(nrv.getReducibleVariable().getOutputVar());
        }
        return vars;
    }

    /**
     * Return the NeedReductionVariable evaluation for a NewReducibleVariable.
     * 
     * @param rVar : the NewReducibleVariable instance.
     * @return the NeedReductionVariable instance. The field variable is a rVar instance.
     */
    public NeedReductionVariable getNeedReductionVariable(NewReducibleVariable rVar)
    {
        for (NeedReductionVariable nrv : getVariables())
        {
            // The match uses NewReducibleVariable equality, which compares output variables only.
            // Returns the first match, or null.
            if (nrv.getReducibleVariable().equals(rVar))
            {
                return nrv;
            }
        }
        return null;
    }

    /**
     * Return the NeedReductionVariable evaluation for a Planvariable. The field variable is a NewReducible variable that
     * has the given planVariable field as outputVar attribute.
     * 
     * @param var : the planVariable instance.
     * @return the NeedReducibleVariable instance.
     */
    public NeedReductionVariable getNeedReductionVariable(PlanVariable var)
    {
        for (NeedReductionVariable nrv : getVariables())
        {
            // Assumes each stored variable has a non-null output variable.
            if (nrv.getReducibleVariable().getOutputVar().equals(var))
            {
                return nrv;
            }
        }
        return null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation#getType()
     */
    @Override
    public CQGAnnotationType getType()
    {
        return CQGAnnotationType.SJ_NEEDREDUCVARS;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation#toXMLString()
     */
    @Override
    public String toXMLString()
    {
        // This annotation has no XML form and returns null.
        return null;
    }

}

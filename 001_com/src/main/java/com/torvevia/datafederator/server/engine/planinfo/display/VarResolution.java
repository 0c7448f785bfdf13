/*
 * Holds one display row for a semi-join variable: the variable itself, the variables it depends
 * on, the source-query operators involved, and its number of filter values. Rows are ordered by
 * their variable through compareTo.
 */
package com.torvevia.datafederator.server.engine.planinfo.display;

import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependency;
import com.torvevia.datafederator.server.engine.planinfo.operator.SourceQueryOp;

import java.util.List;

public class VarResolution implements Comparable<VarResolution>
{
    private VariableDependency variable;

    private List<VariableDependency> resolutionsVariables;
    
    private List<SourceQueryOp> resolutionsSources;
    
    /**
     * -1 marks a count that has not been set; UISemiJoinInfo always overwrites it.
     */
    private long numberOfFilterValues = -1;

    public VarResolution()
    {
        super();
    }

    public void setVariables(List<VariableDependency> variables)
    {
        this.resolutionsVariables = variables;
    }
    
    public List<VariableDependency> getVariables()
    {
        return this.resolutionsVariables;
    }

    public void setSources(List<SourceQueryOp> sources)
    {
        this.resolutionsSources = sources;
    }
    
    public List<SourceQueryOp> getSources()
    {
        return this.resolutionsSources;
    }
    
    public void setVariable(VariableDependency varDependency)
    {
        this.variable = varDependency;
    }

    public VariableDependency getVariable()
    {
        return variable;
    }

    public long getNumberOfFilterValues()
    {
        return numberOfFilterValues;
    }

    public void setNumberOfFilterValues(long numberOfFilterValues)
    {
        this.numberOfFilterValues = numberOfFilterValues;
    }
    
    //sort by variable
    public int compareTo(VarResolution var)
    {
        // Delegates to the variables' own ordering, so both rows must have a non-null variable or
        // this throws NullPointerException.
        return this.getVariable().compareTo(var.getVariable());
    }
}

package com.torvevia.datafederator.server.engine.planinfo.info;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependency;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependencyAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * The schema info keeps the names of the output columns and the associated
 * schema information about how these columns are defined, namely, with which
 * variables and expressions
 */
public class SchemaInfo
{
    /**
     * the list of output column IDs
     */
    private List<ColumnRef> columnIds;

    /**
     * the variabale definitions within the operator
     */
    private VariableDependencyAnnotation columnDefs;

    /**
     * Create
     * 
     * @param columns
     *            the outer most columns produced
     * @param variableDependencyAnnotation
     *            the variable definitions within an operator
     */
    public SchemaInfo(ProjectedVarAnnotation columns, VariableDependencyAnnotation variableDependencyAnnotation)
    {
        List<PlanVariable> planVars = columns.getVariables();
        this.columnIds = new ArrayList<ColumnRef>(planVars.size());
        for (PlanVariable planVar : planVars)
        {
            this.columnIds.add(new ColumnRef(planVar));
        }

        this.columnDefs = variableDependencyAnnotation;
        // Each output column should have a definition, so there cannot be more columns than
        // definitions. This is checked only when assertions are enabled.
        assert columnIds.size() <= columnDefs.size();

    }

    /**
     * List of all output columns
     */
    public List<ColumnRef> getColumns()
    {
        return this.columnIds;
    }

    /**
     * List of all column dependencies
     */
    public VariableDependencyAnnotation getColumnDefs()
    {
        return this.columnDefs;
    }

    /**
     * The dependency information for one specific column
     */
    public VariableDependency getColumn(ColumnRef ref)
    {
        // Returns null when the variable has no definition here.
        return this.columnDefs.get(ref.getId());
    }

    /**
     * Compute the logical column name
     */
    public String getColumnName(ColumnRef ref)
    {
        // Without assertions enabled, a missing definition surfaces as a NullPointerException on
        // the next line.
        assert columnDefs.get(ref.getId()) != null;
        return columnDefs.get(ref.getId()).getName();
    }
    
    /**
     * Compute the column id
     */
    public String getColumnId(ColumnRef ref)
    {
        assert columnDefs.get(ref.getId()) != null;
        return columnDefs.get(ref.getId()).getId();
    }

    /**
     * Provide access to all input columns (XML idrefs)
     */
    public String getInputColumnsAsIDREFS(ColumnRef ref)
    {
        // The ref must have a definition, or a NullPointerException follows.
        VariableDependency variableDependency = this.columnDefs.get(ref.getId());
        StringBuilder idrefs = new StringBuilder();
        for (VariableDependency input : variableDependency.getDependentVariables())
        {
            idrefs.append(input.getId());
            idrefs.append(' ');
        }
        // Dependencies a, b give "a b". No dependencies give an empty string.
        return idrefs.toString().trim(); // trim last space
    }
}

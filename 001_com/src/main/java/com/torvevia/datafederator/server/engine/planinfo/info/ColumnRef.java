package com.torvevia.datafederator.server.engine.planinfo.info;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp;

/**
 * A column reference back to the {@link PlanVariable PlanVariable} that
 * represent the column in the {@link AnnotatedPlan AnnotatedPlan}. We assume
 * that to each variable there is only ONE logical reference. If there are
 * multiple references as in UCs then it is a question of the representative of
 * the variable mapping.
 */
public class ColumnRef
{
    /**
     * plan variable representing the column
     */
    private PlanVariable id;

    /**
     * Provider of catalog information about the column
     */
    private AbstractOp schemaProvider;

    /** Plan variable constructor. No access to column information */
    public ColumnRef(PlanVariable var)
    {
        // With no schema provider, toString falls back to the plan variable's SQL form.
        this.id = var;
    }

    /** Plan variable constructor with operator access to column information */
    public ColumnRef(PlanVariable var, AbstractOp schemaProvider)
    {
        this.id = var;
        this.schemaProvider = schemaProvider;
    }

    /**
     * The plan variable.
     */
    public PlanVariable getId()
    {
        return id;
    }

    /**
     * The two branches can give different text for the same variable: its SQL form, or the logical
     * column name from the provider's schema.
     */
    @Override
    public String toString()
    {
        if (this.schemaProvider == null)
        {
            return this.id.toSQLString();
        }
        else
        {
            // The provider's schema must hold a definition for this variable, since getColumnName
            // asserts it and dereferences the result.
            return this.schemaProvider.getMetadataInfo().getSchemaInfo().getColumnName(this);
        }
    }
}

package com.torvevia.datafederator.server.engine.planinfo.info;

import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependencyAnnotation;

/**
 * Aggregates access to all the metadata for an operator. May be iteratively
 * enhanced.
 */
public class MetadataInfo
{
    /**
     * Both facets are built eagerly in the constructor from the operator's annotations.
     */
    private KeyInfo keyInfo;

    private SchemaInfo schemaInfo;

    /**
     * Construct the new facet
     * 
     * @param columns
     *            the outer most columns produced
     * @param variableDependencyAnnotation
     *            the variable definitions within an operator
     * @param keys
     *            the key annotation of the operator
     */
    public MetadataInfo(ProjectedVarAnnotation columns,
            VariableDependencyAnnotation variableDependencyAnnotation, KeyAnnotation keys)
    {
        // SchemaInfo asserts that there are no more projected columns than dependency definitions.
        schemaInfo = new SchemaInfo(columns, variableDependencyAnnotation);
        keyInfo = new KeyInfo(keys);
    }
    
    

    /**
     * Returns space-separated ids of the columns that ref depends on, e.g. "a b".
     */
    public String getInputColumns(ColumnRef ref)
    {
        return this.schemaInfo.getInputColumnsAsIDREFS(ref);
    }

    public SchemaInfo getSchemaInfo()
    {
        return schemaInfo;
    }

    public KeyInfo getKeyInfo()
    {
        return this.keyInfo;
    }
    
    public void setKeyInfo(KeyInfo keyInfo)
    {
        this.keyInfo = keyInfo;
    }
}

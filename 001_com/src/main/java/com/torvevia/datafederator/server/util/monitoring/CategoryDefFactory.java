package com.torvevia.datafederator.server.util.monitoring;

/**
 * Factory for category definitions.
 *
 */
public interface CategoryDefFactory
{
    /**
     * Builds a category definition.
     * @param categoryDefName category definition name. 
     * @return category definition built from the factory.
     */
    CategoryDef getCategoryDef(String categoryDefName);
}

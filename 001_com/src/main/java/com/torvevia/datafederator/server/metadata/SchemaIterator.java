package com.torvevia.datafederator.server.metadata;

/** Iterator on catalogs's schemas.
 */
public interface SchemaIterator extends MetaDataIterator {

    /**
     * Returns the schema's catalog name
     * @return schema's catalog name
     */
    public String getCatalogName();

    /**
     * Returns the schema name
     * @return schema name
     */
    public String getSchemaName();
    
    /**
     * Returns catalog name as returned by source.
     * @return catalog name as returned by source
     */
	public String getSourceCatalogName();

	/**
	 * Returns schema name as returned by source.
	 * @return schema name as returned by source
	 */
	public String getSourceSchemaName();

	/**
	 * Returns schema description.
	 * @return schema description
	 */
    public String getDescription();
}

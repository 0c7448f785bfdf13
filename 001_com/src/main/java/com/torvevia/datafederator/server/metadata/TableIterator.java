package com.torvevia.datafederator.server.metadata;

/**
 * Iterator on catalog's tables.
 * 
 */
public interface TableIterator extends MetaDataIterator {
    /**
     * Returns the table's catalog name
     * 
     * @return catalog name
     */
    public String getCatalogName();
    
    /** Returns the table's schema name
    * @return schema name
    */
    public String getSchemaName();
    
    /**
     * Returns the table name
     * 
     * @return table name
     */
    public String getTableName();

    /**
     * Returns the description. If no descrption is available,
     * the empty string is returned.
     * 
     * @return description
     */
    public String getDescription();

    /**
     * Type as classified inside the server; the source's own type string comes from
     * getSourceTableType.
     */
    public TableType getTableType();

    /**
     * Returns table catalog name as used at the source.
     * 
     * @return table catalog name as used at the source
     */
    public String getSourceCatalogName();

    /**
     * Returns table schema name as used at the source.
     * 
     * @return table schema name as used at the source
     */
    public String getSourceSchemaName();

    /**
     * Returns table name as used at the source.
     * 
     * @return table name as used at the source
     */
    public String getSourceTableName();

    /**
     * Table type string as reported by the source, unmapped.
     */
    public String getSourceTableType();
}

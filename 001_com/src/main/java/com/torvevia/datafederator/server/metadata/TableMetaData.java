package com.torvevia.datafederator.server.metadata;

/**
 * Interface describing everything known about particular table.
 * 
 */
public interface TableMetaData {
    /** 
     * Returns descriptor of the key with given name
     * @param name key's name
     * @return key metadata or <code>null</code> if not found
     */
    public KeyMetaData getKey(String name);

    /**
     * Returns descriptor of the foreign key with given name
     * @param name key's name
     * @return key's metadata or <code>null</code> if not found
     */
    public ForeignKeyMetaData getForeignKey(String name);

    /**
     * Returns column names of the table
     * @return the array of column names
     */
    public String[] getColumnNames() throws MetaDataException;

    /**
     * Returns metadata for all keys defined for given table
     * @return the array of keys
     */
    public KeyMetaData[] getKeys();

    /**
     * Returns table catalog's name as used at the source.
     * @return catalog name
     */
    public String getSourceCatalogName();

    /**
     * Returns table schema's name as used at the source.
     * @return schema name
     */
    public String getSourceSchemaName();

    /**
     * Returns a foreign keys for given table.
     * @return the key array
     */
    public ForeignKeyMetaData[] getForeignKeys();

    /**
     * Returns table descriptive text
     * @return textual description
     */
    public String getDescription();

    /**
     * Returns table's name
     * @return name without catalog and schema qualifiers
     */
    public String getName();

    /**
     * Returns table's schema name or <code>null</code>.
     * @return schema name or <code>null</code>
     */
    public String getSchemaName();

    /**
     * Returns status of the table metadata in repository.
     * @return metadata status
     */
    public RepositoryStatus getRepositoryStatus();
    /**
     * Returns type of the table metadata in repository.
     * @return metadata table type
     */
    public TableType getTableType();

    /**
     * Returns the table name (qualified by catalog name and schema name if available)
     * @return qualified table name
     */
    public String toString();
    /**
     * Checks the access rights of the current user on this table.
     * 
     * @return boolean, indicate if access is restricted
     * @throws MetaDataException
     */
    public boolean hasRestrictedAccess() throws MetaDataException;
}

package com.torvevia.datafederator.sourcedefiner;

/**
 * Specialize {@link ConfigurationProperty} for Table Type
 * {@link ConfigurationProperty#getValue()} returns the table types separated 
 * by ','
 * 
 */
public interface TableTypesConfigurationProperty extends ConfigurationProperty{
    /**
     * return the resource for table type construction
     * 
     * @return the table types
     */
    public TableType[] getTableTypes();

    /**
     * Set table types
     * {@link ConfigurationProperty#getValue()} returns the table types with ','
     * separator
     * @param tableTypes the table types
     */
    public void setTableTypes(TableType[] tableTypes) throws CheckerException;

    /**
     * Delete table type
     * {@link ConfigurationProperty#getValue()} returns the table types with ','
     * separator this operation does not throw {@link CheckerException} because there is no check
     * operation - the checker must handle the check
     * @param tableType the table type to delete
     */
    public void deleteTableType(TableType tableType);
}

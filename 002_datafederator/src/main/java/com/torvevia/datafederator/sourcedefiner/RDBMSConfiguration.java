package com.torvevia.datafederator.sourcedefiner;

/**
 * Authentication plus the table types used when tables are listed.
 */
public interface RDBMSConfiguration extends AuthenticationParameters,
	Configuration {
    /**
     * Get the table types
     * @return the table types
     */
    public TableType[] getTableTypes();

    /**
     * Set the table types to retrieve
     * @param tableTypes table types 
     * @throws CheckerException if the table type name does not check the checker expression
     */
    public void setTabletypes(TableType[] tableTypes) throws CheckerException;

}

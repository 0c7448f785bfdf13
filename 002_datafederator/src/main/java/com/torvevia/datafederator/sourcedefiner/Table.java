package com.torvevia.datafederator.sourcedefiner;

/**
 * Table metadata together with its loaded columns.
 */
public interface Table extends TableMetadata {

	/**
	 * get all stored columns
	 * @return columns
	 */
	public Column [] getColumns();

	 /**
     * Get the column by name
     */
    public Column getColumnByName(String name);

    /**
     * is table's metadata completed ?
     * i.e. all mandatory columns properties are initialized ?
     */
    public boolean isCompleted();
    
    /**
     * Set the table description on the configuration
     * @param description the new description
     */
    public void setDescription(String description);
}

package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataIterator;

/**
 * Iterator over table rows. The table type is an int code for table or view.
 */
public interface RTables extends MetaDataIterator {
	/**
	 * This method returns the catalog name.
	 * 
	 * @return <p>
	 *         catalog name (NOT null)
	 *         </p>
	 */
	public String getCatalogName();
	
	/**
	 * This method returns the schema name.
	 * 
	 * @return <p>
	 *         schema name (NOT null)
	 *         </p>
	 */
	public String getSchemaName();
	
	/**
	 * This method returns the source catalog name.
	 * <br> Catalog name on Datasource side.
	 * 
	 * @return <p>
	 *         source catalog name (NOT null)
	 *         </p>
	 */
	public String getSourceCatalogName();
	
	/**
	 * This method returns the source schema name.
	 * <br> Schema name on Datasource side.
	 * 
	 * @return <p>
	 *         source schema name (NOT null)
	 *         </p>
	 */
	public String getSourceSchemaName();
	
	/**
	 * This method returns the table name.
	 * 
	 * @return <p>
	 *         table name (NOT null)
	 *         </p>
	 */
	public String getTableName();

	/**
	 * This method returns table description.
	 * 
	 * @return <p>
	 *         description (null allowed)
	 *         </p>
	 */
	public String getDescription();

	/**
	 * This method returns the type of table
	 * (TABLE or View).
	 * 
	 * @return <p>
	 *         table type
	 *         </p>
	 */
	public int getTableType();
	
	/**
	 * This method returns the status of Table within repository. 
	 * <p>
	 *   - 0 : means Table has been deleted<br>
	 *   - 1 : means Table has been updated
	 * </p>
	 */
	public int getRepositoryStatus();
}

package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataIterator;

/**
 * Iterator over schema rows. A schema has a repository name and also the catalog and schema names
 * it has on the data source side.
 */
public interface RSchemas extends MetaDataIterator {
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
	 * This method returns schema description.
	 * 
	 * @return <p>
	 *         description (null allowed)
	 *         </p>
	 */
	public String getDescription();
	
	/**
	 * This method returns the status of Schema within repository. 
	 * <p>
	 *   - 0 : means Schema has been deleted<br>
	 *   - 1 : means Schema has been updated
	 * </p>
	 */
	public int getRepositoryStatus();
}

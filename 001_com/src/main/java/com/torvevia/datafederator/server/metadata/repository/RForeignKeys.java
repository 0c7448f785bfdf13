package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataIterator;

/**
 * Iterator with one row per column pair of a foreign key. A key spanning several columns gives
 * several rows that differ in getKeySequence.
 */
public interface RForeignKeys extends MetaDataIterator {

	/**
	 * This method returns the catalog name.
	 * 
	 * @return <p>
	 *         catalog name (NOT null)
	 *         </p>
	 */
	public String getFKCatalogName();
	
	/**
	 * This method returns the schema name.
	 * 
	 * @return <p>
	 *         schema name (NOT null)
	 *         </p>
	 */
	public String getFKSchemaName();
	
	/**
	 * This method returns the table name.
	 * 
	 * @return <p>
	 *         table name (NOT null)
	 *         </p>
	 */
	public String getFKTableName();
	
	/**
	 * This method returns the columns name.
	 * 
	 * @return <p>
	 *         column name (NOT null)
	 *         </p>
	 */
	public String getFKColumnName();
	
	/**
	 * This method returns the catalog name which contains primary keys.
	 * 
	 * @return <p>
	 *         catalog name (NOT null)
	 *         </p>
	 */
	public String getPKCatalogName();
	
	/**
	 * This method returns the table name containing primary keys. 
	 * 
	 * @return <p>
	 *         table name (NOT null)
	 *         </p>
	 */
	public String getPKTableName();
	
	/**
	 * This method returns the schema name containing primary keys.
	 * 
	 * @return <p>
	 *         schema name (NOT null)
	 *         </p>
	 */
	public String getPKSchemaName();
	
	/**
	 * This method returns a column name of primary keys.
	 * <br>please note that primary keys can have multiple columns
	 * 
	 * @return <p>
	 *         column name (NOT null)
	 *         </p>
	 */
	public String getPKColumnName();
 
	/**
	 * This method returns the sequence number within a foreign key
	 * <br>NOT null
	 *  
	 * @return <p>
	 *          sequence number
	 *         </p>
	 */
	public int getKeySequence();
	
	/**
	 * This method returns the foreign keys name.
	 *  
	 * @return <p>
	 *         Foreign key name
	 *         </p>
	 */
	public String getFKName();

	/**
	 * This method returns the primary keys name.
	 *  
	 * @return <p>
	 *          Primary key name
	 *         </p>
	 */
	public String getPKName();
}

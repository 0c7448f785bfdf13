package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataIterator;

/**
 * Iterator over key columns. A key with several columns gives one row per column, ordered by
 * getKeySequence.
 */
public interface RKeys extends MetaDataIterator {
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
	 * This method returns the table name.
	 * 
	 * @return <p>
	 *         table name (NOT null)
	 *         </p>
	 */
	public String getTableName();
	
	/**
	 * This method returns the primary key name.
	 * 
	 * @return <p>
	 *         key name (NOT null)
	 *         </p>
	 */
	public String getKeyName();
	
	
	/**
	 * This method returns the primary key column name.
	 * A primary key can have one or more column name. 
	 * 
	 * @return <p>
	 *         column name (NOT null)
	 *         </p>
	 */
	public String getColumnName();
	
	/**
	 * This method returns the sequence number of primary keys.
	 * 
	 * @return <p>
	 *         PK sequence number (NOT null)
	 *         </p>
	 */
	public int getKeySequence();
	
	/**
	 * This method returns TRUE if it is a primary key.
	 * 
	 * @return <p>
	 *         TRUE (Primary) or FALSE (not Primary)
	 *         </p>
	 */
	public boolean isPrimary();

}

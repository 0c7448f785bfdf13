package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataIterator;

/**
 * Iterator over column rows. getSize and getScale return int, so they cannot return null; the
 * "NULL returned" wording in their comments describes the source metadata.
 */
public interface RColumns extends MetaDataIterator {
	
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
	 * This method returns the column name.
	 * 
	 * @return <p>
	 *         column name (NOT null)
	 *         </p>
	 */
	public String getColumnName();

	/**
	 * This method returns column data type according to DataTypesExt.
	 * <br>NOT Null
	 * 
	 * @return <p>
	 *         data type
	 *         </p>
	 */
	public int getDataType();

	/**
	 * This method returns TRUE if the column is nullable.
	 * <br>NOT Null
	 * 
	 * @return <p>
	 *         TRUE (NULL) or FALSE (NOT NULL)
	 *         </p>
	 */
	public boolean isNullable();

	/**
	 * This method returns the column size. For exact numerical types,
	 * this is the maximum precision. For character types, this is the maximum
	 * length in characters.For datetime types, this is the length in
	 * characters of the String representation (assuming the maximum allowed
	 * precision of the fractional seconds component). For binary types, this is
	 * the maximum length in bytes. For Reference type, this is the result of
	 * getByte on the SQL REF value. NULL is returned for data types where the
	 * column size is not applicable.. The return value is NOT Null.
	 * 
	 * @return <p>
	 *         column size
	 *         </p>
	 */
	public int getSize();

	/**
	 * This method returns the number of fractional digits. Null is returned for
	 * data types where scale is not applicable.The return value is NOT Null.
	 * 
	 * @return <p>
	 *         column's scale
	 *         </p>
	 */
	public int getScale();

	/**
	 * This method returns the column sequence number (starting from 1).  
	 * 
	 * @return <p>
	 *  column sequence number (starting from 1).
	 *         </p>
	 */
	public int getOrdinalPosition();

	/**
	 * This method returns the column description. 
	 * The return value can be Null.
	 * 
	 * @return <p>
	 *         column description
	 *         </p>
	 */
	public String getDescription();

	/**
	 * This method returns the status of Column within repository. 
	 * <p>
	 *   - 0 : means Column has been deleted<br>
	 *   - 1 : means Column has been updated
	 * </p>
	 */
	public int getInputStatus();
}

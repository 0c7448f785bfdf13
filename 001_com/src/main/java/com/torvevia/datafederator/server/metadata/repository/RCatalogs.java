package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataIterator;

/**
 * Iterator over catalog rows; each getter reads the current row.
 */
public interface RCatalogs extends MetaDataIterator {

	/**
	 * This method returns the catalog name.
	 * 
	 * @return <p>
	 *         catalog name (NOT null)
	 *         </p>
	 */
	public String getCatalogName();

	/**
	 * This method returns catalog description.
	 * 
	 * @return <p>
	 *         description (null allowed)
	 *         </p>
	 */
	public String getDescription();
	
	/**
	 * This method returns the status of Catalog within repository. 
	 * <p>
	 *   - 0 : means Catalog has been deleted<br>
	 *   - 1 : means Catalog has been updated
	 * </p>
	 */
	public int getRepositoryStatus();
}

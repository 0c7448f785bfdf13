package com.torvevia.datafederator.sourcedefiner;

import com.torvevia.datafederator.sourcedefiner.common.Type;

/**
 * Read-only column metadata, except that the description can be changed.
 */
public interface Column { 

	/**
	 * return column name
	 */
	public String getName();
	
	/**
	 * gets description
	 */
	public String getDescription();
	
	/**
	 * sets description
	 * @param description the description to set
	 */
	public void setDescription(String description);
	
	/**
	 * return column's type
	 */
	public Type getType();
	
	/**
	 * is part of primary key ?
	 */
	public boolean isPartOfPrimaryKey();
	
	/**
	 * @return whether the column is input column
	 */
	public boolean isInputColumn();
}

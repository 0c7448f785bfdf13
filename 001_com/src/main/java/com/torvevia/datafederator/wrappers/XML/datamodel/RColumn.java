package com.torvevia.datafederator.wrappers.XML.datamodel;

/**
 * <P>RColumn contains infomation from XML Schema defination, such as Key, nillable ...</P>
 * <P>RColumn provides methods that return above infomation. </P>
 * 
 */
public interface RColumn {
	/**
	 * Each table column exposes its schema-derived facts through these getters.
	 */
	public String getName();
	public String getQualifiedName();
	public boolean isPrimaryKey();
	public boolean isForeignKey();
	public String getFKColumnName();
	public String getFKTableName();
	public String getPath();
	public boolean isNillable();
	public String getTypeName();
	public int getSize();
	/**
	 * These two flags mark columns that hold the identifier and the name of the source file rather
	 * than XML content.
	 */
	public boolean isFileID();
	public boolean isFileNAME();
	public String getDescription();
}

/*
 * Stores one column's schema facts, set once by the constructor and never changed, and returns
 * them through the RColumn getters. The size is kept as the text it was given and becomes a number
 * only when getSize is called.
 */
package com.torvevia.datafederator.wrappers.XML.datamodel.impl;

import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;

public class RColumnImpl implements RColumn {
	private String name;
	private boolean isPrimaryKey;
	private boolean isForeignKey;
	private String path;
	private String type;
	private String size;
	private String fkcname;
	private String fktname;
	private boolean isNillable;
	private boolean isFileID;
	private boolean isFileNAME;
	private String description;
	
	/**
	 * The first boolean sets the primary-key flag; fkcname and fktname are the referenced column
	 * and table names.
	 */
	public RColumnImpl(String name, boolean isKey, boolean isForeignKey, String fkcname,
			String fktname, String path, String type, String size,
			boolean nillable,boolean isFileID,boolean isFileNAME,String description) {
		this.name = name;
		this.isPrimaryKey = isKey;
		this.isForeignKey = isForeignKey;
		this.path = path;
		this.type = type;
		this.size = size;
		this.fkcname = fkcname;
		this.fktname = fktname;
		this.isNillable = nillable;
		this.isFileID=isFileID;
		this.isFileNAME=isFileNAME;
		this.description=description;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Integer.parseInt turns "20" into 20; a null or non-numeric size makes it throw
	 * NumberFormatException.
	 */
	public int getSize() {
		return Integer.parseInt(size);
	}

	public boolean isForeignKey() {
		return isForeignKey;
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public boolean isNillable() {
		return isNillable;
	}

	public String getFKColumnName() {
		return fkcname;
	}

	public String getFKTableName() {
		return fktname;
	}

	/**
	 * No prefix is added, so the qualified name equals the plain name.
	 */
	public String getQualifiedName() {
		return getName();
	}

	public String getTypeName() {
		return type;
	}
	public boolean isFileID(){
		return isFileID;
	}

	public String getDescription() {
		return description;
	}

	public boolean isFileNAME() {
		return isFileNAME;
	}
}

package com.torvevia.datafederator.wrappers.XML.datamodel;

import java.util.List;
import java.util.Map;

/**
 * <P>For each type in XML Schema, there is a corresponding internal XML Table</P>
 * <P>RTable contains a list of RColumn </P>
 * 
 */
public interface RTable {	
	/**
	 * A table holds an ordered list of columns; index order is insertion order.
	 */
	public String getName();
	public String getIDPath();
	public String getQualifiedName();
	public void addColumn(RColumn column);
	public RColumn getColumn(int index);
	/**
	 * @return a list of RColumn objects
	 */
	public List getPrimaryKeyColumnList();
	/**
	 * It returns a list of RColumn objects, primary keys are included.
	 * @return a list RColumn objects
	 */
	public List getColumnList();
	/**
	 * The map is keyed by column name, so columns with a duplicate name keep only one entry.
	 */
	public Map getColumnMap();
	public int getColumnNumber();
	public String getDescription();
}

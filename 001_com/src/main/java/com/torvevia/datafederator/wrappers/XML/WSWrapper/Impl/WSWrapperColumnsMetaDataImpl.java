/*
 * Walks the COLUMN children of one TABLE node as a cursor: next moves to the following column, and
 * every getter reads an attribute of that current column, so getters are valid only after next
 * returned true. Types come from the TYPE attribute through WrapperTypes.typeByName, sizes from
 * SIZE, nullability from ISNULLABLE, and BOUND marks a mandatory input column.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Columns of one TABLE node of a connector definition, one row per COLUMN node. A null table node
 * gives no row. A column with BOUND="true" is a mandatory input column.
 */
public class WSWrapperColumnsMetaDataImpl implements ColumnsMetaData {

	private InfoNodeEnumeration columns;

	private InfoNode current;

	public WSWrapperColumnsMetaDataImpl(InfoNode tableNode) {
		// With a null table, columns stays null and next returns false at once.
		if (tableNode != null) {
			columns = tableNode.getElements("COLUMN");
		}
	}

	public boolean next() throws WrapperException {
		if (columns != null && columns.hasMoreElements()) {
			current = columns.nextElement();
			return true;
		}
		return false;
	}

	public String getColumnName() throws WrapperException {
		return current.getAttributeValue("NAME");
	}

	public String getColumnDescription() throws WrapperException {
		return current.getAttributeValue("DESC");
	}

	public int getColumnType() throws WrapperException {
		return WrapperTypes.typeByName(current.getAttributeValue("TYPE"));
	}

	public int getColumnSize() throws WrapperException {
		// SIZE is parsed as a decimal int; a missing or non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(current.getAttributeValue("SIZE"));
	}

	public int getColumnScale() throws WrapperException {
		// Scale is always -1, and the source scale repeats it.
		return -1;
	}

	public boolean getIsNullable() throws WrapperException {
		// Boolean.valueOf gives true only for "true" in any case; a missing or other value gives
		// false.
		return Boolean.valueOf(current.getAttributeValue("ISNULLABLE")).booleanValue();
	}

	public int getInputStatus() throws WrapperException {
		// Compared ignoring case, so "TRUE" also marks the column as mandatory input.
		if ("true".equalsIgnoreCase(current.getAttributeValue("BOUND"))) {
			return INPUT_COLUMN_MANDATORY;
		}
		return INPUT_COLUMN_NONE;
	}

	public int getSourceColumnType() throws WrapperException {
		// No numeric source type is kept; the source type name below reuses the TYPE attribute
		// text.
		return 0;
	}

	public String getSourceColumnTypeName() throws WrapperException {
		return current.getAttributeValue("TYPE");
	}

	public int getSourceColumnSize() throws WrapperException {
		return getColumnSize();
	}

	public int getSourceColumnScale() throws WrapperException {
		return getColumnScale();
	}

	public void close() {
	}
}

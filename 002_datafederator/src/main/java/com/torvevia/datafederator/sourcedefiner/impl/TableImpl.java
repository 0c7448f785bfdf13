package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.InfoNodeEnumeration;
import com.torvevia.datafederator.sourcedefiner.Column;
import com.torvevia.datafederator.sourcedefiner.Table;
import com.torvevia.datafederator.sourcedefiner.TableType;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Implementation of the {@link Table} interface.
 */
public abstract class TableImpl extends AbstractExportableImportableImpl implements Table, Comparable<TableImpl> {
	/** the table name */
	private String name;
	/** the table description */
	private String description;
	/** the table type */
	private TableType tableType;
	/** the table columns */
	private Set<ColumnImpl> columns = new LinkedHashSet<ColumnImpl>();

	/** Creates a new instance of TableImpl with the wanted parameters */
	protected TableImpl(String name, String description, TableType tableType, Set<ColumnImpl> columns) {
		super();
		this.name = name;
		this.description = description;
		this.tableType = tableType;
		this.columns = columns;
	}

	/** Creates a new instance of TableImpl */
	protected TableImpl() {
		super();
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.Table#getColumns() */
	public Column[] getColumns() {
		// Returns a fresh array in insertion order, so changes to it do not alter the table.
		return columns.toArray(new Column[0]);
	}

	public Column getColumnByName(String name) {
		for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
			Column col = (Column) iterator.next();
			// Matching is exact and case-sensitive; a column whose name is null makes this throw.
			if (col.getName().equals(name)) {
				return col;
			}
		}
		// Null means no column has that name.
		return null;
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.Table#isCompleted() */
	public boolean isCompleted() {
		// check the missing properties
		if (name == null || name.trim().length() == 0) {
			// A name made only of whitespace counts as missing.
			return false;
		}

		// check if there is at least one column
		if (columns.size() < 1) {
			return false;
		}

		// check if we have at least one column without name or without type
		for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
			ColumnImpl col = (ColumnImpl) iterator.next();

			// Any single invalid column makes the whole table incomplete.
			if (!col.isValid()) {
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.impl.TableInterface#setDescription(java.lang.String) */
	public void setDescription(String description) {
		this.description = description;
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.Table#getDescription() */
	public String getDescription() {
		return description;
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.Table#getName() */
	public String getName() {
		return name;
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.Table#getType() */
	public TableType getTableType() {
		return tableType;
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.impl.ExportableImpl#exportToDom(org.w3c.dom.Document, org.w3c.dom.Element) */
	@Override
	protected void exportToDom(Document doc, Element element) {
		// Attributes are written as given, so a null name or description goes straight to
		// setAttribute.
		element.setAttribute(ATTRIBUTE_NAME, getName());
		element.setAttribute(ATTRIBUTE_DESCRIPTION, getDescription());
		Element schema = doc.createElement(ELEMENT_SCHEMA);
		element.appendChild(schema);
		for (ColumnImpl colImpl : columns) {
			Element col = doc.createElement(ELEMENT_COLUMN);
			colImpl.exportToDom(doc, col);
			schema.appendChild(col);
		}
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.impl.ExportableImportableImpl#importInfoNode(com.torvevia.datafederator.designer.old.xml.InfoNode) */
	@Override
	protected void importInfoNode(InfoNode info) {
		name = info.getAttributeValue(ATTRIBUTE_NAME);
		description = info.getAttributeValue(ATTRIBUTE_DESCRIPTION);

		// Only the first SCHEMA element is read; when there is none, the existing columns are kept
		// unchanged.
		InfoNodeEnumeration schemaEnum = info.getElements(ELEMENT_SCHEMA);
		if (schemaEnum.hasMoreElements()) {
			InfoNode schemaInfo = schemaEnum.nextElement();
			InfoNodeEnumeration attsInfoEnum = schemaInfo.getElements(ELEMENT_COLUMN);
			// Columns are cleared only once a schema element is present, so an import replaces the
			// column list rather than adding to it.
			columns.clear();
			while (attsInfoEnum.hasMoreElements()) {
				InfoNode attributeInfo = attsInfoEnum.nextElement();
				// Subclasses supply the concrete column type used while importing.
				ColumnImpl col = createColumn();
				col.importInfoNode(attributeInfo);
				columns.add(col);
			}
		}
	}

	protected abstract ColumnImpl createColumn();

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.impl.TableInterface#setName(java.lang.String) */
	public void setName(String name) {
		this.name = name;
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.impl.TableInterface#setTableType(com.torvevia.datafederator.sourcedefiner.TableType) */
	public void setTableType(TableType tableType) {
		this.tableType = tableType;
	}

	/* (non-Javadoc) @see com.torvevia.datafederator.sourcedefiner.impl.TableInterface#setColumn(com.torvevia.datafederator.sourcedefiner.impl.ColumnImpl) */
	public void setColumn(ColumnImpl column) {
		// Columns live in a set, so adding an equal column again has no effect.
		columns.add(column);
	}

	/* (non-Javadoc) @see java.lang.Comparable#compareTo(java.lang.Object) */
	public int compareTo(TableImpl table) {
		String name = table.getName();
		// Compares names directly; a table with a null name makes this throw.
		return this.name.compareTo(name);
	}
}

/*
 * Walks a list of RColumn objects as a forward-only cursor: next moves to the following column and
 * each getter reads from that current column. The iterator is made once in the constructor and
 * close does not reset it, so a second pass needs a new instance.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * XMLWrapperColumnsMetaData implementation
 */
public class XMLWrapperColumnsMetaDataImpl implements ColumnsMetaData {
	List nodes;
	Iterator it;
	/**
	 * Null until the first successful next, so a getter called before next throws
	 * NullPointerException; each element of nodes must be an RColumn for the cast to pass.
	 */
	RColumn current;
	
	public XMLWrapperColumnsMetaDataImpl(List nodes) {
		this.nodes = nodes;
		it = this.nodes.iterator();
	}

	public boolean next() throws WrapperException {
		if(it.hasNext()) {
            current = (RColumn)it.next();
            return true;
		}
		else return false;
	}

	public int getColumnType() throws WrapperException {
		// The schema type name, such as ColumnTypes.STRING, is mapped to a wrapper type code by
		// WrapperTypes.typeByName.
		return WrapperTypes.typeByName(current.getTypeName());
	}

	public String getColumnName() throws WrapperException {
		return current.getName();
	}

	public int getColumnSize() throws WrapperException {
		return current.getSize();
	}

	public int getColumnScale() throws WrapperException {
        return -1;
	}

	public boolean getIsNullable() throws WrapperException {
		return current.isNillable();
	}

	public void close() {
	}

	public String getColumnDescription() throws WrapperException {
		return current.getDescription();
	}

	public int getInputStatus() throws WrapperException {
		return INPUT_COLUMN_NONE;
	}

	/**
	 * Returns 0 instead of mapping the type name, while size and scale reuse the column values, so
	 * for a column of size 20 both sizes are 20.
	 */
	public int getSourceColumnType() throws WrapperException {
		return 0;
	}

	public int getSourceColumnSize() throws WrapperException {
		return getColumnSize();
	}

	public int getSourceColumnScale() throws WrapperException {
		return getColumnScale();
	}

	public String getSourceColumnTypeName() throws WrapperException {
		return current.getTypeName();
	}

}

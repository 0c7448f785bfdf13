/*
 * Holds the metadata of each column of a query node in a fixed-size array of ColumnMetaData,
 * filled slot by slot through setColumnMetaData. Every per-column getter and setter works on the
 * element at the given index. Each column's input status (NONE, OPTIONAL or MANDATORY) drives
 * isBound, isParameterized and getRestrictedAccesses, which turn the statuses into one binding
 * pattern or an empty set. A separate target table name, null by default, tells whether the node
 * is a target table.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.BindingPatterns;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QueryNodeMetadataImpl
implements QueryNodeMetadata
{
    /**
     * The length is fixed at construction, so any index outside it throws
     * ArrayIndexOutOfBoundsException in every per-column method.
     */
    private ColumnMetaData [] columnsMetaData;
    private String targetTable = null;

    public QueryNodeMetadataImpl(int noColumns)
    {
        // Slots start null. Each one must be set with setColumnMetaData before the per-column
        // methods, toString, isParameterized or getRestrictedAccesses read it, or a
        // NullPointerException follows.
        columnsMetaData = new ColumnMetaData [noColumns];
    }

    public void setColumnMetaData(ColumnMetaData columnMetaData, int index)
    {
        columnsMetaData[index] = columnMetaData;
    }

    public int getColumnCount() {return columnsMetaData.length;}

    public String getColumnName(int index)
    {
        return columnsMetaData[index].getName();
    }

    public String getColumnDescription(int index)
    {
        // Always returns null, whatever the index, and never checks the index.
        return null;
    }

    public int getColumnSize(int index)
    {
        return columnsMetaData[index].getSize();
    }

	public int getColumnScale(int index)
	{
		return columnsMetaData[index].getScale();
	}
    
    public int getColumnType(int index)
    {
        return columnsMetaData[index].getType();
    }

    /**
     * The setters change the stored ColumnMetaData object in place, so any other holder of that
     * same object sees the change.
     */
    public void setColumnType(int index, int type)
    {
        columnsMetaData[index].setType(type);
    }

    public void setColumnSize(int index, int size)
    {
        columnsMetaData[index].setSize(size);
    }

	public void setColumnScale(int index, int scale)
    {
        columnsMetaData[index].setScale(scale);
    }
    
    public void setColumnName(int index, String name)
    {
        columnsMetaData[index].setName(name);
    }

	public QualifiedName getColumnTable(int index)
	{
        return columnsMetaData[index].getTable();
    }

	public String getColumnTableAlias(int index)
	{
		return columnsMetaData[index].getAlias();
	}

	
	public QualifiedName getColumnTableFrom(int index)
	{
		return columnsMetaData[index].getTableFrom();
	}

	
    public boolean getColumnIsNullable(int index)
    {
        return columnsMetaData[index].isNullable();
    }

    /**
     * Writes one line per column: the prefix, the 1-based position, the name, the type name and
     * the table. For example, with prefix "  " and a first column named ID, the line starts "  1.
     * ID: ".
     */
    public String toString(String prefix) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < columnsMetaData.length; i++) {
            sb.append(prefix); sb.append(i+1); sb.append(". ");
            sb.append(columnsMetaData[i].getName()); sb.append(": ");
            int type = columnsMetaData[i].getType();
            sb.append(WrapperTypes.typeName(type));
            sb.append(" [");
            sb.append(" table=" + columnsMetaData[i].getTable());
            sb.append(" ]");
            // The " {b}" mark is added for each column whose isFree returns false.
            if (!columnsMetaData[i].isFree()){
            	sb.append(" {b}");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

	@Override
	public String toString() {
		return toString("");
	}

	public boolean isBound(int i) {
		// Any status other than NONE counts as bound, so OPTIONAL and MANDATORY columns both
		// count.
		return columnsMetaData[i].getInputStatus() != InputStatus.NONE;
	}

	public void setRequired(int i) {
		columnsMetaData[i].setInputStatus(InputStatus.MANDATORY);
	}

	public boolean isOptional(int i) {
		return columnsMetaData[i].getInputStatus() == InputStatus.OPTIONAL;
	}
	
	/**
	 * The loop stops at the first bound column, and an empty array yields false.
	 */
	public boolean isParameterized() {
		boolean isParameterized = false;
		for(int i=0; !isParameterized && i<columnsMetaData.length; i++) {
			isParameterized = isBound(i);
		}
		return isParameterized;
	}

	/**
	 * Builds a single BindingPattern in which every column is available and the required and
	 * optional flags come from the input status. For example, statuses [NONE, MANDATORY, OPTIONAL]
	 * give required [false, true, false] and optional [false, false, true]. With no bound column
	 * it returns an empty pattern set, not null.
	 */
	public BindingPatterns getRestrictedAccesses() {
		BindingPatterns restrictedAccesses = null;
		if(isParameterized()) {
			boolean[] required = new boolean[columnsMetaData.length];
				boolean[] optional = new boolean[columnsMetaData.length];
			boolean[] available = new boolean[columnsMetaData.length];
			Arrays.fill(required, false);
			Arrays.fill(optional, false);
			Arrays.fill(available, true);
			for(int i=0; i<columnsMetaData.length; i++) {
				required[i] = columnsMetaData[i].getInputStatus() == InputStatus.MANDATORY;
				optional[i] = columnsMetaData[i].getInputStatus() == InputStatus.OPTIONAL;
			}
			BindingPattern ra = new BindingPatternImpl(available, required, optional);
			List<BindingPattern> restrictedAccess = new ArrayList<BindingPattern>();
			restrictedAccess.add(ra);
			restrictedAccesses = new BindingPatternsImpl(restrictedAccess);
		} else {
			restrictedAccesses = new BindingPatternsImpl(Collections.EMPTY_LIST);
		}
		return restrictedAccesses;
	}

	public String getTargetTable() {
		return targetTable;
	}

	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	/**
	 * This is true once setTargetTable gets a non-null name, and passing null clears it again.
	 */
	public boolean isTargetTable() {
		return targetTable != null;
	}

	public InputStatus getColumnInputStatus(int i) {
		return columnsMetaData[i].getInputStatus();
	}

}

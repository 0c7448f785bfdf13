/*
 * Holds one column's metadata in plain mutable fields that setters fill and the ColumnMetaData
 * getters return. Schema, table and column names are not stored here. They are read from the
 * column ID on each call, so the ID passed to the constructor or to setColumnID must be non-null
 * before those getters or toString are used. Precision and size share one field.
 */
package com.torvevia.datafederator.server.metadata.database.cache;

import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.ColumnMetaData;
import com.torvevia.datafederator.server.metadata.DataType;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.MetadataVersion;

/**
 * This class contains metadata information about a column.
 */
public class CachedColumnMetaData implements ColumnMetaData
{

    /** ID containing all column identification metadata. */
    private ColumnID<MetadataVersion> columnID;

    /** description. */
    private String description;

    /** Size. */
    private int size;

    /**
     * Scale is stored on its own, but there is no separate precision field (see setPrecision).
     */
    private int scale;

    /** Data type. */
    private DataType dataType;

    /** Nullable. */
    private boolean nullable;

    /** Input status. */
    private InputStatus inputStatus;

    /** Ordinal number. */
    private int ordinal;

    /**
     * Constructor.
     * 
     * @param a_columnID the ID
     */
    public CachedColumnMetaData(ColumnID<MetadataVersion> a_columnID)
    {
        columnID = a_columnID;
    }

    public void setColumnID(ColumnID<MetadataVersion> a_columnID)
    {
        columnID = a_columnID;
    }

    public void setDescription(String a_description)
    {
        description = a_description;
    }

    public void setSize(int a_size)
    {
        size = a_size;
    }

    /**
     * Precision is an alias for size, so setting either one overwrites the other. For example,
     * setSize(10) followed by setPrecision(12) leaves both getSize and getPrecision at 12.
     */
    public void setPrecision(int precision)
    {
        setSize(precision);
    }

    public void setScale(int a_scale)
    {
        scale = a_scale;
    }

    public void setDataType(DataType a_dataType)
    {
        dataType = a_dataType;
    }

    public void setNullable(boolean a_nullable)
    {
        nullable = a_nullable;
    }

    public void setInputStatus(InputStatus a_inputStatus)
    {
        inputStatus = a_inputStatus;
    }

    public void setOrdinal(int a_ordinal)
    {
        ordinal = a_ordinal;
    }

    public ColumnID<MetadataVersion> getColumnID()
    {
        return columnID;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public int getSize()
    {
        return size;
    }

    @Override
    public int getScale()
    {
        return scale;
    }

    @Override
    public int getPrecision()
    {
        return getSize();
    }

    @Override
    public DataType getDataType()
    {
        return dataType;
    }

    @Override
    public boolean isNullable()
    {
        return nullable;
    }

    @Override
    public InputStatus getInputStatus()
    {
        return inputStatus;
    }

    @Override
    public int getOrdinal()
    {
        return ordinal;
    }

    /**
     * These three name getters read the column ID when they are called, so replacing the ID with
     * setColumnID changes what they return.
     */
    @Override
    public String getSchemaName()
    {
        return columnID.getSchemaName();
    }

    @Override
    public String getTableName()
    {
        return columnID.getTableName();
    }

    @Override
    public String getName()
    {
        return columnID.getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Builds the form name:type[size]. For a column named AGE of size 3, the result is AGE:
        // followed by the data type's string form and then [3]. A null data type prints as null.
        StringBuilder result = new StringBuilder();
        result.append(getColumnID().getName());
        result.append(":" + getDataType());
        result.append("[" + getSize() + "]");
        return result.toString();
    }

}

/*
 * Carries metadata about one column: name, JDBC type code, size, scale, nullability text, remarks,
 * and primary-key and unique-key markers. Package code builds instances and marks them through the
 * protected setters, so the flags start false and only ever turn true. Size and scale stay -1 when
 * a constructor does not supply them.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

/** Metadata bean which contains metadata about query result columns.
 */
public class ColumnMetadataBean
{
    private String name;
    private int sqlType;
    /**
     * -1 means no size was given; only the second and third constructors set it.
     */
    private int size = -1;
    private String nullable;
    private String remarks;
    private boolean isPrimaryKey;
    private int scale = -1;
    /**
     * Stays null unless setPkName is called, and it names the key rather than the column.
     */
    private String pkName;
    private boolean isUnique;
    
    ColumnMetadataBean(String name, int sqlType)
    {
        this.name = name;
        this.sqlType = sqlType;
        isPrimaryKey = false;
	isUnique = false;
    }
    
    ColumnMetadataBean(String name, int sqlType, int size)
    {
        this.name = name;
        this.sqlType = sqlType;
        this.size = size;
        isPrimaryKey = false;
	isUnique = false;
    }
    
    /**
     * Takes size before sqlType, the reverse of the three-argument constructor; both are int, so
     * swapped arguments still compile.
     */
    ColumnMetadataBean(String name, int size, int sqlType, String nullable, String remarks, int scale)
    {
        this.name = name;
        this.sqlType = sqlType;
        this.size = size;
        this.nullable = nullable;
        this.remarks = remarks;
        isPrimaryKey = false;
	isUnique = false;
	this.scale = scale;
    }
    
    public String getName()
    {
        return name;
    }
    
    public int getSqlType()
    {
        return sqlType;
    }
    
    public int getSize()
    {
        return size;
    }
    
    public String getNullable()
    {
        return nullable;
    }
    
    public String getRemarks()
    {
        return remarks;
    }
    
    protected void setIsPrimaryKey()
    {
        isPrimaryKey = true;
    }
    
    public boolean isPrimaryKey()
    {
        return isPrimaryKey;
    }
    
    protected void setUnique()
    {
        isUnique = true;
    }
    
    /** returns whether the column is a unique key.
     * 
     * @return whether the column is a unique key.
     */
    public boolean isUnique()
    {
        return isUnique;
    }
    
    public void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }
    
    public int getScale()
    {
        return scale;
    }
    
    public String getPkName()
    {
        return pkName;
    }
    
    protected void setPkName(String pkName)
    {
        this.pkName = pkName;
    }
}

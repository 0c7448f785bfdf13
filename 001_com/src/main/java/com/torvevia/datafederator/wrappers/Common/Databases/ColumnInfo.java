package com.torvevia.datafederator.wrappers.Common.Databases;

/**
 *  maintains all informations related to a table column
 */
public class ColumnInfo {

    /**
     * Column position in the table
     */
    private int position;

    /**
     * BO Column name
     */
    private String name;

    /**
     * BO column description
     */
    private String description;

    /**
     * BO column type
     */
    private int type;

    /**
     * BO column size
     */
    private int size;

    /**
     * BO column scale
     */
    private int scale;

    /**
     * true if column can be null
     */
    private boolean isNullable;

    /**
     * Source column type
     */
    private int sourceType;


    /**
     * Source column type name
     */
    private String sourceTypeName;

    /**
     * Source column size
     */
    private int sourceSize;

    /**
     * Source column scale
     */
    private int sourceScale;


    /**
     * Estimated number of distinct values
     */
    private String estimatedDistinctValues;

    /**
     * Constructs a ColumnInfo
     * @param position position of the column in its table
     * @param name name of the column
     * @param description description of the column
     * @param estimatedDistinctValues the estimated number of distinct values
     */
    public ColumnInfo(final int position, final String name, final String description, final String estimatedDistinctValues) {
        // With this constructor the source fields stay at Java defaults: 0 and null.
        this.position = position;
        this.name = name;
        this.description = description;
        this.estimatedDistinctValues = estimatedDistinctValues;

        // -1 marks type, size and scale as unknown; nullability is assumed true.
        type = -1;
        size = -1;
        scale = -1;
        isNullable = true;
    }

    /**
     * Constructs a ColumnInfo
     * @param position position of the column in its table
     * @param name name of the column
     * @param description description of the column
     * @param estimatedDistinctValues the estimated number of distinct values
     * @param type Primary data type of the column
     * @param size Precision for Decimal and Numeric data.
     *             Size of LOB objects.
     *             Maximum column size for the CHAR, VARCHAR, BINARY, VARBINARY, BIT, and BIT VARYING data types.
     * @param scale Scale of the column
     * @param sourceType Database specific type of the column
     * @param sourceTypeName Database specific type name of the column
     * @param sourceSize Precision for Decimal and Numeric data.
     *                   Size of LOB objects.
     *                   Maximum column size for the CHAR, VARCHAR, BINARY, VARBINARY, BIT, and BIT VARYING data types.
     * @param sourceScale Scale of the column in the source
     * @param isNullable true if column can be null.
     */
    public ColumnInfo(final int position, final String name, final String description, final String estimatedDistinctValues,
        final int type, final int size, final int scale,
        final int sourceType, final String sourceTypeName, final int sourceSize, final int sourceScale, final boolean isNullable) {
        this.position = position;
        this.name = name;
        this.description = description;
        this.estimatedDistinctValues = estimatedDistinctValues;

        this.type = type;
        this.size = size;
        this.scale = scale;

        this.sourceType = sourceType;
        this.sourceTypeName = sourceTypeName;
        this.sourceSize = sourceSize;
        this.sourceScale = sourceScale;

        this.isNullable = isNullable;
    }

    /**
     * Returns the column name
     */
    public String getName() { return name; };

    /**
     * Returns the column description
     */
    public String getDescription() { return description; };


    /**
     * Returns the column Primary data type
     */
    public int getType() { return type; };

    /**
     * Returns the column Size
     */
    public int getSize() { return size; };

    /**
     * Returns the column Scale
     */
    public int getScale() { return scale; };

    /**
     * Returns the column Nullability (true or false)
     */
    public boolean isNullable() { return isNullable; };

    /**
     * Returns Estimated number of distinct value
     */
    public String getEstimatedDistinctValues() { return estimatedDistinctValues; }

    /**
     * Returns column position
     */
    public int getPosition() { return position; }

    /**
     * Returns database specific type of the column
     */
    public int getSourceType() { return sourceType; }

    /**
     * Returns database specific maximum column size for the CHAR, VARCHAR, BINARY, VARBINARY, BIT, and BIT VARYING data types.
     */
    public int getSourceSize() { return sourceSize; }

    /**
     * Returns database specific scale of the column
     */
    public int getSourceScale() { return sourceScale; }

    /**
     * Returns database specific type name of the column
     */
    public String getSourceTypeName() { return sourceTypeName; }
}

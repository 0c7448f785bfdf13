/*
 * Describes an operator's output columns as parallel arrays of type code, size, scale and source
 * table, indexed by column position. Display size, precision and scale are derived on demand by
 * LSJdbcHelper from the stored type with its size or scale. createProjectedType builds a narrower
 * type by copying selected positions.
 */
package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;

public class OpType
{
    private int[] types;

    private int[] sizes;

    private int[] scales;

    private QualifiedName[] correspondingTables;

    /**
     * All four arrays take the length count, which becomes the column count; entries stay zero or
     * null until set is called.
     */
    public OpType( int count )
    {
        types = new int[count];
        sizes = new int[count];
        scales = new int[count];
        correspondingTables = new QualifiedName[count];
    }

    public void set( int i, int type, int size, int scale, QualifiedName qualifiedTableName )
    {
        types[i] = type;
        sizes[i] = size;
        scales[i] = scale;
        correspondingTables[i] = qualifiedTableName;
    }

    public int getColumnCount()
    {
        return types.length;
    }

    public int getColumnType( int i )
    {
        return types[i];
    }

    public int getColumnSize( int i )
    {
        return sizes[i];
    }

    public int getColumnDisplaySize( int i )
    {
        return LSJdbcHelper.wrapperTypeColumnDisplaySize( types[i], sizes[i] );
    }

    public int getPrecision( int i )
    {
        return LSJdbcHelper.wrapperTypePrecision( types[i], sizes[i] );
    }

    public int getScale( int i )
    {
        return LSJdbcHelper.wrapperTypeScale( types[i], scales[i] );
    }

    public int[] getAllTypes()
    {
        return types;
    }

    public QualifiedName getColumnTable( int i )
    {
        return correspondingTables[i];
    }

    /**
     * Example: columns {2, 0} on a three-column type yields two columns, the old column 2 then the
     * old column 0. Null returns this same instance, and negative indexes are not checked here.
     */
    public OpType createProjectedType( int[] columns ) throws OpTreeException
    {
        if (columns == null)
            return this;

        OpType type = new OpType( columns.length );
        for (int i = 0; i < columns.length; i++)
        {
            int col = columns[i];
            if (col >= types.length)
                throw new OpTreeException( "Projected column out of range: " + col );
            type.set( i, types[col], sizes[col], scales[col], correspondingTables[col] );
        }
        return type;
    }
}

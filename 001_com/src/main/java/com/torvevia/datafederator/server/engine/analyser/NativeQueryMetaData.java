/*
 * Describes the result columns of a native query as table metadata. Per-column storage is
 * inherited from QueryNodeMetadataImpl, sized by the column count, and the table takes the query
 * alias as its name. It reports no keys: empty key and foreign key arrays, a null primary key and
 * a null qualified table name.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.KeyMetaData;

public class NativeQueryMetaData extends QueryNodeMetadataImpl implements TableMetaData
{
    private static final long UNKNOWN = -1;

    private String name;

    /**
     * Constructor.
     * 
     * @param name
     *        The table name
     * @param numberOfColumns
     *        The number of columns
     */
    public NativeQueryMetaData(String name, int numberOfColumns)
    {
        super(numberOfColumns);
        this.name = name;
    }

    /**
     * @throws LeSelectException
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getForeignKeysMetaData()
     */
    @Override
    public ForeignKeyMetaData[] getForeignKeysMetaData() throws LeSelectException
    {
        // A native query result declares no foreign keys, so callers get an empty array rather
        // than null.
        return new ForeignKeyMetaData[0];
    }

    /**
     * @throws LeSelectException
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getKeysMetaData()
     */
    public KeyMetaData[] getKeysMetaData() throws LeSelectException
    {
        return new KeyMetaData[0];
    }

    /**
     * @see com.torvevia.datafederator.server.engine.QueryNodeMetadata#getName()
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * @throws LeSelectException
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getPrimaryKeysMetaData()
     */
    public KeyMetaData getPrimaryKeysMetaData() throws LeSelectException
    {
        return null;
    }

    /**
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getSourceQualifiedColumnName(int)
     */
    public String getSourceQualifiedColumnName(int columnIndex)
    {
        // No source qualifier exists for these columns, so the plain column name is returned.
        return super.getColumnName(columnIndex);
    }

    /**
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getSourceQualifiedTableName()
     */
    public String getSourceQualifiedTableName()
    {
        // The alias given at construction also serves as the source table name.
        return this.name;
    }
    
    public QualifiedName getQualifiedTableName()
    {
        return null;
    }
}

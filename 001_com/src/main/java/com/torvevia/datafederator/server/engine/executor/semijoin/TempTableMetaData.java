/*
 * Holds column metadata for a temporary table as parallel arrays indexed by column position, and
 * serves it through TableMetaData. Both constructors keep the caller's arrays directly without
 * copying them, so later changes to those arrays show through. The three-array constructor leaves
 * the name and the column names unset. setTableName and setColumnNames must therefore run before
 * getName, getQualifiedTableName, getSourceQualifiedTableName or getColumnName are called. Lookups
 * for keys, foreign keys, descriptions, input status and restricted accesses return null, and
 * every column reports not nullable.
 */
package com.torvevia.datafederator.server.engine.executor.semijoin;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.legacycore.BindingPatterns;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.KeyMetaData;

public class TempTableMetaData implements TableMetaData
{
    /**
     * Both getName and getSourceQualifiedTableName read this field and return only its table part.
     */
    private QualifiedName m_qualifiedName;
    private String[] m_columnNames;
    /**
     * The length of this array alone sets the column count. The names, sizes and scales arrays
     * must be at least as long, or lookups past their ends throw ArrayIndexOutOfBoundsException.
     */
    private int[] m_columnTypes;
    private int[] m_columnSizes;
    private int[] m_columnScales;

    public TempTableMetaData(QualifiedName name, String[] columnNames, int[] columnTypes, int[] columnSizes, int[] columnScales)
    {
        super();
        m_qualifiedName = name;
        m_columnNames = columnNames;
        m_columnTypes = columnTypes;
        m_columnSizes = columnSizes;
        m_columnScales = columnScales;
    }
    
    /**
     * Use this constructor when the name and the column names are not known yet; both stay null
     * until their setters run.
     */
    public TempTableMetaData(int[] columnTypes, int[] columnSizes, int[] columnScales)
    {
        m_columnTypes = columnTypes;
        m_columnSizes = columnSizes;
        m_columnScales = columnScales;
   }
    
    /**
     * Sets the qualifiedName.
     * @param qName The qualifiedName to set
     */
    public void setTableName(QualifiedName qName)
    {
        m_qualifiedName = qName;
    }

    /**
     * Sets the columnNames.
     * @param names The columnNames to set
     */
    public void setColumnNames(String[] names)
    {
        m_columnNames = names;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getColumnCount()
     */
    public int getColumnCount()
    {
        // The count comes from the types array only. For example, types {4, 12} give 2 even if no
        // names array was ever set.
        return m_columnTypes.length;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getColumnName(int)
     */
    public String getColumnName(int columnIndex)
    {       
        // Throws NullPointerException if the three-array constructor was used and setColumnNames
        // has not been called.
        return m_columnNames[columnIndex];
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getColumnScale(int)
     */
    public int getColumnScale(int columnIndex)
    {       
        return m_columnScales[columnIndex];
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getColumnSize(int)
     */
    public int getColumnSize(int columnIndex)
    {
        return m_columnSizes[columnIndex];
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getColumnType(int)
     */
    public int getColumnType(int columnIndex)
    {
        return m_columnTypes[columnIndex];
    }

    public ForeignKeyMetaData[] getForeignKeysMetaData() throws LeSelectException
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getKeysMetaData()
     */
    public KeyMetaData[] getKeysMetaData() throws LeSelectException
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getName()
     */
    public String getName()
    {
        // Returns the table part of the qualified name, so this throws NullPointerException when
        // no name has been set.
        return m_qualifiedName.getTable();
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getPrimaryKeysMetaData()
     */
    public KeyMetaData getPrimaryKeysMetaData() throws LeSelectException
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getQualifiedTableName()
     */
    public QualifiedName getQualifiedTableName()
    {
        return m_qualifiedName;
    }

    public String getSourceQualifiedColumnName(int columnIndex)
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getSourceQualifiedTableName()
     */
    public String getSourceQualifiedTableName()
    {
        return m_qualifiedName.getTable();
    }

    public String getColumnDescription(int columnIndex)
    {
        return null;
    }

    public InputStatus getColumnInputStatus(int index)
    {
        return null;
    }

    public boolean getColumnIsNullable(int columnIndex)
    {
        // Every column is reported as not nullable, whatever its type.
        return false;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.legacycore.TableMetaData#getRestrictedAccesses()
     */
    public BindingPatterns getRestrictedAccesses() {
        return null;
    }
}

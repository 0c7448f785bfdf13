/*
 * Represents a plan variable that stands for one column of one query table. Its identity is the
 * table plus the column index, while its type, size and name are read once from the table's
 * metadata when it is built. Equality and hashing use only the table and the index, so two
 * instances for the same column match. Binding checks and the table set both reduce to this single
 * table.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/** {@code PlanTableVariable} implementation class.
 * 
 */
class PlanTableVariableImpl extends PlanVariableImpl implements PlanTableVariable {
    /** table part of the column variable. */
    private final QueryTable  table;
    /** column index of the variable. */
    private final int         columnIndex;
    /** column name of the variable. */
    private String            columnName;

    /** {@inheritDoc} */
    @Override
    public final QueryTable getTable() {
        return table;
    }

    /** {@inheritDoc} */
    @Override
    public final int getColumnIndex() {
        return columnIndex;
    }

    /** {@inheritDoc} */
    @Override
    public final String getColumnName() {
        return columnName;
    }

    /** {@inheritDoc} */
    @Override
    public final int doHashCode() {
        // Mixes the same two fields that doEquals compares, so equal variables hash alike. For
        // example, a table hash of 8 and index 3 give 8 ^ 3 = 11.
        return table.hashCode() ^ columnIndex;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean doEquals(final Object alter) {
        if (this == alter) {
            return true;
        }
        if (PlanTableVariable.class.isInstance(alter)) {
            final PlanTableVariable alterVariable = (PlanTableVariable) alter;
            // Accepts any PlanTableVariable implementation, comparing through its getters rather
            // than its fields.
            return columnIndex == alterVariable.getColumnIndex() && table.equals(alterVariable.getTable());
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isBound(final Vector boundTables) {
        // True only when the vector holds this variable's table, as judged by the vector's
        // contains and the table's equals.
        return boundTables.contains(table);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isGenerated(final Vector boundTables) {
        return boundTables.contains(table);
    }

    /** {@inheritDoc} */
    @Override
    public final String toString() {
        // Shows whether a plan tree is attached, without printing the tree itself.
        return table.getName() + "." + columnName + " IN " + (planTree == null ? "NULL" : "TREE");
    }

    /** Set the metadata of the variable.
     * @throws LeSelectException unable to access metadata.
     */
    private final void doSetMetaData() throws LeSelectException {
        // Metadata is looked up by column index, and columnName stays null until this runs.
        final TableMetaData theMetaData = table.getTableMetaData();
        final int columnType = theMetaData.getColumnType(columnIndex);
        setType(columnType);
        setSize(theMetaData.getColumnSize(columnIndex));
        columnName = theMetaData.getColumnName(columnIndex);
    }

    /** {@inheritDoc} */
    @Override
    public final Set getTables() {
        // The set always has exactly one element, so countTables yields 1.
        final Set theResult = new HashSet();
        theResult.add(table);
        return theResult;
    }

    /** Constructor.
     * @param aQueryTable user table.
     * @param aColIndex column index.
     * @param planTree variable plan tree.
     * @throws LeSelectException error when accessing metadata.
     */
    PlanTableVariableImpl(final QueryTable aQueryTable, final int aColIndex, final PlanTree planTree)
            throws LeSelectException {
        super();
        table = aQueryTable;
        columnIndex = aColIndex;
        setPlanTree(planTree);
        // If the metadata lookup throws, construction fails and no variable is created.
        doSetMetaData();
    }

    @Override
    public String toAnnotationString() {
        return table.getName() + "." + columnName;
    }

    @Override
    public QualifiedColumnName getQualifiedColumnName() {
        return new QualifiedColumnName(getTable().getQualifiedName(), getTable().getAlias(), getColumnName());
    }
}

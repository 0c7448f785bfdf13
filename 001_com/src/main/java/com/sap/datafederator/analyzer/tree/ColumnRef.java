package com.sap.datafederator.analyzer.tree;

/**
 * A reference to a column, which may be qualified by a table identifier.
 */
public interface ColumnRef
    extends Formula
{
    /**
     * May return <code>null</code> for unqualified reference.
     * @return Table identifier or <code>null</code>.
     */
    String getTableIdentifier();

    String getColumnIdentifier();

}

/*
 * A formula leaf that names a column by a source alias and a column alias, both replaceable
 * through setters. Equality and hashing use both aliases. The identifier methods produce
 * double-quoted text, and display rendering is handed to a ColumnRefRenderer.
 */
package com.sap.datafederator.analyzer.tree;

import com.torvevia.datafederator.common.Util;

public class SourceColumnRef extends FormulaLeaf implements ColumnRef {

    private static final long serialVersionUID = 4093369663622343425L;

    private String sourceAlias;

    private String columnAlias;

    public SourceColumnRef(final String sourceAlias, final String columnAlias) {
        this.sourceAlias = sourceAlias;
        this.columnAlias = columnAlias;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public String getSourceAlias() {
        return sourceAlias;
    }

    public void setSourceAlias(final String sourceAlias) {
        this.sourceAlias = sourceAlias;
    }

    public void setColumnAlias(final String columnAlias) {
        this.columnAlias = columnAlias;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + sourceAlias + ", " + columnAlias + ")";
    }

    /**
     * Both aliases must be non-null because both are dereferenced. With column hash c and source
     * hash s, the result is 31*(31+c)+s, i.e. 961+31c+s.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + columnAlias.hashCode();
        result = prime * result + sourceAlias.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so a subclass instance never equals a SourceColumnRef,
        // even with the same aliases.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SourceColumnRef other = (SourceColumnRef) obj;
        return sourceAlias.equals(other.sourceAlias) && columnAlias.equals(other.columnAlias);
    }

    @Override
    public Kind getKind() {
        return Kind.SCOLUMNREF;
    }

    @Override
    public SourceColumnRef[] getReferencedSourceColumns() {
        return new SourceColumnRef[] { this };
    }

    @Override
    public String getColumnIdentifier() {
        // A null alias comes back as null. Otherwise the alias goes through
        // Util.doEscapeDoubleQuoted and is wrapped in double quotes, so AMOUNT gives "AMOUNT" when
        // escaping leaves it unchanged.
        if (columnAlias != null) {
            StringBuffer buff = new StringBuffer();
            buff.append('"' + Util.doEscapeDoubleQuoted(columnAlias) + '"');
            return buff.toString();
        }
        return columnAlias;
    }

    @Override
    public String getTableIdentifier() {
        // The same quoting rule, applied to the source alias.
        if (sourceAlias != null) {
            StringBuffer buff = new StringBuffer();
            buff.append('"' + Util.doEscapeDoubleQuoted(sourceAlias) + '"');
            return buff.toString();
        }
        return sourceAlias;
    }

    @Override
    public String toDisplayString(ColumnRefRenderer r) {
        return r.render(this);
    }

}

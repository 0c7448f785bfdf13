/*
 * Extends CommonMetaData with per-column accessors that a query node exposes, all addressed by
 * column index. They give each column's source table, alias and originating table, plus binding
 * and optional flags for parameterized nodes. There are also a target-table name and setters for
 * column metadata, scale and size.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.analyser.ColumnMetaData;
import com.torvevia.datafederator.server.legacycore.CommonMetaData;

/**
 * This interface defines the "MetaData" of a query node.
 */
public interface QueryNodeMetadata extends CommonMetaData {

    public QualifiedName getColumnTable(int index);

    public String getColumnTableAlias(int index);

    public QualifiedName getColumnTableFrom(int index);

    public void setColumnMetaData(ColumnMetaData columnMetaData, int index);

    public String toString(String indent);

    public boolean isParameterized();

    public boolean isBound(int index);

    public boolean isOptional(int index);

    public void setRequired(int index);

    public boolean isTargetTable();
    public void setTargetTable(String targetTable);
    public String getTargetTable();

    public void setColumnScale(int col, int scale);
    public void setColumnSize(int col, int size);
}

package com.torvevia.datafederator.server.engine;

/**
 * This interface defines the "MetaData" of a query.
 */
public interface ResultType {

    /**
     * Returns the number of columns.
     * @return the number of columns
     */
    int getColumnCount();

    /**
     * Returns the type of the column.
     * @return the type of the column
     */
    int getColumnType(int index);

    /**
     * Returns the alias of the column<br>
     * If the column was selected with an alias, use it.
     * Otherwise use the columnName
     * @param index of the column, starting at 0
     */
    String getColumnName(int index);

    /**
     * Returns the table name of the column<br>
     * @param index of the column, starting at 0
     */
    QualifiedName getColumnTable(int index);

    /**
     * Getter for column size.
     * @param i index of column (starting at 0)
     * @return size  of column
     */
    int getColumnSize(int i);

    /**
     * Getter for column displaysize.
     * @param i index of column (starting at 0)
     * @return displaysize of column
     */
    int getColumnDisplaySize(int i);

    /**
     * Returns the precision of the column
     * @param i the index of column (starting at 0)
     * @return the column precision
     */
    int getPrecision(int i);

    /**
     * Returns the scale of the column
     * @param i the index of column (starting at 0)
     * @return the column scale
     */
    int getScale(int i);
}

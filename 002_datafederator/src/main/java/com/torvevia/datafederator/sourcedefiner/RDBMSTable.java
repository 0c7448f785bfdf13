/*
 * Marks a Table as relational; it adds no members beyond Table.
 */
package com.torvevia.datafederator.sourcedefiner;

public interface RDBMSTable extends Table {
}

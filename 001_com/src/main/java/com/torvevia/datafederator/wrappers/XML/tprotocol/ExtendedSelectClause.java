/*
 * Adds lookup of a select column's position by its column name.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.SelectClause;

public interface ExtendedSelectClause extends SelectClause {
	int getColumnIndex(String columnName);
}

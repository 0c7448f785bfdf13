/*
 * Adds lookup of a FROM-clause table's 1-based position by name.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.FromClause;

public interface ExtendedFromClause extends FromClause {
	int getTableIndex(String name);
}

/*
 * Names the table metadata cursor type of the XML wrapper and adds no methods.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.TablesMetaData;

public interface XMLWrapperTables extends TablesMetaData{}

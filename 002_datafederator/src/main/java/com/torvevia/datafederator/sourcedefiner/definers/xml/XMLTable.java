package com.torvevia.datafederator.sourcedefiner.definers.xml;

import com.torvevia.datafederator.sourcedefiner.Table;

/**
 * An interface to access the vertex name of a XML table
 * 
 */
public interface XMLTable extends Table {

    /**
     * Returns the vertex name of the table.
     * 
     * @see com.torvevia.datafederator.sourcedefiner.definers.xml.impl.XMLTableImpl
     * @return the vertex name of the table
     */
    String getVertexName();
}

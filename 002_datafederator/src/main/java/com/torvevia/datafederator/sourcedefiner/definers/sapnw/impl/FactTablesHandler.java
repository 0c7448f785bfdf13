/*
 * Collects fact tables from SAP XML during a SAX parse. startElement builds a FactTable from the
 * name, description and subType attributes of each Table element. endElement then appends that
 * table to the list, which callers read through getFactTables once parsing ends.
 * Attributes.getValue returns null for a missing attribute, so FactTable may receive nulls.
 */
package com.torvevia.datafederator.sourcedefiner.definers.sapnw.impl;

import com.torvevia.datafederator.sourcedefiner.definers.sapnw.FactTable;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 *          SAX parser used to parse SAP data
 * 
 */
class FactTablesHandler extends DefaultHandler {

    /** FactTable element name */
    private static final String ELT_FACT_TABLE = "Table";

    /** FactTable elements attributes names */
    private static final String ATT_NAME = "name";

    private static final String ATT_DESCRIPTION = "description";

    private static final String ATT_SUB_TYPE = "subType";

    private List<FactTable> factTables = new ArrayList<FactTable>();

    private FactTable currentTable = null;

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        // The match is on the qualified name, so a namespace-prefixed Table tag such as ns:Table
        // is neither created nor added.
        if (ELT_FACT_TABLE.equals(name)) {
            factTables.add(currentTable);
        }
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        if (ELT_FACT_TABLE.equals(name)) {
            String tname = attributes.getValue(ATT_NAME);
            String tdescription = attributes.getValue(ATT_DESCRIPTION);
            String type = attributes.getValue(ATT_SUB_TYPE);
            currentTable = new FactTable(tname, tdescription, type);
        }
    }

    /**
     * Handler callbacks may only throw SAXException, so any other exception is wrapped in one to
     * pass out of the parse.
     */
    protected SAXException createEncapsulatedException(Exception e) {
        return new SAXException(e);

    }

    /**
     * @return the factTables
     */
    List<FactTable> getFactTables() {
        // Returns the list object itself, not a copy.
        return factTables;
    }

    /**
     * @param factTables the factTables to set
     */
    void setFactTables(List<FactTable> factTables) {
        this.factTables = factTables;
    }

}

/*
 * Builds a map from each network layer name to the list of database names listed under it. A
 * NetworkLayer start records the name, a Databases start begins a new list, each Database adds its
 * name, and the NetworkLayer end stores the pair. For example, layer A with databases X and Y
 * gives {A=[X, Y]}.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler to build connectivity list from the XML result of getConnectorInfo
 * 
 */
public class ConnectorInfoHandler extends DefaultHandler {

    private static final String ELT_NETWORK_LAYER = "NetworkLayer"; //$NON-NLS-1$

    private static final String ELT_DATABASES = "Databases"; //$NON-NLS-1$

    private static final String ELT_DATABASE = "Database"; //$NON-NLS-1$

    private static final String ATT_NAME = "name"; //$NON-NLS-1$

    private Map<String, List<String>> connectivities = new HashMap<String, List<String>>();

    private String networkLayer = null;
    
    private List<String> databases = null;

    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        // Elements are matched by qualified name. With the factory's default non-namespace-aware
        // setting, this is the tag exactly as written.
        if (ELT_NETWORK_LAYER.equals(name)) {
            this.networkLayer = attributes.getValue(ATT_NAME);
        } else if (ELT_DATABASES.equals(name)) {
            this.databases = new ArrayList<String>();    
        } else if (ELT_DATABASE.equals(name)) {
            this.databases.add(attributes.getValue(ATT_NAME));
        }
    }

    public void endElement(String uri, String localName, String name)
            throws SAXException {
       if (ELT_NETWORK_LAYER.equals(name)) {
           // A repeated network layer name replaces the earlier entry in the map.
           this.connectivities.put(this.networkLayer, this.databases);
       }
    }

    public Map<String, List<String>> getConnectivities() {
        return connectivities;
    }

}

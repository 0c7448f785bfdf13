package com.torvevia.datafederator.spi.wrapper;

/**
* Defines a node in an XML tree.
* An InfoNode has the following properties:
*   1) The name of the XML element (getName)
*   2) The attributes of the XML element as attribute / value pairs (getAttributes / getAttributeValue)
*   3) The sub-elements of the XML element as InfoNodes (getElements)
*/
public interface InfoNode
{
    public String getName();
    public StringEnumeration getAttributes();
    public String getAttributeValue(String attributeName);
    public void setAttributeValue(String attributeName, String value);
    public InfoNodeEnumeration getElements();
    /**
     * Returns only the child elements with this name, whereas the no-argument form returns all
     * children.
     */
    public InfoNodeEnumeration getElements(String elementName);
    public String toString();
}

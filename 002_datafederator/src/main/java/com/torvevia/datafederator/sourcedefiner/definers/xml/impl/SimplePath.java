package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

/**
 * Represents path to a leaf or an attribute from root within the XML file.
 * 
 * 
 * /broadcasting/program/@title getName() -> broadcasting
 * getChild().getName() -> program
 */
interface SimplePath {

    /**
     * The name of the component of the path. (attribute name if
     * {@link #isAttribute()} == <code>true</code> ).
     * 
     * @return the name of the element, or attribute if
     * {@link #isAttribute()} == <code>true</code>.
     */
    public String getName();

    /**
     * Is the component of the path an attribute (<code>@</code>)?
     * 
     * @return whether the component is a normal element or an attribute.
     */
    public boolean isAttribute();

    /**
     * Returns the next component of the path.
     * 
     * @return the next component of the path. If the path contains no more
     * components, <code>null</code> should be returned.
     */
    public SimplePath getChild();

    /**
     * Returns the path in String form without any '@'
     * 
     * @return the path in String form without any '@'
     */
    public String getPathWithoutAttribute();

    /**
     * Returns the last component of a path. In general it is an attribute name
     * for which <code>isAttribute==true</code>.
     * 
     * @return the last element of the path or an attribute.
     */
    public String getFinalChild();

}

package com.torvevia.datafederator.designer.old.xml;

/**
 * An Information Node in the Resulted XML.
 * 
 */
public interface InfoNode {

	/**
	 * The name of the current InfoNode
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * The attributes of the current InfoNode
	 * 
	 * @return A StringEnumeration
	 */
	public StringEnumeration getAttributes();

	/**
	 * Value for the attribute "name" as string
	 * 
	 * @param name
	 * @return
	 */
	public String getAttributeValue(String name);

	/**
	 * Value for the attribute "name" as boolean
	 * 
	 * @param name
	 * @return
	 */
	public boolean getAttributeValueAsBoolean(String name);

	/**
	 * Value for the attribute "name" as long
	 * 
	 * @param name
	 * @return
	 */
	public long getAttributeValueAsLong(String name);

	/**
	 * Update the value for the attribute
	 * 
	 * @param name
	 * @param value
	 */
	public void setAttributeValue(String name, String value);

	/**
	 * The sub-elements of the current InfoNode
	 * 
	 * @return A InfoNodeEnumeration
	 */
	public InfoNodeEnumeration getElements();

	/**
	 * The sub-elements with given name
	 * 
	 * @param name
	 * @return A InfoNodeEnumeration
	 */
	public InfoNodeEnumeration getElements(String name);

	/**
	 * A String representation of the InfoNode
	 */
	public String toString();
}

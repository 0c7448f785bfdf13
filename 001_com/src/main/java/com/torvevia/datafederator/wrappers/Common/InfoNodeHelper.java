package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.spi.wrapper.InfoNode;

/**
 * Properties wrapper around an InfoNode.
 * <p>
 * This class implements the abstract methods of PropertyHelper, delegating to an
 * actual InfoNode for the property values.
 * 
 * @see PropertiesHelper
 * @see InfoNode
 */
public class InfoNodeHelper extends PropertiesHelper {
	
	private InfoNode infoNode;
	
	/**
	 * Every property read goes straight to this node; no value is cached.
	 */
	public InfoNodeHelper(InfoNode infoNode) {
		this.infoNode = infoNode;
	}
	
	public String getAttributeValue(String key) {
		return infoNode.getAttributeValue(key);
	}

}

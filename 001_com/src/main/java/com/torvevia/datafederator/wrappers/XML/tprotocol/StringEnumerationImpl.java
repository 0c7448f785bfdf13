/*
 * Enumerates a string array in order, with i holding the index of the next element to hand out.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.StringEnumeration;

public class StringEnumerationImpl implements StringEnumeration{
	private String[] strings;
	private int i;
	
	public StringEnumerationImpl(String[] strings){
		this.strings = strings;
		i=0;
	}

	public boolean hasMoreElements() {
		return i<strings.length;
	}

	public String nextElement() {
		return strings[i++];
	}
	
}

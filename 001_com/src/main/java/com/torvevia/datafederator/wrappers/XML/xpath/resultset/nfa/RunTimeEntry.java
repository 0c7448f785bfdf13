/*
 * Holds one element on the runtime element stack: its QName, its id (-1 until set), its active NFA
 * states and its attributes.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

class RunTimeEntry {
	
	QName name; 
	
	int id = -1;
	
    List activeStates;
    
    Map attributes;

	RunTimeEntry() {
		activeStates = new LinkedList();
		attributes = new HashMap();		
	}

}

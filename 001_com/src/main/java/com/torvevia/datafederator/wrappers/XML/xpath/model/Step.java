/*
 * Describes one path step as a qualified name plus an axis, either child or descendant-or-child. A
 * wildcard factory builds a step whose name is "*". toString prints the name with its prefix, if
 * any, and marks the descendant axis with one extra slash.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.model;

import javax.xml.namespace.QName;

public class Step {    
    public QName qname;
    public int axis;
    
    public static final int CHILD_AXIS = 0;
    public static final int DESCENDENT_OR_CHILD_AXIS = 1;
    public static final String WILDCARD = "*";
    
    public Step(QName qname, int axis) {
        this.qname = qname;
        this.axis = axis;
    }
        
    public static Step wildcard(int axis) {
        return new Step(new QName(WILDCARD), axis);
    }
        
    private String toString(QName qname) {
        String prefix = qname.getPrefix();
        return (prefix==null || prefix.length() == 0)? qname.getLocalPart(): prefix + ":" + qname.getLocalPart();
    }
    
    public String toString() {
        StringBuffer buff = new StringBuffer();
        // Inside LocationPath's slash-joined output this extra slash yields "//", so child a
        // followed by descendant b prints "/a//b".
        if(axis == DESCENDENT_OR_CHILD_AXIS)
            buff.append('/');
        buff.append(toString(qname));
        
        return buff.toString();
    }
    
}

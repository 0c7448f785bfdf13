package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNode;

import java.util.List;
import java.util.Vector;

/**
 * Implementation of a basic node for a XSD tree.
 * Used to manage the tree of choices only
 *
 */
public class XMLNodeImpl implements XMLNode {

	/**
	 * Keeps any namespace prefix, e.g. "ns:doc1"; name below holds the part after the last colon.
	 */
	private String qualifiedName;
	private String name;
	private String path;  
	private List<String> desc;
	private boolean isNullable;
	private boolean isPrimaryKey = false;
	private boolean isForeignKey = false;
	private boolean isTextNode = false;
	private int parameterID = -1;
	private boolean isAttribute = false;
	/**
	 * -2 marks "not set"; isComplex compares minOccurs > 1, so an unset value never makes the node
	 * complex.
	 */
	private int minOccurs = -2 ;
	private boolean hasPCDATA;
	/**
	 * Also starts at -2 for "not set"; nothing in this class reads maxOccurs.
	 */
	private int maxOccurs = -2;
	
	/**
	 * qualifiedName must not be null, since the name is cut from it here.
	 */
	XMLNodeImpl(String qualifiedName) {
		super();
		this.qualifiedName = qualifiedName;
		this.desc = new Vector<String>(); //allow to keep the same order
		// With no colon, lastIndexOf gives -1 and the whole string is kept; "ns:doc1" gives
		// "doc1", and "a:b:c" gives "c".
		this.name = qualifiedName.substring(qualifiedName.lastIndexOf(":") + 1);
		this.isNullable = false;
		this.hasPCDATA = false;
	}	

	/**
     * Add a child XMLNode to this node
     * @param desc description of a child node
     */	
	public void addDesc(String desc) {
		// Duplicates are ignored, so desc keeps each child once, in first-added order.
		if (this.desc.contains(desc)) {
			return;
		}
		this.desc.add(desc);
	}
	
	/**
     * Get the qualifiedName of the node
     * @return name of node
     * Ex: ns:doc1 -> ns:doc1 is the qualified name of the node
     */		
	public String getQualifiedName() {
		return qualifiedName;
	}
	
	/**
	 * Set the node as an attribute
	 */		
	public void setAttribute() {
		isAttribute = true;
	}
	
	/**
	 * Print the node in the console
	 */		
	public void print() {
		System.out.println("XMLNode:");
		System.out.println("        QualifiedName:"+qualifiedName);
		System.out.println("        IsComplex:"+isComplex());
		System.out.println("        IsNullable:"+isNullable);
		System.out.println("        IsAttribute:"+isAttribute);
		System.out.println("        HASPCDATA:"+hasPCDATA);
		if (desc.size() > 0) {
			System.out.println("                  Desc:");
			for(int i = 0;i<desc.size();i++) {
				System.out.println("                           : " + desc.get(i));
			}
		}
		
	}

	/**
	 * Convert the node as a String
	 */		
	public String serialize() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nXMLNode:");
		buffer.append("\n        QualifiedName:"+getQualifiedName());
		buffer.append("\n        Name:"+getName());
		buffer.append("\n        IsComplex:"+isComplex());
		buffer.append("\n        IsNullable:"+isNullable);
		buffer.append("\n        IsAttribute:"+isAttribute);
		buffer.append("\n        HASPCDATA:"+hasPCDATA);
		if (desc.size() > 0) {
			buffer.append("\n                  Desc:");
			for(int i = 0;i<desc.size();i++) {
				buffer.append("\n                           : " + desc.get(i));
			}
		}
		return buffer.toString();
		
	}
	
	/**
	 * returns if the node is complex, that is if the node has at least one child
	 * or a minOccurs greater than 1
	 * @return true if the node is complex
	 */	
	public boolean isComplex() {
		// The null check cannot fail here, because the constructor always sets desc.
		if (desc != null && desc.size() > 0) {
			return true;
		}
		// A node with no children still counts as complex when minOccurs is 2 or more; the default
		// -2 and values 0 or 1 do not.
		if (this.minOccurs > 1) {
			return true;
		}
		return false;
	}

	/**
	 * gets the name of the node. ie. the name without any namespace prefix
	 * ex: soapenv:server has the 'server' name
	 * @return name of the node
	 */		
	public String getName() {
		return name;
	}

	/**
	 * Indicates if the node is nullable
	 * @return true if the node is nullable
	 */		
	public boolean isNullable() {
		return isNullable;
	}
	
	/**
	 * Get the desc of the node. ie. the list of child nodes
	 * @return the desc
	 */	
	public List<String> getDesc() {
		// Returns the live list, so a caller's changes alter this node and its isComplex result.
		return desc;
	}

	/**
	 * Set the node as an XML ID
	 */		
	public void setID() {
		this.isPrimaryKey = true;
	}
	/**
	 * Only ever sets the flag; no method clears it. setID, setText, setAttribute, setNullable and
	 * setPCDATA behave the same way.
	 */
	public void setForeignID() {
		this.isForeignKey = true;
	}
	
	/**
	 * Indicates if the node is an XML ID
	 * @return true if the node is an XML ID
	 */		
	public boolean isID() {
		return isPrimaryKey;
	}
	public boolean isForeignID() {
		return isForeignKey;
	}
	
	public boolean isText() {
		return this.isTextNode;
	}
	
	public void setText() {
		this.isTextNode = true;
	}
	/**
	 * Indicates if the node will be a parameter of the resulting DFX definer.
	 * @param pid indicate the position of the parameter in the resulting XMLDEFINER descriptor
	 */		
	public void setParameterID(int pid) {
		// -1 is the default, meaning no parameter position has been given.
		this.parameterID = pid;
	}
	public int getParameterID() {
		return parameterID;
	}
	
	public void setPath(String path) {
		this.path = path;
	}


	public String getPath() {
		return path;
	}

	/**
	 * Indicates if the node is an attribute.
	 * @return true if the node is an attribute
	 */		
	public boolean isAttribute() {
		return isAttribute;
	}

	/**
	 * Set the node as nullable
	 */			
	public void setNullable() {
		this.isNullable = true;
	}

	/**
	 * Set the minOccurs of this node
	 */	
	public void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}
	public void setMaxOccurs(int maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	/**
	 * Indicates if the node has PCDATA (simple content as PCDATA in the XSD representation)
	 * @return true if the node has PCDATA
	 */		
	public boolean hasPCDATA() {
		return this.hasPCDATA;
	}

	/**
	 * Set the node as having PCDATA
	 */		
	public void setPCDATA() {
		this.hasPCDATA = true;
	}
	
}

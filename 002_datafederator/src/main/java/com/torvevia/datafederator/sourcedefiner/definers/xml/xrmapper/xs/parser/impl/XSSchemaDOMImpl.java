/*
 * Adapts a DOM Document to the XSSchema interface, keeping the document passed to the constructor.
 * Every lookup here answers null or false, and every void method has an empty body, so code in
 * this package that uses it sees an empty schema.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl.XSMultiSchemaManager;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttributeGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.Map;

import org.w3c.dom.Document;

public class XSSchemaDOMImpl implements XSSchema{

	private Document schemaDoc;

	public XSSchemaDOMImpl(Document pSchemaDoc){
		this.schemaDoc = pSchemaDoc; 
	}
	
	@Override
	public XSAttributeGroup getAttributeGroup(XSQName qname) {
		return null;
	}

	@Override
	public XSAttributeGroup[] getAttributeGroups() {
		return null;
	}

	@Override
	public XSAttribute[] getAttributes() {
		return null;
	}

	/**
	 * With no builtin types, XSRestrictionImpl.getRestrictedType builds a fresh XSTypeImpl for
	 * every base it resolves against this schema.
	 */
	@Override
	public XSType getBuiltinType(String typeName) {
		return null;
	}

	@Override
	public Map getBuiltinTypeMapByName() {
		return null;
	}

	@Override
	public XSType[] getBuiltinTypes() {
		return null;
	}

	@Override
	public XSElement getElement(String elementName) {
		return null;
	}

	@Override
	public Map getElementMapByName() {
		return null;
	}

	/**
	 * Callers get null here, not an empty array, so they must check hasElements or test for null
	 * before iterating.
	 */
	@Override
	public XSElement[] getElements() {
		return null;
	}

	@Override
	public XSGroup getGroup(XSQName qname) {
		return null;
	}

	@Override
	public XSGroup[] getGroups() {
		return null;
	}

	@Override
	public String getTargetNamespace() {
		return null;
	}

	@Override
	public boolean hasBuiltinTypes() {
		return false;
	}

	@Override
	public boolean hasElements() {
		return false;
	}

	/**
	 * init and the other void methods have empty bodies, so the order in which they are called
	 * makes no difference.
	 */
	@Override
	public void init() {
	}

	@Override
	public void addChild(XSObject obj) {
	}

	@Override
	public String getComponentName() {
		return null;
	}

	@Override
	public XSObject getParent() {
		return null;
	}

	@Override
	public void print() {
	}

	@Override
	public void serialize(StringBuffer buff) {
	}

	@Override
	public void setText(String s) {
	}

	/**
	 * A null answer for every prefix makes XSRestrictionImpl.getBase keep a prefixed base such as
	 * xs:string whole as its local name, with no namespace.
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		return null;
	}

	@Override
	public void setMultiSchemaManager(XSMultiSchemaManager xmm) {
	}

	@Override
	public XSType getLocalBuiltinType(String typeName) {
		return null;
	}

	@Override
	public boolean areElementsDefaultQualified() {
		return false;
	}

	@Override
	public boolean areAttributesDefaultQualified() {
		return false;
	}
}

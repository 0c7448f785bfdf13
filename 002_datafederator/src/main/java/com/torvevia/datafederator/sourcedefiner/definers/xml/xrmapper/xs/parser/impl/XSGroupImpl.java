/*
 * Models a model group definition or a reference to one. A group with a ref attribute resolves it
 * lazily through the schema and then forwards the all, choice and sequence queries to the
 * referenced group. Any other group answers from its own child nodes. Resolution happens only
 * inside the has* methods, so the get* methods forward only after a has* call has found the
 * target; before that they read this node's own children.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.Map;

public class XSGroupImpl extends AbstractXSObject implements XSGroup {

	/**
	 * Set in the constructor from whether a ref attribute is present.
	 */
	private boolean isRef = false;
	/**
	 * Referenced group, filled by getRefDefinition; it stays null while unresolved.
	 */
	private XSGroup ref;


	XSGroupImpl(String typeName, XSObject current, Map<String, String> atts, XSSchema schema) {
		super(typeName, current, atts, schema);		
		if (this.atts.containsKey(XSElementAttributes.ref)) {
			isRef = true;
			ref = null;
		}
	}

	public XSQName getName() {		
		if (this.atts.containsKey(XSElementAttributes.name)) {
			return new XSQName(this.atts.get(XSElementAttributes.name));
		}
		
		return null;
	}
	

	private void getRefDefinition() {
		// Parses the ref and looks it up again on every call until a lookup succeeds.
		if (ref == null && this.atts.containsKey(XSElementAttributes.ref)) {
			// decode ref
			XSQName gname = new XSQName(this.atts.get(XSElementAttributes.ref));
			ref = this.schema.getGroup(gname);
		}
	}

	public boolean hasAll() {
		if (this.isRef) {
			// A reference that cannot be resolved reports false instead of failing.
			if (this.ref == null) {
				this.getRefDefinition();
			}
			if (this.ref != null) {
				return this.ref.hasAll();
			} else {
				return false;
			}
		} else {
			return this.childNodes.containsKey("all");
		}
	}
	

	 public XSAllImpl getAll() {
		 if (this.isRef && ref != null) {
			 return ref.getAll();
		 } else {
			 if (this.childNodes.containsKey("all")) {
				 return (XSAllImpl) this.childNodes.get("all").get(0);
			 } else {
				 return null;
			 }
		 }
	 }

	public boolean hasChoice() {
		if (this.isRef) {
			if (this.ref == null) {
				this.getRefDefinition();
			}
			if (this.ref != null) {
				return this.ref.hasChoice();
			} else {
				return false;
			}
		} else {
			return this.childNodes.containsKey("choice");
		}
	}
	
	
	 public XSChoiceImpl getChoice() {
		 if (this.isRef && ref != null) {
			 return ref.getChoice();
		 } else {
			 if (this.childNodes.containsKey("choice")) {
				 return (XSChoiceImpl) this.childNodes.get("choice").get(0);
			 } else {
				 return null;
			 }
		 }
	 }


	public boolean hasSequence() {
		if (this.isRef) {
			if (this.ref == null) {
				this.getRefDefinition();
			}
			if (this.ref != null) {
				return this.ref.hasSequence();
			} else {
				return false;
			}
		} else {
			return this.childNodes.containsKey("sequence");
		}
	}
	
	
	 public XSSequenceImpl getSequence() {
		 if (this.isRef && ref != null) {
			 return ref.getSequence();
		 } else {
			 if (this.childNodes.containsKey("sequence")) {
				 return (XSSequenceImpl) this.childNodes.get("sequence").get(0);
			 } else {
				 return null;
			 }
		 }
	 }

	 public int getMinOccurs() {
			if (atts.containsKey(XSElementAttributes.minOccurs)) {
				return Integer.parseInt(atts.get(XSElementAttributes.minOccurs));
			}
			// Same conventions as the element bounds: -2 when the attribute is absent, -1 for an
			// unbounded maximum, and NumberFormatException for other non-numeric text.
			return -2;
		}
		
		
		public int getMaxOccurs() {
			if (atts.containsKey(XSElementAttributes.maxOccurs)) {
				String maxOccurs = atts.get(XSElementAttributes.maxOccurs);
				if (maxOccurs.equalsIgnoreCase("unbounded")) {
					return -1;
				}
				return Integer.parseInt(atts.get(XSElementAttributes.maxOccurs));
			}
			return -2;
		}

}

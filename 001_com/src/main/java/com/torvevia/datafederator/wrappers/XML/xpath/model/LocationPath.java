/*
 * Models a parsed path as an ordered list of Step objects plus one EvalPart that says what to
 * extract at the final node. That part is text, id or ref, an attribute, a parent or ancestor
 * identifier, or an element under an ancestor. The part defaults to text and can be replaced with
 * setEvalPart. toString joins the steps with slashes after a leading slash and then appends the
 * part's own rendering.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.model;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

public class LocationPath
{
	public static class EvalPart {
		public QName name;
		public QName elementName;
		/**
		 * The type stays -1 for the shared id, ref and text instances; each factory method sets
		 * one of the four constants below in an instance initializer.
		 */
		public int type = -1;

		private EvalPart() {};
		private EvalPart(QName name) {
		    this.name = name;
		}
		private EvalPart(QName name,QName element) {
		    this.name = name;
		    this.elementName = element;
		}
		
		/**
		 * This is one shared instance, so a part can be tested against it with ==.
		 */
		public static EvalPart id = new EvalPart() {
	        public String toString() {
	            return "/id()";
	        }			    
		};
		public static EvalPart ref = new EvalPart() {
	        public String toString() {
	            return "/ref()";
	        }		    
		};
		public static EvalPart text = new EvalPart() {
	        public String toString() {
	            return "/text()";
	        }		    
		};
		
		public static EvalPart fromAttribute(QName name) {
		    return new EvalPart(name) {
		    	{ type = ATTR_TYPE; }
		        public String toString() {
		            return "/@"+name;
		        }		    
			};
		}

		public static EvalPart parentID(QName qname) {
		    return new EvalPart(qname) {
		    	{ type = PARENT_TYPE; }
		        public String toString() {
		            return "/parent_id("+name+")";
		        }		    
			};
		}
		public static EvalPart ancestorID(QName qname) {
		    return new EvalPart(qname) {
		    	{ type = ANCESTOR_TYPE; }
		        public String toString() {
		            return "/ancestor_id("+name+")";
		        }		    
			};
		}
		/**
		 * name holds the ancestor QName and elementName the second QName, and toString prints
		 * both.
		 */
		public static EvalPart ancestorSimpleElement(QName ancestorName,QName elementName) {
		    return new EvalPart(ancestorName, elementName) {
		    	{ type = ANCESTOR_SIMPLE_ELEMENT_TYPE; }
		        public String toString() {
		            return "/ancestor_simple_element("+name+","+elementName+")";
		        }		    
			};
		}
		public static final int ATTR_TYPE = 0;
		public static final int PARENT_TYPE = 1;
		public static final int ANCESTOR_TYPE = 2;
		public static final int ANCESTOR_SIMPLE_ELEMENT_TYPE = 3;
	}
    public Vector steps = new Vector();
    
    public void addStep(Step step) {
        steps.add(step);
    }
    
    EvalPart part = EvalPart.text;

    public void setEvalPart(EvalPart part) {
        this.part = part;
    }
    
    public EvalPart getEvalPart() {
        return part;
    }
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append('/');
        Iterator iter = steps.iterator();
        while(iter.hasNext()) {
            buff.append(iter.next());
            if(iter.hasNext())
                buff.append('/');
        }
        // For example, steps a and b with the default part give "/a/b/text()"; a null part appends
        // nothing.
        return buff.toString() + (part == null ? "" : part.toString());
    }
}

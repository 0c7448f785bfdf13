/*
 * Holds one node of a schema component tree: its component type name, its parent link, an
 * attribute map and its children bucketed by component name. addChild fills the buckets and
 * hasChild searches one bucket by name. print and serialize walk the buckets recursively to dump
 * the tree or rebuild XML text. setNamePrefix rewrites the name attribute in place, and the
 * remaining XSObject methods here return null or false or do nothing.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AbstractXSObject implements XSObject
{
	//name attribute key, used by setNamePrefix
	private final String attNAME = "name";
	
	private XSObject parent;
	private String typeName;

	public XSObject schema;

	//children grouped by component name
	public Map childNodes;
	public Map atts;

	public AbstractXSObject(String typeName, XSObject parent, Map atts, XSObject schema)
	{
		this.parent = parent;
		this.atts = atts;
		this.typeName = typeName;
		this.childNodes = new Hashtable();
		this.schema = schema;
	}

	public AbstractXSObject(String typeName, XSObject parent)
	{
		this.parent = parent;
		this.typeName = typeName;
		this.childNodes = new Hashtable();
	}

	public void addChild(XSObject child)
	{
		List l;
		// Hashtable rejects null keys, so a child whose getComponentName returns null throws
		// NullPointerException here.
		if (this.childNodes.containsKey(child.getComponentName()))
		{
			l = (List)this.childNodes.get(child.getComponentName());
			l.add(child);
		}
		else
		{
			l = new Vector();
			l.add(child);
		}

		// For an existing bucket the list was already changed in place and this put stores it
		// again; for a new bucket it registers the fresh Vector, so no key ever maps to an empty
		// list.
		this.childNodes.put(child.getComponentName(), l);
	}

	public boolean hasChild(XSObject child)
	{
		// Matching happens only inside the bucket for the same component name and ignores case, so
		// an existing "Order" matches a child named "order"; entries with null names are skipped.
		if (this.childNodes.containsKey(child.getComponentName()))
		{
			List l = (List)this.childNodes.get(child.getComponentName());
			for (int i = 0; i< l.size(); i++)
			{
				XSObject el = (XSObject)l.get(i);
				if (el.getName()!=null)
				{
					if (el.getName().equalsIgnoreCase(child.getName()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public Map getChildren()
	{
		return this.childNodes;
	}

	public XSObject getParent()
	{
		return this.parent;
	}

	public void print()
	{
		System.out.println("[node]=" + typeName);
		System.out.println("----(children start)-----");
		Iterator it = this.childNodes.keySet().iterator();
		while (it.hasNext())
		{
			List l = (List)this.childNodes.get(it.next());
			for (int i=0; i<l.size(); i++)
				((XSObject)l.get(i)).print();
		}
		System.out.println("----(children end)-----");
	}
	public String getComponentName()
	{
		return this.typeName;
	}

	public void serialize(StringBuffer buffer)
	{
		boolean closed = false;
		buffer.append("<" + this.typeName);
		Iterator it = this.atts.keySet().iterator();
		while (it.hasNext())
		{
			String attName = (String)it.next();
			String attValue = (String)this.atts.get(attName);				
			buffer.append(" " + attName + "=\"" + attValue + "\"");
		}

		// Buckets are never empty, so any value means at least one child and the tag stays open;
		// otherwise it is self-closed and closed stops an end tag from being written.
		it = this.childNodes.values().iterator();
		if (it.hasNext())
		{
			buffer.append(">\n");
		}
		else
		{
			closed = true;
			buffer.append(" />\n");
		}

		
		// Children come out bucket by bucket in Hashtable order, and in insertion order within a
		// bucket.
		while(it.hasNext())
		{
			List l = (List)it.next();
			for (int i=0; i< l.size(); i++)
			 ((XSObject)l.get(i)).serialize(buffer);
		}
		
		if (!closed) buffer.append("</" + this.typeName + ">");
	}
	public Map getAttributes()
	{
		return this.atts;
	}
	
	public void setNamePrefix(String prefix)
	{
	 // Only an existing name attribute changes: prefix ns and name Order give ns:Order, and a
	 // second call gives ns:ns:Order.
	 if (this.atts.containsKey(this.attNAME))
	  this.atts.put(this.attNAME, prefix + ":" + (String)this.atts.get(this.attNAME));
	}
	
	public String getName()
	{
		return null;
	}
	
	public boolean hasChild(String reference)
	{
		return false;
	}
	
	public void getLocalRefs(List refs)
	{
		
	}
	
	public void getRecLocalRefs(List refs)
	{
		
	}
	public void getExternalRefs(List refs)
	{
		
	}
	
	public void getExternalRefs(List namespacerefs, List nonamespacerefs)
	{
		
	}
	
	public String getNamespacePrefix()
	{
		return null;
	}
	
	

	public void addAttribute(String attName, String attValue)
	{
		
	}
	
	public XSObject getChild(String reference)
	{
		return null;
	}
	
	public String getNamespaceForPrefix(String prefix)
	{
		return null;
	}
	
	public void setType(String type)
	{
		
	}
	
	public String getType()
	{
		return null;
	}
	
	public boolean hasChildComponent(String reference)
	{
		return false;
	}
	
	public List getChildComponent(String reference)
	{
		return null;
	}

	public void setNewReferencesPrefix(String oldPrefix, String newPrefix)
	{
		
	}

	public void changePrefixForExternalRefs(String prefix)
	{
		
	}

	public void changeRecPrefixForExternalRefs(String prefix)
	{
		
	}
	
}

/*
 * Describes a join link between two SAP BW tables. Each side is a SapNWBIWrapperTableLinkProperty
 * giving a table name and an alias. Two flags record whether the link itself is time-dependent and
 * whether the target table is. The link can be written out as an XML fragment, and that fragment
 * includes the nested SapNWBITableLink's own serialization.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITableLink;

public class SapNWBIWrapperTableLink {

	private SapNWBIWrapperTableLinkProperty from;
	private SapNWBIWrapperTableLinkProperty to;

	private boolean isTimeDependentLink;
	private boolean isTimeDependentToTable;

	/**
	 * This is the underlying link. It is public and mutable, and serializeToXML reads it, so it
	 * must be non-null before serializing.
	 */
	public SapNWBITableLink link;
	
	public SapNWBIWrapperTableLink(SapNWBIWrapperTableLinkProperty from,
								   SapNWBIWrapperTableLinkProperty to,
								   boolean isTimeDependentLink,
								   boolean isTimeDependentToTable,
								   SapNWBITableLink link) {
		this.from = from;
		this.to = to;
		this.link = link;
		this.isTimeDependentLink = isTimeDependentLink;
		this.isTimeDependentToTable = isTimeDependentToTable;
	}

	// getters
	public String getFromTableName() {
		return from.getName();
	}
	public String getFromTableAlias() {
		return from.getAlias();
	}
	public String getToTableName() {
		return to.getName();
	}
	public String getToTableAlias() {
		return to.getAlias();
	}
	public boolean isTimeDependentLink() {
		return isTimeDependentLink;
	}
	public boolean isTimeDependentToTable() {
		return isTimeDependentToTable;
	}
	
	/**
	 * For example, a from side named A with alias a gives <FROM NWBIname ="A" alias = "a" />.
	 * Names and aliases are inserted as they are, and a null alias appears as the text null.
	 */
	String serializeToXML() {
		StringBuffer serialization = new StringBuffer();
		serialization.append("<LINK isTimeDependentLink=\"" + isTimeDependentLink + "\">");
		serialization.append("<FROM NWBIname =\"" + from.getName() + "\" "  + 
								"alias = \"" + from.getAlias() + "\" />");
		serialization.append("<TO NWBIname =\"" + to.getName() + "\" " + "alias = \"" + to.getAlias() + "\" " +
								"isTimeDependent=\"" + isTimeDependentToTable +"\"/>");
		serialization.append(link.serializeToXML());
		serialization.append("</LINK>");
		return serialization.toString();
	}
}

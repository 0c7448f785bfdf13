/*
 * Describes one side of a table link: the referenced table's name and alias, the central table
 * column it hangs from, a path, and a list stored as ra. The lists are kept by reference, and the
 * getters return those same instances.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import java.util.List;

public class SapNWBIWrapperTableLinkProperty {

	private String name;
	private String alias = "";
	private List<String> ra;
	private List<String> path;
	private String centralTableColumnName;

	public SapNWBIWrapperTableLinkProperty(String centralTableColumnName, String refTableName, String alias, List<String> ra,
			List<String> path, List<SapNWBIWrapperTableLink> pathLinks) {
		this.name = refTableName;
		this.alias = alias;
		this.ra = ra;
		this.path = path;
		this.centralTableColumnName = centralTableColumnName;
	}
	public String getCentralTableColumnName() {
		return centralTableColumnName;
	}
	public String getName() {
		return this.name;
	}
	public String getAlias() {
		return alias;
	}
	public List<String> getPath() {
		return path;
	}
	public List<String> getRAttributes() {
		return ra;
	}
}

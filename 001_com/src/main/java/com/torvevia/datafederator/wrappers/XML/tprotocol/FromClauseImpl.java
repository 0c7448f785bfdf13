/*
 * Holds the FROM-clause entries exactly as split from the query text and finds them by 1-based
 * position or by table name or alias.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

public class FromClauseImpl implements ExtendedFromClause{
	private String[] tables;
	
	public FromClauseImpl(String[] tableNames){
		tables = tableNames;
	}

	
	public int getTableCount() {
		return tables.length;
	}
	/**
	 * The index is 1-based, and any position outside 1 to the entry count gives null; the name
	 * comes back trimmed.
	 */
	public String getTableName(int index) {
		index--;
		if (index<tables.length && index>-1){
			tables[index].trim();
			return tables[index].trim();
		}
		return null;
	}

	/**
	 * Each entry is split on whitespace, so "book" matches only book, while "book b" matches b or
	 * book. The result is the 1-based position, or 0 if nothing matches, and entries that split
	 * into more than two parts never match.
	 */
	public int getTableIndex(String name) {
		for (int i = 0;i<tables.length;i++){
			String [] cs = tables[i].split("\\s");
			if (cs.length==1) {
				String tableName = cs[0];
				if (tableName.equals(name)){
					return i+1;
				}
			}
			else if (cs.length==2) {
				String tableName = cs[0];
				String varName = cs[1];
				if (varName.equals(name)){
					return i+1;
				}
				if (tableName.equals(name)){
					return i+1;
				}
				
			}
		}
		return 0;
	}
	
}

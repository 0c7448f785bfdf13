/*
 * Holds the trimmed column expressions of one SELECT list and answers questions about them by
 * 1-based position. It gives a quoted form of each expression, tells function calls apart from
 * plain columns, and finds positions by bare column name, ignoring any table qualifier.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;

import java.sql.SQLException;

public class SelectClauseImpl implements ExtendedSelectClause{
	private String[] columns;
	private WrapperMetaData metadatas;
	
	/**
	 * The trim writes into the caller's array, because columns refers to that same array.
	 */
	public SelectClauseImpl(String[] columnNames, ExtendedFromClause fromClause, WrapperMetaData metadatas){
		columns = columnNames;
		int i;
		for(i=0; i<columns.length;i++){
			columns[i]=columns[i].trim();
		}
		this.metadatas=metadatas;
	}
	
	public int getColumnCount() {
		return columns.length;
	}

	/**
	 * Quotes the column at a 1-based position: year gives "year" and b.year gives "b"."year". Text
	 * with no dot or a leading dot is quoted whole, and three or more dotted parts give null.
	 */
	public String getColumnExpression(int index) {
		index--;
		if (index<columns.length) {
			
			if (columns[index].indexOf('.')<=0) {
				return "\""+columns[index].trim()+"\"";
			}
			else {
				String[] cs = columns[index].split("\\.");
				for (int i = 0;i<cs.length;i++){}
				if (cs.length==1) {
					return "\""+cs[0]+"\"";
				}
				else if (cs.length==2) {					
					return new StringBuilder()
									.append("\"")
									.append(cs[0])
									.append("\"")
									.append(".")
									.append("\"")
									.append(cs[1])
									.append("\"")
									.toString();
				}
			}
		}
		return null;
	}
		
  
   /**
    * A column is not simple when it matches a call shape, a name followed by parentheses that hold
    * an optional qualified name, such as max(b.year) or count(); plain b.year is simple. The index
    * is 1-based.
    */
   public boolean isSimpleVariable(int index) {
	   String fRegex = "[\\s]*[a-zA-Z_]+[\\s]*(\\()[\\s]*([a-zA-Z_]*[\\.])?[a-zA-Z_]*[\\s]*(\\))[\\s]*";
	   if (columns[--index].matches(fRegex)) return false;
	   return true;
}
	/**
	 * No table position is derived; every column reports 0.
	 */
	public int getTable(int index) {
		return 0;
	}

	/**
	 * Compares the bare column name with the bare names of the select columns; returns
	 * 0 when nothing matches.
	 */
	public int getColumn(int index) throws SQLException {
		// An in-range column always finds at least itself, so the result is the first column whose
		// bare name is equal ignoring case: with columns a.x and b.X, getColumn(2) returns 1.
		index--;
		if (index<columns.length) {
			String[] cs = columns[index].split("\\.");
			String columnName;
			if (cs.length==2) {
				columnName = cs[1];
			}
			else {
				columnName = columns[index];
			}			
			for (int i = 0; i<columns.length;i++){
				String[] ci = columns[i].split("\\.");
				String otherName = ci.length==2 ? ci[1] : columns[i];
				if (columnName.equalsIgnoreCase(otherName)) { 
					return i+1;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Unlike getColumn, matching here is case-sensitive and a miss gives -1; with columns year and
	 * b.title, "title" gives 2.
	 */
	public int getColumnIndex(String columnName){
		for (int i = 0; i<columns.length;i++){
			String[] cs = columns[i].split("\\.");
			if (cs.length==2) {
				if (cs[1].equals(columnName)) return i+1;
			}
			else {
				if (columns[i].equals(columnName)) return i+1;
			}
		}
		return -1;
	}

}

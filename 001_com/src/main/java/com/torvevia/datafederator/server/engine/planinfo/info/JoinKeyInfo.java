/*
 * Stores a join key as a left and a right column name, each with its number of distinct values,
 * kept in two-slot arrays.
 */
package com.torvevia.datafederator.server.engine.planinfo.info;

public class JoinKeyInfo {
    /**
     * LEFT (0) and RIGHT (1) are used only as array indexes into columnList and
     * numberDistinctValues. Distinct counts read 0 until set.
     */
    static private final char LEFT = 0;
    
	static private final char RIGHT = 1;
	
	private String[] columnList = new String[2];
	
	private long[] numberDistinctValues = new long[2];
	
	public void setLeftColumn(String column) {
		columnList[LEFT] = column;
	}
	
	public void setLeftNumberDistinctValues(long nb) {
		numberDistinctValues[LEFT] = nb;
	}
	
	public String getLeftColumn() {
		 return columnList[LEFT];
	}
	
	public long getLeftNumberDistinctValues() {
		 return numberDistinctValues[LEFT];
	}
	
	public void setRightColumn(String column) {
		columnList[RIGHT] = column;
	}
	
	public void setRightNumberDistinctValues(long nb) {
		numberDistinctValues[RIGHT] = nb;
	}
	
	public String getRightColumn() {
		 return columnList[RIGHT];
	}
	
	public long getRightNumberDistinctValues() {
		 return numberDistinctValues[RIGHT];
	}
	

}

/*
 * Declares one compare overload per supported value type, each taking two operands and returning a
 * boolean whose meaning each implementation defines.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.util.collate.Collation;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Comparison methods for each possible data type
 */
public interface Comparer {
	
	public boolean compare (int x, int y);
	
	public boolean compare (double x, double y);
	
	public boolean compare (BigDecimal x, BigDecimal y);
	
	public boolean compare (boolean x, boolean y); 
	
	/**
	 * Strings are the only operands compared with a collation, passed in by the caller.
	 */
	public boolean compare (String x, String y, Collation compareCollation);
	
	public boolean compare (Timestamp x, Timestamp y);
	
	public boolean compare (Date x, Date y);
	
	public boolean compare (Time x, Time y);
}

/*
 * Parses one or more SQL statements into three parallel arrays of select, from and where clauses,
 * one slot per statement, and serves them by 1-based union position. The main method runs the
 * parser on a sample statement.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import com.torvevia.datafederator.spi.wrapper.FromClause;
import com.torvevia.datafederator.spi.wrapper.SelectClause;
import com.torvevia.datafederator.spi.wrapper.WhereClause;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;

public class WrapperUnionQueryImpl implements WrapperUnionQuery{
	private SelectClause[] scs;
	private WhereClause[] wcs;
	private FromClause[] fcs;
	private WrapperMetaData metadatas; 
	
	/*
	 * Splits each statement on its SELECT, FROM and WHERE keywords into
	 * select, from and where clauses.
	 */
	public WrapperUnionQueryImpl(String[] sql, WrapperMetaData metadatas){
		int i;
		scs = new SelectClause[sql.length];
		fcs = new FromClause[sql.length];
		wcs = new WhereClause[sql.length];
		this.metadatas = metadatas;
		// A statement without both SELECT and FROM is skipped, so its three slots stay null while
		// getUnionCount still counts it.
		for (i=0;i<sql.length;i++){
			String sqlStatement = sql[i];
			if ((sqlStatement.indexOf("SELECT")>-1) && (sqlStatement.indexOf("FROM")>-1)){
				ExtendedFromClause fc;
				ExtendedSelectClause sc;
				WhereClause wc = null;
				String whereStatement;
				// Keyword search is case-sensitive and uses the first occurrence. For "SELECT
				// year, b.title FROM book b WHERE x = 1" the select text is " year, b.title ", the
				// from text " book b " and the where text " x = 1", and the select and from texts
				// are then split on commas.
				String selectStatement = sqlStatement.substring(sqlStatement.indexOf("SELECT")+"SELECT".length(),sqlStatement.indexOf("FROM"));
				if (sqlStatement.indexOf("WHERE")<0){	
					String fromStatement = sqlStatement.substring(sqlStatement.indexOf("FROM")+"FROM".length());
					fc = new FromClauseImpl(fromStatement.split(","));
					whereStatement = null;
				}
				else {
					String fromStatement = sqlStatement.substring(sqlStatement.indexOf("FROM")+"FROM".length(),sqlStatement.indexOf("WHERE"));
					fc = new FromClauseImpl(fromStatement.split(","));
					whereStatement = sqlStatement.substring(sqlStatement.indexOf("WHERE")+"WHERE".length());
				} 
				// SelectClauseImpl trims each column, while from entries keep their surrounding
				// spaces.
				sc = new SelectClauseImpl(selectStatement.split(","),fc,metadatas);
				// Without WHERE the where slot stays null, so getWhereClause returns null for that
				// statement.
				if (whereStatement!=null){
					wc = new WhereClauseImpl(whereStatement);
				}				
				scs[i]= sc;
				fcs[i]= fc;
				wcs[i]=wc;
			}
		}
	}
	
	public String getQueryAsSQL() {
		return null;
	}

	/**
	 * Counts every input statement, whether or not it was parsed.
	 */
	public int getUnionCount() {
		return scs.length;
	}

	/**
	 * Positions are 1-based, as in getFromClause and getWhereClause; a position past the end gives
	 * null.
	 */
	public SelectClause getSelectClause(int index) {
		index--;
		if (index<scs.length){
			return scs[index];
		}
		return null;
		
	}

	public FromClause getFromClause(int index) {
		index--;
		if (index<fcs.length){
			return fcs[index];
		}
		return null;
		
	}

	public WhereClause getWhereClause(int index) {
		index--;
		if (index<wcs.length){
			return wcs[index];
		}
		return null;
	}
	
	/**
	 * Parses a sample statement whose WHERE keyword has no condition after it, then steps through
	 * each union member's select column positions, doing nothing at each step.
	 */
	public static void main(String[] args) throws WrapperException {
		String[] sqlStatements = new String[1];
		sqlStatements[0]="SELECT year FROM  book WHERE";
		WrapperUnionQueryImpl wuq = new WrapperUnionQueryImpl(sqlStatements, null);
		for(int j = 1; j<=wuq.getUnionCount();j++){
			SelectClause fc = wuq.getSelectClause(j);
			for(int i = 1; i<=fc.getColumnCount();i++){
			}
		}
		
	}

}

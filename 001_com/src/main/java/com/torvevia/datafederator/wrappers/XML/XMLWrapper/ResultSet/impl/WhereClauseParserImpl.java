/*
 * Turns a where-clause string into a WhereClauseImpl whose conditions are the pieces between AND
 * keywords.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.spi.wrapper.WhereClause;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.WhereClauseParser;
import com.torvevia.datafederator.wrappers.XML.metadata.XMLWrapperMetaDataImpl;

import java.util.Map;

public class WhereClauseParserImpl implements WhereClauseParser {

	private String whereClause;
	
	public WhereClauseParserImpl(String whereClause){
		this.whereClause=whereClause;
		
	}

	public WhereClause getWhereClause(Map pMD, String pTableName)
				throws XMLException{
			
		// Matches only AND, and or And with whitespace on both sides. After the outer parentheses
		// are stripped, "(a=1 AND b=2)" yields a=1 and b=2, while aNd or a bare "a=1AND" does not
		// split.
		final String regEx="[\\s]+(AND|and|And)[\\s]+";
		// The stored clause is overwritten. At most one parenthesis is removed at each end, and
		// only if it is present.
		whereClause=whereClause.trim();
		if (whereClause.startsWith("(")){
			whereClause=whereClause.substring(1);
		}
		if (whereClause.endsWith(")")){
			whereClause=whereClause.substring(0,whereClause.length()-1);
		}
	
		String[] bindings=whereClause.split(regEx);
		return new WhereClauseImpl(bindings,pTableName,new XMLWrapperMetaDataImpl(null));
	}

}

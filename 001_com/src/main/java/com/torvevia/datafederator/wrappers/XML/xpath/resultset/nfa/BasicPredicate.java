package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

/**
 * Predicate that isolate tuples in a XML to be returned by the
 * wrapper
 */
public interface BasicPredicate {
	
	/**
	 * true if this tuple is acceptable
	 * @param currentTuple
	 * @return true if the tuple is valid, false if it should be rejected
	 */
	public boolean isTrue(Object[] currentTuple) throws XMLException;

}

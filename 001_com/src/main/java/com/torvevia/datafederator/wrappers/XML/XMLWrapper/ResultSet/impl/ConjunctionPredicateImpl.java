/*
 * ANDs a list of predicates: a tuple passes only if every held predicate returns true, and an
 * empty list always yields false. The loop does not stop at the first false, so every predicate
 * still runs and any exception it throws still propagates.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XPredicate;
import com.sap.tracelog.TraceLog;

import java.util.LinkedList;
import java.util.List;

public class ConjunctionPredicateImpl implements XPredicate {
	
	private List predicates;
	
	public ConjunctionPredicateImpl() {
		predicates= new LinkedList();
	}

	public ConjunctionPredicateImpl(List predicates) {
		this.predicates= predicates;
	}
	
	public void addPredicate(XPredicate pred){
		// A null list from the second constructor means additions are dropped.
		if (predicates!=null)
			predicates.add(pred);
	}

	public boolean isTrue(Object[] tuple) throws XMLException{
		boolean isTrue=true;
		if (predicates.size()==0) return false;
		for(int i=0;i<predicates.size();++i){
			if(!((XPredicate)predicates.get(i)).isTrue(tuple)){
				isTrue=false;
			}
		}
		TraceLog.S("Predicate got:"+isTrue);
		return isTrue;		
	}
}

/*
 * On each notification, writes this listener's fixed value into the shared store, so the store
 * shows which listener fired last.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

public class TupleListener {

	private IntValueStore shared;
	private int value;
	
	public TupleListener(IntValueStore shared, int value) {
		this.shared = shared;
		this.value = value;
	}
	
	public void tupleNotification() {
		shared.setValue(value);
	}	
	
}

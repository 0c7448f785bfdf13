/*
 * Keeps the tuple being built and a first-in, first-out queue of finished tuples, and notifies one
 * listener as each tuple is queued.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

public interface TupleKeeper {
	
	public void init();
	
	public Object[] getCurrentTuple();
	
	public void setCurrentTuple(Object[] tuple);
	
	public void onNewKey();
	
	public void createNewCurrentTuple();
	
	public Object[] removeTupleFromQueue();
	
	public Object[] getTupleFromQueue();
	
	public void addTupleListener(TupleListener tl);

}

package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

/**
 * Used to collect the data from nfa activities.
 * 
 */
public interface ComposedTupleKeeper {


	/**
	 * The index i selects one tuple among those kept side by side.
	 */
	public Object[] getCurrentTuple(int i);
	public void setCurrentTuple(int i, Object[] values); 
	public void onNewKey();
	
	public void createNewCurrentTuple(int size);
}

/*
 * Builds tuples as plain arrays of a fixed size. Finished tuples go to a linked-list queue that is
 * read from the front.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import java.util.LinkedList;

public class TupleKeeperImpl implements TupleKeeper {

	protected Object[] tmpTuple;
	
	protected LinkedList tupleQueue;
	
	private TupleListener tl;
	
	int size;
	
	public TupleKeeperImpl(int size){
		this.size = size;
		this.tupleQueue = new LinkedList();
	}
	
	public void init() {
		// Must run before the first getCurrentTuple, which returns null until then.
		tmpTuple = createTuple();
	}

	public Object[] getCurrentTuple() {
		return tmpTuple;
	}

	public void setCurrentTuple(Object[] tuple) {
		tmpTuple = tuple;
	}

	/**
	 * Queues the finished tuple, starts a fresh one and notifies the listener. addTupleListener
	 * must have been called first.
	 */
	public void onNewKey() {
		tupleQueue.addLast(tmpTuple);
		tmpTuple = createTuple();

		tl.tupleNotification();
	
	}

	public void createNewCurrentTuple() {
		tmpTuple = createTuple();
	}
	
	protected Object[] createTuple(){
		return new Object[size];
	}

	/**
	 * Takes the oldest tuple off the queue, or returns null when the queue is empty.
	 */
	public Object[] removeTupleFromQueue(){
		if(tupleQueue.size() > 0){
			return (Object[]) tupleQueue.removeFirst();
		}else{
			return null;
		}
	}
	
	/**
	 * Like removeTupleFromQueue, but leaves the tuple in place.
	 */
	public Object[] getTupleFromQueue(){
		if(tupleQueue.size() > 0){
			return (Object[]) tupleQueue.getFirst();
		}else{
			return null;
		}
	}
	
	/**
	 * Only one listener is kept; a later call replaces it.
	 */
	public void addTupleListener(TupleListener tl) {
		this.tl = tl;		
	}
	
	
}

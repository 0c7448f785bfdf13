package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

/**
 * A shared int counter: the number of the current input stream (file id). It starts at -1, before
 * the first stream.
 */
public class IntValueStore {

	/**
	 * Starts at -1 so that the first increment() gives 0 for the first stream.
	 */
	private int value = -1;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void increment() {
		value++;
	}
}

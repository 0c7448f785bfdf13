package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Mutable counter: add() returns the current value, then increments it.
 */
public class Increment {

	int count;

	public Increment(int count) {
		this.count = count;
	}

	/**
	 * Returns the value before the increment: starting from 0, the calls return 0, 1, 2.
	 */
	public int add() {
		return count++;
	}
}

package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.xpath.resultset.MatchEventListener;

import java.util.Stack;

/**
 * Defines generals fields for any listener, and in particular
 * the stack and the temporay states.
 *
 */
public abstract class AbstractListener implements MatchEventListener {
	/**
	 * Shared with the other listener of the same evaluator; slot 0 of tmpStates is the PK value,
	 * and attribute i uses slot i+1.
	 */
	Stack stack; // shared stack
	Object[] tmpStates; // shared array to store match values
	NFA.State pkState; // primary key state in the nfa
	TupleKeeper storage; // helper to manage the events
	int nfaid;

	public AbstractListener(int nfaid, Stack pstack, Object[] ptmpStates, TupleKeeper pstorage) {
		super();
		stack = pstack;
		tmpStates = ptmpStates;
		storage = pstorage;
		this.nfaid = nfaid;
	}

}

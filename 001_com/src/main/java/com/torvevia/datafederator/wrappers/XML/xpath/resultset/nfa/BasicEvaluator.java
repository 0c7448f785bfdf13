package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.xpath.eval.Compiler;
import com.torvevia.datafederator.wrappers.XML.xpath.model.LocationPath;

import java.util.Stack;

/**
 * BasicEvaluator strategy just collects the projection aggregates
 * from the XML document.
 * This class wraps the NFA class and the TupleKeeped and returns
 * an evaluator for a given projection
 *
 */
public class BasicEvaluator {
	
	/**
	 * spkPath string representation of pk path
	 */
	String sPKPath;
	/**
	 * sAttPath string array representation of att paths
	 */
	String sAttPaths[];
	/**
	 * NFA instance
	 */
	NFA nfa;
	/**
	 * pkPath path compiled path for pk
	 */
	LocationPath pkPath;
	/**
	 * attPaths compiled path for att paths
	 */
	LocationPath attPaths[];
	
	/**
	 * shared stack
	 */
	private Stack stack;
	/**
	 * shared temporary states
	 */
	private Object[] tmpStates;
	/**
	 * shared storage manager
	 */
	private TupleKeeper storage;
	/**
	 * this evaluator id
	 */
	private int id;
	/**
	 * state for pk
	 */
	private NFA.State pkState;
	/**
	 * states for att paths
	 */
	private NFA.State[] attStates;
	/**
	 * predicate managed by this evaluator if any
	 */
	private BasicPredicate predicate;
	/**
	 * the XML parser manager, it fires XML events to the evaluator
	 */
	ComposedEventRouter router;
	/**
	 * Only set when a predicate exists; otherwise getCurrentTuple keeps returning null.
	 */
	private Object[] lastChecked;
	private String tableName;

	
	
	public BasicEvaluator(int id, String spkPath, String[] sattPaths) throws XMLException {
		this.sPKPath = spkPath;
		this.sAttPaths = sattPaths;
		
		nfa = new NFA();
	
		pkPath = Compiler.compilePath(sPKPath);
		
		attPaths = new LocationPath[sAttPaths.length];
		
		for (int i=0; i<attPaths.length; ++i) {
			attPaths[i] = Compiler.compilePath(sAttPaths[i]);
		}
		
		stack = new Stack();
		// One slot for the PK plus one per attribute path, e.g. 3 paths give 4 slots.
		tmpStates = new Object[sAttPaths.length+1];
		storage = new TupleKeeperImpl(sAttPaths.length+1);
		storage.init();
		
		PKListener pkListener = new PKListener(id, stack, tmpStates, storage);
		AttListener attListener = new AttListener(id, attPaths, stack, tmpStates, storage);
		
		// The PK path is registered before the attribute paths, and its path id of -1 makes it
		// sort ahead of them at every event.
		pkState = nfa.addPkPath(pkPath, pkListener);
		attStates = nfa.addAttPaths(attPaths, attListener);
		
		this.id = id;
	}

	/**
	 * with predicate per evaluator
	 * @param id
	 * @param spkPath
	 * @param sattPaths
	 * @param ppredicate
	 * @throws XMLException
	 */
	public BasicEvaluator(int id, String spkPath, String[] sattPaths, BasicPredicate ppredicate) throws XMLException {
		this.sPKPath = spkPath;
		this.sAttPaths = sattPaths;
		
		nfa = new NFA();
	
		pkPath = Compiler.compilePath(sPKPath);
		
		attPaths = new LocationPath[sAttPaths.length];
		
		for (int i=0; i<attPaths.length; ++i) {
			attPaths[i] = Compiler.compilePath(sAttPaths[i]);
		}
		
		stack = new Stack();
		tmpStates = new Object[sAttPaths.length+1];
		storage = new TupleKeeperImpl(sAttPaths.length+1);
		storage.init();
		
		PKListener pkListener = new PKListener(id, stack, tmpStates, storage);
		AttListener attListener = new AttListener(id, attPaths, stack, tmpStates, storage);
		
		pkState = nfa.addPkPath(pkPath, pkListener);
		attStates = nfa.addAttPaths(attPaths, attListener);
		
		this.id = id;
		predicate = ppredicate;
	}

	public void reset() {
		nfa.resetCounters();
	}
	
	/**
	 * Each call registers the NFA again, so calling it twice would deliver every event to it
	 * twice.
	 */
	public void setEventRouter(ComposedEventRouter peventRouter) {
		router = peventRouter;
		// register with NFA's events
		router.addEventListener(nfa);
	}
	
	public void setTupleListener(IntValueStore vs, int tableIdx) {
		storage.addTupleListener(new TupleListener(vs, tableIdx));
	}

	
	public boolean isCurrentTupleValid() throws XMLException {
		
		if (predicate!=null) {
		   // Each check takes one tuple off the queue, so call this once per tuple.
		   lastChecked = storage.removeTupleFromQueue();
		   return predicate.isTrue(lastChecked);
		}
		else {
		   return true;
		}
	}
	
	
	public Object[] getCurrentTuple() {
		return lastChecked;
	}
	
}

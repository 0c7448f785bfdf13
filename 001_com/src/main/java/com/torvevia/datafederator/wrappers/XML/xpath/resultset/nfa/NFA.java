/*
 * Matches several location paths at once against a stream of element events. Paths are compiled
 * into one state graph from a root state: child steps become named or wildcard transitions, and
 * other axes pass through a self-looping epsilon state. At run time a stack holds one entry per
 * open element, with its active states, name, per-name ordinal and its children's text.
 * startElement derives the next active set from the top entry and endElement pops it. Each event
 * is reported to the listeners of the accepting states in path-id order.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.xpath.eval.Compiler;
import com.torvevia.datafederator.wrappers.XML.xpath.model.LocationPath;
import com.torvevia.datafederator.wrappers.XML.xpath.model.Step;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.MatchEventListener;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.ParserReader;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XMLEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

/**
 * Nondeterministic automaton matching the PK path and the attribute
 * paths against streamed XML events, and notifying the registered
 * listeners of start, end and text events on matches.
 *
 */
public class NFA implements XMLEventListener {

    static final int ACCEPTING = 0;// accepts a XPath matches
    static final int CHILD = 1;// stays active for every descendant element
	/**
	 * TMP is the default type for states that are neither the end of a path nor a looping epsilon
	 * state.
	 */
	static final int TMP = 2;

 
	static final int START = 0;
	static final int END = 1;
	static final int TEXT = 2;
	
	/**
	 * Equality, hashing and ordering use only the id, which is unique within one NFA because
	 * createState hands out increasing ids.
	 */
	public class State implements Comparable {
		/**
		 * @return true if a path ends at this state
		 */
		public boolean isAccepting() {
			return type==ACCEPTING;
		}

		/**
		 * @return true if this state loops on any element
		 */
		public boolean isChild() {
			return type==CHILD;
		}

		/**
		 * New states start as TMP. The add*Path methods promote a path's last state to ACCEPTING,
		 * and addStepToState marks epsilon states as CHILD.
		 */
		int type = TMP;
		
		Map transitions = new HashMap();// map[QName][State} of transitions
		State epsilonState = null;
		State wildcardState = null; 
		
		int id; // id of the state
		
		
		public boolean hasWildCard() {
			return wildcardState!=null;
		}
		
		State(int pid) {
			id = pid;
		}
		
		public int getId() {
			return id;
		}
		/**
		 * Each PathContext pairs a path id with its listener. One state can end several paths, for
		 * example two attribute paths with identical steps.
		 */
		ArrayList pathContexts = new ArrayList();
		
		public State getMoveStateNoWildCard(QName k) {
			return (State)transitions.get(k);
		}

		public void setMoveState(QName qName, State state) {
			transitions.put(qName, state);
		}
		
		public Iterator getTransitionsIterator() {
			return transitions.keySet().iterator();
		}
		
		public boolean equals(Object other) {
			if (other instanceof State) {
				State otherState = (State)other;
				return otherState.id == id;
			}
			return false;
		}
		
		public int hashCode() {
			return id;
		}
		
		/**
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object arg0) {
			State tmp = (State)arg0;
			if (id < tmp.id) {
				return -1;
			}
			else if (id == tmp.id) {
				return 0;
			}
			else {
				return 1;
			}
		}
		
  
		
	}
	
	int stateID = 0;
	private State createState() {
		return new State(stateID++);
	}
	
	/**
	 * start state of the automaton
	 */
	State rootState = createState();
	
	
	/**
	 * The stack starts with a root entry whose name is null and whose only active state is
	 * rootState; this is why listeners and text() avoid index 0 when they look for named
	 * ancestors.
	 */
	Stack runtimeStack = new Stack();
	
	/**
	 * last index given to an element of each name, starting at 0
	 */
	Map elementCounts = new HashMap();

	public NFA() {
		RunTimeEntry entry = new RunTimeEntry();
		entry.name = null;
		entry.activeStates.add(rootState);
		runtimeStack.push(entry);
	}
	
	/**
	 * Sets every name seen so far back to -1, so the next element of that name gets id 0 again;
	 * names not yet seen are left out of the map and also start at 0.
	 */
	public void resetCounters() {
		Iterator it = elementCounts.keySet().iterator();
		while (it.hasNext()) {
			elementCounts.put(it.next(), new Integer(-1));
		}
	}
		
	/**
	 * Walks the steps from the root and reuses existing transitions, so paths with a common prefix
	 * share states. The last state gets pathID -1, which sorts before every attribute path id in
	 * applyEvent.
	 */
	public State addPkPath(LocationPath path, MatchEventListener listener) {
		State nextState, currentState=rootState;
		Step currentStep=null;
		for (Iterator iter = path.steps.iterator(); iter.hasNext();) {
			currentStep = (Step) iter.next();
			nextState = addStepToState(currentStep, currentState);
			currentState = nextState;
		}
		
		PathContext pc = new PathContext();
		pc.pathID = -1;
		pc.listener = listener;
		currentState.pathContexts.add(pc);
		
		currentState.type = ACCEPTING;
		
		return currentState;
	}
	
    /**
     * Follows the same walk as addPkPath for each path; path i gets pathID i, which AttListener
     * uses to select tuple slot i+1.
     */
    public State[] addAttPaths(LocationPath[] paths, MatchEventListener listener) {
    	State[] states = new State[paths.length];
    	
    	for (int i=0; i<paths.length; ++i) {
			State nextState, currentState=rootState;
			Step currentStep=null;
			for (Iterator iter = paths[i].steps.iterator(); iter.hasNext();) {
				currentStep = (Step) iter.next();
				nextState = addStepToState(currentStep, currentState);
				currentState = nextState;
			}
			
			PathContext pc = new PathContext();
			pc.pathID = i;
			pc.listener = listener;
			currentState.pathContexts.add(pc);
			
			currentState.type = ACCEPTING;
			
			states[i] = currentState;
    	}
    
		return states;
	}
	
	
	public void addPaths(String[] spaths, MatchEventListener listener) throws XMLException {
		LocationPath[] paths = new LocationPath[spaths.length];
		
		for (int i=0; i<paths.length; ++i) {
		   paths[i] = Compiler.compilePath(spaths[i]);
		}
	}
	
	
	private State addStepToState(Step st, State currentState) {
		return addStepToState(st, currentState, false);
	}
	
	/**
	 * disableDescendant ends the recursion: once inside the epsilon state, the same step is added
	 * there as a plain child step. For example, //b from the root gives the root an epsilon CHILD
	 * state E, and E gets a transition on b to a new state.
	 */
	private State addStepToState(Step st, State currentState, boolean disableDescendant) {
		QName qName = st.qname;
		int axis = st.axis;

		State state = null;

		// any axis other than child goes through a looping epsilon state
		if (!disableDescendant && axis != Step.CHILD_AXIS) {
			// All non-child steps leaving this state share one epsilon state, so //a and //b from
			// the root both branch from the same looping state.
			if (currentState.epsilonState == null) {
				currentState.epsilonState = createState();
				currentState.epsilonState.type = CHILD;
			}
			return addStepToState(st, currentState.epsilonState, true);
		}

		// A local name of * always maps to the single wildcard state of currentState, whatever the
		// prefix.
		if (qName.getLocalPart().equals("*")) {
			if (currentState.wildcardState == null)
				currentState.wildcardState = createState();
			state = currentState.wildcardState;
		} else {
			state = currentState.getMoveStateNoWildCard(qName);
			if (state == null) {
				state = createState();
				currentState.setMoveState(qName, state);
			}
		}

		return state;
	}
	
	
	/**
	 * Collects states reachable on qname: the direct transition, the wildcard, the state itself if
	 * CHILD, and, recursively, those of its epsilon state. Each state is added only once.
	 */
	public static void handleState(QName qname, State state, List newActiveStates) {

		State mvState = (State)state.transitions.get(qname);
		if (mvState != null && !newActiveStates.contains(mvState))
			newActiveStates.add(mvState);

		if (state.wildcardState != null && !newActiveStates.contains(state.wildcardState))
			newActiveStates.add(state.wildcardState);

		// A CHILD state adds itself back, so a descendant step keeps waiting at every deeper
		// level.
		if (state.type == CHILD && !newActiveStates.contains(state))
			newActiveStates.add(state);

		// Recursing into the epsilon state lets a descendant step match at the current level too;
		// for example, //b matches a b directly under the root, because root → E → transition on
		// b.
		if (state.epsilonState != null)
			handleState(qname, state.epsilonState, newActiveStates);
			
	}

	/**
	 * The new element's active states are derived from its parent's. The contains checks in
	 * handleState keep each state only once, even when several parent states lead to it.
	 */
	public void startElement(QName qName, ParserReader nodeReader) {
		RunTimeEntry entry = (RunTimeEntry)runtimeStack.peek();
		
		RunTimeEntry newRunTimeEntry = new RunTimeEntry();
		newRunTimeEntry.name = qName;
		
		for (Iterator iter = entry.activeStates.iterator(); iter.hasNext();) {
			State state = (State) iter.next();

			handleState(qName, state, newRunTimeEntry.activeStates);
		}

		runtimeStack.push(newRunTimeEntry);
		
		// Counts are kept per QName across the whole document, not per parent: the first <item>
		// gets 0 and the next gets 1, wherever each appears.
		Integer id = (Integer)elementCounts.get(qName);
		
		if (id==null) {
			id = new Integer(0);
		}
		else {
			id = new Integer(id.intValue()+1);
		}
		elementCounts.put(qName, id);
		newRunTimeEntry.id = id.intValue();
		
		applyEvent(START, newRunTimeEntry, nodeReader, null);
		
	}
	
	public void endElement(QName name, ParserReader nodeReader) {
		// pop the stack in application
		RunTimeEntry entry = (RunTimeEntry)runtimeStack.pop();
				
		applyEvent(END, entry, nodeReader, null);
	}
	
	public void text(String s) {
		RunTimeEntry entry = (RunTimeEntry)runtimeStack.peek();
		RunTimeEntry parentEntry = null;
		// The parent has to be a real element, not the root entry. The text is stored in the
		// parent's attributes under this element's name, replacing any earlier chunk or same-named
		// sibling's text.
		if (runtimeStack.size()>2) {
		   parentEntry = (RunTimeEntry)runtimeStack.get(runtimeStack.size()-2);
		   parentEntry.attributes.put(entry.name, s);
		}
		applyEvent(TEXT, entry, null, s);
	}

	private void applyEvent(int eventType, RunTimeEntry entry, ParserReader nodeReader, String text) {
		// collect the path contexts of the accepting states
		ArrayList pathContext = new ArrayList();
		for (Iterator iter = entry.activeStates.iterator(); iter.hasNext();) {
			State state = (State) iter.next();

			// Only accepting states carry path contexts to notify; CHILD and TMP states are
			// skipped.
			if (state.type != ACCEPTING)
				continue;
			
			pathContext.addAll(state.pathContexts);
		}

		// sort the paths so listeners are notified in path id order
		Collections.sort(pathContext, new Comparator() {
			public int compare(Object oo, Object oo2) {
				PathContext pc = (PathContext)oo;
				PathContext pc2 = (PathContext)oo2;
				return pc.pathID < pc2.pathID ? -1 : pc.pathID == pc2.pathID ? 0 : 1;
			}
		});
		
		for (Iterator iter2 = pathContext.iterator(); iter2.hasNext();) {
			PathContext pc2 = (PathContext) iter2.next();

			if (eventType == START) {
				pc2.listener.onStartMatch(pc2.pathID, nodeReader, runtimeStack);
			}
			else if (eventType == END) {
				pc2.listener.onEndMatch(pc2.pathID);
			}
			else if (eventType == TEXT) { 
				pc2.listener.onText(pc2.pathID, text);
			}
			
		}

	}
	
}

/*
 * Compiles path strings for one key path and several attribute paths, registers them on a single
 * shared NFA, and returns a result set whose two listeners build rows from the match events.
 * setEventsManager must run before createResultSet, because each new RS takes the router held at
 * that moment. The key listener opens one tuple per key match and keeps open tuples on a stack, so
 * nested keys each get their own row. The attribute listener writes values into the current tuple
 * and also into tmpStates. When a key ends, its empty slots take any values from tmpStates before
 * the row is handed to onNewKey.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.xpath.eval.Compiler;
import com.torvevia.datafederator.wrappers.XML.xpath.model.LocationPath;
import com.torvevia.datafederator.wrappers.XML.xpath.model.LocationPath.EvalPart;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.AbstractXResultSet;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.Constants;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.EventRouter;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.MatchEventListener;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.ParserReader;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSet;

import java.util.Stack;

public class NFAStrategy {

	/**
	 * Result set fed only by the NFA callbacks below. tmpStates has the inherited tuple size and
	 * holds, per slot, the value of an attribute match that is still open.
	 */
	class RS extends AbstractXResultSet {
		NFA.State pkState;
		NFA.State[] attStates;
		Object[] tmpStates;

		public RS(EventRouter eventsManager, LocationPath pk, LocationPath[] atts, String[] attsNames){
			super(eventsManager, pk, atts, attsNames);
			tmpStates = new Object[size];
		}
		
		public RS(EventRouter eventsManager, LocationPath pk, LocationPath[] atts, XTable xtable, int time_out){
			super(eventsManager, pk, atts, xtable, time_out);
			tmpStates = new Object[size];
		}
		 
		/**
		 * Tuples of the key matches currently open, innermost on top.
		 */
		Stack stack = new Stack();
		
		MatchEventListener pkListener = new MatchEventListener(){

			public void onStartMatch(int index, ParserReader reader, Stack elementStack) {

					tmpTuple = createTuple();
			    
					// The top of elementStack is the element that just matched the key, so its
					// runtime id becomes slot 0 of the new tuple.
					int currentElementId = ((RunTimeEntry) elementStack.peek()).id;
			    tmpTuple[0] = currentElementId + "";
			    stack.push(tmpTuple);
				
			}
			public void onText(int index, String text){	}
			
			public void onEndMatch(int index) {
				tmpTuple = (Object[]) stack.pop();
				for(int j = 0 ; j < tmpTuple.length ; j ++){
					if(tmpTuple[j] == null){
						
						// Slots no attribute filled for this key take a value still open in
						// tmpStates, else NULLRESULT, so no slot is left null.
						tmpTuple[j] = tmpStates[j] == null?Constants.NULLRESULT:tmpStates[j];
					}
				}
				
				onNewKey();
				// After the finished row is queued, the enclosing key's tuple becomes current
				// again. For example, with b nested in a, closing b makes later attribute values
				// go to a's tuple.
				if(!stack.isEmpty()){
					tmpTuple = (Object[]) stack.peek();
				}
				
			}
			
		};
		
		MatchEventListener attListener = new MatchEventListener(){

			public void onStartMatch(int index, ParserReader reader, Stack elementStack) {
				Object text = null;
				EvalPart part = attPaths[index].getEvalPart();
				if(part == EvalPart.id){
					int currentElementId = ((RunTimeEntry) elementStack.peek()).id;
			    text = currentElementId + "";
				}else if(part == EvalPart.ref){
					// A ref value is the id of the enclosing key match, read from slot 0 of the
					// tuple just below the top of the stack. With only one key open, it stays
					// null.
					if(stack.size() > 1){
						Object[] parent = (Object[]) stack.get(stack.size() - 2);
						text = parent[0];
					}
				}else if(part.type == EvalPart.ATTR_TYPE){
					// attribute of the current element
					text = reader.readAttribute(part.name);
				}else if(part.type == EvalPart.ANCESTOR_TYPE){
					// id of the nearest matching ancestor
					if(elementStack.size() > 1){
						// Starts at the parent and stops before index 0, the NFA's bottom entry with
						// no element and a null name; with no match, text stays null.
						for(int e = elementStack.size() - 2 ; e > 0; e--){
							RunTimeEntry entry = (RunTimeEntry) elementStack.get(e);
							if(entry.name.equals(part.name)){
								text = entry.id + "";
								break;
							}
						}
					}
				}else if(part.type == EvalPart.PARENT_TYPE){
					// id of the direct parent
					if(elementStack.size() > 1){					
						RunTimeEntry entry = (RunTimeEntry) elementStack.get(elementStack.size() - 2);
						// Only a parent whose name equals part.name gives its id; otherwise text
						// stays null.
						if(entry.name.equals(part.name)){
							text = entry.id + "";
						}
					}
				}else if(part.type == EvalPart.ANCESTOR_SIMPLE_ELEMENT_TYPE){
					// attribute of the nearest matching ancestor
					if(elementStack.size() > 1){
						for(int e = elementStack.size() - 2 ; e > 0; e--){
							RunTimeEntry entry = (RunTimeEntry) elementStack.get(e);
							if(entry.name.equals(part.name)){
								// Matching ancestors that lack the attribute are skipped, and the
								// search goes on outward.
								if(entry.attributes.containsKey(part.elementName)){
									text = entry.attributes.get(part.elementName);
									break;
								}
							}							
						}
					}
				}
				// Attribute slots are shifted by one because slot 0 holds the key id.
				tmpTuple[index + 1] = text;
				tmpStates[index + 1] = text;
				
			}

			public void onEndMatch(int index) {
				// The value is dropped from tmpStates once its match closes, so later keys do not
				// inherit it; tuples that already hold it keep it.
				tmpStates[index + 1] = null;
			}

			public void onText(int index, String text) {
				EvalPart part = attPaths[index].getEvalPart();
				// Text may come in several chunks, which are joined into one StringBuffer. For
				// example, "ab" then "cd" gives "abcd", in both the tuple and tmpStates.
				if(part == EvalPart.text){
					if(tmpTuple[index + 1] == null)
						tmpTuple[index + 1] = new StringBuffer();
					((StringBuffer)tmpTuple[index + 1]).append(text);
					if(tmpStates[index + 1] == null)
						tmpStates[index + 1] = new StringBuffer();
					((StringBuffer)tmpStates[index + 1]).append(text);
				}
			}
			
		};
	}
	
	LocationPath pkPath;
	LocationPath[] attPaths;
	
	/**
	 * One NFA serves every result set made by this strategy, and each call adds its own paths and
	 * listeners.
	 */
	private NFA nfa = new NFA();
	
	protected EventRouter router;

	public XResultSet createResultSet(String spkPath,String[] sattPaths, XTable xtable, int time_out) throws XMLException{
		// Only the key path is kept in the field; the compiled attribute paths go straight to the
		// overload.
		pkPath= Compiler.compilePath(spkPath);
		LocationPath[] attPaths = new LocationPath[sattPaths.length];
		for(int i = 0 ; i < attPaths.length ; i ++){
			attPaths[i] = Compiler.compilePath(sattPaths[i]);
		}
		return createResultSet(pkPath, attPaths, xtable, time_out);
	}
	
	public XResultSet createResultSet(String spkPath,String[] sattPaths, String[] attNames) throws XMLException{
		pkPath= Compiler.compilePath(spkPath);
		LocationPath[] attPaths = new LocationPath[sattPaths.length];
		for(int i = 0 ; i < attPaths.length ; i ++){
			attPaths[i] = Compiler.compilePath(sattPaths[i]);
		}
		return createResultSet(pkPath, attPaths, attNames);
	}
	
	public void setEventsManager(EventRouter em){
		router = em;
		// The router passes parse events to the NFA, which then calls the listeners registered in
		// createResultSet.
		em.setEventListener(nfa);
	}
	
	protected XResultSet createResultSet(LocationPath pkPath, LocationPath[] attPaths, XTable xtable, int time_out){
		RS rs = new RS(router, pkPath, attPaths, xtable, time_out);
		// Both path groups are registered on the NFA before rs.init() runs.
		rs.pkState = nfa.addPkPath(pkPath, rs.pkListener);
		rs.attStates = nfa.addAttPaths(attPaths, rs.attListener);
		rs.init();
		return rs;
	}
	
	protected XResultSet createResultSet(LocationPath pkPath, LocationPath[] attPaths, String[] attNames){
		RS rs = new RS(router, pkPath, attPaths, attNames);
		rs.pkState = nfa.addPkPath(pkPath, rs.pkListener);
		rs.attStates = nfa.addAttPaths(attPaths, rs.attListener);
		rs.init();
		return rs;
	}
	
	
}

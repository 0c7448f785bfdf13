/*
 * Handles key-path matches by the same stack scheme as NFAStrategy's inner key listener, but it
 * keeps the current tuple in a TupleKeeper. The stack and tmpStates come in through the
 * AbstractListener constructor. Each key start pushes a new tuple. Each key end pops it, fills its
 * null slots from tmpStates or NULLRESULT, and queues it with onNewKey.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.xpath.resultset.Constants;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.ParserReader;

import java.util.Stack;

public class PKListener extends AbstractListener {

	public PKListener(int nfaid, Stack stack, Object[] tmpStates,
			TupleKeeper storage) {
		super(nfaid, stack, tmpStates, storage);
	}

	public void onEndMatch(int index) {
		// An end event with no open key tuple is ignored.
		if(!stack.empty()){
			storage.setCurrentTuple((Object[])stack.pop());
			for(int j = 0 ; j < storage.getCurrentTuple().length ; j ++){
				if(storage.getCurrentTuple()[j] == null){
					
					storage.getCurrentTuple()[j] = tmpStates[j] == null?Constants.NULLRESULT:tmpStates[j];
				}
			}
			storage.onNewKey();
			if(!stack.empty()){
				// The enclosing key's tuple is made current again, so attribute values that follow
				// land in it.
				storage.setCurrentTuple((Object[])stack.peek());
			}
		}
		
	}

	public void onStartMatch(int index, ParserReader reader, Stack elementStack) {
		int currentElementId = ((RunTimeEntry) elementStack.peek()).id;
		storage.createNewCurrentTuple();
	    storage.getCurrentTuple()[0] = currentElementId + "";
	    stack.push(storage.getCurrentTuple());
	}
	
	public void onText(int index, String text){	}

}

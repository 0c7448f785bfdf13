/*
 * Fills the attribute columns of the current tuple when an attribute path matches. On a start
 * match it derives a value from the path's evaluation part: the element's ordinal, an entry of the
 * shared stack, an XML attribute, a named ancestor's or parent's ordinal, or text recorded under a
 * named ancestor. The value goes into slot attid+1 of both the current tuple and the shared
 * temporary array; slot 0 is not written here. Text appends to StringBuffers in those slots, and
 * an end match clears only the temporary slot.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.xpath.model.LocationPath;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.ParserReader;

import java.util.Stack;

/**
 * Listens to events happening at the end of an attributre path
 * and fires when a match is found.
 * 
 */
public class AttListener extends AbstractListener {
	
	private LocationPath attPaths[];
	
	public AttListener(int nfaid, LocationPath[] pAttPaths, Stack pstack, Object[] ptmpStates,
			TupleKeeper pstorage) {
		super(nfaid, pstack, ptmpStates, pstorage);
		attPaths = pAttPaths;
	}

	public void onStartMatch(int attid, ParserReader nodeReader, Stack runtimeStack) {
		
		Object s = null;
		LocationPath.EvalPart evalPart = attPaths[attid].getEvalPart();
		if (evalPart == LocationPath.EvalPart.id) {
			// The top of the runtime stack is the element just started, so its id is its ordinal
			// among elements of the same name; for example, the third <item> gives "2".
			int currentElementId = ((RunTimeEntry)runtimeStack.peek()).id;
			s = "" + currentElementId;
		}
		else if (evalPart == LocationPath.EvalPart.ref) {
			if (stack.size()>1) {
			  Object[] parentEntry = (Object[])stack.get(stack.size()-2);
			  // very hacked
			  s = parentEntry[0];
			}
		}
		else if (evalPart.type == LocationPath.EvalPart.ATTR_TYPE) {
			String sValue = nodeReader.readAttribute(evalPart.name);
			s = sValue;
		}
		else if (evalPart.type == LocationPath.EvalPart.ANCESTOR_TYPE) {
			if (runtimeStack.size()>1) {
			  // The loop skips the element itself at the top and stops before index 0, the root
			  // entry whose name is null, so only real ancestors are compared; the nearest match
			  // wins.
			  for (int i=runtimeStack.size()-2; i>0; --i) {
				 RunTimeEntry e = (RunTimeEntry)runtimeStack.get(i);
				 if (e.name.equals(evalPart.name)) {
					 s = ""+e.id;
					 break;
				 }
			  }
			}			
		}
		else if (evalPart.type == LocationPath.EvalPart.PARENT_TYPE) {
			if (runtimeStack.size()>1) {
			  RunTimeEntry parentEntry = (RunTimeEntry)runtimeStack.get(runtimeStack.size()-2);
			  if (parentEntry.name.equals(evalPart.name)) {
			    s = ""+parentEntry.id;
			  }
			}						
		}
		else if (evalPart.type == LocationPath.EvalPart.ANCESTOR_SIMPLE_ELEMENT_TYPE) {
			if (runtimeStack.size()>1) {
				  for (int i=runtimeStack.size()-2; i>0; --i) {
					 RunTimeEntry e = (RunTimeEntry)runtimeStack.get(i);
					 if (e.name.equals(evalPart.name) && e.attributes.containsKey(evalPart.elementName)) {
						 s = e.attributes.get(evalPart.elementName);
						 break;
					 }
				  }
				}			
		}
		// store the current value in the tuple
		storage.getCurrentTuple()[attid+1] = s;
		// store the value in the tmp array
		tmpStates[attid+1] = s;
	}
	
	public void onEndMatch(int attid) {	
		tmpStates[attid+1] = null;
	}
	
	public void onText(int attid, String text) {
		LocationPath.EvalPart evalPart = attPaths[attid].getEvalPart();
		if (evalPart  == LocationPath.EvalPart.text) {
			// The first text chunk creates the buffer and later chunks append, so text split
			// across several events ends up as one value.
			if (storage.getCurrentTuple()[attid+1] == null) {
				storage.getCurrentTuple()[attid+1] = new StringBuffer();
			}
			StringBuffer tuple = (StringBuffer)(storage.getCurrentTuple()[attid+1]);
			tuple.append(text);
		   
			if (tmpStates[attid+1] == null) {
				tmpStates[attid+1] = new StringBuffer();
			}
			StringBuffer tmp = (StringBuffer)tmpStates[attid+1];
			tmp.append(text);
		}
	}
}

/*
 * Advances the pull parser one event per next() call and broadcasts start tags, end tags and text
 * to every registered NFA, in registration order. Each NFA keeps its own runtime stack, so each
 * one has to receive the same sequence of events to stay in step with the document.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ComposedEventRouterImpl extends AbstractEventRouter {
    
	private List listeners = new LinkedList();
	//The parser need to be parameter of constructor
	public ComposedEventRouterImpl(XmlPullParser pp) {
		super(pp);
		parser = pp;

	}

	public void addEventListener(NFA anfa) {
		listeners.add(anfa);
	}


	public void next() throws XMLException {
		try {
			// END_DOCUMENT matches no case, so listeners are not told about it; callers detect it
			// through hasNext().
			parser.next();
			int event = parser.getEventType();
			
			switch(event) {
			case XmlPullParser.START_TAG:
				QName qname = getQName();
				for (int i=0; i<listeners.size(); ++i) {
					NFA nfa = (NFA)listeners.get(i);
					// Every NFA gets the same QName and the same reader. The reader reads from the
					// parser live, and the parser stays on this tag until the loop ends.
					nfa.startElement(qname, tmpNodeReader);
				}
				break;
            case XmlPullParser.END_TAG:
            	QName endQName = getQName();
            	for (int i=0; i<listeners.size(); ++i) {
                	NFA nfa = (NFA)listeners.get(i);
                	nfa.endElement(endQName, tmpNodeReader);
            	}               	
				break;
            case XmlPullParser.TEXT:
            	String text = parser.getText();
            	for (int i=0; i<listeners.size(); ++i) {
                	NFA nfa = (NFA)listeners.get(i);
                	nfa.text(text);
            	}
            	break;
			}
		} catch (XmlPullParserException e) {
			throw XMLExceptionFactory.xmlParseError(e.getLocalizedMessage());
		} catch (IOException e) {
			throw XMLExceptionFactory.errorWrapperException(e.getLocalizedMessage());
		}
	}

}

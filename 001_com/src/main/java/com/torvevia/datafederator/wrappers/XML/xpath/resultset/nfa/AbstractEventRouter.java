/*
 * Base for routers that read events from an XmlPullParser. It binds the parser to an input stream,
 * reports whether the document has ended, and turns the current tag into a QName. Subclasses
 * supply next() and listener registration. tmpNodeReader lets listeners read attributes of
 * whatever element the parser is on.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.ParserReader;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractEventRouter implements ComposedEventRouter {
	public XmlPullParser parser;
	public ParserReader tmpNodeReader;
    
	public AbstractEventRouter(XmlPullParser pp) {
		super();
		parser = pp;
		// The reader keeps no state; it reads from the shared parser, so its values belong to the
		// tag the parser is on at the time of the call.
		tmpNodeReader = new ParserReader() {
			public String readAttribute(QName name) {
				return parser.getAttributeValue(
					name.getNamespaceURI(),
					name.getLocalPart());
			}
		};
	}

	public void open(InputStream xmldoc, String encoding) throws XMLException {
		try {

			BufferedInputStream bis =
				new BufferedInputStream(xmldoc);
			// A null encoding falls back to UTF-8.
			if (encoding == null) {
				encoding = "UTF-8";
			}
			parser.setInput(bis, encoding);
		}
		catch (XmlPullParserException xppe) {
			throw XMLExceptionFactory.errorXMLParse(xppe.getLocalizedMessage());
		}
	}

	public boolean hasNext() {
		try {
			return parser.getEventType() != XmlPullParser.END_DOCUMENT;
		}
		catch (XmlPullParserException xppe) {
			// A parser error counts as the end of input, so iteration stops instead of throwing.
			return false;
		}
	}
	
        
	public QName getQName() {
		String prefix = parser.getPrefix();
		if (prefix==null) {
		   prefix = "";
		}
		String localPart = parser.getName();
		
		// The namespace URI is always empty and QName equality ignores the prefix, so tags with
		// the same local name compare equal whatever their prefix.
		QName qname = new QName("", localPart, prefix);
				
		return qname;
	}
}

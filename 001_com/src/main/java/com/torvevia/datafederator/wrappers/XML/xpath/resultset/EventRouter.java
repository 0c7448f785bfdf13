/*
 * Turns an XML pull parser into push-style callbacks. open gives the parser a buffered stream, and
 * each next call advances one parser event and forwards start tags, end tags and text to the
 * XMLEventListener. Start and end handlers also receive a ParserReader that reads attributes of
 * the current tag.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EventRouter{
    
    private XmlPullParser parser;
    private InputStream is;
    /**
     * The listener must be set with setEventListener before next is called, because every start,
     * end or text event is sent to it.
     */
    XMLEventListener listener;
    
    public EventRouter(XmlPullParser parser){
        this.parser = parser;
    }

    public void open(InputStream is, String encoding) throws XMLException {
        this.is = is;
        BufferedInputStream xmlStream = new BufferedInputStream(is);
        try{
        	if(encoding == null)    //default is UTF-8
        		encoding = "UTF-8";
            parser.setInput(xmlStream,encoding);
        } catch(XmlPullParserException e){
        	throw XMLExceptionFactory.errorXMLParse(e.getLocalizedMessage());
        }
    }
    
    public void close() throws XMLException {
        try{
			is.close();
		}catch(IOException e){
			throw XMLExceptionFactory.errorGenericIOException(e.getLocalizedMessage());
		}
    }
    
    public void setEventListener(XMLEventListener listener){
        this.listener = listener;
    }
    
    public boolean hasNext() throws XMLException {
        try {
			// This tests the current event, not a look-ahead, so it turns false only after next
			// has moved onto the end of the document.
			return (parser.getEventType() != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			throw XMLExceptionFactory.errorXMLParse(e.getLocalizedMessage());
		}
    }

    private QName getQName() {
        //don't use namespace!
    	String prefix = parser.getPrefix();
    	prefix = (prefix == null ? "" : prefix);
        String localPart = parser.getName();
        // The URI is left empty, and QName equality ignores the prefix, so names that share a
        // local part compare equal whatever their prefix.
        return new QName("", localPart, prefix);
    }
    
    public void next() throws XMLException {
        try {     
        	parser.next();
            int event = parser.getEventType();          
            // Events other than these three, such as the end of the document, are not forwarded.
            switch(event){
                case XmlPullParser.START_TAG:
                    QName qname = getQName();
                    listener.startElement(qname, tmpNodeReader);
                    break;       
                case XmlPullParser.END_TAG:
                    qname = getQName();
                    listener.endElement(qname, tmpNodeReader);
                    break;       
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    listener.text(text);
            }
        } catch (XmlPullParserException e) {
        	throw XMLExceptionFactory.errorXMLParse(e.getLocalizedMessage());
		} catch(IOException e){
			throw XMLExceptionFactory.errorGenericIOException(e.getLocalizedMessage());
		}
    }  
    
    /**
     * The reader reads from the parser's current position, so its values describe the tag only
     * during the listener call it was passed to.
     */
    private ParserReader   tmpNodeReader = new ParserReader() {
        public String readAttribute(QName name) {
            return parser.getAttributeValue(name.getNamespaceURI(), name.getLocalPart());
        } 
    };


}

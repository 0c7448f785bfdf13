/*
 * Push-style callbacks for element start and end, which also get attribute access, and for text.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import javax.xml.namespace.QName;

public interface XMLEventListener {
    void startElement(QName qname, ParserReader reader);
    void endElement(QName qname, ParserReader reader);
    void text(String text);
}

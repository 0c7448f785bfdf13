/*
 * Gives listeners read access to attributes by qualified name.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import javax.xml.namespace.QName;

public interface ParserReader {
    String readAttribute(QName name);
}

/*
 * Schema parser with a separate init that may fail with SAX or parser configuration errors. Three
 * parse overloads take a file name, a stream or a SAX input source, each returning an XSSchema or
 * throwing MapperException; unhandled schema types are reported as strings.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.MapperException;

/**
 * Parser turning an XML schema into an XSSchema tree.
 */
public interface XSParser {

	void init() throws SAXException, ParserConfigurationException;

	XSSchema parse(String fileName) throws MapperException;

	XSSchema parse(InputStream is) throws MapperException;

	XSSchema parse(InputSource is) throws MapperException;

	String[] getUntreatedSchemaTypes();
}

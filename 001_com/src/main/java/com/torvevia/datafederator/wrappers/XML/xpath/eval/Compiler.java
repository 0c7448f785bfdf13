/*
 * Turns an XPath string into a LocationPath by running XPathParser's LocationPath rule over it. A
 * ParseException is rethrown as an XMLException that carries the parser's message.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.eval;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.xpath.model.LocationPath;
import com.torvevia.datafederator.wrappers.XML.xpath.parser.ParseException;
import com.torvevia.datafederator.wrappers.XML.xpath.parser.XPathParser;
import com.sap.tracelog.TraceLog;

import java.io.StringReader;

public class Compiler {
	
	public static LocationPath compilePath(String xpath) throws XMLException {
		// The wouldTrace check avoids building the message string when tracing is off.
		if(TraceLog.S.wouldTrace()) TraceLog.S( "Compiler compiling path:" + xpath );
		LocationPath lpath = null;
		StringReader reader = new StringReader(xpath); 
		XPathParser parser = new XPathParser(reader);
		try{
			lpath = parser.LocationPath();
		} catch(ParseException e){
			throw XMLExceptionFactory.errorPathParse(e.getLocalizedMessage());
		}
		return lpath;
	}
}

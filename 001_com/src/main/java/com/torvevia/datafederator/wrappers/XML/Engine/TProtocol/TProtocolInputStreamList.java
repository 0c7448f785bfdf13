/*
 * Serves one fixed XML document from TProtocolXMLData as a single UTF-8 input stream. open arms
 * the list, getNextStream then returns the document once and null afterwards, and close disarms
 * it. Calling open again lets the same document be read once more.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.TProtocol;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class TProtocolInputStreamList implements InputStreamList {

	/**
	 * True only between open and the first getNextStream or close.
	 */
	private boolean hasNext = false;

	private String value;
	
    private static final String DEFAULT_FILE_CHARSET_NAME = "UTF-8";

	
	
	public TProtocolInputStreamList(int dataset) {
		// Dataset numbers 1 to 5 pick DATA1 to DATA5; any other number, such as 0 or 6, falls back
		// to DATA1.
		switch (dataset)
        {
		case 1:
			value = TProtocolXMLData.DATA1;
			break;
		case 2:
			value = TProtocolXMLData.DATA2;
			break;
		case 3:
			value = TProtocolXMLData.DATA3;
			break;
		case 4:
			value = TProtocolXMLData.DATA4;
			break;
		case 5:
			value = TProtocolXMLData.DATA5;
			break;
		default:
			value = TProtocolXMLData.DATA1;
			break;
        }

	}
	
	public void close() {
		hasNext = false;
	}

	public String getCurrentDescription() {
		return null;
	}

	public String getCurrentStreamName() {
		return null;
	}

	public InputStream getNextStream() throws XMLException {
		if (hasNext) {
			hasNext = false;
	        
			try {
				// Each call builds a fresh stream over newly encoded bytes, so earlier streams are
				// unaffected.
				return new ByteArrayInputStream(value.getBytes(DEFAULT_FILE_CHARSET_NAME));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw XMLExceptionFactory.errorGenericIOException(DEFAULT_FILE_CHARSET_NAME);
			}
		}
		else {
			return null;
		}
	}

	public String getPath() {
		return null;
	}

	/**
	 * Reports 0 whatever the size of the chosen document.
	 */
	public long getTotalLength() throws XMLException {
		return 0;
	}

	public boolean hasMoreStreams() {
		return hasNext;
	}

	public void open() throws XMLException {
		hasNext = true;
	}

}

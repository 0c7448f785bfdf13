/*
 * Turns a DOM Document into XML text, either copied as it is through an identity transformer or
 * run through an XSLT stylesheet. Both paths go through configureTransformer, which applies the
 * shared encoding and header settings. As a result, setEncoding or an earlier transform call
 * changes the output of every later write.
 */
package com.torvevia.datafederator.designer.old.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XMLSerializer {

	private final static String DEFAULT_ENCODING = "US-ASCII";

	private Document doc;

	private String encoding = DEFAULT_ENCODING;

	private boolean omitXmlHeader;

	public XMLSerializer(Document src) {
		doc = src;
		omitXmlHeader = false;
	}

	public XMLSerializer(Document src, boolean omitXmlHeader) {
		doc = src;
		this.omitXmlHeader = omitXmlHeader;
	}

	public Document getDocument() {
		return doc;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Charset.forName throws for an unknown or malformed name before the field is assigned, so a
	 * rejected name leaves the previous encoding in place.
	 */
	public void setEncoding(final String encoding) throws UnsupportedCharsetException, IllegalCharsetNameException {
		// throws exception if not supported.
		Charset.forName(encoding);
		this.encoding = encoding;
	}

	/**
	 * A null writer makes this a no-op.
	 */
	public void write(PrintWriter writer) throws TransformerException {
		if (writer != null) {
			write(doc, writer);
		}
	}

	private void write(org.w3c.dom.Node n, PrintWriter writer) throws TransformerException {
		if (writer == null) {
			return;
		}
		if (n == null) {
			n = doc;
		}

		// A new factory and transformer are built on each call, with no stylesheet, so the DOM is
		// copied unchanged apart from the configured output settings.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		configureTransformer(transformer);
		DOMSource source = new DOMSource(n);
		StreamResult result = new StreamResult(writer);
		transformer.transform(source, result);
	}

	public String getDocumentAsString() throws TransformerException {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		write(doc, pw);
		// Closing the PrintWriter flushes it, so the StringWriter holds the full text before it is
		// read.
		pw.close();
		return sw.toString();
	}

	public String transform(File xslFile, String docTypeSystem) throws IOException,
			TransformerConfigurationException, TransformerException {
		// Opens the stylesheet file and hands the stream to the InputStream overload.
		FileInputStream fis = new FileInputStream(xslFile);
		String result = transform(fis, docTypeSystem);
		fis.close();
		return result;
	}

	public String transform(InputStream xslFile, String docTypeSystem) throws TransformerConfigurationException,
			TransformerException {

		DOMSource source = new DOMSource(doc);

		TransformerFactory tFactory = TransformerFactory.newInstance();

		InputStreamReader isr;
		try {
			// The stylesheet bytes are always decoded as UTF-8.
			isr = new InputStreamReader(xslFile, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); // Encoding UTF-8 must be found !
		}
		// This also changes the serializer's stored output encoding to the reader's encoding name,
		// which stays in effect for later write and getDocumentAsString calls.
		setEncoding(isr.getEncoding());
		Templates xsl = tFactory.newTemplates(new StreamSource(isr));
		Transformer xslt = xsl.newTransformer();

		// setting output doc type system, if any
		if (docTypeSystem != null) {
			xslt.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docTypeSystem);
		}

		// Called after newTransformer, so these properties override any xsl:output settings in the
		// stylesheet.
		configureTransformer(xslt);
		StringWriter sw = new StringWriter();
		StreamResult streamResult = new StreamResult(sw);
		xslt.transform(source, streamResult);
		sw.flush();
		return sw.toString();
	}

	private void configureTransformer(Transformer t) {
		t.setOutputProperty(OutputKeys.METHOD, "xml");
		// With omitXmlHeader false, the output starts with an XML declaration naming the stored
		// encoding.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlHeader ? "yes" : "no");
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.setOutputProperty(OutputKeys.VERSION, "1.0");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// NB: 2 space indentation
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	}

}

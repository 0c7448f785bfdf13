/*
 * Reads only the prolog and root start tag of an XML stream with a pull parser to find the root's
 * schema location, an inline DTD subset or an external DTD location. parse clears the three
 * results, then walks tokens: a DOCDECL token goes to computeDTDDefinition, and the first
 * START_TAG goes to computeSchemaLocation, after which it returns. The getters report what the
 * latest parse found, or null.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The class responsible with parsing XML files using XML Pull Parser
 */
public class XPPXMLFileParser implements XMLStatsReader {
	private XmlPullParser xpp;

	private String schemaLocation;

	private String dtdString;

	private String dtdLocation;

	public XPPXMLFileParser() throws XmlPullParserException {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		this.xpp = factory.newPullParser();
		// DOCDECL still arrives as an unprocessed token from nextToken, so its raw text is
		// available to computeDTDDefinition.
		this.xpp.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
	}

	public void parse(InputStream is, String encoding) throws XMLException {
		try {
			final BufferedInputStream xmlStream = new BufferedInputStream(is);

			if (encoding == null) {
				encoding = "UTF-8";
			}

			// Cleared on every call so that results from an earlier stream never carry over.
			this.schemaLocation = null;
			this.dtdString = null;
			this.dtdLocation = null;

			this.xpp.setInput(xmlStream, encoding);
			int eventType = this.xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					this.computeSchemaLocation(this.xpp);
					// Stops at the root element, so nothing after it is read.
					return;
				} else if (eventType == XmlPullParser.DOCDECL) {
					this.computeDTDDefinition(this.xpp);
				}

				eventType = this.xpp.nextToken();

			}

		} catch (final XmlPullParserException e) {
			throw XMLExceptionFactory.xmlParseError(e.getLocalizedMessage());
		} catch (final IOException e) {
			throw XMLExceptionFactory.errorFILEIOERROR(e.getLocalizedMessage());
		}

	}

	private void computeSchemaLocation(XmlPullParser xpp) throws XMLException {
		String value = null;
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			if (xpp.getAttributeName(i).equals(
					XMLSchemaElements.NNONAMESPACESCHEMALOCATION)) {
				value = xpp.getAttributeValue(i);
				if (value != null) {
					this.schemaLocation = value;
				}
				break;
			} else if (xpp.getAttributeName(i).equals(
					XMLSchemaElements.NNAMESPACESCHEMALOCATION)) {
				value = xpp.getAttributeValue(i);
				if (value != null) {
					value = value.trim();
					// Splits on whitespace or commas into at most two parts and keeps the second:
					// "urn:a a.xsd" yields a.xsd, while a value with no separator throws.
					String schemaDesc[] = value.split("[\\t,\\r,\\n,\\s]+", 2);
					if (schemaDesc.length > 1) {
						this.schemaLocation = schemaDesc[1];
					} else {
						throw XMLExceptionFactory
								.invalidResourceIdentifierException(value);
					}
				}
			}
		}
	}

	private void computeDTDDefinition(XmlPullParser xpp) {
		final String spaceReg = "[\\t,\\r,\\n,\\s]+";
		final String value = xpp.getText();

		final String vs[] = value.split(spaceReg);
		for (int i = 0; i < vs.length; i++) {
			// For DOCDECL text such as ' note SYSTEM "note.dtd"', the split yields "", note,
			// SYSTEM, "note.dtd", so index 2 is the word after the root name.
			if (i == 2) {
				if (vs[i].startsWith("[")) {
					// For an inline subset, keeps the text between the first '[' and the last ']'.
					this.dtdString = value.substring(
							value.indexOf("[") + 1, value
									.lastIndexOf("]"));
					return;
				} else if (vs[i].equals("SYSTEM") && i < vs.length - 1) {
					// Drops the surrounding quotes, turning "note.dtd" into note.dtd.
					this.dtdLocation = vs[i + 1].substring(vs[i + 1]
							.indexOf("\"") + 1, vs[i + 1].lastIndexOf("\""));
					return;
				}
			}

		}
	}

	public String getSchemaLocation() {
		return this.schemaLocation;
	}

	public String getDTDDefinition() {
		return this.dtdString;
	}

	public String getDTDLocation() {
		return this.dtdLocation;
	}

}

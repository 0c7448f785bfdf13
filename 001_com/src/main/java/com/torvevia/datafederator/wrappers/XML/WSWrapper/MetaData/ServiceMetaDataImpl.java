/*
 * Collects the text of a WSDL and of every document reachable from it into a WSDLDescriptor keyed
 * by absolute URI. The constructor builds a base URI from the WSDL connection and reads the given
 * stream. read buffers the bytes, parses them, records the decoded text, then calls follow for
 * wsdl:import and for xsd:import, include and redefine. follow resolves each reference, skips URIs
 * already recorded, opens a stream list for a new location and recurses into read. A document is
 * recorded before its references are followed, so a cycle between documents ends at the contains
 * check.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData;

import com.torvevia.datafederator.wrappers.XML.Commons.Connection.Impl.ReadOnlyConnectionInfoNodeImpl;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ReadOnlyConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.XMLInputStreamListFactory;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.WSDL.WSDLConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a WSDL and, recursively, the WSDL documents it imports (wsdl:import location) and the
 * schemas its types use (xsd:import/include/redefine schemaLocation). Relative locations are
 * resolved against the location of the importing document, starting from the WSDL connection.
 */
public class ServiceMetaDataImpl implements ServiceMetaData {

	/**
	 * Shared by the whole recursion; its keys also serve as the set of documents already read.
	 */
	private WSDLDescriptor descriptor = new WSDLDescriptor();

	private ReadOnlyConnectionInfoNode wsdlNode;

	public ServiceMetaDataImpl(InputStream wsdl, ReadOnlyConnectionInfoNode wsdlNode) throws XMLException {
		this.wsdlNode = wsdlNode;
		URI base = baseURI(wsdlNode);
		read(wsdl, base.resolve(wsdlNode.getFile() == null ? "" : wsdlNode.getFile()));
	}

	public WSDLDescriptor getWSDLDescriptor() {
		return descriptor;
	}

	private static URI baseURI(ReadOnlyConnectionInfoNode node) throws XMLException {
		// The protocol is lowercased to serve as URI scheme, and a missing one means "file".
		String scheme = (node.getProtocol() == null) ? "file" : node.getProtocol().toLowerCase();
		int port = -1;
		if (node.getPort() != null && node.getPort().trim().length() > 0) {
			port = Integer.parseInt(node.getPort().trim());
		}
		// The path is forced to start and end with a slash so resolve treats it as a directory;
		// without the trailing slash its last segment would be replaced.
		String path = (node.getPath() == null) ? "" : node.getPath().replace('\\', '/');
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		try {
			return new URI(scheme, null, node.getHost(), port, path, null, null);
		} catch (URISyntaxException e) {
			throw XMLExceptionFactory.unknownURIFormatException(scheme + "://" + node.getHost() + path);
		}
	}

	/**
	 * Reads one document at this location, records its text and follows its references.
	 */
	private void read(InputStream in, URI location) throws XMLException {
		byte[] bytes;
		Document doc;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole stream is buffered because the same bytes are both parsed and stored as
			// text.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			bytes = out.toByteArray();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
			// The stored text is decoded with the encoding the XML declaration names, else UTF-8.
			String encoding = (doc.getXmlEncoding() == null) ? "UTF-8" : doc.getXmlEncoding();
			descriptor.addDocument(location.toString(), new String(bytes, encoding));
		} catch (IOException e) {
			throw XMLExceptionFactory.wsdlParseException(location + ": " + e.getLocalizedMessage());
		} catch (Exception e) {
			throw XMLExceptionFactory.wsdlParseException(location + ": " + e.getLocalizedMessage());
		}
		// Each search covers the whole document, so schemas nested in wsdl:types are followed too;
		// WSDL imports are read before schema references.
		follow(doc.getElementsByTagNameNS(WSDLConstants.WSDL_NAMESPACE_URI, "import"), "location", location);
		follow(doc.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "import"), "schemaLocation", location);
		follow(doc.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "include"), "schemaLocation", location);
		follow(doc.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "redefine"), "schemaLocation", location);
	}

	private void follow(NodeList references, String attribute, URI base) throws XMLException {
		for (int i = 0; i < references.getLength(); i++) {
			String ref = ((Element) references.item(i)).getAttribute(attribute);
			// getAttribute returns "" when the attribute is absent, e.g. an xsd:import with only a
			// namespace, and such a reference is skipped.
			if (ref.length() == 0) {
				continue;
			}
			URI uri;
			try {
				uri = base.resolve(new URI(ref.trim()));
			} catch (URISyntaxException e) {
				throw XMLExceptionFactory.unknownURIFormatException(ref);
			}
			// Checked on the resolved form, so two spellings of the same location are read only
			// once.
			if (descriptor.contains(uri.toString())) {
				continue;
			}
			// An opaque URI such as "urn:x" has no path and is rejected, as is a reference that
			// resolves without a scheme.
			if (uri.getScheme() == null || uri.getPath() == null) {
				throw XMLExceptionFactory.unknownURIFormatException(ref);
			}
			String path = uri.getPath();
			// The path is split at its last slash: "/svc/types.xsd" gives directory "/svc/" and
			// file "types.xsd".
			int slash = path.lastIndexOf('/');
			// the credentials of the WSDL connection are reused on the same host only
			boolean sameHost = (uri.getHost() == null) ? (wsdlNode.getHost() == null) : uri.getHost().equals(wsdlNode.getHost());
			// A URI without a port gets a null port string, which getInputStreamList turns back
			// into -1; timeout, WS-I flag, encoding and proxy are always inherited.
			ReadOnlyConnectionInfoNode node = new ReadOnlyConnectionInfoNodeImpl(uri.getHost(),
					(uri.getPort() == -1) ? null : String.valueOf(uri.getPort()), uri.getScheme(),
					sameHost ? wsdlNode.getUsername() : null, sameHost ? wsdlNode.getPassword() : null,
					path.substring(0, slash + 1), path.substring(slash + 1), uri.getQuery(), null,
					wsdlNode.getHTTPConnectionTimeout(), wsdlNode.isWSICompliant(), wsdlNode.getDataEncoding(),
					sameHost ? wsdlNode.getNTLMDomain() : null, wsdlNode.getHttpProxyServer(), wsdlNode.getHttpProxyPort());
			// The scheme picks the list type as for any connection; this node is not a
			// WSConnectionInfoNode, so a "ws" location is rejected.
			InputStreamList isl = XMLInputStreamListFactory.getInputStreamList(node);
			isl.open();
			if (!isl.hasMoreStreams()) {
				throw XMLExceptionFactory.noFileError(uri.toString());
			}
			// Depth-first: the referenced document and everything it references are read before
			// the next sibling reference, and its own references resolve against uri.
			read(isl.getNextStream(), uri);
			isl.close();
		}
	}
}

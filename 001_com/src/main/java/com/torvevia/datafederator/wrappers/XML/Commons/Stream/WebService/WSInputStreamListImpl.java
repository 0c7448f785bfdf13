/*
 * Makes a single SOAP-over-HTTP call and exposes its response body as the only stream of the list.
 * open assembles the URL from the WSConnectionInfoNode, builds the SOAP body through SOAPFactory,
 * and configures an HttpClient (timeouts, proxy, credentials with a scheme priority) and a
 * PostMethod. getNextStream then executes that post once and sets streamConsumed, so
 * hasMoreStreams turns false. The post is shared by getNextStream, getTotalLength and close; its
 * connection is released on every failing path, while after a 200 it stays held until close,
 * because the caller is still reading the body.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService;

import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ConnectionProtocols;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.WSConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Security.XMLCredentials;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.HTTPConstants;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.SOAP.SOAPFactory;
import com.sap.tracelog.TraceLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * One web service call: the SOAP request built from the connection (operation, bound parameters,
 * header) is POSTed to http(s)://host[:port]/path/file[?query], and the response body is the one
 * stream of the list.
 */
public class WSInputStreamListImpl implements InputStreamList {

	/**
	 * Charset of the request entity when the connection gives no data encoding.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	private WSConnectionInfoNode cin;
	private HttpClient httpclient;
	private PostMethod post;
	private String url;
	/**
	 * False after open and true as soon as getNextStream is entered, even if the call then fails,
	 * so the list never sends the request twice.
	 */
	private boolean streamConsumed;

	public WSInputStreamListImpl(WSConnectionInfoNode cin) {
		this.cin = cin;
	}

	/**
	 * Builds the URL, the HTTP client (timeout, proxy, credentials) and the POST request.
	 */
	public void open() throws XMLException {
		String scheme = ConnectionProtocols.HTTPSPROTOCOL.equalsIgnoreCase(cin.getProtocol()) ? "https" : "http";
		StringBuffer sb = new StringBuffer(scheme).append("://").append(cin.getHost());
		String port = cin.getPort();
		if (port != null && port.trim().length() > 0 && !"-1".equals(port.trim())) {
			sb.append(':').append(port.trim());
		}
		String path = (cin.getPath() == null) ? "" : cin.getPath().trim().replace('\\', '/');
		if (!path.startsWith("/")) {
			sb.append('/');
		}
		sb.append(path);
		if (cin.getFile() != null && cin.getFile().length() > 0) {
			if (!path.endsWith("/")) {
				sb.append('/');
			}
			sb.append(cin.getFile());
		}
		if (cin.getQuery() != null) {
			sb.append('?').append(cin.getQuery());
		}
		url = sb.toString();

		String encoding = (cin.getDataEncoding() != null) ? cin.getDataEncoding() : DEFAULT_ENCODING;
		String soapRequest = SOAPFactory.generateSOAPRequest(cin);
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("XMLWrapper:WSInputStreamListImpl POST " + url + " : " + soapRequest);
		}

		httpclient = new HttpClient();
		// One value serves as both the connect timeout and the socket read timeout; zero or less
		// leaves the library defaults.
		if (cin.getHTTPConnectionTimeout() > 0) {
			httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(cin.getHTTPConnectionTimeout());
			httpclient.getHttpConnectionManager().getParams().setSoTimeout(cin.getHTTPConnectionTimeout());
		}
		if (cin.getHttpProxyServer() != null) {
			httpclient.getHostConfiguration().setProxyHost(new ProxyHost(cin.getHttpProxyServer(), cin.getHttpProxyPort()));
		}
		XMLCredentials credentials = cin.getCredentials();
		// Credentials are set only with a user name. A null host and ANY_PORT in the AuthScope
		// match any server, and the realm is the NTLM domain or any realm.
		if (credentials != null && credentials.getUsername() != null) {
			List<String> authPrefs = new ArrayList<String>(3);
			if (credentials.getNTLMDomain() != null) {
				// With a domain, NTCredentials carry the target host as workstation name and NTLM
				// is tried first; without one, Digest and then Basic come before NTLM.
				httpclient.getState().setCredentials(new AuthScope(null, AuthScope.ANY_PORT, credentials.getNTLMDomain()),
						new NTCredentials(credentials.getUsername(), credentials.getPassword(), cin.getHost(), credentials.getNTLMDomain()));
				authPrefs.add(AuthPolicy.NTLM);
				authPrefs.add(AuthPolicy.DIGEST);
				authPrefs.add(AuthPolicy.BASIC);
			} else {
				httpclient.getState().setCredentials(new AuthScope(null, AuthScope.ANY_PORT, null),
						new UsernamePasswordCredentials(credentials.getUsername(), credentials.getPassword()));
				authPrefs.add(AuthPolicy.DIGEST);
				authPrefs.add(AuthPolicy.BASIC);
				authPrefs.add(AuthPolicy.NTLM);
			}
			// The Commons HttpClient parameter for the order in which offered authentication
			// schemes are tried.
			httpclient.getParams().setParameter("http.auth.scheme-priority", authPrefs);
		}

		try {
			post = new PostMethod(url);
			// StringRequestEntity rejects an unknown charset, and the PostMethod constructor
			// rejects an unparsable URL with IllegalArgumentException; each becomes its own
			// XMLException.
			post.setRequestEntity(new StringRequestEntity(soapRequest, "text/xml", encoding));
		} catch (UnsupportedEncodingException e) {
			throw XMLExceptionFactory.unknownSOAPMessageEncoding(encoding);
		} catch (IllegalArgumentException e) {
			throw XMLExceptionFactory.malformedURLError(url);
		}
		String soapAction = cin.getSOAPAction();
		// The header is always sent, quoted, so a missing action goes out as two quote characters.
		post.setRequestHeader("SOAPAction", "\"" + ((soapAction == null) ? "" : soapAction) + "\"");
		streamConsumed = false;
	}

	public boolean hasMoreStreams() throws XMLException {
		return !streamConsumed;
	}

	/**
	 * Sends the request. A SOAP fault (HTTP 500) is reported with its faultstring and detail.
	 */
	public InputStream getNextStream() throws XMLException {
		if (post == null) {
			throw XMLExceptionFactory.errorStreamListNotOpened("ws");
		}
		// Set before executing, so a failed call also leaves the list exhausted.
		streamConsumed = true;
		int status;
		try {
			status = httpclient.executeMethod(post);
		} catch (UnknownHostException e) {
			// Network failures release the connection before the exception leaves, since the
			// finally block below is not reached from here.
			post.releaseConnection();
			throw XMLExceptionFactory.httpUnknownServer(cin.getHost());
		} catch (IOException e) {
			post.releaseConnection();
			throw XMLExceptionFactory.httpPOSTError(url, e.getLocalizedMessage());
		}
		try {
			if (status == HTTPConstants.RESPONSE_CODE_OK) {
				// On 200 the body stream goes to the caller with the connection still held; the
				// finally block skips the release and close does it later.
				return post.getResponseBodyAsStream();
			}
			if (status == HTTPConstants.RESPONSE_CODE_INTERNAL_SERVER_ERROR) {
				// A 500 is read as a possible SOAP fault; the whole body is buffered for parsing.
				throw soapFault(post.getResponseBody(), post.getStatusText());
			}
			// A 401 separates credentials that were never configured from ones the server
			// rejected.
			if (status == HttpStatus.SC_UNAUTHORIZED) {
				XMLCredentials credentials = cin.getCredentials();
				if (credentials == null || credentials.getUsername() == null) {
					throw XMLExceptionFactory.credentialsNotFound();
				}
				throw XMLExceptionFactory.invalidCredentialsForWebService(credentials.getUsername());
			}
			// Any other status, e.g. 404, is reported with its number.
			throw XMLExceptionFactory.httpUnknownServerResponse(url, String.valueOf(status));
		} catch (IOException e) {
			throw XMLExceptionFactory.httpPOSTError(url, e.getLocalizedMessage());
		} finally {
			if (status != HTTPConstants.RESPONSE_CODE_OK) {
				post.releaseConnection();
			}
		}
	}

	/**
	 * Turns a 500 response into an XMLException: the body is parsed namespace-aware without
	 * loading external entities or DTDs. A body that does not parse, or has no faultstring, gives
	 * a generic server error with the HTTP status text; a non-blank detail is chained as cause of
	 * the SOAP error.
	 */
	private XMLException soapFault(byte[] body, String statusText) {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			// not a SOAP message
			return XMLExceptionFactory.httpInternalServerError(url, statusText);
		}
		String faultString = text(doc, "faultstring");
		if (faultString == null) {
			return XMLExceptionFactory.httpInternalServerError(url, statusText);
		}
		String detail = text(doc, "detail");
		if (detail != null && detail.trim().length() > 0) {
			return XMLExceptionFactory.soapServerErrorWithCause(url, faultString,
					XMLExceptionFactory.soapDetailedServerError(detail.trim()));
		}
		return XMLExceptionFactory.soapServerError(url, faultString);
	}

	private static String text(Document doc, String localName) {
		// The "*" namespace matches faultstring and detail in any namespace or none; only the
		// first match counts, with the text of all its descendants.
		NodeList nodes = doc.getElementsByTagNameNS("*", localName);
		return (nodes.getLength() > 0) ? nodes.item(0).getTextContent() : null;
	}

	public String getCurrentDescription() {
		return url;
	}

	public long getTotalLength() throws XMLException {
		if (post == null) {
			throw XMLExceptionFactory.errorStreamListNotOpened("ws");
		}
		// Returns the Content-Length of the response, or -1 when the server sent none.
		return post.getResponseContentLength();
	}

	public void close() {
		if (post != null) {
			post.releaseConnection();
		}
	}

	public String getPath() {
		return cin.getPath();
	}

	public String getCurrentStreamName() {
		// The file part of the connection once the call was made, else null.
		return streamConsumed ? cin.getFile() : null;
	}
}

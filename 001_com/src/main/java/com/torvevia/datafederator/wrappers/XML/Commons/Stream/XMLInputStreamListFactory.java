/*
 * Chooses an InputStreamList implementation from a protocol name compared case-insensitively.
 * createInputStreamList works from a path, pattern and ConnectionConfig, passing no NTLM domain or
 * proxy. getInputStreamList works from a ReadOnlyConnectionInfoNode: web service nodes and the
 * test protocol are handled first, and any other node has its port parsed and goes through create.
 * The local and web service lists are returned unopened, so callers call open before reading.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ConnectionProtocols;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.ReadOnlyConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Connection.WSConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSInputStreamListImpl;
import com.torvevia.datafederator.wrappers.XML.Engine.TProtocol.TProtocolInputStreamList;

/**
 * Creates the stream list that reads the files of a path and pattern over the protocol of a
 * connection: ftp, smb, http, https, ws (SOAP call), test (built-in data sets) or local files
 * (protocol "file", or no connection at all).
 */
public class XMLInputStreamListFactory {

	public static InputStreamList createInputStreamList(String path, String pattern, ConnectionConfig cc)
			throws XMLException {
		// No query, so HTTP lists built this way request the bare path.
		return createInputStreamList(path, pattern, null, cc);
	}

	public static InputStreamList createInputStreamList(String path, String pattern, String query,
			ConnectionConfig cc) throws XMLException {
		// Without a connection config the files are always read locally, whatever the path looks
		// like.
		if (cc == null) {
			return new LocalFileInputStreamList(path, pattern);
		}
		// The config's port is already an int; the NTLM domain and proxy are null and the proxy
		// port is -1.
		return create(cc.getProtocol(), cc.getHost(), cc.getPort(), cc.getUsername(), cc.getPassword(),
				null, path, pattern, query, null, -1);
	}

	/**
	 * @return null when the connection information is null
	 */
	public static InputStreamList getInputStreamList(ReadOnlyConnectionInfoNode cin) throws XMLException {
		if (cin == null) {
			return null;
		}
		// Checked before the protocol, so a web service node never reaches create, where "ws" is
		// rejected.
		if (cin instanceof WSConnectionInfoNode) {
			return new WSInputStreamListImpl((WSConnectionInfoNode) cin);
		}
		if (ConnectionProtocols.TESTPROTOCOL.equalsIgnoreCase(cin.getProtocol())) {
			// The file field selects the data set: "3" gives 3, while null or "abc" throws
			// NumberFormatException and falls back to 1.
			int dataset;
			try {
				dataset = Integer.parseInt(cin.getFile());
			} catch (NumberFormatException e) {
				dataset = 1;
			}
			return new TProtocolInputStreamList(dataset);
		}
		// A blank port stays -1, " 21 " becomes 21, and a non-numeric port is an XMLException.
		int port = -1;
		String sPort = cin.getPort();
		if (sPort != null && sPort.trim().length() > 0) {
			try {
				port = Integer.parseInt(sPort.trim());
			} catch (NumberFormatException e) {
				throw XMLExceptionFactory.errorNumberFormat(sPort);
			}
		}
		return create(cin.getProtocol(), cin.getHost(), port, cin.getUsername(), cin.getPassword(),
				cin.getNTLMDomain(), cin.getPath(), cin.getFile(), cin.getQuery(), cin.getHttpProxyServer(),
				cin.getHttpProxyPort());
	}

	private static InputStreamList create(String protocol, String host, int port, String username,
			String password, String ntlmDomain, String path, String pattern, String query,
			String httpProxyServer, int httpProxyPort) throws XMLException {
		// A null protocol means local files, like "file".
		if (protocol == null || ConnectionProtocols.FILEPROTOCOL.equalsIgnoreCase(protocol)) {
			return new LocalFileInputStreamList(path, pattern);
		}
		if (ConnectionProtocols.FTP_PROTOCOL.equalsIgnoreCase(protocol)) {
			return new FtpFileInputStreamList(username, password, host, port, path, pattern);
		}
		if (ConnectionProtocols.SMB_PROTOCOL.equalsIgnoreCase(protocol)) {
			return new SmbFileInputStreamList(username, password, host, port, path, pattern);
		}
		if (ConnectionProtocols.HTTPPROTOCOL.equalsIgnoreCase(protocol)) {
			return new HttpFileInputStreamList(host, port, path, pattern, query, username, password,
					ntlmDomain, httpProxyServer, httpProxyPort);
		}
		if (ConnectionProtocols.HTTPSPROTOCOL.equalsIgnoreCase(protocol)) {
			return new HttpsFileInputStreamList(host, port, path, pattern, query, username, password,
					ntlmDomain, httpProxyServer, httpProxyPort);
		}
		if (ConnectionProtocols.WSPROTOCOL.equalsIgnoreCase(protocol)) {
			// a web service call needs the table and parameters of a WSConnectionInfoNode
			throw XMLExceptionFactory.invalidConnectionInformation();
		}
		// Any name not matched above, e.g. "gopher", is rejected here.
		throw XMLExceptionFactory.invalidProtocolSpecification(protocol);
	}
}

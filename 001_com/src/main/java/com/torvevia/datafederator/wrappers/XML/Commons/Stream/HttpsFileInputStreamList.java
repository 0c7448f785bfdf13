package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Serves exactly one HTTPS GET response as a single stream; open() builds the request and
 * getNextStream() sends it.
 */
public class HttpsFileInputStreamList implements InputStreamList {

	private HttpClient httpclient;
	private GetMethod get;
	private String filepath;
	private boolean streamConsumed;
	private String pattern;
	private String query;
	private String host;
	private int port = 443;
	private final String protocol = "HTTPS";
	private final String urlSeparator = "/";
	private String username;
	private String password;
	private String ntlmDomain;
	private String httpProxyServer;
	private int httpProxyPort;

	/**
	 * The path is trimmed and given a leading "/", so "data" becomes "/data"; a null filepath
	 * throws here.
	 */
	public HttpsFileInputStreamList(String host, int port, String filepath,
			String pattern) {
		this.filepath = filepath;
		// Fix the path
		this.filepath = this.filepath.trim();
		if (!this.filepath.startsWith(urlSeparator))
			this.filepath = urlSeparator + this.filepath;

		// A port of -1 keeps the default 443 set on the field.
		if (port != -1)
			// -1 means the default HTTPS port,
			// else we use the given port
			this.port = port;
		this.pattern = pattern;
		this.host = host;
		this.streamConsumed = false;
		this.query = null;
	}

	public HttpsFileInputStreamList(String host, int port, String filepath,
			String pattern, String query) {
		this.filepath = filepath;
		// Fix the path
		this.filepath = this.filepath.trim();
		if (!this.filepath.startsWith(urlSeparator))
			this.filepath = urlSeparator + this.filepath;

		if (port != -1)
			this.port = port;
		this.pattern = pattern;
		this.host = host;
		this.streamConsumed = false;
		this.query = query;
	}

	/**
	 * Proxy and credential fields stay null unless this constructor is used, and open() skips
	 * proxy and authentication when they are null.
	 */
	public HttpsFileInputStreamList(String host, int port, String filepath,
			String pattern, String query, String username, String password,
			String ntlmDomain, String httpProxyServer, int httpProxyPort) {
		this(host, port, filepath, pattern);
		this.query = query;
		this.username = username;
		this.password = password;
		this.ntlmDomain = ntlmDomain;
		this.httpProxyServer = httpProxyServer;
		this.httpProxyPort = httpProxyPort;
	}

	public void close() {
		// Nothing to close here
	}

	public String getCurrentDescription() {
		return null;
	}

	/**
	 * Marks the stream consumed before sending, so hasMoreStreams() returns false even when the
	 * request fails.
	 */
	public InputStream getNextStream() throws XMLException {
		if (httpclient != null && get != null) {
			try {
				this.streamConsumed = true;
				int result = httpclient.executeMethod(get);
				String status = get.getStatusText();

				// Only status 200 yields a stream; any other status, including redirects, releases
				// the connection and is raised as an error carrying the status text.
				if (HttpStatus.SC_OK == result)
					return get.getResponseBodyAsStream();
				else {
					// Release connection when the server answers with an error status
					get.releaseConnection();
					throw XMLExceptionFactory
					.defaultHTTPIOError(status);
				}

			} catch (UnknownHostException e) {
				// Release connection in case of failure when call executeMethod 
				get.releaseConnection();
				throw XMLExceptionFactory.httpUnknownServer(host);
			} catch (IOException e) {
				// Release connection in case of failure when call executeMethod if any exception happens
				get.releaseConnection();
				throw XMLExceptionFactory.defaultHTTPIOError(e
						.getLocalizedMessage());
			}
		} else
			throw XMLExceptionFactory
					.errorStreamListNotOpened("https");
	}

	/**
	 * Valid only after getNextStream() has run; before open() the request is null.
	 */
	public long getTotalLength() throws XMLException {
		return get.getResponseContentLength();
	}

	public boolean hasMoreStreams() {
		/*
		 * The request is sent to the server only when getNextStream() is
		 * called, which returns a single stream (possibly corresponding to
		 * a query with error). Consequently we consider that there is no
		 * more stream when the first stream has been returned
		 */
		return !streamConsumed;
	}

	/**
	 * Builds the URL as filepath + "/" + pattern, with "?" + query when a query is set; a filepath
	 * ending in "/" gets no extra separator, so "/dir/" and "x.xml" give "/dir/x.xml".
	 */
	public void open() throws XMLException {
		try {
			URL destURL;
			if (query != null) {
				String strURL;
				if (filepath.endsWith(urlSeparator) ) {
					strURL = filepath + pattern + "?" + query;
				} else {
					strURL = (filepath + urlSeparator + pattern + "?" + query);
				}
				destURL = new URL(protocol, host, port, strURL);
				if(TraceLog.S.wouldTrace()) {
					TraceLog.S("Generated URL:" + strURL);
				}
			} else {
				String strURL;
				if (filepath.endsWith(urlSeparator)) {
					strURL = filepath + pattern;
				} else {
					strURL = (filepath + urlSeparator + pattern);
				}
				destURL = new URL(protocol, host, port, strURL);
			}
			
			// A new client and request are created on every open(), which drops any earlier
			// request state.
			get = new GetMethod(destURL.toString());
			httpclient = new HttpClient();
			
			// Start setting the HTTP proxy, if any
			if (httpProxyServer != null) { 
				httpclient.getHostConfiguration().setProxyHost(new ProxyHost(httpProxyServer, httpProxyPort));
			}
			
			// Set the user authentication, if any
			if (username != null) {
				if (ntlmDomain != null) {
					NTCredentials credentials = new NTCredentials(username, password, host, ntlmDomain);
					// The scope leaves host and port open, so the credentials apply to any host
					// and port for that realm.
					httpclient.getState().setCredentials(new AuthScope(null, -1, ntlmDomain), credentials); // NTLM
				} else {
					httpclient.getState().setCredentials(new AuthScope(null, -1, null), new UsernamePasswordCredentials(username, password)); // Basic
				}
			}
		} catch (MalformedURLException e) {
			// The message carries only host and port, never the path or the query.
			throw XMLExceptionFactory.malformedURLError(host + ":" + port);
		}
	}

	public String getPath() {
		return filepath;
	}

	/**
	 * The name is the pattern, available only once getNextStream() has been called.
	 */
	public String getCurrentStreamName() {
		if (streamConsumed)
			return pattern;
		else
			// A new stream must be read first before finding its name
			return null;
	}
}

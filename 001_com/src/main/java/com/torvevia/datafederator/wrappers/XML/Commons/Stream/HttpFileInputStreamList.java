package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * This is an HTTP stream list implementation
 * providing a single InputStream from a given server.
 */
public class HttpFileInputStreamList implements InputStreamList {

	private GetMethod get;
	private HttpClient httpclient;
	private String filepath;
	private boolean streamConsumed;
	private String pattern;
	private String query;
	private String host;
	private int port = Constants.DEFAULT_HTTP_PORT;
	private final String protocol = "HTTP";
	private final String urlSeparator = "/";
	//credentials may be null
	private String username;
	private String password;
	private String ntlmDomain;
	private String httpProxyServer;
	private int httpProxyPort;
	
	

	
	/**
	 * The port -1 keeps 80; a filepath is trimmed and given a leading "/", e.g. "data" becomes
	 * "/data".
	 */
	public HttpFileInputStreamList(String host,
						  int port,
						  String filepath,
						  String pattern ) {
		this.filepath = filepath;
		// trim and make sure filepath begins with "/"
		this.filepath = this.filepath.trim();
		if (!this.filepath.startsWith(urlSeparator)) {
			this.filepath = urlSeparator + this.filepath;
		}
		
		if (port != -1) {
			this.port = port;
		}
		
		this.pattern = pattern;
		this.host = host;		
		this.streamConsumed = false;
		query = null;
	}
	
	public HttpFileInputStreamList(String host,
								   int port,
								   String filepath,
								   String pattern,
								   String query) {
		this(host, port, filepath, pattern);
		this.query = query;
	}
	
	public HttpFileInputStreamList(String host,
			   					   int port,
			   					   String filepath,
			   					   String pattern,
			   					   String query,
			   					   String username,
			   					   String password,
			   					   String ntlmDomain,
			   					   String httpProxyServer,
			   					   int httpProxyPort) {
		this(host, port, filepath, pattern);
		this.query = query;
		this.username = username;
		this.password = password;
		this.ntlmDomain = ntlmDomain;
		this.httpProxyServer = httpProxyServer;
		// The proxy port is used only when httpProxyServer is not null.
		this.httpProxyPort = httpProxyPort;
	}
	
	
	/**
	 * To close the stream list
	 */
	public void close() {}

	/**
	 * Get a string describing the source we are currently 
	 * reading the record from
	 */
	public String getCurrentDescription() {return null;}

	/**
	 * Executes the GET request and returns the response body stream.
	 * Only one stream is provided per list.
	 */
	public InputStream getNextStream()
		throws XMLException {
		// open() must be called first to build the client and request.
		if (httpclient != null && get != null) {
			
			try {
				// Set before executing, so a failed request still counts as the one allowed
				// stream.
				streamConsumed = true;	//only one inputStream from each file
				
				//execute the GET request
				int result = httpclient.executeMethod(get);
				
				String status = get.getStatusText();
				if (HTTPConstants.RESPONSE_CODE_OK != result){
					//release this connection, result is not OK
					get.releaseConnection();
					throw XMLExceptionFactory.defaultHTTPIOError(status);
				}				
				return get.getResponseBodyAsStream();
			} catch (UnknownHostException e) {
				get.releaseConnection();
				throw XMLExceptionFactory.httpUnknownServer(host);
			} catch (IOException e) {
				get.releaseConnection();
				throw XMLExceptionFactory.defaultHTTPIOError(e.getLocalizedMessage());
			} 			
		} else {
			throw XMLExceptionFactory.errorStreamListNotOpened("http");
		}
	}

	/**
	 * Returns the content length
	 */
	public long getTotalLength() throws XMLException {
		// Before execution the content length may be unknown.
		if(get != null){
			return get.getResponseContentLength();
		}else{
			throw XMLExceptionFactory.errorStreamListNotOpened("http");
		}
	}

	/**
	 * @return true only if no stream was consumed previously
	 */
	public boolean hasMoreStreams() {
		return !streamConsumed;
	}

	/**
	 * Prepares the GET request and the HTTP client
	 */
	public void open() 
		throws XMLException {
		URL destURL;
		try {
			// The URL is filepath + "/" + pattern, plus "?" + query if given; e.g. "/d", "f.xml",
			// "a=1" gives "/d/f.xml?a=1".
			if(query != null){
				
				String strURL;
				if (filepath.endsWith(urlSeparator)) {
					strURL = filepath + pattern + "?" + query;
				}else{
					strURL = filepath + urlSeparator + pattern + "?" + query;
				}
				destURL = new URL(protocol, host, port, strURL);				
				if(TraceLog.S.wouldTrace()){
					TraceLog.S("Generated URL:" + strURL);
				}
						
			} else {
				String strURL;
				if (filepath.endsWith(urlSeparator)) {
					strURL = filepath + pattern;
				}else{
					strURL = filepath + urlSeparator + pattern;
				}
				destURL = new URL(protocol, host, port, strURL);
			}
			
			get = new GetMethod(destURL.toString());
			httpclient = new HttpClient(); 	//construct the HttpClient
					
			//Configure the httpclient to use the proxy if a proxy server is given
			if(httpProxyServer != null){
				httpclient.getHostConfiguration().setProxyHost(new ProxyHost(httpProxyServer,httpProxyPort));
			}
				
			//authenticate if username is given
			if(username != null){
				//set the credentials
				List<String> authPrefs = new ArrayList<String>(3);
				// With a domain NTLM is tried first, then Digest, then Basic; without one NTLM
				// comes last.
				if(ntlmDomain != null){
					NTCredentials ntCredentials = new NTCredentials(username,password,host,ntlmDomain);
					// The credentials apply to any host and port; with NTLM the realm is the
					// domain.
					httpclient.getState().setCredentials(new AuthScope(null, AuthScope.ANY_PORT, ntlmDomain), ntCredentials);
					authPrefs.add(AuthPolicy.NTLM);	//first try to authenticate on NTLM
					authPrefs.add(AuthPolicy.DIGEST);
					authPrefs.add(AuthPolicy.BASIC);
				}else{
					//there is no domain, just do normal UserPasswordType Authentication
					httpclient.getState().setCredentials(new AuthScope(null, AuthScope.ANY_PORT, null), new UsernamePasswordCredentials(username,password));
					authPrefs.add(AuthPolicy.DIGEST);
					authPrefs.add(AuthPolicy.BASIC);
					authPrefs.add(AuthPolicy.NTLM);
				}
				httpclient.getParams().setParameter("http.auth.scheme-priority", authPrefs);
			}
			
		} catch (MalformedURLException e) {
			throw XMLExceptionFactory.malformedURLError(host + ":" + port);
		}	
	}

	public String getPath() {
		return filepath;
	}

	public String getCurrentStreamName() {
		//once the stream has been consumed, return the file pattern
		//as no finer name is known at this level
		return streamConsumed == true ? pattern: null;
	}	
}

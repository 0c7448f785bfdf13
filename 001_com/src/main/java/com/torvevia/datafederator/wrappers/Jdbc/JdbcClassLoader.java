/*
 * Class loader for JDBC drivers that searches the given URLs and then a jar named by the
 * extension_jar install parameter, with this class's own loader as parent.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.server.util.Util;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Classloader that adds the configured extension jar to the given user urls.
 */

class JdbcClassLoader extends URLClassLoader {
	private static final String P_EXTENSION_JAR = "com.torvevia.datafederator.connectors.jdbc.extension_jar";
	private static final URL DRIVER_LOADER_URL;

	static {
		try {
			String pValue = JdbcWrapperInstallParameters.getInstance().getString(P_EXTENSION_JAR);
			File extjar = StartupParameters.getInstance().getFile(pValue);
			// The jar location is resolved once, when the class is initialized; a malformed URL
			// becomes a fatal error, so the class cannot load at all.
			DRIVER_LOADER_URL = extjar.toURL();
		} catch (MalformedURLException e) {
			throw new LeSelectFatalError("Wrong configuration for DRIVER_LOADER_URL");
		}
	}
	
	public JdbcClassLoader(URL[] urls) {
		super(urls, JdbcClassLoader.class.getClassLoader());
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Using urls: " + Util.urlArrayToString(urls));
			TraceLog.S("Adding driverLoader: " + DRIVER_LOADER_URL);
		}
		// Appended after the constructor URLs, so classes in those URLs are found first.
		addURL(DRIVER_LOADER_URL);
	}

	/**
	 * @return url for driver loader jar
	 */
	URL getDriverLoaderURL() {
		return DRIVER_LOADER_URL;
	}
}

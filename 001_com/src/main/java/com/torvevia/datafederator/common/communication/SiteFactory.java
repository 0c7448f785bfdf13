package com.torvevia.datafederator.common.communication;

import com.torvevia.datafederator.common.Constants;
import com.torvevia.datafederator.common.URLHelper;
import com.torvevia.datafederator.common.communication.siteinterface.Site;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;

import java.util.Properties;

/**
 * Creates the {@link Site} of a remote server from a connection URL already parsed by
 * {@link URLHelper#parseLeSelectConnectionURL(String, Properties)}: the host and port are read
 * from the properties it filled (port defaults to the CORBA IOR port).
 */
public class SiteFactory {

    /**
     * Only used in the error message of an invalid port.
     */
    private final String url;
    private final Properties props;

    public SiteFactory(String url, Properties props) {
        this.url = url;
        this.props = props;
    }

    /**
     * An empty or missing host means localhost, a missing port the default CORBA IOR port. A port
     * that is not a number fails with the URL in the message.
     */
    public Site createSite() throws SiteException {
        String host = props.getProperty(URLHelper.HOST);
        if (host == null || host.length() == 0) {
            host = "localhost";
        }
        String port = props.getProperty(URLHelper.PORT);
        try {
            return new CorbaSite(host, port == null ? Constants.DEFAULT_CORBA_CONNECTION_PORT : Integer.parseInt(port));
        } catch (NumberFormatException e) {
            throw new SiteException("Invalid port in URL " + url + ": " + port, e);
        }
    }
}

package LeSelect.ThinDriver;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.URLFormatException;
import com.torvevia.datafederator.common.URLHelper;
import com.torvevia.datafederator.common.communication.CorbaSite;
import com.torvevia.datafederator.common.communication.SiteFactory;
import com.torvevia.datafederator.common.communication.siteinterface.SiteException;
import com.torvevia.datafederator.server.legacycore.QSVersion;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver of a remote query server, for URLs jdbc:leselect://host[:port][/catalog][;name=value]...
 * (or jdbc:datafederator://...). It talks to the server's CORBA module through {@link CorbaSite};
 * the port is the server's IOR port (3055 by default).
 */
public class ThinDriver implements Driver {

    static {
        // Registers on class load, so loading this class is enough to make the driver known to
        // DriverManager.
        try {
            DriverManager.registerDriver(new ThinDriver());
        } catch (SQLException e) {
            // ignored, as the embedded driver does
        }
    }

    public boolean acceptsURL(String url) {
        // A null URL is not accepted and raises no exception. Both URL prefixes are taken.
        return url != null && (url.startsWith("jdbc:leselect://") || url.startsWith("jdbc:datafederator://"));
    }

    /**
     * Opens a session; the user, password and URL parameters are the connection properties sent
     * to the server.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // JDBC requires null, not an exception, for a URL of another driver, so DriverManager
            // can try the next driver.
            return null;
        }
        // Works on a copy, so the parameters parsed from the URL never land in the caller's
        // Properties.
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        try {
            // The URL's parameters are added to props, so the site is opened with caller
            // properties and URL parameters together.
            String parsedURL = URLHelper.getInstance().parseLeSelectConnectionURL(url, props);
            CorbaSite site = (CorbaSite) new SiteFactory(parsedURL, props).createSite();
            site.open(props);
            // The user is read from the merged properties, so it may come from info or from the
            // URL.
            return new ThinConnection(site, url, props.getProperty(URLHelper.USERNAME_PARAM));
        } catch (URLFormatException e) {
            // The parse error is kept as the cause, and the message shows the full URL as given.
            throw (JdbcException) new JdbcException("Malformed URL: " + url).initCause(e);
        } catch (SiteException e) {
            throw ThinConnection.toJdbcException(e);
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return QSVersion.getInstance().getDriverMajorVersion();
    }

    public int getMinorVersion() {
        return QSVersion.getInstance().getDriverMinorVersion();
    }

    public boolean jdbcCompliant() {
        // Reports the driver as not JDBC compliant.
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(ExceptionHelper.getMethodName());
    }
}

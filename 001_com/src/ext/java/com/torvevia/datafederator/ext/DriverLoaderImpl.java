package com.torvevia.datafederator.ext;

import com.torvevia.datafederator.server.util.DriverLoader;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Loads JDBC drivers in the class loader of a JDBC connector. This class is packed in its own
 * extension jar (install parameter com.torvevia.datafederator.connectors.jdbc.extension_jar) and
 * must not be on the server class path: the connector loads it through its own class loader, so
 * that the drivers it loads, and their registration, can be dropped with that loader.
 */
public class DriverLoaderImpl implements DriverLoader {

    public Driver load(String driverClassName, String url) throws SQLException,
            ClassNotFoundException {
        // The driver class is resolved and initialized in this class's loader, the connector's
        // loader. Any DriverManager registration from its static initializer is then tied to that
        // loader and goes away with it.
        Class driverClass = Class.forName(driverClassName, true, getClass().getClassLoader());
        Driver driver;
        try {
            driver = (Driver) driverClass.newInstance();
        } catch (InstantiationException e) {
            throw new SQLException("Cannot instantiate the driver " + driverClassName + ": " + e);
        } catch (IllegalAccessException e) {
            throw new SQLException("Cannot instantiate the driver " + driverClassName + ": " + e);
        }
        // Refuses a driver that does not take the URL. Otherwise the caller would hold a driver
        // whose connect returns null for that URL.
        if (!driver.acceptsURL(url)) {
            throw new SQLException("The driver " + driverClassName + " does not accept the URL " + url);
        }
        return driver;
    }

    /**
     * Deregisters the driver from the DriverManager; a driver that was never registered is
     * ignored.
     */
    public void unload(Driver driver) throws SQLException {
        DriverManager.deregisterDriver(driver);
    }
}

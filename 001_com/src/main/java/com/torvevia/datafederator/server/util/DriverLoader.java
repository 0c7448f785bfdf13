package com.torvevia.datafederator.server.util;

import java.sql.Driver;
import java.sql.SQLException;

/**
 * This interface loads and unloads JDBC drivers
 */
public interface DriverLoader {

    /**
     * Loads a given JDBC driver with a driver class name and returns a reference to it.
     * 
     * @param driverClassName
     * @param url
     * @return the JDBC Driver Object created by the driver class
     * @throws SQLException
     *             if a database error occurs
     * @throws ClassNotFoundException
     *             if the driver class is not found.
     */
    public Driver load(String driverClassName, String url) throws SQLException,
            ClassNotFoundException;

    /**
     * Unloads a given JDBC driver
     * 
     * @param driver
     * @throws SQLException
     *             if a database error occurs.
     */
    public void unload(Driver driver) throws SQLException;

}

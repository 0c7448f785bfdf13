/*
 * Records a JDBC driver's class name and major and minor versions when constructed, and builds one
 * multi-line description that toString returns. The last line of the description says either that
 * the driver was found in the system classpath or which URLs it was loaded from.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.server.util.Util;

import java.net.URL;
import java.sql.Driver;

class JdbcDriverInfo
{
  String driverClassName;
  int majorVersion;
  int minorVersion;
  String description;

  JdbcDriverInfo(Driver driver, URL[] urls, boolean driverInSystemClasspath)
  {
    this.driverClassName = driver.getClass().getName();
    this.majorVersion = driver.getMajorVersion();
    this.minorVersion = driver.getMinorVersion();

    StringBuffer sb = new StringBuffer();

    sb.append("Driver name: " + driverClassName);
    sb.append(Constants.EOL);
    sb.append("Driver major version: " + majorVersion);
    sb.append(Constants.EOL);
    sb.append("Driver minor version: " + minorVersion);
    sb.append(Constants.EOL);
    sb.append("Driver jdbc compliance: " + driver.jdbcCompliant());
    sb.append(Constants.EOL);

    // The urls array is read only when driverInSystemClasspath is false.
    if (driverInSystemClasspath)
    {
      sb.append("Driver found in system classpath");
    }
    else
    {
      sb.append("Driver loaded from: " + Util.urlArrayToString(urls));
    }

    // The description is fixed here, so later changes to the non-final fields do not change what
    // toString returns.
    description = sb.toString();
  }


  String getDriverClassName()
  {
    return driverClassName;
  }

  int getMajorVersion()
  {
    return majorVersion;
  }

  int getMinorVersion()
  {
    return minorVersion;
  }

  public String toString()
  {
    return description;
  }
}

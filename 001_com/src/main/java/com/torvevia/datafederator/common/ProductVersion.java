package com.torvevia.datafederator.common;

import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class represents the version of a particular component of the
 * Data Federator product.
 * <p>
 * It is able to load version information.
 * This class can be seen as a factory designed to load version information for one or more applications.
 */

public abstract class ProductVersion
{
	/**
	 * Defaults remain when any loading step returns early.
	 */
	private String productVendor = "SAP BusinessObjects";
	private String productName = "Data Federator";
	private String productVersionMarketingName = "";
	private String productVersionNumber = "";
	private int dbVersionMajor = 0;
	private int dbVersionMinor = 0;
	private int driverVersionMajor = 0;
	private int driverVersionMinor = 0;
	private int buildNumber = 0;

    /**
     * Constructs a new product version object.
     * @param ownVersionClass The class used to look up the version resources.
     * @param versionFilesResource A <code>String</code> containing the path to
     *                             the version resource properties files.
     */
	protected ProductVersion(Class ownVersionClass, String versionFilesResource)
	{
		InputStream inVersions = ownVersionClass.getResourceAsStream(versionFilesResource);
		Properties versionFiles = new Properties();
        try {
            // A missing resource gives a null stream, and the load then fails with an unchecked
            // NullPointerException that is not caught here.
            versionFiles.load(inVersions);
        } catch (IOException e1) {
            TraceLog.Error(e1, "Error reading version resource files." );
            return;
        }
        String product_version = versionFiles.getProperty("product_version_file");
		String build_number = versionFiles.getProperty("build_number_file");
		if ((product_version == null) || (build_number == null))
		{
            TraceLog.Error("Incompatible versions resource file." );
			return;
        }

		InputStream inProduct = ownVersionClass.getResourceAsStream(product_version);
		InputStream inBuildNumber = ownVersionClass.getResourceAsStream(build_number);

		if ((inProduct == null) || (inBuildNumber == null))
		{
            TraceLog.Error("Missing version resource files." );
			return;
        }
		// Load version properties.
		Properties props = new Properties();
		try
		{
			// The build number file is loaded into the same Properties, so a key present in both
			// files takes its value from the build file.
			props.load(inProduct);
			props.load(inBuildNumber);
            productVendor = props.getProperty("product.vendor");
            productName = props.getProperty("product.name");
            productVersionMarketingName = props.getProperty("product.version.marketing_name");
            productVersionNumber = props.getProperty("product.version.number");
            // A missing or non-numeric entry throws NumberFormatException, which is not caught, so
            // construction fails.
            dbVersionMajor = Integer.parseInt(props.getProperty("jdbc.database.version.major"));
            dbVersionMinor = Integer.parseInt(props.getProperty("jdbc.database.version.minor"));
            driverVersionMajor = Integer.parseInt(props.getProperty("jdbc.driver.version.major"));
            driverVersionMinor = Integer.parseInt(props.getProperty("jdbc.driver.version.minor"));
            buildNumber = Integer.parseInt(props.getProperty("build_number"));
		}
		catch (IOException e)
		{
            TraceLog.Error(e, "Error reading version resource files." );
        }
	}

    /**
     * Gets the product vendor (e.g. SAP BusinessObjects).
     *
     * @return A <code>String</code> giving the product vendor (e.g. SAP BusinessObjects).
     */
    public String getProductVendor()
    {
        return productVendor;
	}

    /**
     * Gets the product name.
     *
     * @return A <code>String</code> giving the product name.
     */
    public String getProductName()
    {
        return productName;
    }

	/**
	 * Gets the product version marketing name.
     *
     * @return A <code>String</code> giving the product version marketing name.
	 */
    public String getProductVersionMarketingName()
    {
        return productVersionMarketingName;
	}

	/**
	 * Gets the product version number.
     *
     * @return A <code>String</code> giving the product version number.
	 */
    public String getProductVersionNumber()
    {
        return productVersionNumber;
	}

	/**
	 * Gets the database major version number.
     *
     * @return An <code>int</code> giving the database major version number.
	 */
    public int getDatabaseMajorVersion()
    {
		return dbVersionMajor;
	}

	/**
	 * Gets the database minor version number.
     *
     * @return An <code>int</code> giving the database minor version number.
	 */
    public int getDatabaseMinorVersion()
    {
		return dbVersionMinor;
	}

	/**
	 * Gets the driver major version number.
     *
     * @return An <code>int</code> giving the driver major version number.
	 */
    public int getDriverMajorVersion()
    {
        return driverVersionMajor;
    }

	/**
	 * Gets the driver minor version number.
     *
     * @return An <code>int</code> giving the driver minor version number.
	 */
    public int getDriverMinorVersion()
    {
        return driverVersionMinor;
	}

    /**
     * Gets the build number.
     *
     * @return An <code>int</code> giving the build number.
     */
    public int getBuildNumber()
    {
		return buildNumber;
	}

	/**
	 * Gets the product version full component name.
	 * @param shortComponentName A <code>String</code> object containing the short component name. If it is null or empty,
	 *                           it won't be added.
	 * @param appendVersion A <code>boolean</code> which indicates whether version information should be appended.
	 * @return A <code>String</code> object giving the full component name.
	 */
	protected String getFullComponentName(String shortComponentName, boolean appendVersion)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(productVendor);
		sb.append(" ");
		sb.append(productName);
		// Null or empty names are left out, so no double space appears.
		if (shortComponentName != null && ! shortComponentName.equals(""))
		{
			sb.append(" ");
			sb.append(shortComponentName);
		}
		// For example: "SAP BusinessObjects Data Federator XI - 3.0 (Build 123)".
		if (appendVersion)
		{
			sb.append(" ");
			sb.append(productVersionMarketingName);
			sb.append(" - ");
			sb.append(productVersionNumber);
			sb.append(" (Build ");
			sb.append(buildNumber);
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Gets the product version full component name. This method is abstract
	 * because this class is the base class for a family of classes representing all
	 * kind of Data Federator component.
	 *
	 * @param appendVersion A <code>boolean</code> which indicates whether version information should be appended.
	 * @return A <code>String</code> containing the full component name.
	 */
	public abstract String getFullComponentName(boolean appendVersion);
}

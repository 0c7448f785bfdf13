/*
 * Backs the SAS configuration with named properties held by the RDBMS configuration base. Host,
 * port, schema and the data-set flag are stored as strings through getPropertyValue and
 * setPropertyValue. Librefs live in a dedicated property object that is fetched by name and cast.
 * The constructor builds the property set from an XML description before returning. Library name
 * and location checks delegate to the static validators of the libref property class, the same
 * ones applied when librefs are set.
 */
package com.torvevia.datafederator.sourcedefiner.definers.sas.impl;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.definers.sas.LibRef;
import com.torvevia.datafederator.sourcedefiner.definers.sas.LibRefsConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.definers.sas.SASConfiguration;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyCreatorService;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyCreatorServiceImpl;
import com.torvevia.datafederator.sourcedefiner.impl.RDBMSConfigurationImpl;

/**
 * Implementation of SASConfiguration
 */
public class SASConfigurationImpl extends RDBMSConfigurationImpl implements SASConfiguration {

  /**
   * Constants for special names of configuration properties.
   */
  private static final String PROPERTY_HOST = "host";
  private static final String PROPERTY_PORT = "port";
  /**
   * The flag read and written by useDataSets and setUseDataSets is stored under this key.
   */
  private static final String PROPERTY_USE_LIBREFS = "useLibrefs";
  private static final String PROPERTY_LIBREFS = "librefs";
  private static final String PROPERTY_SCHEMA = "schema";

  /**
   * The path to the XML configuration file describing the source.
   */
  private static final String XML_CONF_FILE =
      "com/torvevia/datafederator/sourcedefiner/definers/sas/source.xml";

  /**
   * Creates a new SAS source configuration.
   */
  SASConfigurationImpl() {
    initConfigurationProperties();
  }

  /**
   * Initialize the configuration properties.
   *
   */
  @Override
  protected void initConfigurationProperties() {
    // Base properties are set up first, then the SAS-specific ones described in the XML file are
    // created for this configuration.
    super.initConfigurationProperties();
    ConfigurationPropertyCreatorService creator = new ConfigurationPropertyCreatorServiceImpl();
    creator.createConfigurationPropertiesFromXML(XML_CONF_FILE, this);
  }

  /**
   * {@inheritDoc}
   */
  public void deleteLibRef(String libName, String libLocation) throws CheckerException {
    // Builds a matching value object, because removal relies on LibRefImpl equality over both name
    // and location. Both strings must match a stored entry exactly, and when nothing matches the
    // call changes nothing.
    LibRef libRef = new LibRefImpl(libName, libLocation);
    getLibRefsConfigurationProperty().deleteLibRef(libRef);
  }

  /**
   * {@inheritDoc}
   */
  public String getHost() {
    return super.getPropertyValue(PROPERTY_HOST);
  }
  /**
   * {@inheritDoc}
   */
  public LibRef[] getLibRefs() {
    return getLibRefsConfigurationProperty().getLibRefs();
  }
  /**
   * {@inheritDoc}
   */
  public String getPort() {
    return super.getPropertyValue(PROPERTY_PORT);
  }

  /**
   * {@inheritDoc}
   */
  public String getSchema() {
    return super.getPropertyValue(PROPERTY_SCHEMA);
  }
  /**
   * {@inheritDoc}
   */
  public void setHost(String host) throws CheckerException {
    super.setPropertyValue(PROPERTY_HOST, host);
  }

  /**
   * Get the Librefs Mapping property.
   * @return ConfigurationProperty
   */
  private LibRefsConfigurationProperty getLibRefsConfigurationProperty() {
    // The cast requires the property named librefs to implement LibRefsConfigurationProperty;
    // otherwise it throws ClassCastException.
    return (LibRefsConfigurationProperty) getConfigurationProperty(PROPERTY_LIBREFS);
  }

  /**
   * {@inheritDoc}
   */
  public void setLibRefs(String[] libNames, String[] libLocations) throws CheckerException {

    // The array length follows the names, and locations are paired by index. A shorter locations
    // array throws ArrayIndexOutOfBoundsException, and extra locations are ignored. Validation
    // happens only in the property's setLibRefs, which keeps the old librefs if any pair fails.
    LibRef[] libRefs = new LibRef[libNames.length];
    for (int i = 0; i < libNames.length; i++) {
      libRefs[i] = new LibRefImpl(libNames[i], libLocations[i]);
    }
    getLibRefsConfigurationProperty().setLibRefs(libRefs);
  }

  /**
   * Validates the library name.
   * @param name Library name
   * @throws CheckerException if an error occurs
   */
  public void validateLibraryName(String name) throws CheckerException {
    LibRefsConfigurationPropertyImpl.validateLibraryName(name);
  }

  /**
   * Validates the library location.
   * @param location Library location
   * @throws CheckerException if an error occurs
   */
  public void validateLibraryLocation(String location) throws CheckerException {
    LibRefsConfigurationPropertyImpl.validateLibraryLocation(location);
  }
  
  /**
   * {@inheritDoc}
   */
  public void setPort(String port) throws CheckerException {
    // String.valueOf returns a String argument unchanged, except that null becomes the text null.
    super.setPropertyValue(PROPERTY_PORT, String.valueOf(port));
  }
  
  /**
   * {@inheritDoc}
   */
  public void setSchema(String schema) throws CheckerException {
    super.setPropertyValue(PROPERTY_SCHEMA, schema);
  }  

  /**
   * {@inheritDoc}
   */
  public void setUseDataSets(boolean useDataSets) throws CheckerException {
    super.setPropertyValue(PROPERTY_USE_LIBREFS, String.valueOf(useDataSets));
  }  
  
  /**
   * {@inheritDoc}
   */
  public boolean useDataSets() {
    // Any stored value other than true, ignoring case, reads as false; this includes null.
    return Boolean.parseBoolean(super.getPropertyValue(PROPERTY_USE_LIBREFS));
  }
  
}

/*
 * Contract for filling a ConfigurationCreator with properties described in XML.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

public interface ConfigurationPropertyCreatorService {

    void createConfigurationPropertiesFromXML(String auxString, ConfigurationCreator configuration);

}

package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.ParsingConfigurationException;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the property definitions of a definer from a classpath resource (source.xml) and adds
 * them to the configuration. Any failure is rethrown as a ParsingConfigurationException.
 */
public class ConfigurationPropertyCreatorServiceImpl implements ConfigurationPropertyCreatorService {

    public ConfigurationPropertyCreatorServiceImpl() {
    }

    public void createConfigurationPropertiesFromXML(String auxString, ConfigurationCreator configuration) {
        // The name is resolved from the classpath root by the class loader. A missing resource
        // gives null, not an exception.
        InputStream in = ConfigurationPropertyCreatorServiceImpl.class.getClassLoader().getResourceAsStream(auxString);
        try {
            if (in == null) {
                // A missing resource is thrown here so that it goes through the same wrapping as a
                // parse failure.
                throw new FileNotFoundException(auxString);
            }
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(in, new PropertiesHandler(configuration));
            } finally {
                // The stream is closed even when parsing fails. A failure on close is wrapped as
                // well.
                in.close();
            }
        } catch (Exception e) {
            // Checked and unchecked failures alike leave as a ParsingConfigurationException.
            throw ParsingConfigurationException.createConfigurationException(e);
        }
    }
}

/*
 * Loads a properties resource named by the caller once, at construction, and getProperties hands
 * back that same object. A missing resource, a FileNotFoundException and any other IOException
 * each raise a different error from DatabaseWrapperExceptionHelper.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the properties of a database configuration from a resource file.
 */
public class DatabaseConfiguration
{
    public DatabaseConfiguration(String resourceId) throws WrapperException
    {
        // The relative name resolves against the runtime class's package, and the call returns
        // null instead of throwing when nothing is found, hence the check below.
        InputStream is = getClass().getResourceAsStream("resource/"+resourceId);
        properties = new Properties();
        try {
            if(is == null) {
                throw DatabaseWrapperExceptionHelper.missingConfigurationFile(resourceId);
            }
            properties.load(is);
            is.close();
        }
        catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            throw DatabaseWrapperExceptionHelper.configurationFileNotFound(resourceId, e);
        }
        catch (IOException e) {
            throw DatabaseWrapperExceptionHelper.cannotReadResourceConfigurationFile(resourceId, e);
        }
    }

    public Properties getProperties()
    {
        return properties;
    }

    private Properties properties;
}

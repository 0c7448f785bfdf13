package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Provides helper methods to easily create CommonWrapperException.
 */
class WrapperExceptionHelper {

    /**
     * this object define exact code package and file on which are stored error messages
     */
    final static Component COMPONENT = new Component(WrapperExceptionHelper.class.getPackage(), "commonwrapper");

    /**
     * Creates a CommonWrapperException that indicates the specified translation file does not exist
     *
     * @param fileName The name of the translation file
     * @return The newly created exception
     */
    static WrapperException translationFileNotFound(String fileName) {
        // The key names a message in the component's "commonwrapper" resources; the file name is
        // its only argument.
        return new CommonWrapperException(COMPONENT, "TRANSLATION_FILE_NOT_FOUND", new Object[]{fileName});
    }

    /**
     * Creates a CommonWrapperException that indicates the specified translation file
     * cannot be opened or read
     *
     * @param fileName The name of the translation file
     * @return The newly created exception
     */
    static WrapperException cannotReadTranslationFile(String fileName) {
        // Used when the file exists but reading it fails, as opposed to the not-found case.
        return new CommonWrapperException(COMPONENT, "CANNOT_READ_TRANSLATION_FILE", new Object[]{fileName});
    }

    /**
     * Creates a CommonWrapperException that indicates the specified translation file
     * cannot be parsed
     *
     * @param fileName The name of the translation file
     * @return The newly created exception
     */
    static WrapperException cannotParseTranslationFile(String fileName) {
        // Used when the file was read but its content could not be parsed.
        return new CommonWrapperException(COMPONENT, "CANNOT_PARSE_TRANSLATION_FILE", new Object[]{fileName});
    }

    /**
     * Creates a CommonWrapperException that indicates for a given property name, the specified value
     * is not valid
     *
     * @param propertyName The name of the property
     * @param propertyValue The value specified for the property
     * @return The newly created exception
     */
    static WrapperException invalidPropertyValue(String propertyName, String propertyValue) {
        // Both name and rejected value go into the message, in that order, as the two message
        // arguments.
        return new CommonWrapperException(COMPONENT, "INVALID_PROPERTY_VALUE", new Object[]{propertyName, propertyValue});
    }
}

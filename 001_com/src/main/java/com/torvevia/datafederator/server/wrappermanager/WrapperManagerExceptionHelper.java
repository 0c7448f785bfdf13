/*
 * Builds, without throwing, the LeSelectException for each wrapper-manager failure: every factory
 * pairs the component constant with a message key and the values that fill that message. Callers
 * throw or wrap the result themselves. Arguments go in either as a single value or as an Object
 * array, and array order is the order the exception receives them.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;

/**
 * COMPONENT is not declared here, and nothing imports it, so it comes from the
 * LeSelectExceptionHelper hierarchy.
 */
class WrapperManagerExceptionHelper extends LeSelectExceptionHelper {

  static LeSelectException renamingTemporaryConnectorNotAllowed(WrapperReference wr) {
    return new LeSelectException(COMPONENT, "RENAMING_TEMPORARY_CONNECTOR_NOT_ALLOWED", new Object[] {wr});
  }

  static LeSelectException invalidConnector(WrapperReference wr) {
    return new LeSelectException(COMPONENT, "INVALID_CONNECTOR", wr);
  }

  static LeSelectException connectorAlreadyExists(WrapperReference wr) {
    return new LeSelectException(COMPONENT, "CONNECTOR_ALREADY_EXISTS", wr);
  }

  static LeSelectException noWrapperNameOrWrapperClass(WrapperReference wr) {
    return new LeSelectException(COMPONENT, "NO_WRAPPERNAME_OR_WRAPPERCLASS", new Object[] {wr});
  }

  /**
   * Element name first, then the wrapper reference.
   */
  static LeSelectException elementMissing(String elementName, WrapperReference wr) {
    return new LeSelectException(COMPONENT, "ELEMENT_MISSING", new Object[] {elementName, wr});
  }

  static LeSelectException invalidAttribueValue(String attributeName, String attributeValue, WrapperReference wr) {
    // Three arguments in order: attribute name, the rejected value, then the wrapper reference.
    return new LeSelectException(COMPONENT, "INVALID_ATTRIBUTE_VALUE", new Object[] {attributeName, attributeValue, wr});
  }

  static LeSelectException invalidWrapperProperty(String propertyName, WrapperReference wr) {
    return new LeSelectException(COMPONENT, "INVALID_WRAPPER_PROPERTY", new Object[] {propertyName, wr});
  }

  /**
   * This factory and the class-loading ones below take only a class name, with no wrapper
   * reference.
   */
  static LeSelectException classDoesNotImplementWrapperFactory(String className) {
    return new LeSelectException(COMPONENT, "INVALID_WRAPPER_FACTORY_CLASS_NAME", className);
  }

  static LeSelectException wrapperFactoryClassNotFound(String wrapperFactoryClassName) {
    return new LeSelectException(COMPONENT, "WRAPPER_FACTORY_CLASS_NOT_FOUND", new Object[] {wrapperFactoryClassName});
  }

  static LeSelectException wrapperInstantiationError(String wrapperClassName) {
    return new LeSelectException(COMPONENT, "WRAPPER_INSTANTIATION_ERROR", new Object[] {wrapperClassName});
  }

  static LeSelectException wrapperIllegalAccess(String wrapperClassName) {
    return new LeSelectException(COMPONENT, "WRAPPER_ILLEGAL_ACCESS", new Object[] {wrapperClassName});
  }

  static LeSelectException providerNotFound(String className) {
    return new LeSelectException(COMPONENT, "PROVIDER_NOT_FOUND", className);
  }

  static LeSelectException couldNotInstantiateClass(String className) {
    return new LeSelectException(COMPONENT, "COULD_NOT_INSTANTIATE_CLASS", className);
  }

  static LeSelectException illegalAccessInstantiatingClass(String className) {
    return new LeSelectException(COMPONENT, "ILLEGAL_ACCESS_INSTANTIATING_CLASS", className);
  }

  /**
   * reason is typed Object, so any value, such as an exception message, can fill the slot after
   * the reference.
   */
  static LeSelectException invalidWrapperDefinition(WrapperReference wrapperReference, Object reason) {
    return new LeSelectException(COMPONENT, "INVALID_WRAPPER_DEFINITION", new Object[]{wrapperReference, reason});
  }

  static LeSelectException propertiesForTemporaryWrapperNotAllowed(WrapperReference wr) {
    return new LeSelectException(COMPONENT, "PROPERTIES_FOR_TEMPORARY_WRAPPER_NOT_ALLOWED",
        wr);
  }

  /**
   * Same two-slot layout as invalidWrapperDefinition: reference first, then the I/O cause as
   * given.
   */
  static LeSelectException ioErrorReadingWrapperDefinition(WrapperReference wrapperReference, Object reason) {
    return new LeSelectException(COMPONENT, "IO_ERROR_READING_WRAPPER_DEFINITION", new Object[] {wrapperReference, reason});
  }

  /**
   * The rejected validation setting is passed alone, not in an array.
   */
  static LeSelectException invalidValidationValue(String validation) {
    return new LeSelectException(COMPONENT, "INVALID_VALIDATION_VALUE", validation);
  }

}

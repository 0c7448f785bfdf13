/*
 * Builds LeSelectException instances for bad catalog or schema settings. Each one pairs the shared
 * component with a message key and passes the offending names as message arguments.
 */
package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Factory of LeSelect exceptions for invalid catalog and schema settings
 */
public class LSExceptionHelper {
  
  /**
   * The component is built from ApiExceptionHelper's package, which is the same package as this
   * class, with the code "ls".
   */
  static final Component COMPONENT = new Component(ApiExceptionHelper.class.getPackage(), "ls");

  public static LeSelectException invalidCatalogName(String catalogName) {
    return new LeSelectException(COMPONENT, "INVALID_CATALOG_NAME", new Object[]{catalogName});
  }

  public static LeSelectException cannotSetSchemaCatalogNull() {
    return new LeSelectException(COMPONENT, "CANNOT_SET_SCHEMA_BECAUSE_CURRENT_CATALOG_NAME_IS_NULL", new Object[]{});
  }

  /**
   * Arguments are passed as the catalog in use first, then the rejected schema name.
   */
  public static LeSelectException invalidSchemaNameForCurrentCatalog(String catalogInUse, String schemaName) {
      return new LeSelectException(COMPONENT, 
          "INVALID_SCHEMA_NAME_FOR_CURRENT_CATALOG", 
          new Object[] {catalogInUse, schemaName});
  }

}

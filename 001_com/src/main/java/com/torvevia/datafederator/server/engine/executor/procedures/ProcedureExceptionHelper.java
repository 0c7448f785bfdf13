package com.torvevia.datafederator.server.engine.executor.procedures;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * {@link ProcedureExceptionHelper} centralizes the exceptions thrown during a procedure instance management.
 */
public class ProcedureExceptionHelper {


  // Product private : the internal component.
  static final Component COMPONENT = new Component(ProcedureExceptionHelper.class.getPackage(), "procedures");

  /**
   * Occurs when the user does not have the system rights on the procedure.
   *
   * @param procedureSignature the procedure signature.
   * @return the exception to throw
   */

  public static LeSelectException insufficientPrivilege(ProcedureSignature procedureSignature) {

    // The signature itself is the single message parameter, so its toString (name and parameter
    // type names) appears in the text.
    return new LeSelectException(COMPONENT, "INSUFFICIENT_PRIVILEGE", procedureSignature);
  }

  /**
   * Occurs when the procedure does not support commands.
   *
   * @param connectorName the connector instance target name.
   * @return the exception to throw
   */
  public static LeSelectException commandsAreNotSupported(String connectorName) {

    return new LeSelectException(COMPONENT, "COMMANDS_ARE_NOT_SUPPORTED", connectorName);
  }

  /**
   * Occurs when the user wants to describe().
   *
   * @param connectorName the connector instance target name.
   * @return the exception to throw
   */
  public static LeSelectException describeIsNotSupported(String connectorName) {

    return new LeSelectException(COMPONENT, "DESCRIBE_IS_NOT_SUPPORTED", connectorName);
  }

  /**
   * Occurs while getting a value for a prodedure argument.
   *
   * @param procedureName the procedure target name.
   * @param argumentOID   the argument oid.
   * @return the exception to throw
   */
  public static LeSelectException invalidArgumentValue(String procedureName, String argumentOID) {

    // Two parameters in this order: procedure name, then argument oid.
    return new LeSelectException(COMPONENT, "INVALID_ARGUMENT_VALUE", new Object[]{procedureName, argumentOID});
  }

  /**
   * Occurs while executing a native query through a dmCommand procedure.
   *
   * @param connectorSubtype the connector instance target name.
   * @param cause            the wrapper exception.
   * @return the exception to throw.
   */
  public static LeSelectException errorWhileExecutingNativeQuery(String connectorSubtype, WrapperException cause) {

    // The cause appears both as the second message parameter and as the chained cause.
    return new LeSelectException(COMPONENT, "ERROR_WHILE_EXECUTING_NATIVE_QUERY",
                                 new Object[]{connectorSubtype, cause}, cause);
  }

  /**
   * Occurs while updating a metadata object because the view object is not known by the metadata.
   *
   * @param repositoryName the repository name.
   * @param catalogName    the catalog name.
   * @param viewName       the view name.
   * @return the exception to throw.
   **/
  static LeSelectException unknowViewReference(String repositoryName, String catalogName, String viewName) {

    // Parameters in order: repository, catalog, view.
    return new LeSelectException(COMPONENT, "UNKNOWN_VIEW_REFERENCE", new Object[]{repositoryName, catalogName, viewName});
  }

  /**
   * Occurs while updating a metadata object because the table object is not known by the metadata.
   *
   * @param repositoryName the repository name.
   * @param catalogName    the catalog name.
   * @param viewName       the view name.
   * @return the exception to throw.
   **/
  static LeSelectException unknowTableReference(String repositoryName, String catalogName, String viewName) {

    // Third parameter is named viewName but is passed as the table name slot.
    return new LeSelectException(COMPONENT, "UNKNOWN_TABLE_REFERENCE", new Object[]{repositoryName, catalogName, viewName});
  }

}

package com.torvevia.datafederator.sourcedefiner.updater;

import com.torvevia.datafederator.sourcedefiner.Messages;

/**
 * Exceptions relative to the DFSourceDefinitionUpdater not being properly initialized, or being used for an operation
 * that is not allowed, when trying to manipulate it.
 */
public class OperationNotAllowedException extends IllegalStateException {

    /**
     * IllegalStateException is unchecked, so callers are not forced to catch these misuse errors.
     */
    private static final long serialVersionUID = 1L;
    public static final String SOURCE_DEFINITION_NOT_IMPORTED = "OperationNotAllowedException.SOURCE_DEFINITION_NOT_IMPORTED";
    public static final String NOT_ALLOWED_FOR_CS = "OperationNotAllowedException.NOT_ALLOWED_FOR_CS";

    /**
     * Private so that the label is always a resolved message from one of the factories.
     */
    private OperationNotAllowedException(String secondaryLabel) {
        super(secondaryLabel);
    }

    /**
     * Exception created when trying to update a SourceDefinition that has not be imported before.
     * @param operationName the name of the operation
     * @return an <i>OperationNotAllowedException</i> object
     */
    public static OperationNotAllowedException createSourceDefinitionNotImportedYet(final String operationName) {
        // The operation name is passed as the message argument so the text can name the call that
        // was made too early.
        String secondaryLabel = Messages.getString(SOURCE_DEFINITION_NOT_IMPORTED, OperationNotAllowedException.class, operationName);
        return new OperationNotAllowedException(secondaryLabel);
    }

    /**
     * Exception created when trying to update a SourceDefinition coming from CS, and relying on an operation that is not allowed.
     * @param operationName the name of the operation
     * @return an <i>OperationNotAllowedException</i> object
     */
    public static OperationNotAllowedException createOperationNotAllowedForCS(String operationName) {
        String secondaryLabel = Messages.getString(NOT_ALLOWED_FOR_CS, OperationNotAllowedException.class, operationName);
        return new OperationNotAllowedException(secondaryLabel);
    }
}

/*
 * Implements the built-in procedure getConnectorConfiguration, which returns the definition of one
 * connector as a single string row. The constructor validates the connector argument and checks
 * the caller's VIEW_CONNECTOR right on it. It then asks the WrapperManager singleton for the
 * protected definition, passing the caller's connection context. The text is stored, and next
 * returns it once and then reports the end of the result.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ProcedureGetConnectorConfiguration extends AbstractBuiltInProcedure {

    private static final String NAME = "getConnectorConfiguration";

    // tells if next method has already been called
    private boolean nextCalled = false;

    // connector name get from arguments in the constructor
    private String connector;

    // definition get from arguments in the constructor
    private String definition;

    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTOR_CONFIGURATION";

    private static final String[] COLUMN_NAMES = { "CONFIGURATION" };

    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING };

    /**
     * With this lone signature, the constructor reads only arguments[0].
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[] {
            WrapperTypes.STRING
            // just connector argument
    }, COLUMN_TYPES, COLUMN_NAMES); // ret value

    public static ProcedureEntry getRoutineEntry() {
        return new ProcedureEntry() {

            private final ProcedureSignature[] signatures = new ProcedureSignature[] { SIGNATURE };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }

            public ProcedureSignature[] getSignatures() {
                return signatures;
            }

            public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments,
                    ServerQueryContext queryContext) throws LeSelectException {
                return new ProcedureGetConnectorConfiguration(signature, arguments, queryContext);
            }
        };
    }

    /**
     * All lookups happen here, so errors from a null connector, a missing privilege or the
     * definition lookup surface when the instance is created, before next is ever called.
     */
    public ProcedureGetConnectorConfiguration(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException {

        super(signature, arguments, queryContext);
        if (arguments[0].isNull()) { // wrapper reference cannot be null
            throw ProcedureExceptionHelper.invalidArgumentValue("connector", arguments[0].stringValue()); // invalid argument value
        }
        // Authorization is checked against the raw argument string before the definition is
        // fetched, so a denied caller never reaches WrapperManager.
        if (queryContext.getConnectionContext().checkAuthorization(DBAction.VIEW_CONNECTOR, arguments[0].stringValue()) == false) {
            throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
        }
        WrapperManager wrapperManager = WrapperManager.getInstance();
        connector = arguments[0].stringValue();
        // The WrapperReference is built from the same string that passed the authorization check.
        WrapperReference wr = new WrapperReference(connector);
        // The lookup receives both the reference and the caller's connection context. The result
        // is stored here and is not read again in next.
        definition = wrapperManager.getProtectedWrapperDefinition(wr, queryContext.getConnectionContext());
    }

    public void cancel() {
        // nothing to do
    }

    public void close() {
        // nothing to do
    }

    public String getName() {
        return NAME;
    }

    /**
     * Example: the first call fills slot 0 with the stored definition and returns true. The second
     * call finds nextCalled set and returns false, so the result has exactly one row.
     */
    public boolean next() throws LeSelectException {
        // returns the definition once, then false
        if (!nextCalled) {
            nextCalled = true;
            ((StringHolder)valueHolders[0]).isNull = false;
            ((StringHolder)valueHolders[0]).value = definition;
            return true;
        } else {
            return false;
        }
    }
}

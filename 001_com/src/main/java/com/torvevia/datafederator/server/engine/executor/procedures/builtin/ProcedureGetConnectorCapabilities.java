/*
 * Implements the built-in procedure getConnectorCapabilities, which returns one string row
 * describing what a named connector can do. All the work happens in the constructor: it rejects a
 * null connector and checks VIEW_CONNECTOR authorization. It then opens a wrapper session for the
 * connector, fetches its capabilities from the database metadata manager, renders them as text and
 * closes the session. next only hands the stored string out once. The optional boolean argument
 * chooses between CapabilitiesSerializer output and the capabilities object's own toString.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.engine.planinfo.CapabilitiesSerializer;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ProcedureGetConnectorCapabilities extends AbstractBuiltInProcedure {

    private static final String NAME = "getConnectorCapabilities";

    /**
     * Opened in the constructor and closed again in its finally block, so it is not used after
     * construction.
     */
    private WrapperSession wrapperSession;

    /**
     * Text produced in the constructor. It stays null if no branch below assigns it, and next then
     * reports a null column.
     */
    private String capabilities;

    // true while the single result row has not been returned yet
    private boolean hasNext;

    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_CONNECTOR_CAPABILITIES";

    private static final String[] COLUMN_NAMES = { "CAPABILITIES" };

    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING };

    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[] {
            WrapperTypes.STRING
            // just connector argument
    }, COLUMN_TYPES, COLUMN_NAMES); // ret value

    /**
     * Two-argument variant; the constructor uses arguments.length to tell which signature was
     * matched.
     */
    private static final ProcedureSignature SIGNATURE_NON_SERIALIZE = new ProcedureSignatureImpl(NAME, new int[] {
            WrapperTypes.STRING, WrapperTypes.BOOLEAN
            // connector argument and boolean to tell to not serialize
    }, COLUMN_TYPES, COLUMN_NAMES); // ret value

    public static ProcedureEntry getRoutineEntry() {
        return new ProcedureEntry() {

            // Both signatures are offered, so callers may pass the connector alone or together
            // with the boolean flag.
            private final ProcedureSignature[] signatures = new ProcedureSignature[] { SIGNATURE, SIGNATURE_NON_SERIALIZE };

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
                return new ProcedureGetConnectorCapabilities(signature, arguments, queryContext);
            }
        };
    }

    public ProcedureGetConnectorCapabilities(ProcedureSignature signature, ProcedureArgument[] arguments,
            ServerQueryContext queryContext) throws LeSelectException {
        super(signature, arguments, queryContext);

        if (arguments[0].isNull()) // wrapper reference cannot be null
        {
            throw ProcedureExceptionHelper.invalidArgumentValue("connector", arguments[0].stringValue()); // invalid argument value
        }

        String connector = arguments[0].stringValue();

        // Authorization is checked against the raw connector string before any session is opened,
        // so an unauthorized caller fails before the connector is contacted.
        if (queryContext.getConnectionContext().checkAuthorization(DBAction.VIEW_CONNECTOR, connector) == false) {
            throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
        }

        WrapperReference wr = new WrapperReference(connector);
        ConnectionContext connectionContext = queryContext.getConnectionContext();

        // The session comes from the query session, keyed by a WrapperReference built from the
        // same connector string.
        wrapperSession = queryContext.getQuerySession().getWrapperSession(wr);
        Locale locale = connectionContext.getLocale();
        try {
            // With one argument the serialized form is produced.
            if (arguments.length == 1) {
                CapabilitiesSerializer cs = new CapabilitiesSerializer(true, locale);
                com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl caps = (CapabilitiesImpl)MetaDataManager.getInstance()
                        .getDatabaseMetaDataManager().getCapabilities(wrapperSession);
                capabilities = cs.serialize(caps, 0);
            } else if (arguments.length == 2) {
                // Example: ('c', false) produces the same serialized text as ('c'), while ('c',
                // true) yields the toString of the capabilities object.
                if (arguments[1].booleanValue() == false) {
                    CapabilitiesSerializer cs = new CapabilitiesSerializer(true, locale);
                    com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl caps = (CapabilitiesImpl)MetaDataManager.getInstance()
                            .getDatabaseMetaDataManager().getCapabilities(wrapperSession);
                    capabilities = cs.serialize(caps, 0);
                } else if (arguments[1].booleanValue() == true) {
                    capabilities = MetaDataManager.getInstance().getDatabaseMetaDataManager().getCapabilities(wrapperSession).toString();
                }
            }
        } finally {
            // Runs whether fetching and serialization succeed or throw, so the wrapper session is
            // closed before the constructor returns or propagates the exception.
            wrapperSession.close();
        }
        // Set only after the capabilities are computed; a constructor that throws leaves no
        // instance on which next could be called.
        hasNext = true;
    }

	public void cancel() 
	{
		// TO DO - cancel		
	}
	
    public void close() {
        // nothing to do
    }

    public String getName() {
        return NAME;
    }

    public boolean next() throws LeSelectException {
        // returns the capabilities once, then false
        if (hasNext) {
            // The null flag follows the stored text, so an unassigned result shows up as a null
            // column rather than as a string value.
            hasNext = false;
            ((StringHolder)valueHolders[0]).isNull = (capabilities == null);
            ((StringHolder)valueHolders[0]).value = capabilities;
            return true;
        } else {
            return false;
        }
    }
}

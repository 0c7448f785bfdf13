package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.InstallParameters;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;

/**
 * Built-in procedure to get information about the current install parameters.
 */
public class ProcedureGetInstallParameters extends AbstractBuiltInProcedure {

    /**
     * The name of the procedure.
     */
    private static final String NAME = "getInstallParameters"; //$NON-NLS-1$

    /**
     * The key of the localized description of this procedure.
     * 
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_INSTALL_PARAMETERS"; //$NON-NLS-1$

    /**
     * The output columns' identifiers.
     * 
     */
    private static final String[] COLUMN_NAMES = { "COMPONENT", //$NON-NLS-1$
        "NAME", //$NON-NLS-1$
        "VALUE", //$NON-NLS-1$
        "ORIGIN", //$NON-NLS-1$
        "DEFAULT_VALUE", //$NON-NLS-1$
    };

    /**
     * The type codes of the output columns (4 for strings).
     * 
     */
    private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING };

    /**
     * The descriptor of this procedure.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
        NAME, new int[] {}, COLUMN_TYPES, COLUMN_NAMES);

    /**
     * Obtains the <code>ProcedureEntry</code> wrapping this class (used in
     * order to execute this procedure).
     * 
     * @return the <code>ProcedureEntry</code> wrapping this class
     */
    public static ProcedureEntry getRoutineEntry() {

        return new ProcedureEntry() {
            private final ProcedureSignature[] signatures =
                new ProcedureSignature[] { SIGNATURE };

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return ProcedureDescriptionHelper.getDescription(
                    DESCRIPTION_KEY, locale);
            }

            public ProcedureSignature[] getSignatures() {
                return this.signatures;
            }

            public ProcedureExecution getInstance(ProcedureSignature signature,
                ProcedureArgument[] arguments, ServerQueryContext queryContext)
                throws LeSelectException {
                return new ProcedureGetInstallParameters(signature, arguments,
                    queryContext);
            }
        };
    }

    /**
     * Components are visited in the order this iterator gives. The pair
     * currentParams/propNamesSorted is the component and name cursor; both are null until the
     * first nextParameters() call.
     */
    private Iterator<InstallParameters> installParamsSorted;
    private InstallParameters currentParams;
    private Iterator<String> propNamesSorted;
    private String currentParamName;

    /**
     * Constructs a new procedure execution object of this class.
     * 
     * @param signature
     *            The <code>ProcedureSignature</code> of this procedure
     *            execution
     * @param arguments
     *            The value of the arguments to be used for the procedure
     *            execution
     * @param queryContext
     *            The context of the query requesting this procedure to be
     *            executed
     * @throws LeSelectException
     *             if the constructor fails
     */
    public ProcedureGetInstallParameters(ProcedureSignature signature,
        ProcedureArgument[] arguments, ServerQueryContext queryContext)
        throws LeSelectException {
        super(signature, arguments, queryContext);

        // Only admin connections may list install parameters; the check runs before any parameter
        // is read.
        if (!queryContext.getConnectionContext().isAdmin()) {
            throw ProcedureExceptionHelper
                .insufficientPrivilege(getSignature());
        }

        this.installParamsSorted = InstallParameters.getAllInstallParameters();
    }

    public void cancel() {
    }

    /**
     * Dropping the iterators makes a later next() throw a NullPointerException rather than resume.
     */
    public void close() {
        this.installParamsSorted = null;
        this.currentParams = null;
        this.propNamesSorted = null;
        this.currentParamName = null;
    }

    /**
     * A component with no parameter names is skipped by looping to the next component, so empty
     * components add no rows. Returns false only when every component is exhausted.
     */
    public boolean next() throws LeSelectException {

        // Walk the parameter names of each component in turn
        for (;;) {
            // currentParams is null before the first component is fetched, which also guards
            // propNamesSorted.
            if (this.currentParams != null && this.propNamesSorted.hasNext()) {
                this.currentParamName = this.propNamesSorted.next();
                fillHolders();
                return true;
            }

            if (!nextParameters()) {
                return false;
            }
        }
    }

    /**
     * Advances to the next component and resets the name cursor; returns false when no component
     * is left.
     */
    private boolean nextParameters() {
        if (!this.installParamsSorted.hasNext()) {
            return false;
        }

        this.currentParams = this.installParamsSorted.next();
        this.propNamesSorted = this.currentParams.listParameterNames();

        return true;
    }

    public String getName() {
        return NAME;
    }

    /**
     * Every column is marked non-null, even if a value or default is null.
     */
    private void fillHolders() throws LeSelectException {
        ((StringHolder) this.valueHolders[0]).isNull = false;
        ((StringHolder) this.valueHolders[0]).value =
            this.currentParams.getComponent().toString();

        ((StringHolder) this.valueHolders[1]).isNull = false;
        ((StringHolder) this.valueHolders[1]).value = this.currentParamName;

        ((StringHolder) this.valueHolders[2]).isNull = false;
        ((StringHolder) this.valueHolders[2]).value =
            this.currentParams.getString(this.currentParamName);

        ((StringHolder) this.valueHolders[3]).isNull = false;
        ((StringHolder) this.valueHolders[3]).value =
            this.currentParams.getValueOrigin(this.currentParamName).toString();

        ((StringHolder) this.valueHolders[4]).isNull = false;
        ((StringHolder) this.valueHolders[4]).value =
            this.currentParams.getDefaultValue(this.currentParamName);
    }
}

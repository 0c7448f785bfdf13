package com.torvevia.datafederator.server.engine.parsers.ddl;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.server.core.SessionParameterName;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.BasicResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.SystemParameters;

import java.sql.Types;
import java.util.Locale;

/**
 * This node contains queries that set/reset properties of the current session.
 */
public class AlterSessionNode extends AbstractDDLNode {

    /**
     * The allowed commands for the Alter session.
     */
    private enum AlterSessionNodeCommand {
        /**
         * Only ALTER_SESSION_RESET_ALL is built without a parameter name; the other two always
         * carry one.
         */
        ALTER_SESSION_SET, ALTER_SESSION_RESET, ALTER_SESSION_RESET_ALL;
    }

    /**
     * The command to perform.
     */
    private AlterSessionNodeCommand command;

    /**
     * The session property targeted by this alter session query.
     */
    private SessionParameterName paramName;

    /**
     * The value to which the session property will be SET.
     */
    private String value;

    /**
     * Private constructor to force use of static factory methods.
     */
    private AlterSessionNode(AlterSessionNodeCommand command, String paramName,
            String value) throws DDLParseException {
        // The command is stored before validation so it can decide whether a null name is
        // acceptable.
        this.command = command;
        // check paramName
        if ((paramName == null)
                && (command != AlterSessionNodeCommand.ALTER_SESSION_RESET_ALL)) {
            // Here paramName is null, so the exception is built with a null identifier.
            throw DDLQueryPkgExceptionHelper
                    .invalidSessionParameterName(paramName);
        }

        // For RESET_ALL the name is null, so paramName and value both stay null.
        if (paramName != null) {
            try {
                // The name is upper-cased with a fixed English locale so that, for example,
                // "locale" maps to LOCALE whatever the server's default locale is. Any name that
                // is not an enum constant makes valueOf throw.
                this.paramName = SessionParameterName.valueOf(paramName
                        .toUpperCase(Locale.ENGLISH));
                this.value = value;
            } catch (IllegalArgumentException e) {
                // An unknown name is reported as a parse error, so callers never see the
                // IllegalArgumentException.
                throw DDLQueryPkgExceptionHelper
                        .invalidSessionParameterName(paramName);
            }
        }
    }

    /**
     * {@inheritDoc DDLNode#execute(ServerQueryContext)} <br>
     * <br>
     * Performs the Alter Session operation and return a message describing its
     * result.
     *
     * @param queryContext
     *            the context in which the query is executed
     * @return the message containing the result
     * @throws LeSelectException
     *             if the session situation is incoherent with the desired
     *             operation on it, or if {@code queryContext}, {@code paramName}
     *             or their inner fields are null
     */
    public LSResultSet execute(ServerQueryContext queryContext)
            throws LeSelectException {
        String msg = null;
        SystemParameters sysParams = SystemParameters.getInstance();

        // The result message is built after the parameter changes, using the connection locale as
        // it then stands. A LOCALE change is therefore reported in the new locale.
        switch (command) {
        case ALTER_SESSION_SET:
            switch (paramName) {
            case CATALOG:
                queryContext.getConnectionContext().setCatalog(value);
                break;
            case SCHEMA:
                queryContext.getConnectionContext().setSchema(value);
                break;
            case COMP:
                queryContext.getConnectionContext().setCompCollation(value);
                break;
            case SORT:
                queryContext.getConnectionContext().setSortCollation(value);
                break;
            case LOCALE:
                // value is a field, so after this case it holds the resolved locale code rather
                // than the raw input. Running the node again applies that code.
                queryContext.getConnectionContext().setLocale(value);

                // Retrieve the locale code of the locale actually set
                value = LocaleHelper.getLocaleCode(queryContext
                        .getConnectionContext().getLocale());

                break;
            case DATA_LOCALE:
                queryContext.getConnectionContext().setDataLocale(value);
                // As for LOCALE, the message reports the code of the data locale actually applied,
                // not the text that was given.
                value = LocaleHelper.getLocaleCode(queryContext
                        .getConnectionContext().getDataLocale());
                break;
            default:
                break;
            }

            // Build message
            msg = DDLQueryPkgMessageHelper.sessionParameterAltered(queryContext
                    .getConnectionContext().getLocale(), paramName.toString(),
                    value);
            break;
        case ALTER_SESSION_RESET:
            switch (paramName) {
            case CATALOG:
                // Catalog and schema reset to null rather than to a system default.
                value = null;
                queryContext.getConnectionContext().setCatalog(value);
                break;
            case SCHEMA:
                value = null;
                queryContext.getConnectionContext().setSchema(value);
                break;
            case COMP:
                // The defaults used here must match the ones RESET_ALL applies below, so that one
                // reset and a full reset leave the same state.
                value = sysParams
                        .getString("DEFAULT_COMP");
                queryContext.getConnectionContext().setCompCollation(value);
                break;
            case SORT:
                value = sysParams
                        .getString("DEFAULT_SORT");
                queryContext.getConnectionContext().setSortCollation(value);
                break;
            case LOCALE:
                value = sysParams.getString("DEFAULT_LOCALE");
                queryContext.getConnectionContext().setLocale(value);

                // Retrieve the locale code of the locale actually set
                value = LocaleHelper.getLocaleCode(queryContext
                        .getConnectionContext().getLocale());

                break;
            case DATA_LOCALE:
                // The data locale default is read from the "DATA_LOCALE" key, not from a
                // "DEFAULT_" key like the others.
                value = sysParams.getString("DATA_LOCALE");
                queryContext.getConnectionContext().setDataLocale(value);

                value = LocaleHelper.getLocaleCode(queryContext
                        .getConnectionContext().getDataLocale());

                break;
            default:
                break;
            }

            // Build message
            msg = DDLQueryPkgMessageHelper.sessionParameterReset(queryContext
                    .getConnectionContext().getLocale(), paramName.toString(),
                    value);
            break;
        case ALTER_SESSION_RESET_ALL:
            // These must stay in step with the per-parameter RESET cases above.
            queryContext.getConnectionContext().setCatalog(null);
            queryContext.getConnectionContext().setSchema(null);
            queryContext.getConnectionContext().setCompCollation(
                    sysParams.getString("DEFAULT_COMP"));
            queryContext.getConnectionContext().setSortCollation(
                    sysParams.getString("DEFAULT_SORT"));
            queryContext.getConnectionContext().setLocale(
                    sysParams.getString("DEFAULT_LOCALE"));
            queryContext.getConnectionContext().setDataLocale(
                    sysParams.getString("DATA_LOCALE"));

            // Build message
            msg = DDLQueryPkgMessageHelper.allSessionParametersReset(queryContext
                    .getConnectionContext().getLocale());
            break;
        default:
            // Do nothing
            break;
        }

        // Every command returns a single-row, single-column VARCHAR result named "Result" holding
        // the message.
        return new BasicResultSet(queryContext, new String[] {
                "Result" },
                new int[] { Types.VARCHAR },
                new String[][] { { msg } });
    }

    /**
     * Builds an ALTER SESSION SET query node.
     *
     * @param paramName
     *            the targeted session parameter
     * @param value
     *            the value for the targeted session parameter
     *
     * @return the built Alter Session Set node
     * @throws DDLParseException
     *             if {@code paramName} is not among the managed session
     *             parameters
     */
    public static AlterSessionNode buildAlterSessionSetNode(String paramName,
            String value) throws DDLParseException {
        return new AlterSessionNode(AlterSessionNodeCommand.ALTER_SESSION_SET,
                paramName, value);
    }

    /**
     * Builds an ALTER SESSION RESET query node.
     *
     * @param paramName
     *            the targeted session parameter
     *
     * @return the built Alter Session Reset node
     * @throws DDLParseException
     *             if {@code paramName} is not among the managed session
     *             parameters
     */
    public static AlterSessionNode
            buildAlterSessionResetNode(final String paramName)
            throws DDLParseException {
        return new AlterSessionNode(
                AlterSessionNodeCommand.ALTER_SESSION_RESET, paramName, null);
    }

    /**
     * Builds an ALTER SESSION RESET ALL query node.
     *
     * @return the built ALTER SESSION RESET ALL query node
     * @throws DDLParseException
     *             if the node cannot be built
     */
    public static AlterSessionNode buildAlterSessionResetAllNode()
            throws DDLParseException {
        // This is the only factory that passes a null name, which the constructor accepts for
        // RESET_ALL alone.
        return new AlterSessionNode(
                AlterSessionNodeCommand.ALTER_SESSION_RESET_ALL, null, null);
    }

}

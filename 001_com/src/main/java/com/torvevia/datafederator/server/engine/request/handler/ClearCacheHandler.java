/*
 * Carries out CLEAR CACHE for admin connections. The metadata option clears the metadata cache,
 * the statistics option clears the statistics cache, and no option clears both. It returns one
 * two-column row per server: the server name and "Success" or an error message. With FOR ALL, it
 * clears the local caches and then cascades a CLEAR CACHE command through the ClusterManager to
 * the other servers, adding one row per remote reply. Any other FOR text is rejected as unknown
 * syntax.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.clustermanager.ServerResultSetHolder;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.engine.commands.MutableResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.database.DatabaseMetaDataManager;
import com.torvevia.datafederator.server.metadata.statistic.StatisticsManager;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to execute CLEAR CACHE command
 */
public class ClearCacheHandler
    extends AbstractDefaultHandler
{
    static final private String METADATA = "metadata";
    static final private String STATISTICS = "statistics";
    static final private String[] COLUMN_NAMES = { "Server Name", "Result" };
    static final private int[] COLUMN_TYPES = { Types.VARCHAR, Types.VARCHAR };
    static final private PreparedRequestResultType RESULT_TYPE;

    /**
     * The shared result type is built once, with two VARCHAR columns whose size, precision and
     * scale are all -1.
     */
    static
    {
        synchronized (ClearCacheHandler.class) {
            RESULT_TYPE = new PreparedRequestResultType(2);
            RESULT_TYPE.addColumn(new ColumnType(COLUMN_NAMES[0], COLUMN_TYPES[0], - 1, - 1, - 1));
            RESULT_TYPE.addColumn(new ColumnType(COLUMN_NAMES[1], COLUMN_TYPES[1], - 1, - 1, - 1));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torvevia.datafederator.server.engine.request.handler.AbstractDefaultHandler#executeInternal()
     */
    protected LSResultSet executeInternal()
        throws LeSelectException
    {
        // the CLEAR CACHE command is cascading, but must be admin to use it
        // throw an InsufficientPrivilege exception

        if (! getQueryContext().getConnectionContext().isAdmin())
            throw RequestHandlerExceptionHelper.insufficientPrivilege(getRequest());

        MutableResultSet rs = new MutableResultSet(getQueryContext(), COLUMN_NAMES, COLUMN_TYPES);

        List<Object[]> result = new ArrayList<Object[]>();

        StatisticsManager statManager = MetaDataManager.getInstance().getStatisticsManager();
        DatabaseMetaDataManager mdManager = MetaDataManager.getInstance().getDatabaseMetaDataManager();

        // optional FOR clause
        String forClause = getRequest().getQuery();

        ClusterManager cm = ClusterManager.getInstance();

        // clears current system
        String[] tuple = new String[2];

        // A non-null query text is the FOR clause and must read ALL, in any case; any other text
        // throws unknown syntax before any cache is touched.
        if (forClause != null) {
            if (! forClause.equalsIgnoreCase("ALL")) { throw RequestHandlerExceptionHelper
                            .unknownSyntax(getRequest()); }

            tuple[0] = cm.getLocalServerName();

            StringBuilder query = new StringBuilder();
            // The cascaded text repeats the option but not FOR ALL. With no option it stays "CLEAR
            // CACHE ", which clears both caches wherever it is run.
            query.append("CLEAR CACHE ");

            try {
                // If both options are present, metadata is checked first and wins, so only the
                // metadata cache is cleared.
                if (getRequest().hasOption(METADATA)) {
                    mdManager.getCache().clear();
                    query.append("WITH metadata");
                }
                else if (getRequest().hasOption(STATISTICS)) {
                    statManager.getCache().clear();
                    query.append("WITH statistics");
                }
                else {
                    // no option given, so we clear both
                    mdManager.getCache().clear();
                    statManager.getCache().clear();
                }

                tuple[1] = "Success";
            }
            catch (MetaDataException err) {
                // A local clearing failure is reported in the local row rather than thrown, and
                // the command is still cascaded to the other servers.
                tuple[1] = err.getLocalizedMessage();
            }

            result.add(tuple);

            // Remote rows follow the local row, in the order of the returned array. Each gets a
            // new array because the local tuple is already in the result list.
            ServerResultSetHolder[] distantResults = cm.cascadeQuery(query.toString(),
                            getQueryContext().getConnectionContext());

            for (int i = 0; i < distantResults.length; i++) {
                tuple = new String[2];
                tuple[0] = distantResults[i].getServerName();

                // A remote server's exception message replaces "Success" in that server's row.
                if (distantResults[i].getServerException() != null) {
                    tuple[1] = distantResults[i].getServerException().getLocalizedMessage();
                }
                else {
                    tuple[1] = "Success";
                }

                result.add(tuple);
            }
        }
        else {
            // Without a FOR clause only the local caches are cleared, so the result holds the
            // local server's single row.
            tuple[0] = cm.getLocalServerName();

            try {
                if (getRequest().hasOption(METADATA)) {
                    mdManager.getCache().clear();
                }
                else if (getRequest().hasOption(STATISTICS)) {
                    statManager.getCache().clear();
                }
                else {
                    // no option given, so we clear both
                    mdManager.getCache().clear();
                    statManager.getCache().clear();
                }

                tuple[1] = "Success";
            }
            catch (MetaDataException err) {
                tuple[1] = err.getLocalizedMessage();
            }

            result.add(tuple);
        }

        rs.append(result);

        return rs;
    }

    public ResultType getResultType()
    {
        return RESULT_TYPE;
    }
}

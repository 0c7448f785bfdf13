/*
 * Carries out the CANCEL command for admin connections only. The request text "ALL", in any case,
 * cancels every executing request; any other text is taken as one query id. Each request that gets
 * cancelled yields a row reading "<id>  marked for canceling".
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.commands.MutableResultSet;
import com.torvevia.datafederator.server.engine.executor.QueryExecutorRepository;
import com.torvevia.datafederator.server.engine.request.RequestHandler;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.List;

/**
 * Handler for the "CANCEL" LeSelect command
 */
public class CancelHandler
    extends AbstractDefaultHandler
{
    protected LSResultSet executeInternal()
        throws LeSelectException
    {
        // Any connection without admin rights is refused before anything is cancelled.
        if (! getQueryContext().getConnectionContext().isAdmin())
            throw RequestHandlerExceptionHelper.insufficientPrivilege(getRequest());

        MutableResultSet rs = new MutableResultSet(getQueryContext(), "Result");

        if ((getRequest().getQuery()).equalsIgnoreCase("ALL")) {
            String[] res = cancelAllQueries();

            for (String element : res) {

                rs.append(element + "  marked for canceling");
            }
        }
        else {
            String queryId = getRequest().getQuery();

            RequestHandler req = QueryExecutorRepository.getInstance().getRequester(queryId);

            // An unknown query id is not an error; the result set is simply returned with no rows.
            if (req != null) {
                (req).cancel();
                rs.append(queryId + "  marked for canceling");
            }
        }

        return rs;
    }

    private String[] cancelAllQueries()
    {
        List<RequestHandler> runningQueries = QueryExecutorRepository.getInstance()
                        .getExecutingRequests();
        Iterator<RequestHandler> iterator = runningQueries.iterator();
        int index = 0;
        int size = runningQueries.size();
        String[] result = new String[size];

        while (iterator.hasNext()) {
            RequestHandler requester = iterator.next();

            // A failed cancel is only logged. The query id is still reported as marked, so the row
            // count matches the size of the executing list.
            try {
                requester.cancel();
            }
            catch (LeSelectException e) {
                TraceLog.Error(e, e);
            }

            result[index++] = requester.getQueryContext().getQueryID();
        }

        return result;
    }
}

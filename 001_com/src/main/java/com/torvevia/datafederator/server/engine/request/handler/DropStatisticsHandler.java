/*
 * Deletes the stored statistics of one catalog, named by the request's query text, and tells the
 * rest of the cluster to drop them too. The name is checked for presence and the caller's
 * ACCESS_CATALOG right is verified before anything changes. Statistics are then deleted through
 * the session's statistics manager, and only after that is a drop-statistics event propagated as
 * an invalidate command. The caller gets a one-row "Success" result.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.clustermanager.ClusterEventFactory;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.clustermanager.DropStatisticsEvent;
import com.torvevia.datafederator.server.engine.commands.MutableResultSet;
import com.torvevia.datafederator.server.engine.parsers.ddl.DDLQueryPkgExceptionHelper;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;

public class DropStatisticsHandler extends AbstractDefaultHandler {

    public DropStatisticsHandler() {
        super();
    }

    @Override
    protected LSResultSet executeInternal() throws LeSelectException {

        MutableResultSet rs = new MutableResultSet(getQueryContext(), "Result");
        String connName = getRequest().getQuery();

        // A missing or empty catalog name is rejected before any further processing.
        if (connName == null || connName.length() <= 0)
            throw DDLQueryPkgExceptionHelper.expectedCatalogSpecification();

        // Authorization is checked against the same name that is later deleted, so a refused
        // caller leaves both local and cluster statistics untouched.
        if (!getQueryContext().getConnectionContext().checkAuthorization(
                DBAction.ACCESS_CATALOG, connName)) {

            throw RequestHandlerExceptionHelper.insufficientPrivilege(getRequest());
        }

        StatisticsManagement statisticsManager = MetaDataManager.getInstance()
                .getStatisticManagement(getQueryContext().getQuerySession());

        statisticsManager.deleteStatistics(connName);

        // The cluster event carries the wrapper session ID resolved in this session for the
        // catalog name, not the name itself.
        String connID = getQueryContext().getQuerySession().getWrapperSession(connName).getID();
        
        DropStatisticsEvent event = ClusterEventFactory.createDropStatisticsEvent(connID);
        ClusterManager.getInstance().propagateInvalidateCommand(ClusterEventFactory.createRequest(event).getRequest());
         
        rs.append("Success");
        return rs;
    }

}

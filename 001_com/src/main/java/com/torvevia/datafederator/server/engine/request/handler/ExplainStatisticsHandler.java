/*
 * Builds the CALL statement that the prepared procedure call handler runs for an explain
 * statistics request. The "all" option selects getAllNeededStatistics, otherwise
 * getNeededStatistics is used, and the request's query is escaped and passed as the single quoted
 * string argument.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.server.util.Util;

public class ExplainStatisticsHandler extends AbstractPreparedProcedureCallHandler {

    public ExplainStatisticsHandler() {
        super();
    }

    @Override
    protected String getPocedureCallSyntax() {
        StringBuilder sb = new StringBuilder();
        boolean allStatistics = getRequest().hasOption("all");
        if (allStatistics) {
            sb.append("CALL ");
            sb.append("getAllNeededStatistics");
            sb.append("('");
            sb.append(Util.doEscapeSimpleQuoted(getRequest().getQuery()));
            sb.append("')");
        } else {
            sb.append("CALL ");
            sb.append("getNeededStatistics");
            sb.append("('");
            sb.append(Util.doEscapeSimpleQuoted(getRequest().getQuery()));
            sb.append("')");
        }
        return sb.toString();
    }
}

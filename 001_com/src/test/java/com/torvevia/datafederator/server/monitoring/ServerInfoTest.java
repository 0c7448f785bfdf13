/*
 * A fresh ServerInfo reports 0 for each workload measure (execution time, subquery count and input
 * cardinality) when asked with argument 1 before any query has completed.
 */
package com.torvevia.datafederator.server.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ServerInfoTest {

    @Test
    void workloadLevelsCountZeroBeforeAnyQueryHasCompleted() throws Exception {
        ServerInfo info = new ServerInfo();
        assertEquals(0, info.getWorkloadInfoForQueryExecutionTime(1));
        assertEquals(0, info.getWorkloadInfoForNbSubqueries(1));
        assertEquals(0, info.getWorkloadInfoForInputCardinality(1));
    }
}

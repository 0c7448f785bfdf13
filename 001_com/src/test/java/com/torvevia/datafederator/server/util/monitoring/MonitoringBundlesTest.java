package com.torvevia.datafederator.server.util.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Set;
import org.junit.jupiter.api.Test;

class MonitoringBundlesTest {

    @Test
    void everyEngineCategoryHasAMonitor() throws Exception {
        MonitorManager manager = MonitorManager.createInstance();
        try {
            CategoryManager categories = CategoryManager.getInstance();
            for (String name : new String[] {"QueryEngine.Query", "QueryEngine.MemoryConsumingOperator",
                    "QueryEngine.SubmittedQuery"}) {
                CategoryDef def = categories.getCategoryDef(name);
                assertNotNull(def, name);
                Set<Monitor> monitors = categories.getMonitors(def);
                assertNotNull(monitors, name);
                assertFalse(monitors.isEmpty(), name);
            }
            assertNotNull(manager.getMonitor("monitor.executor.internal"));
            assertNotNull(manager.getMonitor("monitor.executor.external"));
            assertEquals(3, categories.categories.size());
        } finally {
            manager.shutdown();
        }
    }
}

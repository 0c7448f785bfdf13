/*
 * Tests that the rewriting service unfolds a query on V2 into SQL with the catalog renamed, where
 * V2 reads V1 and V1 reads the source table cat.s.T1. The counting methods must read the view and
 * table statistics back from that SQL, and an unknown view is refused.
 */
package com.sap.datafederator.rewriting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.datafederator.consumption.ConsumptionFactory;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.View;
import java.util.Collections;
import com.sap.datafederator.LibraryModeHome;
import org.junit.jupiter.api.Test;

class QueryRewritingServiceTest extends LibraryModeHome {

    private final QueryRewritingService service = QueryRewriterInstanceFactory.createInstance();

    private static FederationLayer layer() {
        FederationLayer fl = ConsumptionFactory.eINSTANCE.createFederationLayer();
        View v1 = ConsumptionFactory.eINSTANCE.createView();
        v1.setName("V1");
        v1.setDefinition("SELECT A FROM cat.s.T1");
        View v2 = ConsumptionFactory.eINSTANCE.createView();
        v2.setName("V2");
        v2.setDefinition("SELECT A FROM V1");
        fl.getViews().add(v1);
        fl.getViews().add(v2);
        return fl;
    }

    @Test
    void unfoldsNestedViewsAndCountsViewsAndTables() throws Exception {
        // The map renames catalog cat to db; the result is a WITH query in which V1 is defined
        // before V2.
        String sql = service.rewriteQuery("SELECT A FROM V2", layer(), Collections.singletonMap("cat", "db"));
        assertTrue(sql.toUpperCase().startsWith("WITH"), sql);
        assertTrue(sql.contains("db"), sql);
        assertTrue(sql.indexOf("V1") < sql.indexOf("V2"), sql);

        // Expected counts: V1 and V2 once each, T1 once, and a nesting depth of 2 because V2 wraps
        // V1.
        assertEquals(2, service.getNumberOfDistinctViews(sql));
        assertEquals(2, service.getNumberOfViewsOccurrences(sql));
        assertEquals(1, service.getNumberOfDistinctSourceTables(sql));
        assertEquals(1, service.getNumberOfSourceTablesOccurrences(sql));
        assertEquals(2, service.getLevelOfViewNesting(sql));
    }

    @Test
    void rejectsAViewMissingFromTheLayer() {
        QueryRewritingException e = assertThrows(QueryRewritingException.class,
                () -> service.rewriteQuery("SELECT A FROM V3", layer(), null));
        assertEquals("View not found in the federation layer: V3", e.getMessage());
    }
}

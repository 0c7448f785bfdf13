/*
 * Tests the input column service on a source table with a column K whose input status is MANDATORY
 * and on a view V1 over that table. validateView returns groups of qualified column names that
 * still need an input value, and a view whose WHERE fixes K needs none.
 */
package com.sap.datafederator.inputcolumns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.datafederator.consumption.Column;
import com.sap.datafederator.consumption.ConsumptionFactory;
import com.sap.datafederator.consumption.DataSource;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.InputStatus;
import com.sap.datafederator.consumption.Table;
import com.sap.datafederator.consumption.Type;
import com.sap.datafederator.consumption.View;
import java.util.List;
import com.sap.datafederator.LibraryModeHome;
import org.junit.jupiter.api.Test;

class InputColumnServiceTest extends LibraryModeHome {

    private final InputColumnService service = InputColumnInstanceFactory.createInstance();

    /**
     * All test columns are INTEGER; only the input status varies.
     */
    private static Column column(String name, InputStatus status) {
        Column c = ConsumptionFactory.eINSTANCE.createColumn();
        c.setName(name);
        c.setType(Type.INTEGER);
        c.setInputStatus(status);
        return c;
    }

    /** Source table cat.s.T1(A, K) where K needs an input value; view V1 reads both columns and binds none. */
    private static FederationLayer layer() {
        ConsumptionFactory f = ConsumptionFactory.eINSTANCE;
        FederationLayer fl = f.createFederationLayer();
        DataSource ds = f.createDataSource();
        // The catalog cat and schema s are the names the view's SQL uses to reach T1.
        ds.setCatalog("cat");
        Table t = f.createTable();
        t.setName("T1");
        t.setSchema("s");
        t.getColumns().add(column("A", InputStatus.NONE));
        t.getColumns().add(column("K", InputStatus.MANDATORY));
        ds.getTables().add(t);
        fl.getDataSources().add(ds);
        View v = f.createView();
        v.setName("V1");
        v.setDefinition("SELECT A, K FROM cat.s.T1");
        // Only the definition text ties V1 to T1; no contributors are set.
        fl.getViews().add(v);
        return fl;
    }

    @Test
    void listsTheInputColumnsAViewLeavesUnbound() throws Exception {
        // The result is one group holding only K, because A has status NONE and needs no value.
        List<List<IQualifiedColumnName>> groups = service.validateView("V1", layer());
        assertEquals(1, groups.size());
        assertEquals(1, groups.get(0).size());
        assertEquals("K", groups.get(0).get(0).getColumnName());
    }

    @Test
    void aViewThatBindsItsMandatoryColumnNeedsNoInput() throws Exception {
        FederationLayer fl = layer();
        // K = 1 supplies the value K needs, so the view leaves no column unbound and the list is
        // empty.
        fl.getViews().get(0).setDefinition("SELECT A, K FROM cat.s.T1 WHERE K = 1");
        assertTrue(service.validateView("V1", fl).isEmpty());
    }
}

/*
 * Builds a small EMF federation layer in memory and round-trips it through ConsumptionTools, once
 * through a file and once through an XML string. Each loaded copy must be a new object that is
 * structurally equal to the saved one. Its view-to-table and view-to-view references must resolve
 * to objects inside the loaded copy.
 */
package com.sap.datafederator.consumption.util;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.datafederator.consumption.Column;
import com.sap.datafederator.consumption.ConsumptionFactory;
import com.sap.datafederator.consumption.DataSource;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.InputStatus;
import com.sap.datafederator.consumption.Table;
import com.sap.datafederator.consumption.Type;
import com.sap.datafederator.consumption.View;
import java.nio.file.Path;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsumptionToolsTest {

    /** A layer with a source table, a view reading it and a view reading that view. */
    static FederationLayer layer() {
        // eINSTANCE is the EMF factory singleton for the consumption model.
        ConsumptionFactory f = ConsumptionFactory.eINSTANCE;
        FederationLayer fl = f.createFederationLayer();
        fl.setID("layer1");
        DataSource ds = f.createDataSource();
        ds.setCatalog("cat");
        fl.getDataSources().add(ds);
        Table t = f.createTable();
        t.setName("T1");
        t.setSchema("s");
        ds.getTables().add(t);
        Column a = f.createColumn();
        a.setName("A");
        a.setType(Type.DECIMAL);
        a.setSize(10);
        a.setScale(2);
        a.setInputStatus(InputStatus.MANDATORY);
        t.getColumns().add(a);
        View v1 = f.createView();
        v1.setName("V1");
        v1.setDefinition("SELECT A FROM cat.s.T1");
        v1.setIsVisible(true);
        // A contained EMF object has a single container, so adding a itself to V1 would move it
        // out of T1. The copy also lets the view column differ in input status and nullability.
        Column va = EcoreUtil.copy(a);
        va.setInputStatus(InputStatus.OPTIONAL);
        va.setIsNullable(true);
        v1.getColumns().add(va);
        // Contributors are cross references to objects owned elsewhere; the equality and identity
        // checks follow them after loading.
        v1.getTableContributors().add(t);
        View v2 = f.createView();
        v2.setName("V2");
        v2.setDefinition("SELECT A FROM V1");
        v2.getViewContributors().add(v1);
        // V1 is added first, so index 0 is V1 and index 1 is V2, as assertLoadedEqual expects.
        fl.getViews().add(v1);
        fl.getViews().add(v2);
        return fl;
    }

    private static void assertLoadedEqual(FederationLayer saved, FederationLayer loaded) {
        assertNotSame(saved, loaded);
        // EcoreUtil.equals compares attributes and references across the whole tree, not object
        // identity.
        assertTrue(EcoreUtil.equals(saved, loaded));
        // the cross references point into the loaded layer
        assertSame(loaded.getDataSources().get(0).getTables().get(0), loaded.getViews().get(0).getTableContributors().get(0));
        assertSame(loaded.getViews().get(0), loaded.getViews().get(1).getViewContributors().get(0));
    }

    @Test
    void savesToAFileAndLoadsBackEqual(@TempDir Path dir) throws Exception {
        FederationLayer fl = layer();
        String file = dir.resolve("layer.xmi").toString();
        ConsumptionTools.saveInstanceToFile(fl, file);
        assertLoadedEqual(fl, ConsumptionTools.loadInstanceFromFile(file));
    }

    @Test
    void writesAnXmlStringAndReadsItBackEqual() throws Exception {
        FederationLayer fl = layer();
        String xml = ConsumptionTools.createXMLStringFromInstance(fl);
        assertLoadedEqual(fl, ConsumptionTools.createInstanceFromXMLString(xml));
    }
}

/*
 * Checks CapabilitiesImpl, which works out what a data source can do from an XML capabilities
 * document combined with wrapper metadata. It also checks MetaDataCache and Cache, which keep
 * metadata under a memory budget. The capability tests build the object from a full document, a
 * restricted one, no document and a malformed one, all sharing one proxy WrapperMetaData. The
 * cache tests fill the budget by adding columns until addColumn returns false, after which a new
 * table is held only weakly. Later invalidation or clear must both drop entries and return their
 * charge, so weakly held entries can be promoted.
 */
package com.torvevia.datafederator.server.metadata.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.datafederator.server.legacycore.Capabilities.Aggregate;
import com.torvevia.datafederator.server.legacycore.Capabilities.Support;
import com.torvevia.datafederator.server.metadata.CatalogID;
import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetadataVersion;
import com.torvevia.datafederator.server.metadata.SchemaID;
import com.torvevia.datafederator.server.metadata.TableID;
import com.torvevia.datafederator.server.metadata.cache.Cache;
import com.torvevia.datafederator.server.metadata.database.cache.CachedColumnMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.CachedTableMetaData;
import com.torvevia.datafederator.server.metadata.database.cache.MetaDataCache;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CapabilitiesImplTest {

    /** Wrapper metadata that supports only the function UPPER and allows 100 values in an IN list. */
    private static final WrapperMetaData METADATA = (WrapperMetaData) Proxy.newProxyInstance(
            WrapperMetaData.class.getClassLoader(), new Class<?>[] {WrapperMetaData.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "supportsFunction": return "UPPER".equals(args[0]);
                    case "getMaxValuesInInClause": return 100;
                    default: return method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == int.class ? 0 : null;
                }
            });

    @Test
    void jdbcDefaultDocumentAllowsEveryRelationalOperation() throws Exception {
        // fullSQL alone allows every relational operation, aggregate and group by, while
        // source-type flags such as isNWBI and isXML stay false.
        CapabilitiesImpl caps = new CapabilitiesImpl("<Capabilities fullSQL=\"true\"/>", METADATA, null);
        assertTrue(caps.isFullSQL());
        assertTrue(caps.canDoJoin() && caps.canDoLeftOuterJoin() && caps.canDoOrderBy() && caps.canDoInPredicate());
        assertTrue(caps.canDoSumAggregateDistinct());
        assertTrue(caps.canDoAggregateFunction(Aggregate.AVG, false, "T", "C"));
        assertEquals(Support.FULL, caps.canDoGroupBy("T", "C"));
        assertFalse(caps.isNWBI() || caps.isXML() || caps.canDoStructuralJoin());
        // Functions and the IN list size come from the wrapper metadata.
        assertTrue(caps.canDoFunctionEvaluation("UPPER", new int[] {WrapperTypes.STRING}));
        assertFalse(caps.canDoFunctionEvaluation("SOUNDEX", new int[] {WrapperTypes.STRING}));
        assertEquals(100, caps.getMaxValuesInInClause());
    }

    @Test
    void restrictedDocumentGivesOnlyWhatItDeclares() throws Exception {
        // Declares projection, aggregates without sum, one MAX on T.K without distinct, and group
        // by on T with column D fully supported and the table itself untrusted. It also declares
        // count star on T.
        CapabilitiesImpl caps = new CapabilitiesImpl("<Capabilities isNWBI=\"true\" project=\"true\""
                + " aggregate=\"true\" sumAggregate=\"false\" CANPUSHEQUALITYPREDICATEONBOUNDCOLUMN=\"true\">"
                + "<AggregateFunctions><AggregateFunction name=\"MAX\" distinct=\"false\">"
                + "<Table name=\"T\"><Column name=\"K\"/></Table></AggregateFunction></AggregateFunctions>"
                + "<GroupBy><Table name=\"T\" noGroupBySupport=\"untrusted\"><Column name=\"D\" support=\"full\"/>"
                + "</Table></GroupBy><CountStar><Table name=\"T\"/></CountStar></Capabilities>", METADATA, null);
        assertFalse(caps.isFullSQL());
        assertTrue(caps.isNWBI() && caps.canDoProject() && caps.canDoEqualityPredicateEvaluationOnBoundColumns());
        // UPPER is refused here even though METADATA supports it, unlike in the full document
        // above.
        assertFalse(caps.canDoJoin() || caps.canDoOrderBy() || caps.canDoFunctionEvaluation("UPPER", new int[] {WrapperTypes.STRING}));
        // A detailed capability follows its general one unless it is given.
        assertTrue(caps.canDoMaxAggregate());
        assertFalse(caps.canDoSumAggregate());
        assertTrue(caps.canDoAggregateFunction(Aggregate.MAX, false, "T", "K"));
        // distinct="false" in the declaration refuses MAX(DISTINCT), and D is not listed under
        // MAX, so it is refused as well.
        assertFalse(caps.canDoAggregateFunction(Aggregate.MAX, true, "T", "K"));
        assertFalse(caps.canDoAggregateFunction(Aggregate.MAX, false, "T", "D"));
        // A null column asks about the table as a whole, which noGroupBySupport answers; column K
        // and the undeclared table U both get NO.
        assertEquals(Support.UNTRUSTED, caps.canDoGroupBy("T", null));
        assertEquals(Support.FULL, caps.canDoGroupBy("T", "D"));
        assertEquals(Support.NO, caps.canDoGroupBy("T", "K"));
        assertEquals(Support.NO, caps.canDoGroupBy("U", null));
        assertTrue(caps.canDoCountStar("T"));
        assertFalse(caps.canDoCountStar("U"));
        // Collects, per table, the columns named anywhere in the document: D from GroupBy and K
        // from the MAX declaration.
        assertEquals(Set.of("D", "K"), caps.availableCapabilities().get("T"));
    }

    @Test
    void missingDocumentMeansScanOnlyAndBadDocumentIsRejected(@TempDir File home) throws Exception {
        // A null document allows only scans, and getSProjectableColumns then returns an empty
        // array rather than null.
        CapabilitiesImpl caps = new CapabilitiesImpl(null, METADATA, null);
        assertFalse(caps.canDoProject() || caps.canDoEqualityPredicate() || caps.canDoAggregate());
        assertArrayEquals(new String[0], caps.getSProjectableColumns("FK"));
        TestServerHome.start(home); // the exception reads the server locale
        try {
            // The truncated tag makes parsing fail, which is reported as MetaDataException.
            assertThrows(MetaDataException.class, () -> new CapabilitiesImpl("<Capabilities", METADATA, null));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            TestServerHome.stop();
        }
    }

    /**
     * Shared schema id for the cache tests; only the table and column names differ between
     * entries.
     */
    private static final SchemaID<MetadataVersion> SCHEMA = new SchemaID<MetadataVersion>(
            new CatalogID<MetadataVersion>("c", new MetadataVersion(1, 1)), "s", "c", "s");

    /** Columns taking the whole metadata cache leave a new table held weakly; clear gives the capacity back. */
    @Test
    void metaDataCacheFullOfColumnsStillTakesATable() throws Exception {
        MetaDataCache cache = new MetaDataCache();
        TableID<MetadataVersion> t = new TableID<MetadataVersion>(SCHEMA, "t");
        // Adds columns c0, c1 and so on until addColumn returns false, which marks the cache
        // budget as used up.
        for (int i = 0; cache.addColumn(new CachedColumnMetaData(new ColumnID<MetadataVersion>(t, "c" + i))); i++) {
        }
        cache.addTable(new CachedTableMetaData(t));
        assertNotNull(cache.getTable(t));
        // clear returns the budget, so the same table is now counted as a cached table.
        cache.clear();
        cache.addTable(new CachedTableMetaData(t));
        assertEquals(1, cache.getTableCount());
    }

    /** A table and a column promoted from the weak maps are gone once the table is invalidated. */
    @Test
    void metaDataCacheForgetsPromotedEntriesOnInvalidation() throws Exception {
        MetaDataCache cache = new MetaDataCache();
        CachedTableMetaData t = new CachedTableMetaData(new TableID<MetadataVersion>(SCHEMA, "t"));
        CachedTableMetaData[] others = {new CachedTableMetaData(new TableID<MetadataVersion>(SCHEMA, "u")),
                new CachedTableMetaData(new TableID<MetadataVersion>(SCHEMA, "v"))};
        // u and v are cached while there is still room; invalidating them later frees budget for
        // the weakly held entries.
        for (CachedTableMetaData o : others) {
            o.setColumnIDs(new ColumnID[0]);
            cache.addTable(o);
        }
        CachedColumnMetaData c;
        // The loop leaves in c the column whose add was refused, so c is one of the weakly held
        // entries.
        for (int i = 0; cache.addColumn(c = new CachedColumnMetaData(new ColumnID<MetadataVersion>(t.getTableID(), "c" + i))); i++) {
        }
        t.setColumnIDs(new ColumnID[] {c.getColumnID()});
        cache.addTable(t); // no room left: t and c are held weakly
        // Freeing u and v gives budget back, after which lookups find t and c again as strong
        // entries.
        for (CachedTableMetaData o : others) {
            cache.invalidateTable(o.getTableID());
        }
        assertNotNull(cache.getTable(t.getTableID())); // promoted
        assertNotNull(cache.getColumn(c.getColumnID())); // promoted
        // Invalidating t removes both the table and its listed column, whichever map holds them.
        cache.invalidateTable(t.getTableID());
        assertNull(cache.getTable(t.getTableID()));
        assertNull(cache.getColumn(c.getColumnID()));
    }

    /** Strongly cached columns go with a weakly held table, and with a catalog that never cached their table. */
    @Test
    void metaDataCacheForgetsStrongColumnsOfUncachedTablesOnInvalidation() throws Exception {
        MetaDataCache cache = new MetaDataCache();
        CachedTableMetaData t = new CachedTableMetaData(new TableID<MetadataVersion>(SCHEMA, "t"));
        ColumnID<MetadataVersion> c = new ColumnID<MetadataVersion>(t.getTableID(), "c");
        ColumnID<MetadataVersion> single = new ColumnID<MetadataVersion>(new TableID<MetadataVersion>(SCHEMA, "u"), "c");
        cache.addColumn(new CachedColumnMetaData(c));
        cache.addColumn(new CachedColumnMetaData(single)); // as RESET CARDINALITY's column load leaves it
        // Fills the budget with more columns of u, so t below finds no room.
        for (int i = 0; cache.addColumn(new CachedColumnMetaData(new ColumnID<MetadataVersion>(single.getTableID(), "c" + i))); i++) {
        }
        t.setColumnIDs(new ColumnID[] {c});
        cache.addTable(t); // no room left: t is held weakly
        // c was cached strongly, but invalidating t still removes it through t's column list.
        cache.invalidateTable(t.getTableID());
        assertNull(cache.getColumn(c));
        // The table u was never cached, so only the catalog-wide invalidation reaches the column
        // single.
        cache.invalidateTables(SCHEMA.getCatalogID());
        assertNull(cache.getColumn(single));
    }

    /** CLEAR CACHE takes the cache's lock, so it can't empty the maps under a running lookup. */
    @Test
    void metaDataCacheClearWaitsForTheCacheLock() throws Exception {
        MetaDataCache cache = new MetaDataCache();
        Thread clearer = new Thread(() -> assertDoesNotThrow(cache::clear));
        // Holding the cache's monitor here makes clear block if it synchronizes on the cache.
        synchronized (cache) {
            clearer.start();
            // Waits until the thread either blocks or ends; ending would mean clear ran without
            // the lock, which fails the next assertion.
            while (clearer.getState() != Thread.State.BLOCKED && clearer.getState() != Thread.State.TERMINATED) {
                Thread.onSpinWait();
            }
            assertEquals(Thread.State.BLOCKED, clearer.getState());
        }
        // Leaving the block releases the monitor so clear can finish, and join waits for it to do
        // so.
        clearer.join();
    }

    /** A column added again, as a table reload does, is charged once. */
    @Test
    void metaDataCacheChargesAColumnAddedAgainOnce() throws Exception {
        MetaDataCache cache = new MetaDataCache();
        ColumnID<MetadataVersion> c = new ColumnID<MetadataVersion>(new TableID<MetadataVersion>(SCHEMA, "t"), "c");
        // Every add of the same column must return true; charging each one would use up the
        // budget, as in the tests above.
        for (int i = 0; i < 250000; i++) {
            assertTrue(cache.addColumn(new CachedColumnMetaData(c)));
        }
    }

    /** Cache.clear gives back the budget charged by the cleared entries. */
    @Test
    void cacheClearGivesTheCapacityBack() throws Exception {
        // The loader maps each key to itself; get loads a and charges the budget for it.
        Cache<String, String> cache = new Cache<String, String>(key -> key);
        long capacity = cache.getCapacity();
        cache.get("a");
        cache.clear();
        assertEquals(capacity, cache.getCapacity());
    }
}

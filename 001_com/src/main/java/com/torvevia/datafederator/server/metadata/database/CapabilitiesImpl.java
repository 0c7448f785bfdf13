/*
 * Answers the Capabilities questions for one source by combining the root attributes of the
 * wrapper's capabilities document, its per table child elements and direct calls to
 * WrapperMetaData. Boolean capabilities go through capability(), which tries the attribute itself,
 * then its general capability from GENERAL, then fullSQL. Per table questions use a parsed child
 * map when its element was present, and otherwise fall back to the matching boolean capability.
 * The connector constructor parses before it reads fullSQL, and nothing in the class changes the
 * parsed state afterwards. The native query and local instances parse nothing and have no
 * WrapperMetaData, so delegated questions answer false, 0 or NONE for them unless local
 * short-circuits the call.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Capabilities of a source, read from the XML document that its wrapper gives
 * (WrapperMetaData.getCapabilities()); the rest (functions, collations, temporary tables, IN list
 * size, nesting, semi-join settings) is asked from the WrapperMetaData.
 * <p>
 * The root element Capabilities carries one attribute per capability, matched without case: the
 * name of the method without its "canDo"/"can" prefix (project, orderBy, distinct, union,
 * leftOuterJoin, sumAggregateDistinct, inPredicate, ...), plus cancel,
 * shareConcurrentStatements, constantEvaluation, canPushEqualityPredicateOnBoundColumn, isNWBI and
 * the structural operations sproject, sjoin, sloj. fullSQL="true" gives every relational
 * capability unless an attribute says otherwise; a detailed capability not given takes the value
 * of its general one (sumAggregate that of aggregate, leftOuterJoin that of outerJoin, ...). No
 * document means that the source can only be scanned.
 * <p>
 * Child elements give per table capabilities: sProjectableColumns/foreignKey/sProjectableColumn,
 * AggregateFunctions/AggregateFunction[@name,@distinct]/Table/Column, MultipleAggregateFunction/Table,
 * CountStar/Table, GroupBy/Table[@noGroupBySupport]/Column[@support], SAPRange/Table/Column[@support]
 * and OrderBy/Table/Column. When an element is absent, the general capability applies to every table.
 */
public class CapabilitiesImpl implements Capabilities {

    /** The capabilities of the engine itself. */
    private static final CapabilitiesImpl LOCAL_CAPABILITIES = new CapabilitiesImpl();

    /** Detailed capability (lower case) to the general one whose value it takes by default. */
    private static final Map<String, String> GENERAL = new HashMap<String, String>();

    static {
        // Each pair maps a detailed name to its general one, and fallbacks can chain:
        // minaggregatedistinct goes to aggregatedistinct, then to aggregate, which is not a key,
        // so the lookup stops there. The table has no cycles, so the recursion in capability()
        // always ends.
        String[][] pairs = {
                {"orderbystrings", "orderby"}, {"unionall", "union"}, {"foreignkeyjoin", "join"},
                {"leftouterjoin", "outerjoin"}, {"rightouterjoin", "outerjoin"},
                {"minaggregate", "aggregate"}, {"maxaggregate", "aggregate"},
                {"countaggregate", "aggregate"}, {"avgaggregate", "aggregate"},
                {"sumaggregate", "aggregate"}, {"aggregatedistinct", "aggregate"},
                {"minaggregatedistinct", "aggregatedistinct"}, {"maxaggregatedistinct", "aggregatedistinct"},
                {"countaggregatedistinct", "aggregatedistinct"}, {"avgaggregatedistinct", "aggregatedistinct"},
                {"sumaggregatedistinct", "aggregatedistinct"}};
        for (String[] pair : pairs) {
            GENERAL.put(pair[0], pair[1]);
        }
    }

    /** Capabilities that fullSQL does not give. */
    private static final Set<String> NOT_SQL = new HashSet<String>();

    static {
        // These stay false both under fullSQL and for the local instance; only an explicit
        // attribute makes them true.
        for (String s : new String[] {"isnwbi", "sproject", "sjoin", "sloj"}) {
            NOT_SQL.add(s);
        }
    }

    /**
     * Read only by toString.
     */
    private final String xml;

    private final WrapperMetaData metaData;

    private final Source source;

    /**
     * True only for the private constructor; it makes capability() and the function, analytic and
     * collation checks answer without consulting attributes or metadata.
     */
    private final boolean local;

    /** Attribute values of the root element, by lower case name. */
    private final Map<String, String> attributes = new HashMap<String, String>();

    /**
     * Final and read from the parsed attributes, so the connector constructor must call parse
     * first.
     */
    private final boolean fullSQL;

    /** foreign key name to its structurally projectable columns. */
    private final Map<String, List<String>> sProjectableColumns = new HashMap<String, List<String>>();

    /** "SUM" or "SUM DISTINCT" ... to table to columns; null when not given. */
    private Map<String, Map<String, Set<String>>> aggregateFunctions;

    /**
     * Null when the document has no MultipleAggregateFunction element;
     * canDoMultipleAggregateFunction then falls back to canDoAggregate.
     */
    private Set<String> multipleAggregateTables;

    private Set<String> countStarTables;

    /** Table to its support of an aggregate without group by (key null) and per column. */
    private Map<String, Map<String, Support>> groupBy;

    /**
     * Null when SAPRange is absent, in which case canDoSAPRange answers NO for every table.
     */
    private Map<String, Map<String, Support>> sapRange;

    /**
     * Null when OrderBy is absent; canDoOrderBy(table, column) then uses the general orderBy
     * capability.
     */
    private Map<String, Map<String, Support>> orderBy;

    /**
     * Capabilities of a connector.
     *
     * @param xmlCapabilities the document of WrapperMetaData.getCapabilities(), may be null
     * @param metaData the wrapper metadata for the delegated capabilities
     * @param source the catalog session of the connector
     * @throws MetaDataException if the document cannot be parsed
     */
    public CapabilitiesImpl(String xmlCapabilities, WrapperMetaData metaData, CatalogSession source)
            throws MetaDataException {
        this.xml = xmlCapabilities;
        this.metaData = metaData;
        this.source = source;
        this.local = false;
        // A null or blank document leaves attributes empty and every child map null, so fullSQL is
        // false and every attribute-based capability resolves to false: the source can only be
        // scanned.
        if (xmlCapabilities != null && xmlCapabilities.trim().length() > 0) {
            parse(xmlCapabilities);
        }
        // attribute() only looks at the map, so an explicit fullSQL value is used as is, with no
        // general fallback.
        this.fullSQL = attribute("fullsql", false);
    }

    /**
     * Capabilities of a native query of a source: it can only be scanned.
     */
    public CapabilitiesImpl(Source source) {
        // With no metadata and no attributes, every boolean capability is false and the
        // metadata-backed getters answer false, 0 or NONE.
        this.xml = null;
        this.metaData = null;
        this.source = source;
        this.local = false;
        this.fullSQL = false;
    }

    /**
     * Used only for LOCAL_CAPABILITIES; local=true makes capability() ignore the empty attribute
     * map.
     */
    private CapabilitiesImpl() {
        this.xml = null;
        this.metaData = null;
        // Not null: a table given this source is read through an access node of its own site;
        // only a Localization without a source is the engine's local site.
        this.source = new Source() {
            public String getName() {
                return "LOCAL";
            }
        };
        this.local = true;
        // fullSQL is set to true, but for this instance capability() already returns before it
        // looks at fullSQL.
        this.fullSQL = true;
    }

    /**
     * @return the capabilities of the engine itself (every relational operation)
     */
    public static CapabilitiesImpl getLocalCapabilities() {
        return LOCAL_CAPABILITIES;
    }

    private void parse(String xmlCapabilities) throws MetaDataException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            root = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xmlCapabilities))).getDocumentElement();
        } catch (Exception e) {
            // Any failure while building or parsing is wrapped under the INVALID_CAPABILITIES key,
            // with the source name, or null when no source was given.
            throw new MetaDataException("INVALID_CAPABILITIES", e, source == null ? null
                    : source.getName(), e.getMessage());
        }
        // Names are lower-cased with Locale.ENGLISH so lookups do not depend on case, and values
        // are trimmed. Two attributes that differ only in case map to the same key, so one of them
        // overwrites the other.
        for (int i = 0; i < root.getAttributes().getLength(); i++) {
            Node a = root.getAttributes().item(i);
            attributes.put(a.getNodeName().toLowerCase(Locale.ENGLISH), a.getNodeValue().trim());
        }
        // Child tags are matched without case, and tags not listed below are ignored. A repeated
        // element replaces what an earlier one of the same kind stored, except
        // sProjectableColumns, whose entries are merged by foreign key name.
        for (Element child : children(root, null)) {
            String name = child.getTagName().toLowerCase(Locale.ENGLISH);
            if (name.equals("sprojectablecolumns")) {
                for (Element fk : children(child, "foreignKey")) {
                    List<String> columns = new ArrayList<String>();
                    for (Element c : children(fk, "sProjectableColumn")) {
                        columns.add(c.getAttribute("name"));
                    }
                    // A later foreignKey with the same name replaces the earlier column list.
                    sProjectableColumns.put(fk.getAttribute("name"), columns);
                }
            } else if (name.equals("aggregatefunctions")) {
                // Created even when the element lists no function, so an empty AggregateFunctions
                // element makes canDoAggregateFunction answer false everywhere instead of falling
                // back.
                aggregateFunctions = new HashMap<String, Map<String, Set<String>>>();
                for (Element f : children(child, "AggregateFunction")) {
                    // getAttribute returns an empty string for a missing attribute, so a missing
                    // distinct counts as false. Example: name=" sum " with distinct="TRUE" gives
                    // the key "SUM DISTINCT".
                    String key = aggregateKey(f.getAttribute("name"),
                            "true".equalsIgnoreCase(f.getAttribute("distinct")));
                    // The same function listed twice merges into one table map rather than
                    // replacing it.
                    Map<String, Set<String>> tables = aggregateFunctions.get(key);
                    if (tables == null) {
                        tables = new HashMap<String, Set<String>>();
                        aggregateFunctions.put(key, tables);
                    }
                    for (Element t : children(f, "Table")) {
                        // A Table without a name attribute is stored under the empty string.
                        Set<String> columns = tables.get(t.getAttribute("name"));
                        if (columns == null) {
                            columns = new HashSet<String>();
                            tables.put(t.getAttribute("name"), columns);
                        }
                        for (Element c : children(t, "Column")) {
                            columns.add(c.getAttribute("name"));
                        }
                    }
                }
            } else if (name.equals("multipleaggregatefunction")) {
                multipleAggregateTables = tableNames(child);
            } else if (name.equals("countstar")) {
                countStarTables = tableNames(child);
            } else if (name.equals("groupby")) {
                // noGroupBySupport on a Table becomes that table's answer for an aggregate without
                // group by, stored under the null column key.
                groupBy = columnSupports(child, "noGroupBySupport");
            } else if (name.equals("saprange")) {
                sapRange = columnSupports(child, null);
            } else if (name.equals("orderby")) {
                orderBy = columnSupports(child, null);
            }
        }
    }

    /** Child elements with the tag (any tag if null), matched without case. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equalsIgnoreCase(tag))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Set<String> tableNames(Element parent) {
        Set<String> result = new HashSet<String>();
        for (Element t : children(parent, "Table")) {
            result.add(t.getAttribute("name"));
        }
        return result;
    }

    /** Table to column to support; the table attribute tableSupport goes under the key null. */
    private static Map<String, Map<String, Support>> columnSupports(Element parent, String tableSupport) {
        Map<String, Map<String, Support>> result = new HashMap<String, Map<String, Support>>();
        for (Element t : children(parent, "Table")) {
            Map<String, Support> columns = new HashMap<String, Support>();
            // The table-level value sits under the null key, which HashMap allows; callers read it
            // by passing a null column.
            if (tableSupport != null && t.hasAttribute(tableSupport)) {
                columns.put(null, support(t.getAttribute(tableSupport)));
            }
            for (Element c : children(t, "Column")) {
                // A Column without a support attribute counts as FULL.
                columns.put(c.getAttribute("name"), c.hasAttribute("support") ? support(c
                        .getAttribute("support")) : Support.FULL);
            }
            result.put(t.getAttribute("name"), columns);
        }
        return result;
    }

    private static Support support(String value) {
        // Matched without case; any other text, an empty string included, gives NO.
        if ("full".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) return Support.FULL;
        if ("untrusted".equalsIgnoreCase(value)) return Support.UNTRUSTED;
        return Support.NO;
    }

    private static String aggregateKey(String function, boolean distinct) {
        // Same format as the parsed keys: theFunction.name() of COUNT with distinct gives "COUNT
        // DISTINCT", which matches an element written as name="count" distinct="true".
        return function.trim().toUpperCase(Locale.ENGLISH) + (distinct ? " DISTINCT" : "");
    }

    /**
     * The value of a capability attribute; when absent, that of its general capability, else
     * fullSQL for a relational capability, else the default.
     */
    private boolean capability(String name) {
        // The local engine has every relational capability and none of the structural or NWBI
        // ones, whatever attributes say.
        if (local) return !NOT_SQL.contains(name);
        String value = attributes.get(name);
        // Boolean.valueOf gives true only for "true" in any case, so values such as "yes" or "1"
        // count as false rather than absent and do not fall back.
        if (value != null) return Boolean.valueOf(value).booleanValue();
        String general = GENERAL.get(name);
        // Example: fullSQL="true" with aggregate="false" and no sumAggregate attribute:
        // sumaggregate goes to aggregate, which is set, so the answer is false. An explicit
        // general value thus overrides fullSQL for its detailed capabilities.
        if (general != null) return capability(general);
        // Reached only when neither the name nor any general name in its chain was given.
        return fullSQL && !NOT_SQL.contains(name);
    }

    /**
     * Unlike capability(), this ignores local and GENERAL; only the fullsql lookup uses it.
     */
    private boolean attribute(String name, boolean defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
    }

    public boolean isXML() {
        // All three are in NOT_SQL, so only explicit sproject, sjoin or sloj attributes make a
        // source XML; the local instance answers false.
        return canDoStructuralProject() || canDoStructuralJoin() || canDoStructuralLeftOuterJoin();
    }

    public boolean isNWBI() {
        return capability("isnwbi");
    }

    public boolean isFullSQL() {
        return fullSQL;
    }

    public boolean canDoProject() {
        return capability("project");
    }

    public boolean canDoOrderBy() {
        return capability("orderby");
    }

    public boolean canDoOrderByStrings() {
        return capability("orderbystrings");
    }

    public boolean canDoDistinct() {
        return capability("distinct");
    }

    public boolean canDoUnion() {
        return capability("union");
    }

    public boolean canDoUnionAll() {
        return capability("unionall");
    }

    public boolean canDoFunctionEvaluation() {
        return capability("functionevaluation");
    }

    public boolean canDoJoin() {
        return capability("join");
    }

    public boolean canDoForeignKeyJoin() {
        return capability("foreignkeyjoin");
    }

    public boolean canDoOuterJoin() {
        return capability("outerjoin");
    }

    public boolean canDoLeftOuterJoin() {
        return capability("leftouterjoin");
    }

    public boolean canDoRightOuterJoin() {
        return capability("rightouterjoin");
    }

    public boolean canDoAggregate() {
        return capability("aggregate");
    }

    public boolean canDoMinAggregate() {
        return capability("minaggregate");
    }

    public boolean canDoMaxAggregate() {
        return capability("maxaggregate");
    }

    public boolean canDoCountAggregate() {
        return capability("countaggregate");
    }

    public boolean canDoAvgAggregate() {
        return capability("avgaggregate");
    }

    public boolean canDoSumAggregate() {
        return capability("sumaggregate");
    }

    public boolean canDoAggregateDistinct() {
        return capability("aggregatedistinct");
    }

    public boolean canDoMinAggregateDistinct() {
        return capability("minaggregatedistinct");
    }

    public boolean canDoMaxAggregateDistinct() {
        return capability("maxaggregatedistinct");
    }

    public boolean canDoCountAggregateDistinct() {
        return capability("countaggregatedistinct");
    }

    public boolean canDoAvgAggregateDistinct() {
        return capability("avgaggregatedistinct");
    }

    public boolean canDoSumAggregateDistinct() {
        return capability("sumaggregatedistinct");
    }

    public boolean canDoEqualityPredicate() {
        return capability("equalitypredicate");
    }

    public boolean canDoComparisonPredicate() {
        return capability("comparisonpredicate");
    }

    public boolean canDoLikePredicate() {
        return capability("likepredicate");
    }

    public boolean canDoNullPredicate() {
        return capability("nullpredicate");
    }

    public boolean canDoInPredicate() {
        return capability("inpredicate");
    }

    public boolean canDoEmptyStringEvaluation() {
        return capability("emptystringevaluation");
    }

    public boolean canDoArithmeticEvaluation() {
        return capability("arithmeticevaluation");
    }

    /**
     * The type argument is not consulted; one attribute covers every type.
     */
    public boolean canDoConstantEvaluation(int theType) {
        return capability("constantevaluation");
    }

    public boolean canDoFunctionEvaluation(String theFunctionName, int[] theArgumentTypes) {
        // The local engine evaluates every function; other sources need both the general
        // functionEvaluation capability and the wrapper's support for this name and argument
        // types.
        if (local) return true;
        return canDoFunctionEvaluation() && metaData != null
                && metaData.supportsFunction(theFunctionName, theArgumentTypes);
    }

    public boolean canDoLocaleSensitiveFunctionEvaluation(String theFunctionName,
            int[] theArgumentTypes, Locale theLocale) {
        if (local) return true;
        return canDoFunctionEvaluation() && metaData != null
                && metaData.supportsLocaleSensitiveFunction(theFunctionName, theArgumentTypes, theLocale);
    }

    public boolean canDoBooleanEvaluation() {
        return capability("booleanevaluation");
    }

    public boolean canOptimize() {
        return capability("optimize");
    }

    public boolean canDoAnalyticFunction() {
        // Decided by the wrapper alone, without any document attribute.
        if (local) return true;
        return metaData != null && metaData.supportsAnalyticFunctions();
    }

    public boolean canCancelQuery() {
        return capability("cancel");
    }

    public boolean canShareConcurrentStatements() {
        return capability("shareconcurrentstatements");
    }

    public boolean supportsCompCollation(Collation theCollation) {
        if (local) return true;
        // The wrapper receives the collation's parameter, not the Collation object.
        return metaData != null && metaData.supportsCompCollation(theCollation.getCollationParameter());
    }

    public boolean supportsSortCollation(Collation theCollation) {
        if (local) return true;
        return metaData != null && metaData.supportsSortCollation(theCollation.getCollationParameter());
    }

    public boolean supportsCollations(Collation theCollation1, Collation theCollation2) {
        if (local) return true;
        return metaData != null && metaData.supportsCollations(theCollation1.getCollationParameter(),
                theCollation2.getCollationParameter());
    }

    public boolean supportsTempTables() {
        // There is no local shortcut here, so the local instance also answers false, since its
        // metaData is null; the same holds for the update and temporary table queries below.
        return metaData != null && metaData.supportsTemporaryTables();
    }

    public boolean allowsUpdateQueries() {
        return metaData != null && metaData.allowsUpdateQueries();
    }

    public boolean allowsTempTableQueries() {
        return metaData != null && metaData.allowsTemporaryTableQueries();
    }

    public int getMaxValuesInInClause() {
        // Without metadata this gives 0 for the local and native query instances alike; what 0
        // means is up to the callers.
        return metaData == null ? 0 : metaData.getMaxValuesInInClause();
    }

    public int getMaxLevelOfFunctionNesting() {
        return metaData == null ? 0 : metaData.getMaxLevelOfFunctionNesting();
    }

    public int getSemiJoinMaxQueries() {
        return metaData == null ? 0 : metaData.getSemiJoinMaxQueries();
    }

    public int getSemiJoinTempTableMinCardinality() {
        return metaData == null ? 0 : metaData.getSemiJoinTempTableMinCardinality();
    }

    public int getSemiJoinTempTableMaxCardinality() {
        return metaData == null ? 0 : metaData.getSemiJoinTempTableMaxCardinality();
    }

    public String getSemiJoinExecutionStrategies() {
        // Without metadata the strategy string is "NONE" instead of null.
        return metaData == null ? "NONE" : metaData.getSemiJoinExecutionStrategies();
    }

    public Support canDoGroupBy(String theTableName, String theColumnName) {
        // Without a GroupBy element every table and column gets FULL or NO from the general
        // aggregate capability. With one, only the listed tables and columns get anything but NO,
        // and a null column reads the table's noGroupBySupport value.
        if (groupBy == null) return canDoAggregate() ? Support.FULL : Support.NO;
        return columnSupport(groupBy, theTableName, theColumnName);
    }

    public Support canDoSAPRange(String theTableName, String theColumnName) {
        // Unlike group by, an absent SAPRange element gives no fallback.
        if (sapRange == null) return Support.NO;
        return columnSupport(sapRange, theTableName, theColumnName);
    }

    private static Support columnSupport(Map<String, Map<String, Support>> supports, String table,
            String column) {
        Map<String, Support> columns = supports.get(table);
        // An unknown table or column answers NO; names are matched exactly, with case.
        Support s = columns == null ? null : columns.get(column);
        return s == null ? Support.NO : s;
    }

    public boolean canDoAggregateFunction(Aggregate theFunction, boolean theDistinct,
            String theTableName, String theColumnName) {
        // Without an AggregateFunctions element the answer ignores table and column and comes from
        // the per function capability. Any constant other than COUNT, SUM, MIN and MAX takes the
        // AVG capabilities.
        if (aggregateFunctions == null) {
            switch (theFunction) {
                case COUNT: return theDistinct ? canDoCountAggregateDistinct() : canDoCountAggregate();
                case SUM: return theDistinct ? canDoSumAggregateDistinct() : canDoSumAggregate();
                case MIN: return theDistinct ? canDoMinAggregateDistinct() : canDoMinAggregate();
                case MAX: return theDistinct ? canDoMaxAggregateDistinct() : canDoMaxAggregate();
                default: return theDistinct ? canDoAvgAggregateDistinct() : canDoAvgAggregate();
            }
        }
        // With the element present, only listed pairs are allowed and the general capabilities are
        // not consulted. Example: SUM DISTINCT on table T, column C is true only if an
        // AggregateFunction name="SUM" distinct="true" lists Table T with Column C.
        Map<String, Set<String>> tables = aggregateFunctions.get(aggregateKey(theFunction.name(), theDistinct));
        Set<String> columns = tables == null ? null : tables.get(theTableName);
        return columns != null && columns.contains(theColumnName);
    }

    public boolean canDoMultipleAggregateFunction(String theTableName) {
        // A table missing from the list answers false even when aggregate is true.
        if (multipleAggregateTables == null) return canDoAggregate();
        return multipleAggregateTables.contains(theTableName);
    }

    public boolean canDoCountStar(String theTableName) {
        // Falls back to countAggregate, which itself may fall back to aggregate and then to
        // fullSQL.
        if (countStarTables == null) return canDoCountAggregate();
        return countStarTables.contains(theTableName);
    }

    public boolean canDoOrderBy(String theTableName, String theColumnName) {
        if (orderBy == null) return canDoOrderBy();
        // UNTRUSTED counts as supported here; only NO refuses.
        return columnSupport(orderBy, theTableName, theColumnName) != Support.NO;
    }

    public boolean canDoStructuralProject() {
        return capability("sproject");
    }

    public boolean canDoStructuralJoin() {
        return capability("sjoin");
    }

    public boolean canDoStructuralLeftOuterJoin() {
        return capability("sloj");
    }

    public boolean canDoEqualityPredicateEvaluationOnBoundColumns() {
        return capability("canpushequalitypredicateonboundcolumn");
    }

    public String[] getSProjectableColumns(String theTableName) {
        List<String> columns = sProjectableColumns.get(theTableName);
        // The map is keyed by the foreignKey name attribute. An unknown name gives an empty array,
        // and each call returns a new array, so callers cannot change the parsed lists.
        return columns == null ? new String[0] : columns.toArray(new String[columns.size()]);
    }

    public Source getSource() {
        return source;
    }

    /**
     * The tables that have per column capabilities, each with those columns, in name order.
     * A new map on each call.
     */
    public Map<String, Set<String>> availableCapabilities() {
        Map<String, Set<String>> result = new TreeMap<String, Set<String>>();
        if (aggregateFunctions != null) {
            for (Map<String, Set<String>> tables : aggregateFunctions.values()) {
                for (Map.Entry<String, Set<String>> e : tables.entrySet()) {
                    columnsOf(result, e.getKey()).addAll(e.getValue());
                }
            }
        }
        // The three maps share one shape, so one loop serves them; absent elements are skipped.
        for (Map<String, Map<String, Support>> supports : new Map[] {groupBy, sapRange, orderBy}) {
            if (supports == null) continue;
            for (Map.Entry<String, Map<String, Support>> e : supports.entrySet()) {
                Set<String> columns = columnsOf(result, e.getKey());
                for (String column : e.getValue().keySet()) {
                    // Null column keys hold table-level values such as noGroupBySupport; they are
                    // skipped because the TreeSet with natural ordering cannot hold null.
                    if (column != null) columns.add(column);
                }
            }
        }
        return result;
    }

    private static Set<String> columnsOf(Map<String, Set<String>> map, String table) {
        Set<String> columns = map.get(table);
        if (columns == null) {
            // TreeSet keeps each table's columns in name order and merges duplicates coming from
            // several elements.
            columns = new TreeSet<String>();
            map.put(table, columns);
        }
        return columns;
    }

    public String toString() {
        if (local) return "LOCAL capabilities";
        // Shows the raw document as given, or an empty Capabilities element when none was given,
        // prefixed by the source name when there is a source.
        return (source == null ? "" : source.getName() + ": ") + (xml == null ? "<Capabilities/>" : xml);
    }
}

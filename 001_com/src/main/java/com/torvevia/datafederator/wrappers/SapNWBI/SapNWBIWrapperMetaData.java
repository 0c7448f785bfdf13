/*
 * Answers the federation engine's metadata questions for one SAP NW BI connection, mostly by
 * delegating to the connection's SapNWBIMetadata object and its parameters. getCapabilities either
 * returns a fixed capability string chosen by the parameters, or builds a DOM tree that says,
 * table by table, which aggregates, count star, group by and range filters can be pushed down, and
 * serializes it to XML text. The other methods return fixed answers (no catalogs, schemas, updates
 * or temporary tables) or wrap the same connection in column, table, statistics, strategy and ping
 * objects. Every lookup goes through the wrConnection given to the constructor.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.PingCommand;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIColumn;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITable;
import com.sap.tracelog.TraceLog;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Technology-dependent sub class of WrapperMetaData interface.
 * 
 */
public class SapNWBIWrapperMetaData implements WrapperMetaData {

    /**
     * Lets the connection parameters replace the generated capabilities: SCAN_ONLY yields a null
     * capability string, and PROJECTION_ONLY yields a one-element document that enables only
     * projection.
     */
    public enum ForcedCapabilities {
        SCAN_ONLY(null), PROJECTION_ONLY("<Capabilities PROJECT = \"true\"/>");

        private String xmlCapabilities;

        private ForcedCapabilities(String xmlCapabilities) {
            this.xmlCapabilities = xmlCapabilities;
        }

        public String getXMLCapabilities() {
            return xmlCapabilities;
        }
    }

    /**
     * The connection that every method reads through; it supplies the parameters, the
     * SapNWBIMetadata object and the JCo destination that the listing calls need.
     */
    private SapNWBIWrapperConnection wrConnection;

    public SapNWBIWrapperMetaData(SapNWBIWrapperConnection wrConnection) {
        super();
        this.wrConnection = wrConnection;
    }

    /**
     * @see WrapperMetaData#getCapabilities()
     */
    public String getCapabilities() throws WrapperException {
        // Check if we need to force specific capabilities
        ForcedCapabilities forcedCapabilities = wrConnection.getParameters().getForcedCapabilities();

        // When a forced mode is set, no tables or columns are listed at all, and the enum's XML
        // (null for SCAN_ONLY) is returned as it is.
        if (forcedCapabilities != null) {
            TraceLog.S("Forced capabilities: " + forcedCapabilities);
            return forcedCapabilities.getXMLCapabilities();
        }

        TraceLog.S("START Generate XML capabilites");

        // Each section below asks nwMetadata to list the tables again with the same destination,
        // so every section walks the full table list on its own.
        SapNWBIMetadata nwMetadata = wrConnection.getNWMetadata();

        DocumentBuilder docBuilder;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // A failure to configure the default JAXP parser is turned into an internal wrapper
            // error before any element is built.
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw SapNWBIWrapperExceptionHelper.internalError("Cannot parse 'forcedCapabilities' argument", e);
        }
        Document doc = docBuilder.newDocument();

        Element eltCapa = doc.createElement("Capabilities");
        doc.appendChild(eltCapa);
        // These top-level attributes are fixed flags that hold for the whole source; support that
        // differs per table is described by the child elements appended below.
        eltCapa.setAttribute("isNWBI", "true");
        eltCapa.setAttribute("constantEvaluation", "false");
        eltCapa.setAttribute("project", "true"); // CAPA_PROJECT
        eltCapa.setAttribute("aggregate", "true"); // CAPA_AGGREGATE
        eltCapa.setAttribute("cancel", "true"); // CAPA_CANCEL
        eltCapa.setAttribute("shareConcurrentStatements", "true");
        eltCapa.setAttribute("CANPUSHEQUALITYPREDICATEONBOUNDCOLUMN", "true");

        Element eltAggFs = doc.createElement("AggregateFunctions");
        eltCapa.appendChild(eltAggFs);
        // Aggregate functions support: SUM, MIN, MAX
        for (int i = 0; i < SUPPORTED_AGG_FUNCTIONS.size(); i++) {
            // One AggregateFunction element is made for each of SUM, MIN and MAX, never for
            // distinct use, and under it each table lists the key figure columns that function may
            // be applied to.
            Element eltAggF = doc.createElement("AggregateFunction");
            eltAggFs.appendChild(eltAggF);
            eltAggF.setAttribute("name", SUPPORTED_AGG_FUNCTIONS.get(i));
            eltAggF.setAttribute("distinct", "false");

            // Tables and key figures
            Iterator<SapNWBITable> aggTables = nwMetadata.listTables(wrConnection.getJCoDestination());

            while (aggTables.hasNext()) {
                SapNWBITable table = aggTables.next();
                Iterator<SapNWBIColumn> colsIt = nwMetadata.listColumns(wrConnection.getJCoDestination(),
                        table.getName());
                Element eltTable = doc.createElement("Table");
                eltAggF.appendChild(eltTable);
                eltTable.setAttribute("name", table.getName());
                while (colsIt.hasNext()) {
                    SapNWBIColumn col = colsIt.next();
                    // Only key figures (KYF) can be aggregated, so characteristics and every other
                    // column type are skipped here.
                    if (col.getSAPNWBIType() != SapNWBIColumn.SAPNWBIColumnType.KYF)
                        continue;
                    Element eltCol = doc.createElement("Column");
                    eltTable.appendChild(eltCol);
                    eltCol.setAttribute("name", col.getName());
                }
                // A table without key figures is removed again, so an aggregate lists only tables
                // where it has at least one column; a table holding only characteristics leaves no
                // Table element under SUM, MIN or MAX.
                if (!eltTable.hasChildNodes())
                    eltAggF.removeChild(eltTable);
            }
        }

        // MultipleAggregateFunction
        Iterator<SapNWBITable> multAggTables = nwMetadata.listTables(wrConnection.getJCoDestination());
        // MultipleAggregateFunction holds bare table names, with no columns, for the tables whose
        // metadata reports support for several aggregates in one request.
        Element eltMultAgg = doc.createElement("MultipleAggregateFunction");
        eltCapa.appendChild(eltMultAgg);
        // collect tables that support multiple aggregation
        while (multAggTables.hasNext()) {
            SapNWBITable table = multAggTables.next();
            if (table.supportsMultipleAggregation()) {
                // Table
                Element eltTable = doc.createElement("Table");
                eltMultAgg.appendChild(eltTable);
                eltTable.setAttribute("name", table.getName());
            }
        }

        // CountStar
        Element eltCStar = doc.createElement("CountStar");
        eltCapa.appendChild(eltCStar);
        // collect tables that could perform a count star
        Iterator<SapNWBITable> countStarTables = nwMetadata.listTables(wrConnection.getJCoDestination());
        while (countStarTables.hasNext()) {
            SapNWBITable t = countStarTables.next();
            // Count star is declared for every listed table except text tables and virtual
            // providers; each kept table is a bare name with no columns.
            if (t.getType() == SapNWBITable.SapNWBITableType.TEXT_TABLE)
                continue; // text tables do not allow count star
            if (t.isVirtualProvider()) {
                // virtual providers are not declared for count star
                continue;
            }
            Element eltTable = doc.createElement("Table");
            eltCStar.appendChild(eltTable);
            eltTable.setAttribute("name", t.getName());
        }

        // GroupBy
        Element eltGrp = doc.createElement("GroupBy");
        eltCapa.appendChild(eltGrp);
        // collect tables that support group by
        Iterator<SapNWBITable> groupByTables = nwMetadata.listTables(wrConnection.getJCoDestination());
        while (groupByTables.hasNext()) {
            SapNWBITable table = groupByTables.next();
            if (table.getType() == SapNWBITable.SapNWBITableType.TEXT_TABLE)
                continue; // do not add text tables
            Iterator<SapNWBIColumn> colsIt = nwMetadata.listColumns(wrConnection.getJCoDestination(),
                    table.getName());
            Element eltTable = doc.createElement("Table");
            eltGrp.appendChild(eltTable);
            eltTable.setAttribute("name", table.getName());

            // One support level is shared by the table's noGroupBySupport attribute and by each of
            // its grouping columns: full when the table reports trusted group by, otherwise
            // untrusted.
            String support = "untrusted";
            if (table.supportsTrustedGroupBy())
                support = "full";
            eltTable.setAttribute("noGroupBySupport", support);
            // Columns
            while (colsIt.hasNext()) {
                SapNWBIColumn col = colsIt.next();
                // Key figures are left out because they are the aggregated values; every other
                // column type is listed as a grouping column.
                if (col.getSAPNWBIType() != SapNWBIColumn.SAPNWBIColumnType.KYF) {
                    Element eltCol = doc.createElement("Column");
                    eltTable.appendChild(eltCol);
                    eltCol.setAttribute("name", col.getName());
                    eltCol.setAttribute("support", support);
                }
            }
            // Tables whose metadata exposes a reference date get an extra REFERENCE_DATE grouping
            // column, marked full even when the table's own level is untrusted.
            if (nwMetadata.exposeRefDate(table.getName())) {
                Element eltCol = doc.createElement("Column");
                eltTable.appendChild(eltCol);
                eltCol.setAttribute("name", "REFERENCE_DATE");
                eltCol.setAttribute("support", "full"); // reference date is trusted
            }

        }

        // SAP Range
        Element eltRange = doc.createElement("SAPRange");
        // SAPRange covers every listed table, text tables included, naming the non-key-figure
        // columns that may carry range filters; the level is full when supportsTrustedFilter holds
        // and untrusted otherwise.
        eltCapa.appendChild(eltRange);
        // collect tables that support range filters
        Iterator<SapNWBITable> rangeTables = nwMetadata.listTables(wrConnection.getJCoDestination());
        while (rangeTables.hasNext()) {
            SapNWBITable table = rangeTables.next();

            Iterator<SapNWBIColumn> colsIt = nwMetadata.listColumns(wrConnection.getJCoDestination(),
                    table.getName());

            Element eltTable = doc.createElement("Table");
            eltRange.appendChild(eltTable);
            eltTable.setAttribute("name", table.getName());

            String support = "untrusted";
            if (table.supportsTrustedFilter())
                support = "full";

            while (colsIt.hasNext()) {
                SapNWBIColumn col = colsIt.next();
                if (col.getSAPNWBIType() != SapNWBIColumn.SAPNWBIColumnType.KYF) {
                    Element eltCol = doc.createElement("Column");
                    eltTable.appendChild(eltCol);
                    eltCol.setAttribute("name", col.getName());
                    eltCol.setAttribute("support", support);
                }
            }
        }

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A transformer made without a stylesheet copies the DOM unchanged into the
            // StringWriter, and that text is the capability string returned.
            Transformer transformer = transformerFactory.newTransformer();
            Source src = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            Result res = new StreamResult(sw);

            transformer.transform(src, res);

            return sw.toString();
        } catch (TransformerException e) {
            throw SapNWBIWrapperExceptionHelper.internalError("Cannot build XML capabilities", e);
        }
    }

    /**
     * The only function supported for aggregation
     */
    private final static List<String> SUPPORTED_AGG_FUNCTIONS = Arrays.asList("SUM", "MIN", "MAX");

    /**
     * Only the table name is passed on; catalog and schema are not used, as this source supports
     * neither.
     */
    public ColumnsMetaData getColumnsMetaData(String catalog, String schema, String table) throws WrapperException {
        return new SapNWBIColumnsMetaData(wrConnection, table);
    }

    public Keys getKeys(String catalog, String schema, String table) throws WrapperException {
        // Primary-key names come from the metadata for this destination and table; an empty list
        // makes the method return null, so no key is reported at all.
        final List<String> pk = wrConnection.getNWMetadata().getPrimaryKeyColumnNames(wrConnection.getJCoDestination(),
                table);
        if (pk.size() == 0)
            return null;

        // The anonymous Keys object describes a single key named PK_ plus the table name, and next
        // returns true on its first call and false afterwards, so callers read exactly one key
        // row.
        return new Keys() {
            boolean isRead = false;

            public void close() {
            }

            public int getColumnCount() throws WrapperException {
                return pk.size();
            }

            public String getColumnName(int index) throws WrapperException {
                // Column positions are 1-based, so index 1 maps to pk.get(0), the first
                // primary-key column, and index 2 to pk.get(1).
                return pk.get(index - 1);
            }

            public String getName() throws WrapperException {
                return "PK_" + table;
            }

            public boolean isPrimary() throws WrapperException {
                return true;
            }

            public boolean next() throws WrapperException {
                if (isRead)
                    return false;
                isRead = true;
                return true;
            }
        };
    }

    /**
     * Names pass through unchanged because there is no catalog or schema part to add in front of
     * them.
     */
    public String getQualifiedTableName(String catalog, String schema, String tableName) throws WrapperException {
        return tableName;
    }

    public String getQualifiedColumnName(String column) throws WrapperException {
        return column;
    }

    public WrapperStatistics getStatistics() throws WrapperException {
        return new SapNWBIWrapperStatistics(wrConnection);
    }

    public String getDescription() throws WrapperException {
        return null;
    }

    public ForeignKeys getForeignKeys(String catalog, String schema, String table) throws WrapperException {
        return null;
    }

    public WrapperResultSet getJoinsStrategy(String strategyKey) throws WrapperException {
        // Join strategies are looked up by key alone, while object strategies below also pass the
        // JCo destination to the metadata call.
        return this.wrConnection.getNWMetadata().getJoinsStrategy(strategyKey);

    }

    public WrapperResultSet getObjectsStrategy(String strategyKey) throws WrapperException {
        return this.wrConnection.getNWMetadata().getObjectsStrategy(this.wrConnection.getJCoDestination(), strategyKey);
    }

    public boolean supportsCatalog() throws WrapperException {
        return false;
    }

    public boolean supportsSchema() throws WrapperException {
        return false;
    }

    public boolean supportsAnalyticFunctions() {
        return false;
    }

    public boolean supportsCollations(String compCollation, String sortCollation) {
        return false;
    }

    public boolean supportsCompCollation(String collation) {
        // Only the binary comparison collation is accepted, compared without regard to case, so
        // "BINARY" and "Binary" both return true.
        return collation.equalsIgnoreCase("binary");
    }

    public boolean supportsFunction(String functionName, int[] functionArgumentTypes) {
        return false;
    }

    public boolean supportsLocaleSensitiveFunction(String functionName, int[] functionArgumentTypes, Locale locale) {
        return false;
    }

    public boolean supportsSortCollation(String collation) {
        return false;
    }

    public boolean supportsTemporaryTables() {
        return false;
    }

    public String getPingInfo() throws WrapperException {
        // A new PingCommand is built on the connection for each call, and its result text is
        // returned to the caller.
        return new PingCommand(wrConnection).getPingResult();
    }

    public SchemasMetaData getSchemasMetadata() throws WrapperException {
        return null;
    }

    public WrapperStrategies getAvailableStrategies(Locale locale) throws WrapperException {
        return new SapNWBIWrapperStrategies(locale);
    }

    public String getDefaultCatalog() {
        return null;
    }

    public String getDefaultSchema() {
        return null;
    }

    public TablesMetaData getTablesMetaData(String catalog, String schema) throws WrapperException {
        // This overload passes null as the table name, while the three-argument overload below
        // passes the requested table on to SapNWBITablesMetaData.
        return new SapNWBITablesMetaData(wrConnection, null);
    }

    public TablesMetaData getTablesMetaData(String catalog, String schema, String table) throws WrapperException {
        return new SapNWBITablesMetaData(wrConnection, table);
    }

    /**
     * Returns true only when catalog and schema are both null and a listed table's name equals the
     * given one exactly, with case counted; the search stops at the first match.
     */
    public boolean containsTable(String catalog, String schema, String table) throws WrapperException {
        // There is no catalog and schema
        if ((catalog != null) || (schema != null))
            return false;
        // Find table name
        Iterator<SapNWBITable> iter = this.wrConnection.getNWMetadata().listTables(this.wrConnection.getJCoDestination());
        while (iter.hasNext()) {
            SapNWBITable listedTable = iter.next();
            if (listedTable.getName().equals(table)) {
                return true;
            }
        }
        return false;
    }

    public boolean allowsTemporaryTableQueries() {
        return false;
    }

    public boolean allowsUpdateQueries() {
        return false;
    }

    public int getMaxValuesInInClause() {
        // This limit and the semi-join settings below are read from the connection parameters on
        // each call, not kept in this object.
        return this.wrConnection.getParameters().getMaxValuesInInClause();
    }

    public int getMaxLevelOfFunctionNesting() {
        // Zero nesting levels goes with supportsFunction returning false for every function, so no
        // function calls are pushed to the source.
        return 0;
    }

    public int getSemiJoinMaxQueries() {
        return this.wrConnection.getParameters().getSemiJoinMaxQueries();
    }

    /**
     * Temporary-table semi-join cardinalities are zero, in line with supportsTemporaryTables and
     * allowsTemporaryTableQueries both returning false.
     */
    public int getSemiJoinTempTableMinCardinality() {
        return 0;
    }

    public int getSemiJoinTempTableMaxCardinality() {
        return 0;
    }

    public String getSemiJoinExecutionStrategies() {
        return this.wrConnection.getParameters().getSemiJoinExecutionStrategies();
    }
}

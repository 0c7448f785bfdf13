/* Stand-in for the remote SAP BW system that the SAP JCo 3 library (proprietary, not served by any registry) reaches: the
   nine RSDRI data-federation function modules, run on the data of an InfoProviderStore system, with their parameters.
   RSDRI_INFOPROV_READ_DF keeps the rows that pass the I_T_RANGE select options (per characteristic: one of its I ranges,
   none of its E ranges) and gives one row per combination of the I_T_SFC characteristics, the I_T_SFK key figures
   aggregated by AGGR or their default (SUM, MIN, MAX; 1ROWCOUNT counts rows); RSDRI_DF_TEXT_READ filters only.
   The three reads (RSDRI_INFOPROV_READ_DF, RSDRI_DF_TEXT_READ, RSDRI_DF_TEST_RECEIVER) send their rows back by calling
   the RFC_RECEIVER of I_S_RFCMODE (RSDRI_DF_RECEIVER) on the JCo server registered under I_DESTINATION (none there:
   E_ERROR = 99), synchronously, in packages of at most PACKAGESIZE rows; the last package has I_END_OF_DATA = 'X', and
   E_STOP_FETCH = 'X' ends the sending. Rows go as I_T_FIELD (alias, LENGTH) and fixed-width I_T_DATA records (split
   over rows of 250 characters, CONTINUATION = 'X' on all but a record's last), or with I_USE_BXDATA = 'X' as I_BXDATA in the binary XML format of
   BinaryXmlReader: <item><alias>value</alias>...</item> per row. Values: dates yyyyMMdd, times HHmmss and negative packed
   numbers with a trailing "-" in DATA; yyyy-MM-dd, HH:mm:ss and a trailing " -" in I_BXDATA. */
package com.sap.conn.jco;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.torvevia.datafederator.saptoolkit.lib.xml.parser.binary.BinaryXmlReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each module name maps to its parameter spec, from which newFunction builds an empty call; run
 * then picks a handler by the call's name, and that handler fills the call's exports and tables
 * from the given InfoProviderStore system. For the two reads, read first turns the requested
 * characteristics and key figures into columns and gathers the ranges for each column. It then
 * filters every row through passes, matches and compare. For an InfoProvider read it folds each
 * row into the first row that has the same characteristic values, and finally formats every value
 * as text. send then builds one RSDRI_DF_RECEIVER call per package and dispatches it to the server
 * registered for I_DESTINATION, carrying the rows either as padded DATA records or as bytes built
 * by binaryXml. An unknown table, column or aggregation, or a bad range number, adds one E message
 * to E_T_MSG and ends the read without sending. A module name with no handler throws
 * AbapException.
 */
final class RemoteFunctionModules {
    private static final String RFCMODE = "I_S_RFCMODE{ID,RFC_RECEIVER,PACKAGESIZE},I_DESTINATION";

    private static final String READ_IMPORTS = "I_TABLE_NAME,I_USE_DB_AGGREGATION,I_USE_BXDATA,I_REFERENCE_DATE,I_AUTHORITY_CHECK,"
            + "I_CHECK_UNITS,I_AUTHORITY_FILTER,I_DEBUG_SUFFIX," + RFCMODE;

    private static final String READ_EXPORTS = "E_ERROR,E_NUM_ROWS,E_S_RUNTIME_INFORMATION{RUNTIME_FACADE,RUNTIME_DM,SESSIONUID}";

    private static final String READ_TABLES = "I_T_SFC[CHANM,CHAALIAS],I_T_RANGE[CHANM,SIGN,COMPOP,LOW,HIGH],E_T_MSG[TYPE,MESSAGE]";

    private static final String[] RECEIVER = {"I_ID,I_END_OF_DATA,I_BXDATA", "E_STOP_FETCH",
            "I_T_FIELD[FLDNAME,LENGTH],I_T_DATA[DATA:250,CONTINUATION]"};

    /** Import, export and table parameters of each module. */
    private static final Map<String, String[]> SPECS = new HashMap<String, String[]>();

    static {
        SPECS.put("RSDRI_DF_CONFIGURE", new String[] {"I_ONLY_CHECK,I_RFC_DESTINATION,I_REMOVE_CONFIGURATION,I_S_SNC_PARAM{SNC_QOP,SNC_PNAME}",
                "E_T_MESSAGE[NUMBER,MESSAGE]", ""});
        SPECS.put("RSDRI_DF_TABLE_GETLIST", new String[] {"", "E_TS_TABLE[TABLE_NAME,DESCRIPTION,TABLE_TYPE,SUB_TYPE]", ""});
        SPECS.put("RSDRI_DF_GET_SUBTYPES", new String[] {"", "E_T_SUB_TYPE[SUB_TYPE,DESCRIPTION]", ""});
        SPECS.put("RSDRI_DF_TABLE_GETDETAIL", new String[] {"I_TABLE_NAME",
                "E_NOT_FOUND,E_S_TABLE{TABLE_NAME,DESCRIPTION,TABLE_TYPE,SUB_TYPE,MULTI_AGGREGATION,AGGREGATED,FILTERED,TIMEDEP},"
                        + "E_T_COLUMN[NAME,DESCRIPTION,DIMENSION,DIMENSION_DESR,REFFIELD,INTTYPE,AGGREGATION,DIGITS,DECIMALS,KEYFLAG,ATRNAVFL,IOBJTP],"
                        + "E_T_RELATION[ID,TABLE_NAME_REL,OUTER_JOIN,CARDINALITY,COLUMN_NAME,COLUMN_NAME_REL,MAIN_COLUMN]", ""});
        SPECS.put("RSDRI_DF_GET_CARDINALITY", new String[] {"I_TABLE_NAME,I_COLUMN_NAME", "E_CARD", ""});
        SPECS.put("RSDRI_DF_GET_SYSTEM_INFO", new String[] {"",
                "E_GATEWAY_HOST,E_GATEWAY_SERVICE,E_SYSID,E_T_SW_COMPONENT[COMPONENT,DESC_TEXT,RELEASE,EXTRELEASE]", ""});
        SPECS.put("RSDRI_INFOPROV_READ_DF", new String[] {READ_IMPORTS, READ_EXPORTS, "I_T_SFK[KYFNM,KYFALIAS,AGGR]," + READ_TABLES});
        SPECS.put("RSDRI_DF_TEXT_READ", new String[] {READ_IMPORTS + ",I_LANGU", READ_EXPORTS, READ_TABLES});
        SPECS.put("RSDRI_DF_TEST_RECEIVER", new String[] {"I_USE_BXDATA," + RFCMODE, "E_ERROR", "E_T_MSG[TYPE,MESSAGE]"});
        SPECS.put("RSDRI_DF_RECEIVER", RECEIVER);
    }

    private RemoteFunctionModules() {
    }

    static JCoFunction newFunction(String name) {
        String[] s = SPECS.get(name);
        return s == null ? null : new JCoFunction(name, s[0], s[1], s[2]);
    }

    static void run(InfoProviderStore system, JCoFunction f) throws JCoException {
        String name = f.getName();
        JCoParameterList in = f.getImportParameterList(), out = f.getExportParameterList();
        if (name.equals("RSDRI_DF_CONFIGURE")) {
            configure(in, out.getTable("E_T_MESSAGE"));
        } else if (name.equals("RSDRI_DF_TABLE_GETLIST")) {
            JCoTable list = out.getTable("E_TS_TABLE");
            for (InfoProviderStore.Table t : system.tables()) {
                list.appendRow();
                list.setValue("TABLE_NAME", t.name);
                list.setValue("DESCRIPTION", t.description);
                list.setValue("TABLE_TYPE", t.type);
                list.setValue("SUB_TYPE", t.subType);
            }
        } else if (name.equals("RSDRI_DF_GET_SUBTYPES")) {
            Set<String> subTypes = new LinkedHashSet<String>();
            for (InfoProviderStore.Table t : system.tables()) {
                subTypes.add(t.subType);
            }
            JCoTable list = out.getTable("E_T_SUB_TYPE");
            for (String s : subTypes) {
                list.appendRow();
                list.setValue("SUB_TYPE", s);
            }
        } else if (name.equals("RSDRI_DF_TABLE_GETDETAIL")) {
            getDetail(system.table(in.getString("I_TABLE_NAME")), out);
        } else if (name.equals("RSDRI_DF_GET_CARDINALITY")) {
            out.put("E_CARD", Double.valueOf(cardinality(system.table(in.getString("I_TABLE_NAME")), in.getString("I_COLUMN_NAME"))));
        } else if (name.equals("RSDRI_DF_GET_SYSTEM_INFO")) {
            out.setValue("E_GATEWAY_HOST", system.host);
            out.setValue("E_GATEWAY_SERVICE", system.gatewayService);
            out.setValue("E_SYSID", system.systemID);
            JCoTable components = out.getTable("E_T_SW_COMPONENT");
            // The component list and its releases are fixed values here, the same for every
            // system, whereas a real BW system reports the software components it has installed.
            for (String[] c : new String[][] {{"SAP_BASIS", "SAP Basis Component (in-JVM stand-in)"}, {"SAP_BW", "SAP Business Warehouse (in-JVM stand-in)"}}) {
                components.appendRow();
                components.setValue("COMPONENT", c[0]);
                components.setValue("DESC_TEXT", c[1]);
                components.setValue("RELEASE", "701");
                components.setValue("EXTRELEASE", "0008");
            }
        } else if (name.equals("RSDRI_INFOPROV_READ_DF") || name.equals("RSDRI_DF_TEXT_READ")) {
            read(system, f, name.equals("RSDRI_DF_TEXT_READ"));
        } else if (name.equals("RSDRI_DF_TEST_RECEIVER")) {
            send(in, out, f.getTableParameterList().getTable("E_T_MSG"), Arrays.asList("INT", "CHAR"),
                    Collections.singletonList(new String[] {"42", "TESTRECORD"}), "X".equals(in.getString("I_USE_BXDATA")));
        } else {
            throw new AbapException("FUNCTION_NOT_SUPPORTED", name + " does not run on the BW system");
        }
    }

    /** Registers (51, or 53 if it exists) or with I_REMOVE_CONFIGURATION = 'X' removes (52, or 54 if unknown) a program ID. */
    private static void configure(JCoParameterList in, JCoTable messages) {
        String id = in.getString("I_RFC_DESTINATION");
        messages.appendRow();
        synchronized (InfoProviderStore.PROGRAM_IDS) {
            if ("X".equals(in.getString("I_REMOVE_CONFIGURATION"))) {
                boolean removed = InfoProviderStore.PROGRAM_IDS.remove(id);
                messages.put("NUMBER", Integer.valueOf(removed ? 52 : 54));
                messages.setValue("MESSAGE", "RFC destination " + id + (removed ? " deleted" : " does not exist"));
            } else {
                boolean added = InfoProviderStore.PROGRAM_IDS.add(id);
                messages.put("NUMBER", Integer.valueOf(added ? 51 : 53));
                messages.setValue("MESSAGE", "RFC destination " + id + (added ? " created" : " already exists"));
            }
        }
    }

    private static void getDetail(InfoProviderStore.Table t, JCoParameterList out) {
        if (t == null) {
            out.setValue("E_NOT_FOUND", 'X');
            return;
        }
        JCoStructure s = out.getStructure("E_S_TABLE");
        s.setValue("TABLE_NAME", t.name);
        s.setValue("DESCRIPTION", t.description);
        s.setValue("TABLE_TYPE", t.type);
        s.setValue("SUB_TYPE", t.subType);
        // Several aggregations per key figure, grouping and filtering are all done exactly here.
        s.setValue("MULTI_AGGREGATION", 'X');
        s.setValue("AGGREGATED", 'X');
        s.setValue("FILTERED", 'X');
        s.setValue("TIMEDEP", t.timeDependent ? "X" : "");
        JCoTable cols = out.getTable("E_T_COLUMN");
        for (InfoProviderStore.Column c : t.columns) {
            cols.appendRow();
            cols.setValue("NAME", c.name);
            cols.setValue("DESCRIPTION", c.description);
            cols.setValue("DIMENSION", c.dimension);
            cols.setValue("DIMENSION_DESR", c.dimensionDescription);
            cols.setValue("REFFIELD", c.referenceColumn);
            cols.setValue("INTTYPE", c.abapType);
            cols.setValue("AGGREGATION", c.aggregation);
            cols.put("DIGITS", Integer.valueOf(c.digits));
            cols.put("DECIMALS", Integer.valueOf(c.decimals));
            cols.setValue("KEYFLAG", c.key ? "X" : "");
            cols.setValue("ATRNAVFL", c.navigational ? "X" : "");
            cols.setValue("IOBJTP", c.objectType);
        }
        JCoTable rels = out.getTable("E_T_RELATION");
        String[] fields = {"ID", "TABLE_NAME_REL", "OUTER_JOIN", "CARDINALITY", "COLUMN_NAME", "COLUMN_NAME_REL", "MAIN_COLUMN"};
        for (Object[] r : t.relations) {
            rels.appendRow();
            for (int i = 0; i < fields.length; i++) {
                rels.put(fields[i], r[i]);
            }
        }
    }

    /** Rows of the table, or distinct values of the column; 0 for an unknown table or column. */
    private static double cardinality(InfoProviderStore.Table t, String column) {
        if (t == null) {
            return 0;
        }
        List<Object[]> rows = t.rows();
        if (column.length() == 0) {
            return rows.size();
        }
        InfoProviderStore.Column c = t.column(column);
        Set<Object> values = new HashSet<Object>();
        for (int i = 0; c != null && i < rows.size(); i++) {
            values.add(rows.get(i)[c.index]);
        }
        return values.size();
    }

    private static void read(InfoProviderStore system, JCoFunction f, boolean text) {
        long start = System.currentTimeMillis();
        JCoParameterList in = f.getImportParameterList(), out = f.getExportParameterList(), tabs = f.getTableParameterList();
        JCoTable msg = tabs.getTable("E_T_MSG");
        InfoProviderStore.Table t = system.table(in.getString("I_TABLE_NAME"));
        if (t == null) {
            message(msg, "Table " + in.getString("I_TABLE_NAME") + " does not exist");
            return;
        }
        // The fields asked for: characteristics (aggregation null), then key figures (a null column is 1ROWCOUNT).
        List<String> aliases = new ArrayList<String>(), aggregations = new ArrayList<String>();
        List<InfoProviderStore.Column> columns = new ArrayList<InfoProviderStore.Column>();
        JCoTable sfc = tabs.getTable("I_T_SFC");
        for (int i = 0; i < sfc.getNumRows(); i++) {
            sfc.setRow(i);
            InfoProviderStore.Column c = t.column(sfc.getString("CHANM"));
            if (c == null) {
                message(msg, "Characteristic " + sfc.getString("CHANM") + " does not exist in " + t.name);
                return;
            }
            aliases.add(sfc.getString("CHAALIAS"));
            columns.add(c);
            aggregations.add(null);
        }
        for (int i = 0; !text && i < tabs.getTable("I_T_SFK").getNumRows(); i++) {
            JCoTable sfk = tabs.getTable("I_T_SFK");
            sfk.setRow(i);
            InfoProviderStore.Column c = t.column(sfk.getString("KYFNM"));
            if (c == null && !"1ROWCOUNT".equals(sfk.getString("KYFNM"))) {
                message(msg, "Key figure " + sfk.getString("KYFNM") + " does not exist in " + t.name);
                return;
            }
            String aggregation = sfk.getString("AGGR").length() > 0 ? sfk.getString("AGGR") : c == null ? "SUM" : c.aggregation;
            if (!Arrays.asList("SUM", "MIN", "MAX").contains(aggregation)) {
                message(msg, "Aggregation " + aggregation + " is not supported");
                return;
            }
            aliases.add(sfk.getString("KYFALIAS"));
            columns.add(c);
            aggregations.add(aggregation);
        }
        // Ranges by characteristic: a row passes if, for each, it matches one of the I ranges (if any) and no E range.
        Map<InfoProviderStore.Column, List<String[]>> ranges = new LinkedHashMap<InfoProviderStore.Column, List<String[]>>();
        JCoTable rt = tabs.getTable("I_T_RANGE");
        for (int i = 0; i < rt.getNumRows(); i++) {
            rt.setRow(i);
            InfoProviderStore.Column c = t.column(rt.getString("CHANM"));
            if (c == null) {
                message(msg, "Characteristic " + rt.getString("CHANM") + " does not exist in " + t.name);
                return;
            }
            addRange(ranges, c, new String[] {rt.getString("SIGN"), rt.getString("COMPOP"), rt.getString("LOW"), rt.getString("HIGH")});
        }
        if (text && in.getString("I_LANGU").length() > 0 && t.column("LANGU") != null) {
            addRange(ranges, t.column("LANGU"), new String[] {"I", "EQ", in.getString("I_LANGU"), ""});
        }
        // As in BW, an InfoProvider read gives one row per combination of the characteristics asked for, with the key
        // figures aggregated (I_USE_DB_AGGREGATION only says where BW aggregates); a text read gives the rows as they are.
        boolean aggregate = !text;
        List<Object[]> result = new ArrayList<Object[]>();
        Map<List<Object>, Object[]> groups = new HashMap<List<Object>, Object[]>();
        for (Object[] row : t.rows()) {
            try {
                if (!passes(row, ranges)) {
                    continue;
                }
            } catch (NumberFormatException e) {
                message(msg, "Invalid number in a range of " + t.name + ": " + e.getMessage());
                return;
            }
            Object[] values = new Object[columns.size()];
            List<Object> key = new ArrayList<Object>();
            for (int i = 0; i < values.length; i++) {
                values[i] = columns.get(i) == null ? BigDecimal.ONE : row[columns.get(i).index];
                if (aggregations.get(i) == null) {
                    key.add(values[i]);
                }
            }
            Object[] group = aggregate ? groups.get(key) : null;
            if (group == null) {
                result.add(values);
                groups.put(key, values);
                continue;
            }
            for (int i = 0; i < values.length; i++) {
                String fn = aggregations.get(i);
                if (fn != null) {
                    BigDecimal a = (BigDecimal) group[i], b = (BigDecimal) values[i];
                    group[i] = fn.equals("SUM") ? a.add(b) : fn.equals("MIN") ? a.min(b) : a.max(b);
                }
            }
        }
        boolean xml = "X".equals(in.getString("I_USE_BXDATA"));
        List<String[]> rows = new ArrayList<String[]>();
        for (Object[] values : result) {
            String[] r = new String[values.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = format(columns.get(i), values[i], xml);
            }
            rows.add(r);
        }
        double dataManager = (System.currentTimeMillis() - start) / 1000.0;
        int sent = send(in, out, msg, aliases, rows, xml);
        if (sent >= 0) {
            out.put("E_NUM_ROWS", Long.valueOf(sent));
        }
        JCoStructure runtime = out.getStructure("E_S_RUNTIME_INFORMATION");
        runtime.put("RUNTIME_FACADE", Double.valueOf((System.currentTimeMillis() - start) / 1000.0));
        runtime.put("RUNTIME_DM", Double.valueOf(dataManager));
        runtime.setValue("SESSIONUID", UUID.randomUUID().toString().replace("-", "").toUpperCase());
    }

    private static void addRange(Map<InfoProviderStore.Column, List<String[]>> ranges, InfoProviderStore.Column c, String[] range) {
        if (!ranges.containsKey(c)) {
            ranges.put(c, new ArrayList<String[]>());
        }
        ranges.get(c).add(range);
    }

    private static boolean passes(Object[] row, Map<InfoProviderStore.Column, List<String[]>> ranges) {
        for (Map.Entry<InfoProviderStore.Column, List<String[]>> e : ranges.entrySet()) {
            boolean hasInclude = false, included = false;
            for (String[] r : e.getValue()) {
                boolean m = matches(e.getKey(), row[e.getKey().index], r[1], r[2], r[3]);
                if ("E".equals(r[0]) && m) {
                    return false;
                }
                hasInclude |= !"E".equals(r[0]);
                included |= !"E".equals(r[0]) && m;
            }
            if (hasInclude && !included) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(InfoProviderStore.Column c, Object value, String op, String low, String high) {
        if (op.equals("CP") || op.equals("NP")) {
            // * stands for any text, + for any one character
            StringBuilder regex = new StringBuilder();
            for (char ch : low.toCharArray()) {
                regex.append(ch == '*' ? ".*" : ch == '+' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
            return value.toString().matches(regex.toString()) == op.equals("CP");
        }
        int l = compare(c, value, low);
        if (op.equals("BT") || op.equals("NB")) {
            return (l >= 0 && compare(c, value, high) <= 0) == op.equals("BT");
        }
        return op.equals("EQ") ? l == 0 : op.equals("NE") ? l != 0 : op.equals("LT") ? l < 0 : op.equals("LE") ? l <= 0
                : op.equals("GT") ? l > 0 : op.equals("GE") && l >= 0;
    }

    private static int compare(InfoProviderStore.Column c, Object value, String literal) {
        if (c.isNumeric()) {
            return ((BigDecimal) value).compareTo(literal.trim().length() == 0 ? BigDecimal.ZERO : new BigDecimal(literal.trim()));
        }
        return value.toString().replaceAll(" +$", "").compareTo(literal.replaceAll(" +$", ""));
    }

    private static String format(InfoProviderStore.Column c, Object value, boolean xml) {
        if (c == null || c.isNumeric()) {
            BigDecimal d = (BigDecimal) value;
            if (c != null && c.abapType == 'P') {
                d = d.setScale(c.decimals, RoundingMode.HALF_UP);
                if (d.signum() < 0) {
                    return d.negate().toPlainString() + (xml ? " -" : "-");
                }
            }
            return d.toPlainString();
        }
        String s = (String) value;
        if (xml && c.abapType == 'D' && s.length() == 8) {
            return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
        }
        if (xml && c.abapType == 'T' && s.length() == 6) {
            return s.substring(0, 2) + ":" + s.substring(2, 4) + ":" + s.substring(4);
        }
        return s;
    }

    /** Sends the rows to the receiver; @return the number of rows sent, or -1 if the receiver was not reached */
    private static int send(JCoParameterList in, JCoParameterList out, JCoTable msg, List<String> aliases, List<String[]> rows, boolean xml) {
        JCoServer server = JCoServerFactory.getRegisteredServer(in.getString("I_DESTINATION"));
        if (server == null) {
            out.put("E_ERROR", Integer.valueOf(99));
            return -1;
        }
        JCoStructure mode = in.getStructure("I_S_RFCMODE");
        int size = mode.getInt("PACKAGESIZE") > 0 ? mode.getInt("PACKAGESIZE") : Math.max(rows.size(), 1);
        int[] lengths = new int[aliases.size()];
        for (String[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                lengths[i] = Math.max(lengths[i], r[i].length());
            }
        }
        int sent = 0;
        do {
            int end = Math.min(sent + size, rows.size());
            JCoFunction p = new JCoFunction(mode.getString("RFC_RECEIVER"), RECEIVER[0], RECEIVER[1], RECEIVER[2]);
            JCoParameterList pin = p.getImportParameterList();
            pin.setValue("I_ID", mode.getString("ID"));
            if (end == rows.size()) {
                pin.setValue("I_END_OF_DATA", 'X');
            }
            JCoTable fields = p.getTableParameterList().getTable("I_T_FIELD");
            for (int i = 0; i < lengths.length; i++) {
                fields.appendRow();
                fields.setValue("FLDNAME", aliases.get(i));
                fields.put("LENGTH", Integer.valueOf(Math.max(lengths[i], 1)));
            }
            if (xml) {
                pin.put("I_BXDATA", binaryXml(aliases, rows.subList(sent, end)));
            } else {
                JCoTable data = p.getTableParameterList().getTable("I_T_DATA");
                int width = data.getMetaData().getLength("DATA");
                for (String[] r : rows.subList(sent, end)) {
                    StringBuilder record = new StringBuilder();
                    for (int i = 0; i < r.length; i++) {
                        record.append(r[i]);
                        for (int k = r[i].length(); k < Math.max(lengths[i], 1); k++) {
                            record.append(' ');
                        }
                    }
                    for (int from = 0; from == 0 || from < record.length(); from += width) {
                        data.appendRow();
                        data.setValue("DATA", record.substring(from, Math.min(from + width, record.length())));
                        data.setValue("CONTINUATION", from + width < record.length() ? "X" : "");
                    }
                }
            }
            p.getTableParameterList().rewindTables();
            try {
                server.dispatch(p);
            } catch (AbapException e) {
                message(msg, "Call of " + p.getName() + " on " + server.getProgramID() + " failed: " + e.getMessage());
                return sent;
            }
            sent = end;
            if (p.getExportParameterList().getChar("E_STOP_FETCH") == 'X') {
                break;
            }
        } while (sent < rows.size());
        return sent;
    }

    private static byte[] binaryXml(List<String> aliases, List<String[]> rows) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(BinaryXmlReader.MAGIC);
            for (String[] r : rows) {
                node(out, BinaryXmlReader.START_ELEMENT, "item");
                for (int i = 0; i < r.length; i++) {
                    node(out, BinaryXmlReader.START_ELEMENT, aliases.get(i));
                    if (r[i].length() > 0) {
                        node(out, BinaryXmlReader.TEXT, r[i]);
                    }
                    node(out, BinaryXmlReader.END_ELEMENT, aliases.get(i));
                }
                node(out, BinaryXmlReader.END_ELEMENT, "item");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // a byte array does not fail
        }
        return bytes.toByteArray();
    }

    private static void node(DataOutputStream out, byte kind, String value) throws IOException {
        out.writeByte(kind);
        out.writeUTF(value);
    }

    private static void message(JCoTable msg, String text) {
        msg.appendRow();
        msg.setValue("TYPE", 'E');
        msg.setValue("MESSAGE", text);
    }
}

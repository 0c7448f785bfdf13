/* Stand-in for the remote SAP BW system that the SAP JCo 3 library (proprietary, not served by any registry) reaches: the
   in-JVM BW systems whose InfoProviders the stand-in's function modules (RemoteFunctionModules) read.

   How a caller (e.g. a test) fills it, before the connector connects:
     InfoProviderStore bw = InfoProviderStore.system("bwhost");     // the connector's hostname (or messageServerHostname)
     InfoProviderStore.Table t = bw.addTable("ZSALES", "Sales", 'I', "CUBE"); // type I InfoProvider, Q query, D master data, T texts
     t.addColumn("ZCOUNTRY", "CHA", 'C', 3, 0).key = true;         // object type CHA, TIM, UNI or KYF; ABAP type C, N, D, T, I, P, F
     t.addColumn("ZAMOUNT", "KYF", 'P', 17, 2);                     // a key figure; its aggregation defaults to SUM
     t.addRelation("ZCOUNTRY_T", true, false, "ZCOUNTRY", "ZCOUNTRY", "ZCOUNTRY"); // joins: main column, then column pairs
     t.addRow("DE", new BigDecimal("10.50"));                       // values in column order
   A destination reaches the system registered under its jco.client.ashost, or jco.client.mshost for a logon group.
   Values are kept in the ABAP internal forms the RFC interface uses: numbers as BigDecimal, dates yyyyMMdd, times HHmmss
   (a java.util.Date is turned into these), everything else as text; ABAP has no NULL, so null becomes "" or 0.
   clear() forgets every system. Program IDs registered through RSDRI_DF_CONFIGURE are kept JVM-wide, as on one gateway.

   With -Djco.bw.file=<file>, the store first reads the systems of that UTF-8 text file, once, through the same calls: one
   call a line (system, table = addTable, column = addColumn, relation = addRelation, row = addRow), then its arguments in
   the order above, separated by "|"; each line adds to the system or table above it, and "#" starts a comment line:
     system|bwhost
     table|ZSALES|Sales|I|CUBE
     column|ZCOUNTRY|CHA|C|3|0|key                                  // a 7th field "key" sets key = true
     column|ZAMOUNT|KYF|P|17|2
     relation|ZCOUNTRY_T|true|false|ZCOUNTRY|ZCOUNTRY|ZCOUNTRY
     row|DE|10.50 */
package com.sap.conn.jco;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InfoProviderStore {
    private static final Map<String, InfoProviderStore> SYSTEMS = new HashMap<String, InfoProviderStore>();

    static final Set<String> PROGRAM_IDS = new HashSet<String>();

    static {
        String file = System.getProperty("jco.bw.file");
        if (file != null) {
            load(file);
        }
    }

    /** Told by RSDRI_DF_GET_SYSTEM_INFO; the gateway host is the system's host. */
    public String systemID = "DF1";

    public String gatewayService = "sapgw00";

    final String host;

    final Map<String, Table> tables = new LinkedHashMap<String, Table>();

    private InfoProviderStore(String host) {
        this.host = host;
    }

    /** @return the system registered under the host, made empty on first use */
    public static synchronized InfoProviderStore system(String host) {
        InfoProviderStore system = SYSTEMS.get(host);
        if (system == null) {
            system = new InfoProviderStore(host);
            SYSTEMS.put(host, system);
        }
        return system;
    }

    static synchronized InfoProviderStore find(String host) {
        return SYSTEMS.get(host);
    }

    private static void load(String file) {
        try (BufferedReader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            InfoProviderStore system = null;
            Table table = null;
            for (String line; (line = in.readLine()) != null;) {
                String[] f = line.split("\\|", -1);
                if (f[0].equals("system")) {
                    system = system(f[1]);
                } else if (f[0].equals("table")) {
                    table = system.addTable(f[1], f[2], f[3].charAt(0), f[4]);
                } else if (f[0].equals("column")) {
                    table.addColumn(f[1], f[2], f[3].charAt(0), Integer.parseInt(f[4]), Integer.parseInt(f[5])).key = f.length > 6 && f[6].equals("key");
                } else if (f[0].equals("relation")) {
                    table.addRelation(f[1], Boolean.parseBoolean(f[2]), Boolean.parseBoolean(f[3]), f[4], Arrays.copyOfRange(f, 5, f.length));
                } else if (f[0].equals("row")) {
                    table.addRow((Object[]) Arrays.copyOfRange(f, 1, f.length));
                } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    throw new IOException("jco.bw.file " + file + ": cannot read the line " + line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void clear() {
        SYSTEMS.clear();
    }

    public synchronized Table addTable(String name, String description, char type, String subType) {
        Table t = new Table(name, description, type, subType);
        tables.put(name, t);
        return t;
    }

    synchronized Table table(String name) {
        return tables.get(name);
    }

    synchronized List<Table> tables() {
        return new ArrayList<Table>(tables.values());
    }

    public static final class Table {
        final String name, description, subType;

        final char type;

        public boolean timeDependent;

        final List<Column> columns = new ArrayList<Column>();

        /** Rows of E_T_RELATION: ID, TABLE_NAME_REL, OUTER_JOIN, CARDINALITY, COLUMN_NAME, COLUMN_NAME_REL, MAIN_COLUMN. */
        final List<Object[]> relations = new ArrayList<Object[]>();

        final List<Object[]> rows = new ArrayList<Object[]>();

        Table(String name, String description, char type, String subType) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.subType = subType;
        }

        public Column addColumn(String name, String objectType, char abapType, int digits, int decimals) {
            Column c = new Column(columns.size(), name, objectType, abapType, digits, decimals);
            columns.add(c);
            return c;
        }

        Column column(String name) {
            for (Column c : columns) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        /** A join to refTable; columnPairs alternate a column of this table and the column of refTable it equals. */
        public void addRelation(String refTable, boolean outerJoin, boolean manyOnRight, String mainColumn, String... columnPairs) {
            Integer id = Integer.valueOf(relations.isEmpty() ? 1 : ((Integer) relations.get(relations.size() - 1)[0]).intValue() + 1);
            for (int i = 0; i < columnPairs.length; i += 2) {
                relations.add(new Object[] {id, refTable, outerJoin ? "X" : "", manyOnRight ? "N" : "1", columnPairs[i],
                        columnPairs[i + 1], columnPairs[i].equals(mainColumn) ? "X" : ""});
            }
        }

        public synchronized void addRow(Object... values) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = columns.get(i).internal(i < values.length ? values[i] : null);
            }
            rows.add(row);
        }

        synchronized List<Object[]> rows() {
            return new ArrayList<Object[]>(rows);
        }
    }

    public static final class Column {
        final int index;

        final String name, objectType;

        final char abapType;

        final int digits, decimals;

        public String description = "", dimension = "", dimensionDescription = "", referenceColumn = "";

        /** Default aggregation of a key figure: SUM, MIN or MAX. */
        public String aggregation;

        public boolean key, navigational;

        Column(int index, String name, String objectType, char abapType, int digits, int decimals) {
            this.index = index;
            this.name = name;
            this.objectType = objectType;
            this.abapType = abapType;
            this.digits = digits;
            this.decimals = decimals;
            this.aggregation = "KYF".equals(objectType) ? "SUM" : "";
        }

        boolean isNumeric() {
            return "IBSPF".indexOf(abapType) >= 0;
        }

        Object internal(Object v) {
            if (isNumeric()) {
                return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
            }
            if (v instanceof Date && (abapType == 'D' || abapType == 'T')) {
                return new SimpleDateFormat(abapType == 'D' ? "yyyyMMdd" : "HHmmss").format((Date) v);
            }
            return v == null ? (abapType == 'D' ? "00000000" : "") : v.toString();
        }
    }
}

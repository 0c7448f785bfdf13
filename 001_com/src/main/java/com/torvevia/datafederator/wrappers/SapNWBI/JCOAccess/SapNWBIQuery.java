/*
 * Holds one query on a single SAP table: columns to read with optional aggregations,
 * INCLUDE/EXCLUDE ranges, projected output names, a count-star flag, a group-by flag and a data
 * language. A query is built either through the add and set methods or by parsing the text that
 * toString emits. Both share a line-based layout of TABLE_NAME, CONTAINS_COUNT_STAR,
 * IS_GROUP_BY_ALONE, READ_COLS, SAP_RANGES and PROJ_COLS sections, so a query can be written out
 * and rebuilt. Methods that take an index address read columns by 1-based position.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperRuntimeExceptionHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SapNWBIQuery {
    /**
     * Groups: 1 is the table name, 2 and 3 are the two flags, 4 is the single line of read
     * columns, 5 is the range lines up to PROJ_COLS:, which may span several lines, and 6 is the
     * tab-separated projected names.
     */
    private static final String PARSE_PATTERN_EXPR = "TABLE_NAME:(.*)\n" + "CONTAINS_COUNT_STAR:(.*)\n" + "IS_GROUP_BY_ALONE:(.*)\n" + "READ_COLS:\n" + "(.*)\n" + "SAP_RANGES:\n" + "((?s).*)PROJ_COLS:(.*(?:"
            + '\t' + ".*)*)";

    private static final Pattern PARSE_PATTERN;

    private String tableName;

    /**
     * Each entry is {column name, aggregation or null}; one column may appear several times with
     * different aggregations.
     */
    private List<String[]> columnsRead = new ArrayList<>();

    /**
     * Null until a projection is added; null, not an empty list, is what makes getColumnsProjected
     * derive names from columnsRead.
     */
    private List<String> columnsProjected = null;

    private List<SapNWBIRange> sapRanges = new ArrayList<>();

    private boolean containsCountStar = false;

    private boolean isGroupByAlone = false;

    private String sapDataLanguage;

    static {
        PARSE_PATTERN = Pattern.compile(PARSE_PATTERN_EXPR, Pattern.MULTILINE);
    }

    public SapNWBIQuery() {
    }

    public SapNWBIQuery(String query, String sapDataLanguage) {
        this.sapDataLanguage = sapDataLanguage;
        Matcher m = PARSE_PATTERN.matcher(query);
        m.matches();

        // Table name
        this.tableName = m.group(1);

        String sCountStar = m.group(2);
        // Only "true", in any case, gives true; any other text leaves the flag false.
        this.containsCountStar = Boolean.parseBoolean(sCountStar);

        String sIsGB = m.group(3);
        this.isGroupByAlone = Boolean.parseBoolean(sIsGB);

        // Separated list of columns
        String tabSeparated = m.group(4);
        // Entries split on tabs, then on spaces into name and aggregation taken in pairs: the
        // entries A SUM and B give {A, SUM} and {B, null}, while an entry A B C gives {A, B} and
        // {C, null}. Empty tokens, such as the one after the trailing tab that toString writes,
        // are skipped.
        StringTokenizer stLine = new StringTokenizer(tabSeparated, "\t");
        while (stLine.hasMoreTokens()) {
            StringTokenizer stTab = new StringTokenizer(stLine.nextToken(), " ");
            while (stTab.hasMoreTokens()) {
                String[] col = new String[2];
                col[0] = stTab.nextToken();
                if (stTab.hasMoreTokens()) {
                    col[1] = stTab.nextToken();
                }
                this.columnsRead.add(col);
            }
        }

        // Ranges
        String allRanges = m.group(5);
        if (allRanges != null) {
            stLine = new StringTokenizer(allRanges, "\n");
            while (stLine.hasMoreTokens()) {
                String aRange = stLine.nextToken();

                StringTokenizer stR = new StringTokenizer(aRange, "\t");
                // toString writes five tab-separated fields, but StringTokenizer drops empty ones:
                // a missing high value leaves four tokens, and an empty low value as well leaves
                // three.
                if (stR.countTokens() < 3 || stR.countTokens() > 5)
                    throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Cannot parse sapQuery: " + aRange);

                String include = stR.nextToken();
                String cName = stR.nextToken();
                String compOp = stR.nextToken();

                String vLow = null;
                String vHigh = null;
                if (stR.hasMoreTokens()) {
                    vLow = stR.nextToken();
                }
                else {
                    // Three tokens means the low value was written empty, so it comes back as an
                    // empty string, not null.
                    vLow = "";
                }
                if (stR.hasMoreTokens()) {
                    vHigh = stR.nextToken();
                }

                SapNWBIRange.SapNWBIRangeCompOp op;
                try {
                    // Operators travel by enum name, such as EQ or BT, as toString writes them.
                    op = SapNWBIRange.SapNWBIRangeCompOp.valueOf(compOp);
                }
                catch (IllegalArgumentException e) {
                    throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Comparison not supported: " + compOp);
                }

                // Any first field other than exactly INCLUDE makes an exclusion.
                SapNWBIRange r = new SapNWBIRange(include.equals("INCLUDE"), cName, vLow, vHigh, op);
                addSapRange(r);
            }
        }

        // Projected columns
        String allProj = m.group(6);
        // An empty PROJ_COLS section adds nothing and leaves columnsProjected null, so the derived
        // names apply, as they did when the query was written.
        if (allProj != null) {
            StringTokenizer stTab = new StringTokenizer(allProj, "\t");
            while (stTab.hasMoreTokens()) {
                String colName = stTab.nextToken();
                this.addProjectedColumn(colName);
            }
        }
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void addColumnRead(String columnName) {
        addColumnRead(columnName, null);
    }

    public void addColumnRead(String columnName, String aggregation) {
        String[] col = new String[2];
        col[0] = columnName;
        col[1] = aggregation;
        columnsRead.add(col);
    }

    /**
     * columNumber is 1-based. The first aggregation fills the empty slot; a later one appends a
     * new read of the same column, so [{A, SUM}] plus (1, "MAX") gives [{A, SUM}, {A, MAX}].
     */
    public void addAggregateOnColumnRead(int columNumber, String aggName) {
        if (this.columnsRead.get(columNumber - 1)[1] == null) {
            // No aggregation on this column --> we set the aggregation operator
            this.columnsRead.get(columNumber - 1)[1] = aggName;
        }
        else {
            // An aggregation already exists --> we add a new column read with
            // the new aggregation
            this.addColumnRead(this.columnsRead.get(columNumber - 1)[0], aggName);
        }
    }

    public void addCountStar() {
        this.containsCountStar = true;
    }

    public boolean containsCountStar() {
        return this.containsCountStar;
    }

    public void setIsGroupByAlone(boolean b) {
        this.isGroupByAlone = b;
    }

    public boolean isGroupByAlone() {
        return this.isGroupByAlone;
    }

    /**
     * Returns the internal list, so changes made by the caller alter this query.
     */
    public List<String[]> getColumnsRead() {
        return this.columnsRead;
    }

    /**
     * columnIndex is 1-based; only the read's column name is used, and the aggregation passed in
     * sets the suffix.
     */
    public void addProjectedColumnIndex(int columnIndex, String aggregation) {
        String colName = this.columnsRead.get(columnIndex - 1)[0];
        addProjectedColumn(colName, aggregation);
    }

    public void addProjectedColumn(String columnName, String aggregation) {
        if (aggregation == null) {
            addProjectedColumn(columnName);
        }
        else {
            // AMOUNT with sum becomes AMOUNT_SUM; Locale.ENGLISH keeps the upper-casing
            // independent of the default locale.
            addProjectedColumn(columnName + "_" + aggregation.toUpperCase(Locale.ENGLISH));
        }
    }

    public void addProjectedColumn(String columnName) {
        if (this.columnsProjected == null)
            this.columnsProjected = new ArrayList<>();
        this.columnsProjected.add(columnName);
    }

    /**
     * Derived names follow read order, as name or name_aggregation, with the aggregation as stored
     * rather than upper-cased.
     */
    public String[] getColumnsProjected() {
        if (this.columnsProjected == null) {
            String[] result = new String[this.columnsRead.size()];
            // No alias defined --> we build it :
            // read column name + "_" + read aggregate
            for (int i = 0; i < this.columnsRead.size(); i++) {
                String[] colRead = this.columnsRead.get(i);
                if (colRead[1] == null) {
                    result[i] = colRead[0];
                }
                else {
                    result[i] = colRead[0] + "_" + colRead[1];
                }
            }
            return result;
        }
        else {
            String[] result = new String[this.columnsProjected.size()];
            return this.columnsProjected.toArray(result);
        }
    }

    public void addSapRange(SapNWBIRange sapRange) {
        this.sapRanges.add(sapRange);
    }

    /**
     * Each line of cond is one condition in the SQL-like form that SapNWBIRange(String) parses,
     * such as INCLUDE CUBE.COL = 'x'.
     */
    public void addConditions(String cond) {
        StringTokenizer st = new StringTokenizer(cond, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            this.addSapRange(new SapNWBIRange(line));
        }
    }

    public List<SapNWBIRange> getSapRanges() {
        return this.sapRanges;
    }

    /**
     * Uses the first REFERENCE_DATE range and expects an eight-digit low value: dashes inserted at
     * 4 and then 7 turn 12345678 into 1234-56-78 for Date.valueOf, which throws
     * IllegalArgumentException on a malformed result. A low value under six characters makes
     * insert throw; with no such range the result is null.
     */
    public Date getReferenceDate() {
        for (SapNWBIRange r : this.sapRanges) {
            if (r.getFieldName().equals("REFERENCE_DATE")) {
                StringBuffer sb = new StringBuffer(r.getValueLow());
                sb.insert(4, '-');
                sb.insert(7, '-');
                return Date.valueOf(sb.toString());
            }
        }
        return null;
    }

    public String getSAPDataLanguage() {
        return this.sapDataLanguage;
    }

    @Override
    public String toString() {
        // Writes the layout that the parsing constructor reads: a trailing tab after each
        // READ_COLS entry, a tab before the optional high value on each range line, and PROJ_COLS
        // without a trailing newline, left empty when no projection was added.
        StringBuffer result = new StringBuffer();

        result.append("TABLE_NAME:");
        result.append(this.tableName);
        result.append("\n");

        result.append("CONTAINS_COUNT_STAR:");
        result.append(this.containsCountStar);
        result.append("\n");

        result.append("IS_GROUP_BY_ALONE:");
        result.append(this.isGroupByAlone);
        result.append("\n");

        result.append("READ_COLS:\n");
        for (int i = 0; i < this.columnsRead.size(); i++) {
            result.append(this.columnsRead.get(i)[0]);
            if (this.columnsRead.get(i)[1] != null) {
                result.append(" ");
                result.append(this.columnsRead.get(i)[1]);
            }
            result.append("\t");
        }
        result.append('\n');

        result.append("SAP_RANGES:\n");
        for (int i = 0; i < this.sapRanges.size(); i++) {

            if (this.sapRanges.get(i).isIncluding()) {
                result.append("INCLUDE");
            }
            else {
                result.append("EXCLUDE");
            }
            result.append("\t");
            result.append(this.sapRanges.get(i).getFieldName());
            result.append("\t");
            result.append(this.sapRanges.get(i).getComparisonOp());
            result.append("\t");
            result.append(this.sapRanges.get(i).getValueLow());
            result.append("\t");
            if (this.sapRanges.get(i).getValueHigh() != null)
                result.append(this.sapRanges.get(i).getValueHigh());
            result.append("\n");

        }

        result.append("PROJ_COLS:");
        if (this.columnsProjected != null)
            for (int i = 0; i < this.columnsProjected.size(); i++) {
                if (i != 0) {
                    result.append("\t");
                }
                result.append(this.columnsProjected.get(i));
            }
        return result.toString();
    }
}

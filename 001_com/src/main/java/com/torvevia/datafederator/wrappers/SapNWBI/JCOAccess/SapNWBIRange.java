/*
 * Holds one SAP range condition: include or exclude, a field name, a comparison operator, a low
 * value and an optional high value. It is built directly from those parts or by parsing an
 * SQL-like condition such as INCLUDE CUBE.COL BETWEEN 'a' 'b'. In that path parseSapRange splits
 * the text into up to five tokens, parseSQLString maps the operator text onto the enum, and
 * removeQuotes strips outer quotes from the values.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperRuntimeExceptionHelper;

public class SapNWBIRange {
    private boolean isIncluding;

    private String fieldName;

    private String valueLow;

    private String valueHigh;

    private SapNWBIRangeCompOp nwComparisonOp;

    /**
     * Comparison operators of a SAP range, each with its SQL representation.
     */
    public static enum SapNWBIRangeCompOp {
        /**
         * Matching on SQL text is exact, so NOTBETWEEN and NOTLIKE must be written as one word.
         */
        EQ("="), NE("<>"), BT("BETWEEN"), NB("NOTBETWEEN"), LT("<"), LE("<="), GT(">"), GE(">="), CP("LIKE"), NP("NOTLIKE");

        private String sqlRepresentation;

        private SapNWBIRangeCompOp(String sqlRepresentation) {
            this.sqlRepresentation = sqlRepresentation;
        }

        /**
         * Linear scan of the constants: "<>" returns NE, and text that matches no constant is an
         * internal error.
         */
        public static SapNWBIRangeCompOp parseSQLString(String s) {
            SapNWBIRangeCompOp[] ops = values();
            for (int i = 0; i < ops.length; i++)
                if (ops[i].sqlRepresentation.equals(s))
                    return ops[i];

            throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Illegal Argument" + s);
        }
    }

    public SapNWBIRange(boolean isIncluding, String fieldName, String valueLow, String valueHigh, SapNWBIRangeCompOp comparisonOp) {
        this.isIncluding = isIncluding;
        this.fieldName = fieldName;
        this.valueLow = valueLow;
        this.valueHigh = valueHigh;
        this.nwComparisonOp = comparisonOp;
    }

    public SapNWBIRange(String condition) {
        String[] tokens = this.parseSapRange(condition);
        // Without a dot, indexOf returns -1, so the substring starts at 0 and the name stays
        // whole; only the text before the first dot is dropped.
        String colName = tokens[1];
        // For cases like "INFOCUBE.PURCHASE" we should erase the infocube name.
        colName = colName.substring(colName.indexOf(".") + 1);
        this.nwComparisonOp = SapNWBIRangeCompOp.parseSQLString(tokens[2]);

        // Should remove quotes if exist
        String value = removeQuotes(tokens[3]);

        // tokens[4] is null unless the operator is BETWEEN or NOTBETWEEN, and removeQuotes passes
        // null through, so valueHigh stays null for every other operator.
        String value2 = null;
        if (tokens.length > 4)
            value2 = removeQuotes(tokens[4]);

        if ("INCLUDE".equals(tokens[0])) {
            this.isIncluding = true;
        }
        else {
            this.isIncluding = false;
        }
        this.fieldName = colName;
        this.valueLow = value;
        this.valueHigh = value2;
    }

    private String[] parseSapRange(String sapRange) {
        // position 0 = INCLUDE or EXCLUDE
        // position 1 = column name
        // position 2 = op
        // position 3 = value1
        // position 4 = value2 (if needed)

        String[] result = new String[5];

        sapRange = sapRange.trim();

        // Looking for INCLUDE / EXCLUDE
        String rest;
        // Text not starting with INCLUDE is taken as EXCLUDE; both words have seven characters, so
        // either cut removes the keyword.
        if (sapRange.startsWith("INCLUDE")) {
            result[0] = "INCLUDE";
            rest = sapRange.substring("INCLUDE".length());
        }
        else {
            result[0] = "EXCLUDE";
            rest = sapRange.substring("EXCLUDE".length());
        }

        // Looking for column name
        rest = rest.trim();
        // The column name ends at the first space; with no following space, indexOf gives -1 and
        // substring throws.
        result[1] = rest.substring(0, rest.indexOf(" "));
        rest = rest.substring(rest.indexOf(" "));

        // Looking for operator
        rest = rest.trim();
        if (rest.indexOf(" ") < 0) {

            // Operator is at the end of the string
            result[2] = rest;

        }
        else {
            result[2] = rest.substring(0, rest.indexOf(" "));
            rest = rest.substring(rest.indexOf(" "));
        }
        result[2] = result[2].trim();

        // Looking for value1 (and value2 if needed)
        rest = rest.trim();
        if ("BETWEEN".equals(result[2]) || "NOTBETWEEN".equals(result[2])) {
            // The split pattern matches non-quote, quote, one whitespace, quote, non-quote, so it
            // finds the gap between two quoted values but not a doubled quote inside one. For 'ab'
            // 'cd' it matches b' 'c, rez[0] is 'a, and cutting at its length plus 2 yields 'ab'
            // and then 'cd'.
            if (rest.startsWith("'")) {

                // for cases like 'ab'' between ''bc''
                String[] rez = rest.split("[^']'\\s'[^']");
                if (rez.length != 2)
                    throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Between condition not supported: " + sapRange);

                result[3] = rest.substring(0, rez[0].length() + 2); // +2 for
                                                                    // "'"
                rest = rest.substring(rez[0].length() + 2); // + 2 for "'"
                rest = rest.trim();
                result[4] = rest;

            }
            else {

                // for cases like a between b
                String[] rez = rest.split("\\s");
                // Unquoted bounds need exactly one whitespace between them: "a b" splits in two,
                // while "a  b" splits in three and is rejected.
                if (rez.length != 2)
                    throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Between condition not supported: " + sapRange);

                result[3] = rez[0];
                result[4] = rez[1];

            }
        }
        else {
            // Other operators keep the whole remainder as one value, spaces included.
            result[3] = rest.trim();
        }

        return result;
    }

    private String removeQuotes(String value) {

        // Removes one enclosing pair only, so 'it''s' becomes it''s; null, short or unquoted
        // values return unchanged.
        if (value != null && value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
            return value.substring(1, value.length() - 1);
        }
        else {
            return value;
        }

    }

    /**
     * Indicates whether the value included within the range is excluded (false) or included (true)
     */
    public boolean isIncluding() {
        return this.isIncluding;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getValueLow() {
        return this.valueLow;
    }

    public String getValueHigh() {
        return this.valueHigh;
    }

    public SapNWBIRangeCompOp getComparisonOp() {
        return this.nwComparisonOp;
    }

    @Override
    public String toString() {
        // Comma-separated for display, with a missing high value printed as null; SapNWBIQuery
        // does not parse this form.
        StringBuffer sb = new StringBuffer();
        if (this.isIncluding()) {
            sb.append("INCLUDING");
        }
        else {
            sb.append("EXCLUDING");
        }
        sb.append(",");
        sb.append(this.fieldName);
        sb.append(",");
        sb.append(this.valueLow);
        sb.append(",");
        sb.append(this.valueHigh);
        sb.append(",");
        sb.append(nwComparisonOp.toString());

        return sb.toString();
    }
}

package com.sap.datafederator.analyzer.tree;

import com.torvevia.datafederator.server.util.Util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Leaf of the displayed information tree that represents a Constant value used
 * in a query.
 *
 *
 */
public class Constant
    extends FormulaLeaf
{
    private static final long serialVersionUID = -5803036957397014383L;
    private static final String NULL_CONSTANT = "NULL";

    /** The value of this constant. */
    private String value;

    /**
     * Creates a new <code>Constant</code> initialized with the passed value and
     * the passed type.
     *
     * @param value
     *            The value of this constant.
     * @param type
     *            The type of this constant.
     */
    public Constant(final String value, Type type) {
        // Normalises the value for its type. Any type not listed below is stored as STRING, so the
        // stored type can differ from the one passed in.
        super();

        if (Type.BOOLEAN.equals(type)) {
            this.value = new Boolean(value).toString();
        } else if (Type.NULL.equals(type)) {
            this.value = null;
        } else if (Type.INTEGER.equals(type)) {
            // An integer value that cannot be parsed as a long throws a NumberFormatException.
            this.value = new Long(value).toString();
        } else if (Type.DOUBLE.equals(type)) {
            // constant is currently leSelect style (decimal-point is ",")
            BigDecimal dec =
                new BigDecimal(value.replaceFirst(",", "."),
                    MathContext.UNLIMITED);
            this.value = dec.toPlainString();
        } else if (Type.DATE.equals(type)) {
            // Date, time and timestamp values are wrapped in JDBC escape syntax.
            this.value = "{d '" + value.toString() + "'}";
        } else if (Type.TIME.equals(type)) {
            this.value = "{t '" + value.toString() + "'}";
        } else if (Type.TIMESTAMP.equals(type)) {
            this.value = "{ts '" + value.toString() + "'}";
        } else {
            this.value = value;
            type = Type.STRING;
        }

        setType(type);
    }

    protected Constant(final String value) {
        super();

        this.value = value;
    }

    @Override
    public String toDisplayString(final ColumnRefRenderer r) {

        if (Type.STRING.equals(getType())) {

            // A null string value falls through and is returned as null.
            if (value != null) {

                StringBuffer sb = new StringBuffer();
                sb.append('\'');
                sb.append(Util.doEscapeSimpleQuoted(value));
                sb.append('\'');
                return sb.toString();

            }

        } else if (Type.NULL.equals(getType())) {

            return NULL_CONSTANT;

        }

        return value;
    }

    /**
     * Returns the value of this Constant.
     *
     * @return This constant value.
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + value + ", "
            + getType().getName() + ")";
    }

    @Override
    public Kind getKind() {
        return Kind.CONSTANT;
    }

}

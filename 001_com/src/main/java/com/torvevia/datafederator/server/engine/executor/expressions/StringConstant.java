package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Represents a literal String
 */
public class StringConstant extends ConstantNode {
    /**
     * the string value holder
     */
    private StringHolder Value = new StringHolder();

    /**
     * Constructor for a literal value of type String
     *
     * @throws LeSelectException
     *             if something goes wrong
     */
    public StringConstant() throws LeSelectException {
        super(WrapperTypes.STRING);
        // The no-argument form gives a NULL string constant of type 4.
        Value.setNull(true);
    }

    /**
     * Constructor for a literal value of type String
     *
     * @param d
     *            the value
     * @throws LeSelectException
     *             if something goes wrong
     */
    public StringConstant(String d) throws LeSelectException {
        super(WrapperTypes.STRING);
        // A null argument stores null as the value but leaves the NULL flag untouched, which is
        // separate from the no-argument NULL constant.
        Value.value = d;
    }

    /**
     * Access method
     *
     * @return the string value holder
     */
    @Override
    public ValueHolder getValue() {
        return Value;
    }

    /**
     * Returns the length of the value
     *
     * @throws LeSelectException
     */
    @Override
    public int getOutputSize() throws LeSelectException {
        // The output size is the literal's length, and zero for a null value.
        String val = Value.stringValue();
        if (val == null) {
            return 0;
        } else {
            return val.length();
        }
    }

    @Override
    public String toString(String[] variableNames) {
        // A NULL literal prints with its type name; otherwise the value is quoted with its single
        // quotes escaped.
        if (Value.isNull) {
            return "NULL:" + WrapperTypes.typeName(WrapperTypes.STRING);
        } else {
            String str = Value.value;
            return '\'' + Util.doEscapeSimpleQuoted(str) + '\'';
        }
    }

    /**
     * This is a substitute for toString(String) : the function is only internal to the expression and so that we can pass some
     * identification of the location inside the expression tree where a string variable must become something else.
     *
     * @param where
     * @param variableNames
     * @return string
     */
    public String toString(int where, String[] variableNames) {
        // This variant prints a NULL as bare NULL without a type name; the where argument is not
        // used.
        if (Value.isNull) {
            return "NULL";
        } else {
            String str = Value.value;
            return '\'' + Util.doEscapeSimpleQuoted(str) + '\'';
        }
    }

    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException {
        return wrapperTranslator.stringToString(Value.value, Value.isNull);
    }
}

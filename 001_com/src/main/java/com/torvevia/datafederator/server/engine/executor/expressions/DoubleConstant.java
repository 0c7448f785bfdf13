/*
 * Holds a fixed DOUBLE value, or a DOUBLE null, in a DoubleHolder returned directly as the node's
 * output.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Returns a constant value.
 */
public class DoubleConstant extends ConstantNode {

    // Double constant
    private DoubleHolder Value;

    /** Constructor with a NULL value. */
    public DoubleConstant() throws LeSelectException {
        super(WrapperTypes.DOUBLE);
        Value = new DoubleHolder();
        // The no-argument form is the null constant.
        Value.setNull(true);
    }

    /** Constructor */
    public DoubleConstant(double value) throws LeSelectException {
        super(WrapperTypes.DOUBLE);
        Value = new DoubleHolder();
        Value.value = value;
    }

    @Override
    public ValueHolder getValue() {
        // The same holder is returned on every call, so callers share one instance.
        return Value;
    }

    @Override
    public String toString(String[] argumentValues) {
        if (Value.isNull) {
            return "NULL:" + WrapperTypes.typeName(WrapperTypes.DOUBLE);
        } else {
            // String.valueOf gives Java's double text, e.g. 1.5, 1.0E10 or NaN, without a type
            // suffix.
            return String.valueOf(Value.value);
        }
    }

    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] values) throws WrapperException {
        // The translator receives the double together with the null flag and decides how to render
        // each.
        return wrapperTranslator.doubleToString(Value.value, Value.isNull);
    }
}

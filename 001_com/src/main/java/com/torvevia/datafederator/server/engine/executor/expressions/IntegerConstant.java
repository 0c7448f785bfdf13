/*
 * Integer literal node holding either a value or a typed NULL in a single IntHolder, which
 * getValue exposes so other nodes such as InNode can read it directly.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * An expression node representing an integer constant.
 */
public class IntegerConstant extends ConstantNode {

    /**
     * The only holder for the literal; its null flag is all that separates a NULL constant from a
     * value.
     */
    private IntHolder Value;

    /**
     * Creates a NULL integer constant.
     */
    public IntegerConstant() throws LeSelectException {
        super(WrapperTypes.INTEGER);
        Value = new IntHolder();
        // Marked null here, while the value slot is left as the new holder had it.
        Value.setNull(true);
    }

    public IntegerConstant(int d) throws LeSelectException {
        super(WrapperTypes.INTEGER);
        Value = new IntHolder();
        this.Value.value = d;
    }

    public ValueHolder getValue() {
        return Value;
    }

    /**
     * returns the value of the integer
     */
    public String toString(String[] inputNames) {
        // A NULL is rendered as "NULL:" followed by the integer type name instead of a number.
        if (this.Value.isNull)
            return "NULL:" + WrapperTypes.typeName(WrapperTypes.INTEGER);
        return String.valueOf(this.Value.value);
    }

    public String toString(WrapperExpressionTranslator translator, String[] inputNames) throws WrapperException {
        // Passes the value and the null flag together so that the translator decides how a NULL is
        // written.
        return translator.intToString(this.Value.value, this.Value.isNull);
    }

}

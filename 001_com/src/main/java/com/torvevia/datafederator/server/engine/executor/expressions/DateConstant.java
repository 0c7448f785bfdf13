/*
 * Holds a fixed DATE value, or a DATE null, in a DateHolder that is returned as the node's output
 * and rendered as SQL text.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.Date;

/**
 * Returns a constant value.
 */
public class DateConstant extends ConstantNode {

    // Date constant
    private DateHolder holder;

    /** Constructor */
    public DateConstant() throws LeSelectException {
        // The no-argument form builds the null constant; the holder is marked null explicitly.
        super(WrapperTypes.DATE);
        holder = new DateHolder();
        holder.setNull(true);

    }

    /** Constructor */
    public DateConstant(Date value) throws LeSelectException {
        super(WrapperTypes.DATE);
        this.holder = new DateHolder();
        holder.value = value;
    }

    @Override
    public ValueHolder getValue() {
        return holder;
    }

    @Override
    public String toString(String[] argumentValues) {
        // Null renders as NULL: plus the type name; otherwise as a JDBC date escape around the
        // value printed by Date.toString in yyyy-mm-dd form.
        if (holder.isNull) {
            return "NULL:" + WrapperTypes.typeName(WrapperTypes.DATE);
        } else {
            return ("{d '" + holder.value.toString() + "'}");
        }
    }

    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] values) throws WrapperException {
        // The null flag is passed with the value so the translator can render a null date.
        return wrapperTranslator.dateToString(holder.value, holder.isNull);
    }
}

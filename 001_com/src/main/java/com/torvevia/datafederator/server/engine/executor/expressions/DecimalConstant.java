/*
 * Holds a fixed DECIMAL value, or a DECIMAL null, and derives its precision and scale from the
 * value's text form rather than from type defaults.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

/**
 * Returns a constant value.
 */
public class DecimalConstant extends ConstantNode {
    // Decimal constant
    private DecimalHolder value;

    /** Constructor creating a NULL value. */
    public DecimalConstant() throws LeSelectException {
        super(WrapperTypes.DECIMAL);
        value = new DecimalHolder();
        value.setNull(true);
    }

    /** Constructor */
    public DecimalConstant(BigDecimal value) throws LeSelectException {
        super(WrapperTypes.DECIMAL);
        this.value = new DecimalHolder();
        this.value.value = value;
    }

    @Override
    public ValueHolder getValue() {
        return value;
    }

    @Override
    public int getOutputSize() throws LeSelectException {
        // Precision is the digit count of the string form. '-12.345' has 7 characters, minus one
        // for the sign and one for the point, giving 5. A leading zero is counted, so '0.05' gives
        // 3, and a missing string gives 0.
        String strRep = value.stringValue();
        if (strRep == null) {
            return 0;
        } else {
            int computedPrecision = strRep.length();
            if (computedPrecision > 0) {
                // Sign and decimal point do not count as digits
                if (strRep.charAt(0) == '-') {
                    computedPrecision--;
                }
                if (strRep.contains(".")) {
                    computedPrecision--;
                }
            }
            return computedPrecision;
        }
    }

    @Override
    public int getOutputScale() throws LeSelectException {
        // Scale is the count of characters after the point: for '-12.345', length 7 and the point
        // at index 3 give 7 - 3 - 1 = 3; no point gives 0.
        String strRep = value.stringValue();
        if (strRep == null) {
            return 0;
        }
        int precision = strRep.length();
        int scale;
        int pointPos = strRep.indexOf('.');
        if (pointPos >= 0) {
            scale = precision - pointPos - 1;
        } else {
            scale = 0;
        }
        return scale;
    }

    @Override
    public String toString(String[] argumentValues) {
        if (value.isNull) {
            return "NULL:" + WrapperTypes.typeName(WrapperTypes.DECIMAL);
        } else {
            // The d suffix marks the literal as decimal, e.g. 12.5d, which sets it apart from a
            // double constant's text.
            return value.value.toString() + 'd';
        }
    }

    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] values) throws WrapperException {
        // Value and null flag go to the translator together.
        return wrapperTranslator.decimalToString(value.value, value.isNull);
    }

}

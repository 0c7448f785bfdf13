/*
 * Renders a BigDecimal as plain digits with no exponent, working from its unscaled integer and
 * scale. A zero scale keeps the digits, a negative scale appends zeros (unscaled 12 with scale -3
 * gives 12000), and a positive scale places a decimal point or pads after "0.".
 */
package com.torvevia.datafederator.common;

import java.math.BigDecimal;

/**
 *
 * number tools
 */
public final class NumberHelper
{

   
    /**
     * @param d - the big decimal to process
     * @return a string representing the given big decimal in non scientific format
     */
    public static final String decimalToPlainString(BigDecimal d) {
        if (d==null) return null;
        StringBuffer unscaledStringDecimalBuffer = new StringBuffer(d.unscaledValue().toString());
        int decimalScale = d.scale();
        String decimalString;
        if (decimalScale == 0) {
            decimalString = unscaledStringDecimalBuffer.toString();
        } else if (decimalScale < 0) {
            char[] zeros = new char[-decimalScale];
            for (int i = 0; i < zeros.length; i++) {
                zeros[i] = '0';
            }
            unscaledStringDecimalBuffer.append(zeros, 0, zeros.length);
            decimalString = unscaledStringDecimalBuffer.toString();
        } else {
            boolean negative = (d.signum() < 0);
            // The minus sign is not a digit, so it is left out of the precision; unscaled -12 has
            // precision 2.
            int decimalPrecision = negative ? unscaledStringDecimalBuffer.length() - 1
                                            : unscaledStringDecimalBuffer.length();
            // Example: unscaled 12345 with scale 2 gets the point at index 3, giving 123.45.
            if (decimalScale < decimalPrecision) {
                unscaledStringDecimalBuffer.insert(unscaledStringDecimalBuffer.length()-decimalScale, ".");
                decimalString = unscaledStringDecimalBuffer.toString();
            } else {
                char[] zeros = new char[decimalScale - decimalPrecision];
                for (int i = 0; i < zeros.length; i++) {
                    zeros[i] = '0';
                }
                // Example: unscaled -12 with scale 5 gets three zeros after the sign, then "0.",
                // giving -0.00012; a scale equal to the precision adds no zeros.
                unscaledStringDecimalBuffer.insert(negative ? 1 : 0, zeros, 0, zeros.length);
                unscaledStringDecimalBuffer.insert(negative ? 1 : 0, "0.");
                decimalString = unscaledStringDecimalBuffer.toString();
            }
        }

        return decimalString;
    }

}

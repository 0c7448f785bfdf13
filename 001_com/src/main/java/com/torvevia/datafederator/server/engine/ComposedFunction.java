/*
 * Holds only int constants: ten distinct ids numbered 1 to 10. CONSTANT_STAR has the same value,
 * 10, as AnalyticFunctionRepository.PREC, so a bare number does not show which set it belongs to.
 */
package com.torvevia.datafederator.server.engine;

public interface ComposedFunction {

    public static final int DENULLIFY_FCT_ID = 1;
    public static final int DIVIDE_FCT_ID = 2;
    public static final int COUNTFORNULL_FCT_ID = 3;
    public static final int CASTINTEGER_FCT_ID = 4;
    public static final int CASTDECIMAL_FCT_ID = 5;
    public static final int MULTIPLY_FCT_ID = 6;
    public static final int DENULLIFY2_FCT_ID = 7;
    public static final int DENULLIFY_COUNT_FCT_ID = 8;
    public static final int CONSTANT_ONE = 9;
    public static final int CONSTANT_STAR = 10;

}

/*
 * Gives each semi-join strategy a one-letter code and back: toString writes the letter and
 * fromString reads it without regard to case, so a strategy survives a round trip through its
 * string form.
 */
package com.torvevia.datafederator.server.engine.common;

public enum SemiJoinStrategy {

    EMPTY_RESULT, SKIP_SEMIJOIN, MONO_VALUE_BINDING, MULTI_VALUE_BINDING, TEMP_TABLE;

    @Override
    public String toString() {
        switch (this) {
        case MONO_VALUE_BINDING:
            return "P";
        case MULTI_VALUE_BINDING:
            return "I";
        case TEMP_TABLE:
            return "T";
        case EMPTY_RESULT:
            return "E";
        case SKIP_SEMIJOIN:
            return "S";
        // Reached only if a constant is added without its own case.
        default:
            return "?";
        }
    }

    /**
     * Any unknown letter, including "?", yields null; a null op throws NullPointerException.
     */
    static public SemiJoinStrategy fromString(final String op) {
        if (op.equalsIgnoreCase("P")) {
            return SemiJoinStrategy.MONO_VALUE_BINDING;
        } else if (op.equalsIgnoreCase("I")) {
            return SemiJoinStrategy.MULTI_VALUE_BINDING;
        } else if (op.equalsIgnoreCase("T")) {
            return SemiJoinStrategy.TEMP_TABLE;
        } else if (op.equalsIgnoreCase("E")) {
            return SemiJoinStrategy.EMPTY_RESULT;
        } else if (op.equalsIgnoreCase("S")) {
            return SemiJoinStrategy.SKIP_SEMIJOIN;
        } else {
            return null;
        }
    }

}

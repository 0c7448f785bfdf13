/*
 * Lists the two statistic kinds, each with the int code used to convert it to and from a number.
 */
package com.torvevia.datafederator.server.metadata;

/**
 * Type of statistics.
 * <p>
 * This enumeration defines all possible types of statistics.
 * 
 */
public enum StatisticsType {

    CARDINALITY(IntStatisticsType.CARDINALITY),

    NB_DISTINCT_VALUES(IntStatisticsType.NB_DISTINCT_VALUES);

    private int intValue;

    private StatisticsType(int value) {
        this.intValue = value;
    }

    public static StatisticsType get(int i) {
        switch (i) {
        case IntStatisticsType.CARDINALITY:
            return CARDINALITY;
        case IntStatisticsType.NB_DISTINCT_VALUES:
            return NB_DISTINCT_VALUES;
        }
        
        // The codes are 0 and 2, not consecutive. Any other code, including 1, yields null, so
        // callers must handle null.
        return null;
    }

    public int toInt() {
        return this.intValue;
    }

    private static class IntStatisticsType {
        static final int CARDINALITY = 0;

        static final int NB_DISTINCT_VALUES = 2;

    }
}

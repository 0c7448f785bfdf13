/*
 * Names which statistic value a source prefers (the user value, the connector value or the
 * default) and converts each policy to and from its int code 0, 1 or 2.
 */
package com.torvevia.datafederator.server.metadata;

/**
 * Source's policies for statistics usage.
 * <p>
 * This enumeration defines all possible policies for statistics usage.
 * 
 */
public enum StatisticsUsagePolicyType {

    DEFAULT(IntStatisticsUsagePolicyType.DEFAULT),
    
    /**
     * The constant names and the code names differ (USER uses PREFER_USER, code 1), so match
     * policies by code, not by name.
     */
    USER(IntStatisticsUsagePolicyType.PREFER_USER),
    
    CONNECTOR(IntStatisticsUsagePolicyType.PREFER_CONNECTOR);

    private int intValue;

    private StatisticsUsagePolicyType(int value) {
        this.intValue = value;
    }

    public static StatisticsUsagePolicyType get(int i) {
        switch (i) {
        case IntStatisticsUsagePolicyType.DEFAULT:
            return DEFAULT;
        case IntStatisticsUsagePolicyType.PREFER_USER:
            return USER;
        case IntStatisticsUsagePolicyType.PREFER_CONNECTOR:
        	return CONNECTOR;
        // An unknown code returns null here rather than a fallback constant, unlike TableType and
        // RepositoryStatus.
        default:
            return null;
        }
    }
    
    public int toInt() {
        return this.intValue;
    }

    private static class IntStatisticsUsagePolicyType {
        static final int DEFAULT = 0;

        static final int PREFER_USER = 1;

        static final int PREFER_CONNECTOR = 2;

    }
}

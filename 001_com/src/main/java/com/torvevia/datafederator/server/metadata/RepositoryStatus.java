/*
 * Maps the three repository completeness states to and from the int codes 0, 1 and 2.
 */
package com.torvevia.datafederator.server.metadata;

public enum RepositoryStatus {
    COMPLETE(IntRepositoryStatus.COMPLETE), INCOMPLETE(IntRepositoryStatus.INCOMPLETE), NONE(
            IntRepositoryStatus.NONE);

    public static RepositoryStatus get(int i) {
        switch (i) {
        case IntRepositoryStatus.COMPLETE:
            return COMPLETE;
        case IntRepositoryStatus.INCOMPLETE:
            return INCOMPLETE;
        case IntRepositoryStatus.NONE:
            return NONE;
        }

        // Any code other than 0, 1 or 2 falls back to NONE instead of failing, so an unknown code
        // reads as NONE.
        return NONE;
    }

    private RepositoryStatus(int value) {
        intValue = value;
    }

    public int toInt() {
        return intValue;
    }

    private int intValue;

    private static class IntRepositoryStatus {
        static final int COMPLETE = 0;
        static final int INCOMPLETE = 1;
        static final int NONE = 2;
    }

}

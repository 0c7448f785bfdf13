package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

/**
 * Identifies one read: sent as I_S_RFCMODE-ID and received back as I_ID of each data package.
 * The value is a decimal number, because it is also used for the debug report suffix.
 */
public class SapNWBIQueryID {
    /**
     * The counter is shared by all reads in the JVM and starts at 0, so the first ID is "1".
     */
    private static int lastID = 0;

    private String id;

    public SapNWBIQueryID(String id) {
        // The received ID may come padded with blanks.
        this.id = id.trim();
    }

    /**
     * Synchronized so two concurrent reads never get the same ID. Past Integer.MAX_VALUE the
     * counter wraps to negative numbers.
     */
    public static synchronized SapNWBIQueryID generateID() {
        return new SapNWBIQueryID(Integer.toString(++lastID));
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // IDs are compared after trimming, so a received "12  " equals the generated "12".
        return o instanceof SapNWBIQueryID && ((SapNWBIQueryID) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

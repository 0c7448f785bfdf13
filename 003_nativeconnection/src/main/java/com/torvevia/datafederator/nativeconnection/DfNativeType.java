/*
 * Lists the four native source kinds, each paired with the short id stored as the type property;
 * getType(String) maps an id back.
 */
package com.torvevia.datafederator.nativeconnection;

public enum DfNativeType {

    CS("cs"),
    SAP_NW("sapnw"),
    SAS("sas"),
    XML("xml");

    /**
     * Compares each constant's id in declaration order; a null or unknown id falls through the
     * loop and throws IllegalArgumentException.
     */
    public static DfNativeType getType(final String id) {
        for (final DfNativeType type : values()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        throw new IllegalArgumentException(id);
    }

    private final String id;

    private DfNativeType(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

/**
 * One field of a read: the column name asked for, the alias it travels under in the RFC
 * (C_n, K_n) and the width of its slot in a fixed-width DATA record (LENGTH of I_T_FIELD).
 */
public class SapNWBIFieldInfo {
    private String name;

    private String alias;

    /**
     * Not set by the constructor: it stays 0 until setSize is called.
     */
    private int size;

    public SapNWBIFieldInfo(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}

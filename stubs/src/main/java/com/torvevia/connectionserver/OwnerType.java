/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a schema name (null or "" leaves the schema out of a dictionary lookup). */
package com.torvevia.connectionserver;

public class OwnerType {
    private final String name;

    public OwnerType(String name) {
        this.name = name;
    }

    public static OwnerType getInstance(String name) {
        return new OwnerType(name);
    }

    static String name(OwnerType value) {
        return value == null || value.name == null || value.name.length() == 0 ? null : value.name;
    }

    public String toString() {
        return name;
    }
}

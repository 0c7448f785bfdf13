/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a catalog name (null or "" leaves the catalog out of a dictionary lookup). */
package com.torvevia.connectionserver;

public class QualifierType {
    private final String name;

    public QualifierType(String name) {
        this.name = name;
    }

    public static QualifierType getInstance(String name) {
        return new QualifierType(name);
    }

    static String name(QualifierType value) {
        return value == null || value.name == null || value.name.length() == 0 ? null : value.name;
    }

    public String toString() {
        return name;
    }
}

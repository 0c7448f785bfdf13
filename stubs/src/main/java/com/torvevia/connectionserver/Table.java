/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a table: catalog, schema, name, and, when listed by the dictionary, its type and remarks. */
package com.torvevia.connectionserver;

public class Table {
    private final QualifierType qualifier;
    private final OwnerType owner;
    private final String name;
    private final String type;
    private final String description;

    Table(QualifierType qualifier, OwnerType owner, String name, String type, String description) {
        this.qualifier = qualifier;
        this.owner = owner;
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public static Table getInstance(QualifierType qualifier, OwnerType owner, String name) {
        return new Table(qualifier, owner, name, null, null);
    }

    public QualifierType Qualifier() {
        return qualifier;
    }

    public OwnerType Owner() {
        return owner;
    }

    public String Name() {
        return name;
    }

    public String Type() {
        return type;
    }

    public String Description() {
        return description;
    }
}

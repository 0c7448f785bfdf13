package com.torvevia.datafederator.sourcedefiner.definers.sapnw;

/**
 * A fact table (info provider) listed by the SAP NW system: its name, description and sub type.
 */
public class FactTable {

    private String name;

    private String description;

    private String subType;

    /**
     * The values are stored as listed, without checks. The class has no setters.
     */
    public FactTable(String name, String description, String subType) {
        this.name = name;
        this.description = description;
        this.subType = subType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSubType() {
        return subType;
    }
}

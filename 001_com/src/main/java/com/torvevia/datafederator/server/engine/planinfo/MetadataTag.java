/*
 * Names of the XML elements and attributes that the metadata serializer writes; each constant
 * carries the exact output string, read through getName, which can differ from the constant name,
 * as with FKEYS written as foreignKeys.
 */
package com.torvevia.datafederator.server.engine.planinfo;

/**
 * List of the XML MetaData Tags.
 * @see MetadataSerializer
 */
/* package */ enum MetadataTag {
    	// general
        CATALOGS("catalogs"),
        CATALOG("catalog"),
        SCHEMAS("schemas"),
        SCHEMA("schema"),
        SOURCE_CATALOG("sourceCatalog"),
        SOURCE_SCHEMA("sourceSchema"),
        TABLE("table"),
        COLUMNS("columns"),
        /**
         * Used both as an element name and as the attribute name on key column references.
         */
        COLUMN("column"),
        DATA_TYPE("dataType"),
        SIZE("size"),
        PRECISION("precision"),
        SCALE("scale"),
        NULLABLE("nullable"),
        IS_REQUIRED("isRequired"),
        COLUMN_REF("columnRef"),
        KEYS("keys"),
        KEY("key"),
        FKEYS("foreignKeys"),
        FKEY("foreignKey"),
        ACCESS_PATTERNS("accessPatterns"),
        ACCESS_PATTERN("accessPattern"),
        
        // attributes
        NAME("name");

		private String name;
        
        private MetadataTag(String name) {
        	this.name = name;
        }
        
        public String getName() {
        	return name;
        }
}

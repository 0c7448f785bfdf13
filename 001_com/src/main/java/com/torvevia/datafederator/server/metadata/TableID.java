package com.torvevia.datafederator.server.metadata;

/**
 * Table identifier used inside Data Federator.
 * <p>
 * Immutable objects.
 */
public final class TableID<T> implements MetaDataID<TableID<T>> {
	private SchemaID<T> schemaID;

	private String name;

	/**
	 * Creates an object.
	 *
	 * @param schemaID schema identifier
	 * @param name table name
	 */
	public TableID(SchemaID<T> schemaID, String name) {
		this.schemaID = schemaID;
		this.name = name;
	}

	/**
	 * Returns schema name.
	 * @return schema name
	 */
	public String getSchemaName() {
		return schemaID.getName();
	}

	/**
	 * Returns catalog identifier.
	 * @return catalog identifier
	 */
	public CatalogID<T> getCatalogID() {
		return schemaID.getCatalogID();
	}

	/**
	 * Returns schema identifier.
	 * @return schema identifier
	 */
	public SchemaID<T> getSchemaID() {
		return schemaID;
	}

	/**
	 * Returns table name.
	 * @return table name
	 */
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.metadata.MetaDataID#getType()
	 */
	@Override
	public MetaDataType getType() {
		return MetaDataType.TABLE;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(TableID<T> other) {
		// Orders by schema (and through it by catalog), then by table name.
		int compareSchema = schemaID.compareTo(other.schemaID);
		if (compareSchema != 0) {
			return compareSchema;
		} else {
			return name.compareTo(other.name);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// A null argument throws NullPointerException here instead of returning false.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TableID<T> other = (TableID<T>) obj;

		// Identity is the schema id plus the table name, consistent with compareTo and hashCode.
		if (!name.equals(other.name)) {
			return false;
		}

		if (!schemaID.equals(other.schemaID)) {
			return false;
		}

		// other fields are ignored

		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so equal ids hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + schemaID.hashCode();
		result = prime * result + name.hashCode();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Renders as catalog.schema.table, built from the id's own toString.
		return getSchemaID() + "." + name; //$NON-NLS-1$
	}

}

package com.torvevia.datafederator.server.metadata;

/**
 * Schema identifier used inside Data Federator.
 * <p>
 * Immutable objects.
 */
public final class SchemaID<T> implements MetaDataID<SchemaID<T>> {
	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.metadata.MetaDataID#getType()
	 */
	@Override
	public MetaDataType getType() {
		return MetaDataType.SCHEMA;
	}

	private CatalogID<T> catalogID;

	private String name;

	private String sourceCatalogName;

	private String sourceSchemaName;

	/**
	 * Creates an object.
	 * @param catalogID catalog identifier
	 * @param name schema name
	 * @param sourceCatalogName catalog name as reported by source
	 * @param sourceSchemaName schema name as reported by source
	 */
	public SchemaID(CatalogID<T> catalogID, String name, String sourceCatalogName, String sourceSchemaName) {
		this.catalogID = catalogID;
		this.name = name;
		
		this.sourceCatalogName = sourceCatalogName;
		this.sourceSchemaName = sourceSchemaName;
	}

	/**
	 * Returns schema name
	 * @return schema name
	 */
	public String getName() {
		return name;
	}

	public CatalogID<T> getCatalogID() {
		return catalogID;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(SchemaID<T> other) {
		// Orders by catalog first, then by schema name. The source-reported names take no part in
		// the ordering.
		int compareCatalog = catalogID.compareTo(other.catalogID);
		if (compareCatalog != 0) {
			return compareCatalog;
		}

		return name.compareTo(other.name);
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

		SchemaID<T> other = (SchemaID<T>) obj;

		// Identity is catalog plus name only. Two ids that differ only in source-reported names
		// are equal, which matches compareTo and hashCode.
		if (!name.equals(other.name)) {
			return false;
		}

		if (!catalogID.equals(other.catalogID)) {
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
		// Hashes the same two fields equals compares, so equal ids land in the same hash bucket.
		final int prime = 31;
		int result = 1;
		result = prime * result + catalogID.hashCode();
		result = prime * result + name.hashCode();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Renders the catalog id followed by "." and the schema name.
		return getCatalogID() + "." + name; //$NON-NLS-1$
	}

	/**
	 * Returns catalog name as returned by source.
	 * @return catalog name as returned by source
	 */
	public String getSourceCatalogName() {
		return sourceCatalogName;
	}

	/**
	 * Returns schema name as returned by source.
	 * @return schema name as returned by source
	 */
	public String getSourceSchemaName() {
		return sourceSchemaName;
	}
}

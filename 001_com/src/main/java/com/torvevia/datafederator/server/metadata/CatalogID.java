package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.metadata.cache.Pattern;

/**
 * Implements the MetadataID for catalog, identified by its id and its version.
 * 
 */
public final class CatalogID<T> implements MetaDataID<CatalogID<T>>, Pattern<TableID<T>> {
	private String id;
	private Version<T> version;

	@Override
	public MetaDataType getType() {
		return MetaDataType.CATALOG;
	}

	public CatalogID(String id, Version<T> version) {
		super();
		this.id = id;
		this.version = version;
	}

	public int hashCode() {
		return this.id.hashCode() + (31 * this.version.hashCode());
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (this.getClass() != obj.getClass())
			return false;
		CatalogID<?> cat = (CatalogID<?>) obj;
		return cat.getId().equals(this.id) && cat.getVersion().equals(this.version);
	}

	public String toString() {
		return "Catalog [" + this.id + ":" + this.version + "]";
	}

	public String getId() {
		return this.id;
	}

	public Version<T> getVersion() {
		return this.version;
	}

	@Override
	public boolean matches(TableID<T> input) {
		// A table matches when its catalog has the same id and this catalog ID sorts at or after
		// the table's catalog ID, so an older version of the same catalog id matches a newer pattern.
		return this.id.equals(input.getCatalogID().getId()) && this.compareTo(input.getCatalogID()) >= 0;
	}

	@Override
	public int compareTo(CatalogID<T> o) {
		// Ordering is by id first, then by version, which keeps every version of one catalog
		// adjacent.
		int compare = this.id.compareTo(o.id);
		if (compare != 0) {
			return compare;
		}
		return this.version.compareTo(o.getVersion());
	}
}

package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.metadata.CatalogID;
import com.torvevia.datafederator.server.metadata.MetadataVersion;

/**
 * Physical view of the <b>DSI</b>: a representation of the reality<br>
 * A <b>Catalog</b> is composed of aggregate data
 */
public class Catalog {

	/**
	 * The default schema name if a {@link Catalog} don't support schema
	 */
	public static final String DEFAULT_SCHEMA_NAME = "PUBLIC";

	/**
	 * Catalog Identifier
	 */
	private CatalogID<MetadataVersion> id;

	/**
	 * Is this {@link Catalog} supports catalogs
	 */
	protected boolean supportCatalog;

	/**
	 * Is this {@link Catalog} supports schemas
	 */
	protected boolean supportSchema;

	protected Catalog(CatalogID<MetadataVersion> id) {
		this.id = id;
	}

	/**
	 * Returns the {@link CatalogID} of this {@link Catalog}
	 * 
	 * @return The {@link CatalogID} of this {@link Catalog}
	 */
	public CatalogID<MetadataVersion> getCatalogID() {
		return this.id;
	}

	/**
	 * Sets the {@link CatalogID} of this {@link Catalog}
	 * 
	 * @param catalogID The new {@link CatalogID} of this {@link Catalog}
	 */
	public void setCatalogID(CatalogID<MetadataVersion> catalogID) {
		this.id = catalogID;
	}

	public String toString() {
		return id.toString();
	}

	/**
	 * Joins catalog and schema with a single dot after doubling every dot inside each part.
	 * Catalog "a.b" with schema "c" gives "a..b.c". When both are null the result is
	 * DEFAULT_SCHEMA_NAME.
	 */
	public final static String createSchemaName(String sourceCatalogName, String sourceSchemaName) {
		boolean hasCatalog = (sourceCatalogName != null);
		boolean hasSchema = (sourceSchemaName != null);

		String res = null;
		if (hasCatalog) {
			if (hasSchema) {
				res = escapeDotString(sourceCatalogName) + "." + escapeDotString(sourceSchemaName);
			}
			else {
				res = escapeDotString(sourceCatalogName);
			}
		}
		else if (hasSchema) {
			res = escapeDotString(sourceSchemaName);
		}
		else {
			res = DEFAULT_SCHEMA_NAME;
		}
		return res;

	}

	private final static String escapeDotString(String sourceString) {
		// replaceAll takes a regex, so the dot is escaped to match literally.
		return sourceString.replaceAll("\\.", "..");
	}

	public void setSupportCatalog(boolean supportCatalog) {
		this.supportCatalog = supportCatalog;
	}

	public boolean isSupportCatalog() {
		return this.supportCatalog;
	}

	public void setSupportSchema(boolean supportSchema) {
		this.supportSchema = supportSchema;
	}

	public boolean isSupportSchema() {
		return this.supportSchema;
	}

	@Override
	public int hashCode() {
		// This throws NullPointerException when the id is null, even though equals allows a null
		// id.
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		Catalog other = (Catalog) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;

		return true;
	}

}

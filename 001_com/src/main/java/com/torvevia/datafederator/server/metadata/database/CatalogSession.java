/*
 * Binds a Catalog to the WrapperSession that reaches its source and translates a federated schema
 * name into the source's catalog and schema names. That federated name holds the catalog name, the
 * schema name, or both joined by one lone dot, with dots inside each part doubled, as
 * Catalog.createSchemaName builds it. The two getters split and unescape it according to what the
 * catalog supports. When the source supports neither catalogs nor schemas, only the default schema
 * name is accepted and both getters return null. Equality and hashing depend only on the catalog.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * A session is linked to a catalog
 */

public class CatalogSession implements ServerSource {

	WrapperSession ws;

	Catalog catalog;

	protected CatalogSession(Catalog catalog, WrapperSession ws) {
		this.catalog = catalog;
		this.ws = ws;
	}

	/**
	 * @see Object#hashCode
	 */
	@Override
	public int hashCode() {
		// Hashes only the catalog to stay consistent with equals. Two sessions on the same catalog
		// through different wrapper sessions are therefore equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((catalog == null) ? 0 : catalog.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CatalogSession other = (CatalogSession) obj;
		if (catalog == null) {
			if (other.catalog != null) {
				return false;
			}
		}
		else if (!catalog.equals(other.catalog)) {
			return false;
		}
		return true;
	}

	/**
	 * The name comes from the wrapper session's reference, not from the catalog.
	 */
	public String getName() {
		return ws.getWrapperReference().getName();
	}

	@Override
	public String toString() {
		return getName();
	}

	public WrapperReference getWrapperReference() {
		return (this.ws.getWrapperReference());
	}

	/**
	 * @see com.torvevia.datafederator.server.metadata.ServerSource#getSourceQualifiedTableName
	 */
	@Deprecated
	public String getSourceQualifiedTableName(WrapperSession wrapperSession, String catalogName,
			String schemaName, String tableName) throws MetaDataException {

		// Splits schemaName into its source catalog and schema parts, then lets the source
		// metadata build the qualified name. Wrapper errors are reported against this session's
		// reference.
		try {
			String sourceTableName = wrapperSession.getConnection()
					.getMetaData()
					.getQualifiedTableName(getSourceCatalogName(schemaName),
							getSourceSchemaName(schemaName), tableName);
			return sourceTableName;
		}
		catch (WrapperException we) {
			throw MetaDataException.reportedWrapperException(getWrapperReference(), we);
		}
		catch (LeSelectException e) {
			throw MetaDataException.reportedLeSelectException(e);
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.metadata.ServerSource#getSourceQualifiedColumnName
	 */
	@Deprecated
	public String getSourceQualifiedColumnName(WrapperSession wrapperSession, String catalogName,
			String columnName) throws MetaDataException {
		try {
			String sourceColumnName = wrapperSession.getConnection().getMetaData().getQualifiedColumnName(columnName);
			return sourceColumnName;
		}
		catch (WrapperException we) {
			throw MetaDataException.reportedWrapperException(getWrapperReference(), we);
		}
		catch (LeSelectException e) {
			throw MetaDataException.reportedLeSelectException(e);
		}
	}

	/**
	 * Rejects any schema name other than the default one when neither catalogs nor schemas are supported
	 */
	protected void checkDefaultSchemaName(WrapperSession wrapperSession, String schemaName)
			throws MetaDataException {
		// For example, with neither catalogs nor schemas supported, "PUBLIC" passes and "sales" is
		// rejected. If either is supported, any name passes here and the split validates it.
		if (!catalog.supportCatalog && !catalog.supportSchema) {
			if (!Catalog.DEFAULT_SCHEMA_NAME.equals(schemaName)) {
				throw new MetaDataException("INVALID_SCHEMA_NAME", schemaName);
			}
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.metadata.ServerSource#getSourceCatalogName(java.lang.String)
	 */
	public String getSourceCatalogName(String schemaName) throws MetaDataException {
		checkDefaultSchemaName(this.ws, schemaName);

		// These checks must come first. Without catalog support there is no catalog part, and with
		// catalogs but no schemas the whole name is the catalog.
		if (!catalog.supportCatalog)
			return null;
		if (!catalog.supportSchema)
			return unescapeDotString(schemaName);

		// Find the single dot separating catalog and schema (doubled dots are escaped)
		int separatorIndex = -1;
		// The first lone dot is the separator. A dot right after it cancels it as an escaped pair,
		// and the first other character after a lone dot ends the scan. For "a..b.c", the dots at
		// 1 and 2 cancel, the dot at 4 is kept and 'c' stops the scan, giving catalog "a.b".
		for (int i = 0; i < schemaName.length(); i++) {
			if (schemaName.charAt(i) == '.') {
				if (separatorIndex == -1)
					separatorIndex = i;
				else
					separatorIndex = -1;
			}
			else if (separatorIndex != -1) {
				break;
			}
		}

		String sourceCatalogName = null;
		if (separatorIndex != -1) {
			sourceCatalogName = schemaName.substring(0, separatorIndex);
			if (sourceCatalogName != null) {
				sourceCatalogName = unescapeDotString(sourceCatalogName);
			}
		}
		else {
			// A name with no lone dot, such as "sales" or "a..b", cannot supply both parts and is
			// rejected.
			throw new MetaDataException("INVALID_SCHEMA_NAME", schemaName);
		}

		return sourceCatalogName;
	}

	/**
	 * @see com.torvevia.datafederator.server.metadata.ServerSource#getSourceSchemaName(java.lang.String)
	 */
	public String getSourceSchemaName(String schemaName) throws MetaDataException {
		checkDefaultSchemaName(this.ws, schemaName);

		if (!catalog.supportSchema)
			return null;
		if (!catalog.supportCatalog)
			return unescapeDotString(schemaName);

		// Find the single dot separating catalog and schema (doubled dots are escaped)
		int separatorIndex = -1;
		for (int i = 0; i < schemaName.length(); i++) {
			if (schemaName.charAt(i) == '.') {
				if (separatorIndex == -1)
					separatorIndex = i;
				else
					separatorIndex = -1;
			}
			else if (separatorIndex != -1) {
				break;
			}
		}

		String sourceSchemaName = null;
		if (separatorIndex != -1) {
			// Takes everything after the first lone dot. For example, "a..b.c" gives "c", and
			// "x.y.z" gives "y.z" because the scan stops at the first separator.
			sourceSchemaName = schemaName.substring(separatorIndex + 1, schemaName.length());
			if (sourceSchemaName != null) {
				sourceSchemaName = unescapeDotString(sourceSchemaName);
			}
		}
		else {
			throw new MetaDataException("INVALID_SCHEMA_NAME", schemaName);
		}

		return sourceSchemaName;
	}

	/**
	 * Reverses Catalog.escapeDotString by collapsing each ".." to "."; replaceAll scans left to
	 * right, so "...." becomes "..".
	 */
	private final static String unescapeDotString(String sourceString) {
		return sourceString.replaceAll("\\.\\.", ".");
	}

	public Catalog getCatalog() {
		return catalog;
	}
}

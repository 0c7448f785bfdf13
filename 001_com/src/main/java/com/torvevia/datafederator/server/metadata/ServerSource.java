package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;

/**
 * Source used by supervisor.
 *
 */
public interface ServerSource extends Source {
    /**
     * Reference to the wrapper that gives access to this source.
     */
    public WrapperReference getWrapperReference();

    /**
     * Returns the name of a source's table, qualified by schema name if
     * necessary.
     * 
     * @param wrapperSession wrapper session
     * @param catalog catalog name
     * @param schema schema name
     * @param table table name
     * @return source table name
     */
    @Deprecated
    public String getSourceQualifiedTableName(WrapperSession wrapperSession, String catalog,
        String schema, String table) throws MetaDataException;

    /**
     * Returns the name of a source's column, qualified if necessary.
     */
    @Deprecated
	public String getSourceQualifiedColumnName(WrapperSession source, String table, String column)
		throws MetaDataException;

	/**
	 * Returns a catalog name as used at the source.
	 *
	 * @param qualifiedName catalog qualified name or <code>null</code>
	 * @return catalog name as used at the source or <code>null</code> if the given catalog doesn't exist at the source
	 */
	public String getSourceCatalogName(String qualifiedName) throws MetaDataException;

	/**
	 * Returns a schema name as used at the source.
	 *
	 * @param qualifiedName schema qualified name or <code>null</code>
	 * @return schema name as used at the source or <code>null</code> if the given schema doesn't exist at the source
	 */
	public String getSourceSchemaName(String qualifiedName) throws MetaDataException;
}

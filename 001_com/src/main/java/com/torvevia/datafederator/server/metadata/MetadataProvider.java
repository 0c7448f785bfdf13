/*
 * Declares the lookups made for a table name (its source, its legacy table metadata and whether it
 * exists) plus the capabilities of a source; only getCapabilities reports failure as
 * MetaDataException.
 */
package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Interface to the Metadata management system.
 */
public interface MetadataProvider {
    public Source getSource(QualifiedName tableName) throws LeSelectException;

    public com.torvevia.datafederator.server.legacycore.TableMetaData getTableMetadata(QualifiedName tableName)
            throws LeSelectException;

    public Capabilities getCapabilities(Source source) throws MetaDataException;

    boolean checkIfTableExist(QualifiedName tableName) throws LeSelectException;
}

/*
 * Resolves table and view names against a FederationLayer model and reports local capabilities for
 * every source. getTableMetadata searches views for names with neither schema nor catalog, and
 * data-source tables for other names, then wraps the match in ContributorMetaDataImpl.
 * checkIfTableExist tries tables first, then views by the table part. Each call rescans the model,
 * and the first match in iteration order wins.
 */
package com.sap.datafederator.inputcolumns.impl;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetadataProvider;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl;
import com.sap.datafederator.consumption.DataSource;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.Table;
import com.sap.datafederator.consumption.View;
import com.sap.tracelog.TraceLog;

public class FederationLayerMetadataProvider implements MetadataProvider
{
	/**
	 * Model searched by every lookup; only the constructor assigns it.
	 */
	private FederationLayer model;

	public FederationLayerMetadataProvider(final FederationLayer model) {
		this.model = model;
	}

	@Override
	public Source getSource(final QualifiedName qualifiedName) throws LeSelectException
	{
		// always the source of the local capabilities
		return CapabilitiesImpl.getLocalCapabilities().getSource();
	}
	
	/**
	 * Returns the local capabilities whatever source is passed, matching getSource.
	 */
	@Override
	public Capabilities getCapabilities(final Source source) throws MetaDataException 
	{
		return CapabilitiesImpl.getLocalCapabilities();
	}

    /** Retrieve the TableMetadata given the QualifiedName data structure. This 
     * method MUST NOT return NULL. Otherwise a LeSelectException must be thrown.
     * @param qualifiedName Table identifier.
     */
	@Override
	public TableMetaData getTableMetadata(final QualifiedName qualifiedName) 
                throws LeSelectException
	{
		final String name = qualifiedName.getTable();
		// With neither schema nor catalog set, only views are searched, so a name with just its
		// table part never reaches the data-source tables here.
		if (qualifiedName.getSchema() == null
				&& qualifiedName.getCatalog() == null) {
			final View view = this.getViewByName(name);
			if (view != null) {
			    return new ContributorMetaDataImpl(view.getName(), 
                            view.getColumns());
			}
		} else {
			// A name with a schema or catalog goes only to the table search; views are not
			// consulted.
			final Table table = this.getTableByName(qualifiedName);
			if (table != null) {
	            return new ContributorMetaDataImpl(table.getName(), 
                        table.getColumns());
			}
		}
		// Reached when no view or table matched; the name is logged before the exception is
		// thrown.
		TraceLog.Error("View/Table not found: " + name);
		throw new MetaDataException("TABLE_NOT_FOUND", name);
	}

	/**
	 * Exact, case-sensitive scan of the model's views; the first match wins, and null means none.
	 */
	private View getViewByName(final String viewName) {
		for (final View view : this.model.getViews()) {
			if (viewName.equals(view.getName())) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Walks each data source's tables in order and returns the first match, or null.
	 */
	private Table getTableByName(final QualifiedName qualifiedName) {
		for (final DataSource dataSource : this.model.getDataSources()) {
			for (final Table table : dataSource.getTables()) {
				// For a simple name, the first table with that name in any data source wins,
				// whatever its schema.
				if (qualifiedName.isSimpleName()) {
					// comparison is only based on the name
					if (qualifiedName.getName().equals(table.getName())) {
						return table;
					}
				} else {
					// comparison is based on the complete qualified name
					if ((qualifiedName.getCatalog() == null
							|| qualifiedName.getCatalog().equals(dataSource.getCatalog()))
							&& (qualifiedName.getSchema() == null
							|| qualifiedName.getSchema().equals(table.getSchema()))
							&& qualifiedName.getTable().equals(table.getName())) {
						// Reached when every part that is set matches; for example, catalog C with
						// no schema matches the named table in any schema of a data source whose
						// catalog is C.
						return table;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean checkIfTableExist(final QualifiedName fromClauseEntity) {
		// The full qualified name is tried against tables first; if none match, views are looked
		// up by the table part alone, whatever schema or catalog was given.
		final Table table = this.getTableByName(fromClauseEntity);
		if (table == null) {
			final String name = fromClauseEntity.getTable();
			final View view = this.getViewByName(name);
			if (view == null) {
				return false;
			}
		}
		return true;
	}
}

/*
 * Caches Catalog objects by CatalogID. The first request for a wrapper session's ID loads the
 * catalog through SourceCatalogLoader, and later requests get the stored instance. Entries can be
 * removed singly, for every version of one connector, or for versions older than a given ID. All
 * cache access is synchronized on the manager. Static helpers compare names so that null equals
 * only null.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.CatalogID;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataIDFactory;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Responsible of loading catalog data from a <code>WrapperSession</code>
 */

public class CatalogManager {

	private WrapperManager wrapperManager;

	HashMap<CatalogID, Catalog> catalogs = new HashMap<CatalogID, Catalog>();

	public CatalogManager(WrapperManager wrapperManager) {
		this.wrapperManager = wrapperManager;
	}

	/**
	 * The check-then-load runs under the manager lock, so concurrent callers with the same ID
	 * never load twice. Lookups for other IDs wait while a load runs.
	 */
	synchronized public Catalog getCatalog(WrapperSession session) throws MetaDataException {

		CatalogID catalogID = MetaDataIDFactory.createCatalogID(session);

		Catalog catalog = catalogs.get(catalogID);

		if (catalog == null) {
			SourceCatalogLoader loader = new SourceCatalogLoader(session);
			catalog = loader.loadCatalog();
			// If loadCatalog throws, this put is never reached, so nothing is cached and the next
			// call tries again.
			catalogs.put(catalogID, catalog);
		}

		return catalog;
	}

	/**
	 * Checks if a <b>Catalog</b> exists
	 * 
	 * @param catalogName
	 * @throws MetaDataException
	 */
	public boolean isCatalogExist(String catalogName) throws MetaDataException {
		try {
			// This asks only the wrapper manager and neither reads nor fills the catalog cache.
			return wrapperManager.exists(new WrapperReference(catalogName));
		}
		catch (LeSelectException e) {
			throw MetaDataException.reportedLeSelectException(e);
		}
	}

	synchronized public void clear() throws MetaDataException {
		catalogs.clear();
	}

	synchronized Catalog remove(CatalogID catalogId) throws LeSelectException {
		return catalogs.remove(catalogId);
	}

	synchronized void removeAll(String connectorId) throws LeSelectException {

		// Keys are collected first and removed afterwards, because removing from a HashMap while
		// iterating its keySet throws ConcurrentModificationException.
		List<CatalogID> toRemove = new ArrayList<CatalogID>();

		for (CatalogID cat : catalogs.keySet()) {
			if (cat.getId().equals(connectorId)) {
				toRemove.add(cat);
			}
		}

		for (CatalogID catalogID : toRemove) {
			catalogs.remove(catalogID);
		}
	}

	synchronized void removeOlder(CatalogID catalogId) throws LeSelectException {

		List<CatalogID> toRemove = new ArrayList<CatalogID>();

		for (CatalogID cat : catalogs.keySet()) {
			// Only strictly older versions of the same connector are dropped. For example, with
			// versions 1, 2 and 3 and a target of 2, only version 1 goes and the target itself
			// stays.
			if (cat.getId().equals(catalogId.getId())
					&& cat.getVersion().compareTo(catalogId.getVersion()) < 0) {
				toRemove.add(cat);
			}
		}

		for (CatalogID catalogID : toRemove) {
			catalogs.remove(catalogID);
		}
	}

	/**
	 * Two nulls match and a single null never does; otherwise the comparison is case-sensitive
	 * String.equals.
	 */
	public static boolean isSchemaNameEqual(String name1, String name2) {
		if (name1 == null) {
			if (name2 == null) {
				return true;
			}
			return false;
		}
		else {
			if (name2 == null) {
				return false;
			}
			return name1.equals(name2);
		}
	}

	/**
	 * Uses the same rule as isSchemaNameEqual: null equals only null, otherwise exact
	 * String.equals.
	 */
	public static boolean isCatalogNameEqual(String name1, String name2) {
		if (name1 == null) {
			if (name2 == null) {
				return true;
			}
			return false;
		}
		else {
			if (name2 == null) {
				return false;
			}
			return name1.equals(name2);
		}
	}

}

/*
 * Builds a list of wrapper references whose names match a catalog pattern when it is constructed,
 * then walks that list as a cursor: next() advances and getCatalogName() reads the current entry.
 * An equality pattern looks up one reference directly, while any other pattern scans every
 * registered reference, keeps the matches and sorts them. When connections are checked, a failed
 * connection aborts an equality lookup with a MetaDataException but only logs and skips the
 * reference during a scan. close() drops the list, so later next() calls stop returning entries.
 */
package com.torvevia.datafederator.server.metadata.database;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.CatalogIterator;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class CatalogIteratorImpl implements CatalogIterator {

	ConnectionContext cc;

	Iterator<WrapperReference> wrs;

	WrapperReference currentWr;

	QuerySession session;

	Pattern catalogPattern;

	protected CatalogIteratorImpl(QuerySession session, Pattern catalogPattern, boolean checkConnection)
			throws MetaDataException {
		this.session = session;
		this.catalogPattern = catalogPattern;

		ArrayList<WrapperReference> listRef = new ArrayList<WrapperReference>();

		// An equality pattern skips the scan. If the reference does not exist the list stays
		// empty, and next() turns that into CATALOG_NOT_FOUND.
		if (catalogPattern.getType() == Pattern.Type.EQUALITY) {
			WrapperReference aRef = new WrapperReference(catalogPattern.getRef());
			try {
				if (WrapperManager.getInstance().exists(aRef)) {
					listRef.add(aRef);
					if (checkConnection) {
						// The connection is opened only to prove the source is reachable. Its
						// result is discarded, and a failure propagates as a MetaDataException.
						session.getWrapperSession(aRef).getConnection();
					}

				}
			}
			catch (LeSelectException lse) {
				throw MetaDataException.reportedLeSelectException(lse);
			}

		}
		else {

			try {
				Iterator<WrapperReference> allRef = WrapperManager.getInstance().getWrapperReferences();

				while (allRef.hasNext()) {
					WrapperReference aRef = allRef.next();
					if (catalogPattern.matches(aRef.toString())) {
						// During a scan, a reference whose connection fails is logged and left
						// out, so one unreachable source does not stop the listing.
						if (checkConnection) {
							try {
								session.getWrapperSession(aRef).getConnection();
								listRef.add(aRef);

							}
							catch (LeSelectException lse) {
								TraceLog.Error(lse, lse.getLocalizedMessage());
							}
						}
						else {
							listRef.add(aRef);
						}
					}
				}
				// Sorts by the string form with case-sensitive String.compareTo, so "Zeta" comes
				// before "alpha".
				Collections.sort(listRef, new Comparator<WrapperReference>() {
					public int compare(WrapperReference o1, WrapperReference o2) {
						return o1.toString().compareTo(o2.toString());
					}
				});

			}
			catch (LeSelectException lse) {
				throw MetaDataException.reportedLeSelectException(lse);
			}
		}
		this.wrs = listRef.iterator();
	}

	protected CatalogIteratorImpl(QuerySession session, Pattern catalogPattern)
			throws MetaDataException {
		this(session, catalogPattern, true);

	}

	/**
	 * Valid only after next() has returned true, because currentWr is null until then.
	 */
	public String getCatalogName() {
		return currentWr.getName();
	}

	public String getDescription() {
		return null;
	}

	public boolean next() throws MetaDataException {
		if (wrs != null && wrs.hasNext()) {
			currentWr = wrs.next();
			return true;
		}
		else if (catalogPattern.getType() == Pattern.Type.EQUALITY && currentWr == null) {
			throw new MetaDataException(MetaDataException.COMPONENT, "CATALOG_NOT_FOUND",
					catalogPattern);
		}
		return false;
	}

	public void close() {
		wrs = null;
	}

}

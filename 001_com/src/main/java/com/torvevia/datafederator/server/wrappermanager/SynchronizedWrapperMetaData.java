/*
 * Wraps a WrapperMetaData so that each call reaches it only while the caller-supplied monitor is
 * held. Each method enters synchronized (monitor), forwards its arguments to the delegate and
 * returns the answer. When that answer is another wrapper-facing object, such as a result set,
 * statistics, keys, foreign keys, schemas, strategies, tables or columns metadata, it is wrapped
 * in the matching Synchronized class built with the same monitor. So every object handed out from
 * here takes turns with this one and with anyone else who holds that monitor.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.ColumnsMetaData;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.SchemasMetaData;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperStatistics;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;

import java.util.Locale;

/**
 * Class to control WrapperMetaData objects concurrent access.
 *
 */
public class SynchronizedWrapperMetaData implements WrapperMetaData {

	/**
	 * Delegate that does the real work; in this class it is only touched inside synchronized
	 * (monitor) blocks.
	 */
	private WrapperMetaData wrapperMetaData;
	/**
	 * Shared lock object, which must not be null because the first synchronized (monitor) would
	 * then throw a NullPointerException. The same instance goes to every wrapper created below, so
	 * a thread calling next() on a result set from getJoinsStrategy and a thread in getStatistics
	 * here wait for each other.
	 */
	private Object monitor;

	/**
	 * Stores both references as given, with no checks; the caller chooses the monitor, and handing
	 * one monitor to several wrappers makes them all serialize on it.
	 */
	public SynchronizedWrapperMetaData(WrapperMetaData wrapperMetaData, Object monitor) {
		this.wrapperMetaData = wrapperMetaData;
		this.monitor = monitor;
	}

	public String getCapabilities() throws WrapperException {
		synchronized (monitor) {
			return wrapperMetaData.getCapabilities();
		}
	}

	public String getDescription() throws WrapperException {
		synchronized (monitor) {
			return wrapperMetaData.getDescription();
		}
	}

	/**
	 * The delegate call and the wrapping both happen inside the lock. A null answer is returned as
	 * null, not wrapped, so callers still test for null. A non-null one becomes a
	 * SynchronizedWrapperResultSet on this monitor, so its later next() and getter calls take the
	 * same lock.
	 */
	public WrapperResultSet getJoinsStrategy(String strategyKey) throws WrapperException {
		synchronized (monitor) {
			WrapperResultSet wrs = wrapperMetaData.getJoinsStrategy(strategyKey);
			if (wrs == null) {
				return null;
			}
			return new SynchronizedWrapperResultSet(wrs, monitor);
		}
	}

	/**
	 * Same pattern as getJoinsStrategy: null stays null, and anything else is wrapped with this
	 * monitor.
	 */
	public WrapperResultSet getObjectsStrategy(String strategyKey) throws WrapperException {
		synchronized (monitor) {
			WrapperResultSet wrs = wrapperMetaData.getObjectsStrategy(strategyKey);
			if (wrs == null) {
				return null;
			}
			return new SynchronizedWrapperResultSet(wrs, monitor);
		}
	}

	/**
	 * Statistics are wrapped so that the cardinality and distinct-value lookups made later through
	 * them also run under this monitor; a null from the delegate is returned unchanged.
	 */
	public WrapperStatistics getStatistics() throws WrapperException {
		synchronized (monitor) {
			WrapperStatistics ws = wrapperMetaData.getStatistics();
			if (ws == null) {
				return null;
			}
			return new SynchronizedWrapperStatistics(ws, monitor);
		}
	}

	/**
	 * Column metadata for the named table is wrapped with this monitor, so reading it later is
	 * serialized too.
	 */
	public ColumnsMetaData getColumnsMetaData(String catalog, String schema, String table)
			throws WrapperException {
		synchronized (monitor) {
			return new SynchronizedColumnsMetaData(wrapperMetaData.getColumnsMetaData(catalog,
					schema, table), monitor);
		}
	}

	public ForeignKeys getForeignKeys(String catalog, String schema, String table)
			throws WrapperException {
		synchronized (monitor) {
			// Keys and foreign keys below follow the same rule: a null result passes through, and
			// any other result is wrapped with the shared monitor.
			ForeignKeys fk = wrapperMetaData.getForeignKeys(catalog, schema, table);
			if (fk == null) {
				return null;
			}
			return new SynchronizedForeignKeys(fk, monitor);
		}
	}

	public Keys getKeys(String catalog, String schema, String table) throws WrapperException {
		synchronized (monitor) {
			Keys k = wrapperMetaData.getKeys(catalog, schema, table);
			if (k == null) {
				return null;
			}
			return new SynchronizedKeys(k, monitor);
		}
	}

	/**
	 * Plain String answers need no wrapper; the lock only guards the call into the delegate.
	 */
	public String getQualifiedTableName(String catalog, String schema, String table)
			throws WrapperException {
		synchronized (monitor) {
			return wrapperMetaData.getQualifiedTableName(catalog, schema, table);
		}
	}

	public String getQualifiedColumnName(String column) throws WrapperException {
		synchronized (monitor) {
			return wrapperMetaData.getQualifiedColumnName(column);
		}
	}

	public boolean supportsCatalog() throws WrapperException {
		synchronized (monitor) {
			return wrapperMetaData.supportsCatalog();
		}
	}

	public boolean supportsSchema() throws WrapperException {
		synchronized (monitor) {
			return wrapperMetaData.supportsSchema();
		}
	}

	/**
	 * These capability checks declare no WrapperException, but they still lock, so calls made
	 * through this wrapper never reach the delegate from two threads at once.
	 */
	public boolean supportsAnalyticFunctions() {
		synchronized (monitor) {
			return wrapperMetaData.supportsAnalyticFunctions();
		}
	}

	public boolean supportsCollations(String compCollation, String sortCollation) {
		synchronized (monitor) {
			return wrapperMetaData.supportsCollations(compCollation, sortCollation);
		}
	}

	public boolean supportsCompCollation(String collation) {
		synchronized (monitor) {
			return wrapperMetaData.supportsCompCollation(collation);
		}
	}

	public boolean supportsFunction(String functionName, int[] functionArgumentTypes) {
		synchronized (monitor) {
			return wrapperMetaData.supportsFunction(functionName, functionArgumentTypes);
		}
	}

	public boolean supportsLocaleSensitiveFunction(String functionName,
			int[] functionArgumentTypes, Locale locale) {
		synchronized (monitor) {
			return wrapperMetaData.supportsLocaleSensitiveFunction(functionName,
					functionArgumentTypes, locale);
		}
	}

	public boolean supportsSortCollation(String collation) {
		synchronized (monitor) {
			return wrapperMetaData.supportsSortCollation(collation);
		}
	}

	public boolean supportsTemporaryTables() {
		synchronized (monitor) {
			return wrapperMetaData.supportsTemporaryTables();
		}
	}

	public String getPingInfo() throws WrapperException {
		synchronized (monitor) {
			return wrapperMetaData.getPingInfo();
		}
	}

	public SchemasMetaData getSchemasMetadata() throws WrapperException {
		synchronized (monitor) {
			// Schemas metadata gets the same null check and wrapping as the other object results.
			SchemasMetaData smd = wrapperMetaData.getSchemasMetadata();
			if (smd == null) {
				return null;
			}
			return new SynchronizedSchemasMetaData(smd, monitor);
		}

	}

	public WrapperStrategies getAvailableStrategies(Locale locale) throws WrapperException {
		synchronized (monitor) {
			// The locale is passed through unchanged; a null result stays null, and otherwise the
			// strategies are wrapped with this monitor.
			WrapperStrategies wrapperStrategies = wrapperMetaData.getAvailableStrategies(locale);
			if (wrapperStrategies == null) {
				return null;
			}
			return new SynchronizedWrapperStrategies(wrapperStrategies, monitor);
		}
	}

	public String getDefaultCatalog() {
		synchronized (monitor) {
			return wrapperMetaData.getDefaultCatalog();
		}
	}

	public String getDefaultSchema() {
		synchronized (monitor) {
			return wrapperMetaData.getDefaultSchema();
		}
	}

	/**
	 * The two getTablesMetaData overloads differ only in whether a table name narrows the request;
	 * both wrap the delegate's answer with this monitor.
	 */
	public TablesMetaData getTablesMetaData(String catalog, String schema) throws WrapperException {
		synchronized (monitor) {
			return new SynchronizedTablesMetaData(wrapperMetaData
					.getTablesMetaData(catalog, schema), monitor);
		}
	}

	public TablesMetaData getTablesMetaData(String catalog, String schema, String table)
			throws WrapperException {
		synchronized (monitor) {
			return new SynchronizedTablesMetaData(wrapperMetaData.getTablesMetaData(catalog,
					schema, table), monitor);
		}
	}

	public boolean containsTable(String catalog, String schema, String table)
			throws WrapperException {
		synchronized (monitor) {
			return wrapperMetaData.containsTable(catalog, schema, table);
		}
	}

	public boolean allowsTemporaryTableQueries() {
		synchronized (monitor) {
			return wrapperMetaData.allowsTemporaryTableQueries();
		}
	}

	public boolean allowsUpdateQueries() {
		synchronized (monitor) {
			return wrapperMetaData.allowsUpdateQueries();
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getMaxValuesInInClause()
	 */
	public int getMaxValuesInInClause() {
		// Plain int values need no wrapping; holding the lock only serializes the call into the
		// delegate.
		synchronized (monitor) {
			return wrapperMetaData.getMaxValuesInInClause();
		}

	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getMaxLevelOfFunctionNesting()
	 */
	public int getMaxLevelOfFunctionNesting() {
		synchronized (monitor) {
			return wrapperMetaData.getMaxLevelOfFunctionNesting();
		}

	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSemiJoinMaxQueries()
	 */
	public int getSemiJoinMaxQueries() {
		synchronized (monitor) {
			return wrapperMetaData.getSemiJoinMaxQueries();
		}

	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSemiJoinTempTableMinCardinality()
	 */
	public int getSemiJoinTempTableMinCardinality() {
		synchronized (monitor) {
			return wrapperMetaData.getSemiJoinTempTableMinCardinality();
		}

	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSemiJoinTempTableMaxCardinality()
	 */
	public int getSemiJoinTempTableMaxCardinality() {
		synchronized (monitor) {
			return wrapperMetaData.getSemiJoinTempTableMaxCardinality();
		}

	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.spi.wrapper.WrapperMetaData#getSemiJoinExecutionStrategies()
	 */
	public String getSemiJoinExecutionStrategies() {
		// Returned as the delegate gives it, read under the lock like the other plain values.
		synchronized (monitor) {
			return wrapperMetaData.getSemiJoinExecutionStrategies();
		}
	}

}

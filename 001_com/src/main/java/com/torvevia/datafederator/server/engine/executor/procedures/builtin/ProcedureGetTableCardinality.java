/*
 * Reports row-count statistics for a set of tables. Each row holds catalog, schema and table name,
 * then three cardinality and timestamp pairs (overall, user, connector), then a policy. The
 * registry entry offers signatures of one, two or three string arguments. The constructor maps the
 * argument count to the matching getTables overload on the session's metadata dictionary: a
 * catalog, a catalog and schema pattern, or one named table. next() advances the resulting
 * TableIterator, and fillHolders loads that table's StatisticsValueHolder and sets each figure, or
 * marks it SQL NULL when it is not available. close() closes the iterator.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.TableIterator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Called to retrieve a ResultSet that represents the cardinality
 * (number of rows in the table).
 */
public class ProcedureGetTableCardinality extends AbstractBuiltInProcedure {

	private static final String NAME = "getTableCardinality"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_TABLE_CARDINALITY"; //$NON-NLS-1$
	/**
	 * Parallel with COLUMN_TYPES. DECIMAL columns are filled through DecimalHolder, TIMESTAMP
	 * columns through TimestampHolder and STRING columns through StringHolder, so the two arrays
	 * must stay aligned with the index casts in fillHolders.
	 */
	private static final String[] COLUMN_NAMES = new String[] {
			"CATALOG", "SCHEMA", "TABLE", "CARDINALITY", "TIMESTAMP", "USER_CARDINALITY", "USER_TIMESTAMP", //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
			"CONNECTOR_CARDINALITY", "CONNECTOR_TIMESTAMP", "POLICY" }; //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
	private static final int[] COLUMN_TYPES = new int[] { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP, WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP, WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP, WrapperTypes.STRING };

	/**
	 * This is the narrowest selection: catalog, schema and table name.
	 */
	private static final ProcedureSignature EXPLICIT_TABLE = new ProcedureSignatureImpl(
			NAME, new int[] { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING }, COLUMN_TYPES, COLUMN_NAMES);

	/**
	 * Selects the tables of a catalog whose schema matches the second argument.
	 */
	private static final ProcedureSignature SCHEMA_TABLES = new ProcedureSignatureImpl(
			NAME, new int[] { WrapperTypes.STRING, WrapperTypes.STRING }, COLUMN_TYPES, COLUMN_NAMES);

	/**
	 * Selects every table in the given catalog.
	 */
	private static final ProcedureSignature CATALOG_TABLES = new ProcedureSignatureImpl(
			NAME, new int[] { WrapperTypes.STRING }, COLUMN_TYPES, COLUMN_NAMES);

	public static ProcedureEntry getRoutineEntry() {
		return new ProcedureEntry() {

			// The argument count tells these three apart, and the constructor's switch relies on
			// them having exactly 3, 2 and 1 arguments.
			private final ProcedureSignature[] signatures = new ProcedureSignature[] { EXPLICIT_TABLE, SCHEMA_TABLES, CATALOG_TABLES };

			public String getName() {
				return NAME;
			}

			public String getDescription(Locale locale) {
				return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public ProcedureSignature[] getSignatures() {
				return signatures;
			}

			public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments,
					ServerQueryContext queryContext) throws LeSelectException {
				return new ProcedureGetTableCardinality(signature, arguments, queryContext);
			}
		};
	}

	/** Tables we are processing. */
	private TableIterator tables;

	/**
	 * This statistics source is bound to the caller's session in the constructor and queried once
	 * per row in fillHolders.
	 */
	private StatisticsManagement statisticsManager;

	/**
	 * Creates the procedure over the tables selected by the arguments.
	 *
	 * @param signature signature
	 * @param arguments arguments
	 * @param queryContext query context
	 * @throws LeSelectException if an error occurs
	 */
	public ProcedureGetTableCardinality(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext)
			throws LeSelectException {
		super(signature, arguments, queryContext);

		// Any null argument is rejected before metadata is touched. The error is labelled with
		// COLUMN_NAMES[i], which for i = 0, 1 and 2 is CATALOG, SCHEMA and TABLE, matching the
		// argument positions. At most three arguments arrive, so i stays in range.
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i].isNull()) {
				throw ProcedureExceptionHelper.invalidArgumentValue(COLUMN_NAMES[i], arguments[i].stringValue());
			}
		}

		MetaDataManager metadataManager = MetaDataManager.getInstance();
		// The dictionary and the statistics manager are both obtained for the same query session,
		// so names and statistics come from one session view.
		DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary(queryContext.getQuerySession());

		statisticsManager = metadataManager.getStatisticManagement(queryContext.getQuerySession());

		// The argument count reflects the signature that was chosen. For example, ('cat', 'sch')
		// takes case 2 and lists the tables matching schema pattern 'sch' in catalog 'cat'.
		switch (arguments.length) {

		case 1:
			//catalog
			tables = metadata.getTables(arguments[0].stringValue());
			break;

		case 2:
			//schema pattern
			tables = metadata.getTables(arguments[0].stringValue(), arguments[1].stringValue());
			break;

		case 3:
			//table name
			tables = metadata.getTables(arguments[0].stringValue(), arguments[1].stringValue(), arguments[2].stringValue());
			break;

		default:
			//cannot happen:  impossible to have different number of arguments
		}
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#next()
	 */
	public boolean next() throws LeSelectException {
		// Yields one row per table from the iterator. An empty selection returns false on the
		// first call.
		if (tables.next()) {
			fillHolders();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fills in the data for the current result.
	 *
	 * @throws LeSelectException if a problem occurs
	 */
	private void fillHolders() throws LeSelectException {

		// Statistics are loaded per row, one call per table. A null holder still produces the
		// three name columns, but every figure and POLICY become NULL. Each unavailable branch
		// only sets isNull and leaves the previous row's value in the reused holder, so readers
		// must check isNull. Times are passed to Timestamp(long), which reads them as milliseconds
		// since the epoch.
		StatisticsValueHolder vh = statisticsManager.loadCardinality(tables.getCatalogName(), tables.getSchemaName(), tables
				.getTableName());

		//0 CATALOG

		((StringHolder) valueHolders[0]).isNull = false;
		((StringHolder) valueHolders[0]).value = tables.getCatalogName();

		//1 SCHEMA

		((StringHolder) valueHolders[1]).isNull = false;
		((StringHolder) valueHolders[1]).value = tables.getSchemaName();

		//2 TABLE

		((StringHolder) valueHolders[2]).isNull = false;
		((StringHolder) valueHolders[2]).value = tables.getTableName();

		//3 CARDINALITY

		if (vh != null && vh.isValueAvailable()) {
			((DecimalHolder) valueHolders[3]).isNull = false;
			((DecimalHolder) valueHolders[3]).value = BigDecimal.valueOf(vh.getValue());
		} else {
			((DecimalHolder) valueHolders[3]).isNull = true;
		}

		//4 CARDINALITY TIMESTAMP

		if (vh != null && vh.isValueAvailable()) {
			((TimestampHolder) valueHolders[4]).isNull = false;
			((TimestampHolder) valueHolders[4]).value = new Timestamp(vh.getTime());
		} else {
			((TimestampHolder) valueHolders[4]).isNull = true;
		}

		//5 USER_CARDINALITY

		if (vh != null && vh.isUserValueAvailable()) {
			((DecimalHolder) valueHolders[5]).isNull = false;
			((DecimalHolder) valueHolders[5]).value = BigDecimal.valueOf(vh.getUserValue());
		} else {
			((DecimalHolder) valueHolders[5]).isNull = true;
		}

		//6 USER_CARDINALITY TIMESTAMP

		if (vh != null && vh.isUserValueAvailable()) {
			((TimestampHolder) valueHolders[6]).isNull = false;
			((TimestampHolder) valueHolders[6]).value = new Timestamp(vh.getUserTime());
		} else {
			((TimestampHolder) valueHolders[6]).isNull = true;
		}

		//7 CONNECTOR_CARDINALITY

		if (vh != null && vh.isSourceValueAvailable()) {
			((DecimalHolder) valueHolders[7]).isNull = false;
			((DecimalHolder) valueHolders[7]).value = BigDecimal.valueOf(vh.getSourceValue());
		} else {
			((DecimalHolder) valueHolders[7]).isNull = true;
		}

		//8 CONNECTOR_CARDINALITY TIMESTAMP

		if (vh != null && vh.isSourceValueAvailable()) {
			((TimestampHolder) valueHolders[8]).isNull = false;
			((TimestampHolder) valueHolders[8]).value = new Timestamp(vh.getSourceTime());
		} else {
			((TimestampHolder) valueHolders[8]).isNull = true;
		}

		//9 POLICY

		if (vh != null) {
			((StringHolder) valueHolders[9]).isNull = false;
			((StringHolder) valueHolders[9]).value = vh.getPolicy().toString();
		} else {
			((StringHolder) valueHolders[9]).isNull = true;
		}

	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#close()
	 */
	public void close() {
		// Releases the iterator opened in the constructor. Rows can no longer be fetched after
		// this call.
		tables.close();
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#getName()
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#cancel()
	 */
	public void cancel() {
		//no-op processing
	}

}

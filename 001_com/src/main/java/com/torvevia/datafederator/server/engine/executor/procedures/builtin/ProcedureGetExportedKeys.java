/*
 * Serves the getExportedKeys built-in procedure as a row source. The constructor asks the
 * session's metadata dictionary for a foreign-key iterator over the three string arguments. Each
 * next() advances that iterator and copies the current key into fourteen value holders in
 * COLUMN_NAMES order. The update rule, delete rule and deferrability columns hold the same
 * constants on every row and are not read from the iterator. close() releases the iterator, and
 * getRoutineEntry() supplies the factory that exposes the name, description and signature.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.ForeignKeyIterator;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.DatabaseMetaData;
import java.util.Locale;

/**
 * An implementation of JDBC DataBaseMetaData.getExportedKeys()
 */
public class ProcedureGetExportedKeys extends AbstractBuiltInProcedure {

	/**
	 * Procedure name returned both by the factory entry and by getName() of each execution, so the
	 * two always agree.
	 */
	private static final String NAME = "getExportedKeys";

	// Fixed rule values reported for every key
	private static final Integer IMPLICIT_DELETE_RULE = new Integer(DatabaseMetaData.importedKeyRestrict);
	/**
	 * The update rule also uses importedKeyRestrict, since JDBC shares the importedKey* constants
	 * between imported and exported key results.
	 */
	private static final Integer IMPLICIT_UPDATE_RULE = new Integer(DatabaseMetaData.importedKeyRestrict);
	private static final Integer IMPLICIT_DEFERRABILITY = new Integer(DatabaseMetaData.importedKeyNotDeferrable);

	private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_EXPORTED_KEYS";

	/**
	 * Result columns in the JDBC getExportedKeys order. fillHolders() writes holder i for column
	 * i, so adding or reordering a name needs the same change in COLUMN_TYPES and fillHolders().
	 */
	private static final String[] COLUMN_NAMES = {
			"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME",
			"FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME",
			"KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };

	/**
	 * Parallel to COLUMN_NAMES: positions 8, 9, 10 and 13 are INTEGER and the rest are STRING. The
	 * IntHolder and StringHolder casts in fillHolders() assume exactly this layout.
	 */
	private static final int[] COLUMN_TYPES = { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING,
		WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.INTEGER,
		WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.INTEGER };

	/**
	 * Three STRING inputs, which the constructor passes in this order to getExportedKeysJDBC.
	 */
	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
			NAME, new int[] { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING }, COLUMN_TYPES, COLUMN_NAMES);

	/**
	 * Factory Method for ProcedureGetExportedKeys
	 * 
	 * @return ProcedureEntry
	 */
	public static ProcedureEntry getRoutineEntry() {
		// The signatures array is built once per entry and returned as is. getInstance() creates a
		// new execution, and so opens a new foreign-key iterator, on every call.
		return new ProcedureEntry() {
			private final ProcedureSignature[] signatures = { SIGNATURE };

			public String getName() {
				return NAME;
			}

			public String getDescription(Locale locale) {
				return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public ProcedureSignature[] getSignatures() {
				return signatures;
			}

			public ProcedureExecution getInstance(ProcedureSignature selectedSignature, ProcedureArgument[] actualParams,
					ServerQueryContext ctx) throws LeSelectException {
				return new ProcedureGetExportedKeys(selectedSignature, actualParams, ctx);
			}
		};
	}

	/**
	 * Cursor over the matching foreign-key columns. It is set once in the constructor and closed
	 * in close().
	 */
	private ForeignKeyIterator fkeys;

	public ProcedureGetExportedKeys(ProcedureSignature signature, ProcedureArgument[] actualParams, ServerQueryContext ctx) throws LeSelectException {
		super(signature, actualParams, ctx);

		MetaDataManager metadataManager = MetaDataManager.getInstance();

		DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary(ctx.getQuerySession());
		// Arguments are read by position, so the caller must supply all three as SIGNATURE
		// declares. The iterator is opened here, before any call to next().
		fkeys = metadata.getExportedKeysJDBC(actualParams[0].stringValue(), actualParams[1].stringValue(), actualParams[2].stringValue());
	}

	/**
	 * @see ProcedureExecution#cancel()
	 */
	public void cancel() {
	}

	/**
	 * @see ProcedureExecution#close()
	 */
	public void close() {
		// Releases the iterator opened in the constructor.
		fkeys.close();
	}

	/**
	 * @see ProcedureExecution#getName()
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * @see ProcedureExecution#next()
	 */
	public boolean next() throws LeSelectException {
		// A true return means the holders now hold one row for the current key column. On false,
		// nothing is written and the holders keep the previous row's values.
		if (fkeys.next()) {
			fillHolders();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Put values in the holders
	 */
	private void fillHolders() {
		((StringHolder) valueHolders[0]).isNull = false;
		((StringHolder) valueHolders[0]).value = fkeys.getPKCatalogName();
		((StringHolder) valueHolders[1]).isNull = false;
		((StringHolder) valueHolders[1]).value = fkeys.getPKSchemaName();
		((StringHolder) valueHolders[2]).isNull = false;
		((StringHolder) valueHolders[2]).value = fkeys.getPKTableName();
		((StringHolder) valueHolders[3]).isNull = false;
		((StringHolder) valueHolders[3]).value = fkeys.getPKColumnName();
		((StringHolder) valueHolders[4]).isNull = false;
		((StringHolder) valueHolders[4]).value = fkeys.getFKCatalogName();
		((StringHolder) valueHolders[5]).isNull = false;
		((StringHolder) valueHolders[5]).value = fkeys.getFKSchemaName();
		((StringHolder) valueHolders[6]).isNull = false;
		((StringHolder) valueHolders[6]).value = fkeys.getFKTableName();
		((StringHolder) valueHolders[7]).isNull = false;
		((StringHolder) valueHolders[7]).value = fkeys.getFKColumnName();
		((IntHolder) valueHolders[8]).isNull = false;
		((IntHolder) valueHolders[8]).value = fkeys.getKeySequence();
		((IntHolder) valueHolders[9]).isNull = false;
		((IntHolder) valueHolders[9]).value = IMPLICIT_UPDATE_RULE;
		((IntHolder) valueHolders[10]).isNull = false;
		((IntHolder) valueHolders[10]).value = IMPLICIT_DELETE_RULE;
		((StringHolder) valueHolders[11]).isNull = false;
		((StringHolder) valueHolders[11]).value = fkeys.getFKName();
		((StringHolder) valueHolders[12]).isNull = false;
		((StringHolder) valueHolders[12]).value = fkeys.getPKName();
		((IntHolder) valueHolders[13]).isNull = false;
		((IntHolder) valueHolders[13]).value = IMPLICIT_DEFERRABILITY;
	}

}

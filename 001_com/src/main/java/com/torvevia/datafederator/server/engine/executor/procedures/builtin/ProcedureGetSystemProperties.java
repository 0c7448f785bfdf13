/*
 * Lists each JVM system property as a row of name, value and usage tag, and only administrators
 * may run it. The constructor checks admin rights and then takes three things: the enumeration of
 * property names, the startup-parameter set and the system-parameter key list used for tagging.
 * Each next() pulls one name from the enumeration. fillHolders then writes that property's current
 * value and a USED_BY tag of DF_STARTUP, DF_SYSTEM or OTHER. close() nulls the enumeration and the
 * lookups, so it has to be the last call.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class ProcedureGetSystemProperties extends AbstractBuiltInProcedure {

	private static final String NAME = "getSystemProperties"; //$NON-NLS-1$
	private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_SYSTEM_PROPERTIES"; //$NON-NLS-1$
	/**
	 * Parallel with COLUMN_TYPES, and every column is a STRING, so each holder is cast to
	 * StringHolder.
	 */
	private static final String[] COLUMN_NAMES = new String[] {
			"NAME", "VALUE", "USED_BY" }; //$NON-NLS-1$  
	private static final int[] COLUMN_TYPES = new int[] { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING };

	/**
	 * These are the tag values placed in USED_BY. The order of checks in fillHolders decides
	 * between them when a name appears in more than one source.
	 */
	private static final String USED_BY_STARTUP = "DF_STARTUP"; //$NON-NLS-1$
	private static final String USED_BY_SYSTEM = "DF_SYSTEM"; //$NON-NLS-1$
	private static final String USED_BY_OTHER = "OTHER"; //$NON-NLS-1$

	private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME, new int[0], COLUMN_TYPES, COLUMN_NAMES);

	public static ProcedureEntry getRoutineEntry() {
		return new ProcedureEntry() {

			private final ProcedureSignature[] signatures = new ProcedureSignature[] { SIGNATURE };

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
				return new ProcedureGetSystemProperties(signature, arguments, queryContext);
			}
		};
	}

	private Properties systemProperties;
	/**
	 * The property-name enumeration is the row cursor itself. It is consumed once, so each name
	 * appears at most once per execution.
	 */
	private Enumeration enume;

	private String currentPropName;
	private Properties startupParameters;
	/**
	 * This list is used only for its contains() lookup, a linear scan for each row.
	 */
	private List<String> sytemParamsList;

	public ProcedureGetSystemProperties(ProcedureSignature signature, ProcedureArgument[] arguments,
			ServerQueryContext queryContext) throws LeSelectException {
		super(signature, arguments, queryContext);
		if (!queryContext.getConnectionContext().isAdmin()) {
			throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
		}
		// Only the names are taken from this snapshot here. Values are read again per row through
		// System.getProperty.
		systemProperties = System.getProperties();
		enume = systemProperties.propertyNames();
		startupParameters = StartupParameters.getInstance().listStartupParameters();
		// Arrays.asList wraps the key array so that it can be searched with contains().
		sytemParamsList = Arrays.asList(SystemParameters.getInstance().keys());
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#cancel()
	 */
	public void cancel() {
		//no-op processing
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#close()
	 */
	public void close() {
		enume = null;
		startupParameters = null;
		sytemParamsList = null;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#next()
	 */
	public boolean next() throws LeSelectException {
		// There is one row per enumerated name, and the call returns false once the enumeration is
		// exhausted.
		if (enume.hasMoreElements()) {
			currentPropName = (String) enume.nextElement();
			fillHolders();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#getName()
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * Fills in the data for the current row.
	 */
	private void fillHolders() {
		((StringHolder) valueHolders[0]).isNull = false;
		((StringHolder) valueHolders[0]).value = currentPropName;
		((StringHolder) valueHolders[1]).isNull = false;
		((StringHolder) valueHolders[1]).value = System.getProperty(currentPropName);
		((StringHolder) valueHolders[2]).isNull = false;
		String usedBy;
		// Startup parameters are checked first, so a name that is in both lookups is tagged
		// DF_STARTUP. A name found only among the system-parameter keys gets DF_SYSTEM, and a
		// JVM-only name such as java.version gets OTHER.
		if (startupParameters.containsKey(currentPropName)) {
			usedBy = USED_BY_STARTUP;
		} else if (sytemParamsList.contains(currentPropName)) {
			usedBy = USED_BY_SYSTEM;
		} else {
			usedBy = USED_BY_OTHER;
		}
		((StringHolder) valueHolders[2]).value = usedBy;
	}

}

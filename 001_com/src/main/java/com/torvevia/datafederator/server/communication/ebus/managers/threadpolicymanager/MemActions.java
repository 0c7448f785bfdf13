package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.params.UnknownParameterException;
import com.sap.tracelog.TraceLog;

/**
 * This class provides several constants for different actions to be taken on
 * imminent out of memory.
 */
class MemActions {

	static final int NONE = 0;

	static final int FREEZE = 1;

	static final int CANCEL_RUN = 2;

	static final int CANCEL_ALL = 3;

	static final int KILL = 4;
	
	private static final String IMMINENT_MEM_OUT_ACTION_PARAM = "THREADPOOL_ACTION_ON_OUT_OF_MEMORY";
	
	/**
	 * 
	 * @return the user imposed action on occurrence of imminent out of memory
	 */
	static int getImminentMemOutAction(){
		String stringAction;
		try {
			// A missing parameter is treated as fatal rather than falling back to NONE.
			stringAction = SystemParameters.getInstance().getString(IMMINENT_MEM_OUT_ACTION_PARAM);
		} catch (UnknownParameterException e) {
			throw new LeSelectFatalError(e);
		}
		
		// Matching ignores case; any text that is not a known value, including "none", yields
		// NONE, and only unknown text logs a warning.
		if(stringAction.equalsIgnoreCase("freeze"))
			return FREEZE;
		
		if(stringAction.equalsIgnoreCase("cancel running"))
			return CANCEL_RUN;
		
		if(stringAction.equalsIgnoreCase("cancel all"))
			return CANCEL_ALL;
		
		// The text "kill&freeze" maps to KILL.
		if(stringAction.equalsIgnoreCase("kill&freeze"))
			return KILL;
		
		if (!stringAction.equalsIgnoreCase("none")) {
			TraceLog.Warning("Ignoring bad value for parameter THREADPOOL_ACTION_ON_OUT_OF_MEMORY");
		}
		return NONE;
	}
}

package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.common.LeSelectWarning;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectReportedWrapperWarning;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;

/**
 * Helper related to wrapper communication.
 *
 */
public class WrapperHelper {

	/**
	 * Convert a WrapperWarning to an {@link LeSelectReportedWrapperWarning}.
	 * 
	 * @param wrapperWarning the warning reported by the wrapper
	 * @return the converted warning, or null if no warning is given
	 * @throws LeSelectException thrown in case of a configuration problem
	 */
	public static LeSelectWarning convertWarning(final WrapperWarning wrapperWarning) throws LeSelectException {
		// A missing warning becomes null instead of an error, so callers must check the result for
		// null before using it.
		if (wrapperWarning == null) {
			return null;
		} else {
			// Construction of the wrapping warning may throw LeSelectException when there is a
			// configuration problem.
			return new LeSelectReportedWrapperWarning(wrapperWarning);
		}
	}
}

/*
 * Renders the SELECT clause with a TOP prefix for the outermost query when the row limit is
 * positive, and otherwise with DISTINCT when requested. Combining TOP with DISTINCT at level 0
 * throws.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.DefaultSelectFragment;
import com.sap.tracelog.TraceLog;

public class TeradataSelectFragment extends DefaultSelectFragment {
	private int maxRows;

	private static final String NOT_SUPPORTED_OPTION_MESSAGE = "Teradata does not support TOP N option with DISTINCT option";

	public TeradataSelectFragment(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * 
	 * @return the string of the select part. like : <code>SELECT TOP 11</code>
	 */
	@Override
	public String getFragmentString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		// Nested levels ignore the limit but still get DISTINCT. For example, maxRows 11 at level
		// 0 gives 'SELECT TOP 11 ' followed by the projections.
		if ((level == 0) && (maxRows > 0)) {
			if (distinct) {
				TraceLog.Error(NOT_SUPPORTED_OPTION_MESSAGE);
				throw new IllegalStateException(NOT_SUPPORTED_OPTION_MESSAGE);
			} else {
				sb.append("TOP " + maxRows + " ");
			}
		} else if (distinct) {
			sb.append("DISTINCT ");
		} 

		sb.append(projections.toString());
		return sb.toString();

	}
}

package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SelectFragment;
import com.sap.tracelog.TraceLog;

import java.util.Locale;

/**
 * Limits Teradata queries either by row count or by sampling, never both. maxRows is passed to
 * each new TeradataSelectFragment for a TOP clause, and getExtraFragment adds a SAMPLE clause at
 * the outermost level.
 */
public class TeradataDialect extends DefaultSQLDialect {
	private int maxRows;
	private int sampleSize;

	private static final String NOT_SUPPORTED_OPTION_MESSAGE = "Teradata does not support TOP option with SAMPLE option";

	public TeradataDialect(int maxRows, int sampleSize) {
		// Zero or negative values turn an option off, so only two positive values are rejected;
		// for example, maxRows 10 with sampleSize 0 passes and stores 11.
		if (maxRows > 0 && sampleSize > 0) {
			TraceLog.Error(NOT_SUPPORTED_OPTION_MESSAGE);
			throw new IllegalArgumentException(NOT_SUPPORTED_OPTION_MESSAGE);
		}

		// a positive limit is raised by one row
		if (maxRows > 0)
			this.maxRows = maxRows + 1;
		else
			this.maxRows = maxRows;
		this.sampleSize = sampleSize;
	}

	@Override
	public SelectFragment createSelectFragment() {
		return new TeradataSelectFragment(maxRows);
	}

	@Override
	public String getExtraFragment(int level, Locale dataLocale) {
		// For example, sampleSize 100 gives ' SAMPLE 100' at level 0 and an empty string for
		// nested levels.
		if (sampleSize > 0 && 0 == level) {
			return " SAMPLE " + sampleSize;
		} else {
			return "";
		}
	}
}

/*
 * Runs plain, non-prepared queries against the SAP BW source. Construction increments a statement
 * metric and close() decrements it. executeQuery reduces the context's data locale to a language
 * code, wraps the SQL text in a SapNWBIQuery, and keeps the resulting result set so that close can
 * release it. Updates are refused, and describe returns no metadata.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.IntroscopeMetrics;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIQuery;

import java.util.Locale;

public class SapNWBIWrapperStatement implements WrapperStatement {

	SapNWBIWrapperConnection wrConnection;

	SapNWBIWrapperResultSet resultSet;

	public SapNWBIWrapperStatement(SapNWBIWrapperConnection wrConnection) {
		this.wrConnection = wrConnection;
		IntroscopeMetrics.statementIncrement();
	}

	@Override
	public int executeUpdate(WrapperQuery query, WrapperQueryContext context) throws WrapperException {
		// The source is read-only through this wrapper, so every update attempt ends in this
		// exception.
		throw SapNWBIWrapperExceptionHelper.executeUpdateNotImplemented();
	}

	@Override
	public WrapperResultSet executeQuery(WrapperQuery query, WrapperQueryContext context) throws WrapperException {
		Locale dataLocale = context.getDataLocale();
		String sapDataLanguage = dataLocale == null ? null : dataLocale.getLanguage();
		// The no-argument getSQLString is used because a plain statement has no parameter set to
		// bind.
		SapNWBIQuery sapQuery = new SapNWBIQuery(query.getSQLString(), sapDataLanguage);
		resultSet = new SapNWBIWrapperResultSet(wrConnection, sapQuery);
		return resultSet;
	}

	@Override
	public WrapperResultSetMetaData describe(String nativeQuery) throws WrapperException {
		return null;
	}

	@Override
	public void close() throws WrapperException {
		// Only the most recent result set is held, so any earlier ones are not closed here.
		if (resultSet != null)
			resultSet.close();
		// The decrement runs on every close() call. It balances the increment in the constructor
		// only when close runs exactly once.
		IntroscopeMetrics.statementDecrement();
	}

	@Override
	public void cancel() throws WrapperException {
		close();
	}

}

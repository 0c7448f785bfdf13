/*
 * Shared dialect instance that changes only update fragments, returning a new
 * SQLServerUpdateFragment on each call so that each statement builds its own header.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

public class SQLServerDialect extends DefaultSQLDialect {
	private static SQLServerDialect instance = new SQLServerDialect();

	public static SQLDialect getInstance() {
		return instance;
	}

	@Override
	public UpdateFragment createUpdateFragment() {
		return new SQLServerUpdateFragment();
	}

	protected SQLServerDialect() {
	}
}

/*
 * Shared dialect instance that changes only ordering. Its order-by fragments spell out NULLS FIRST
 * for ascending and NULLS LAST for descending.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.OrderByFragment;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;

public class OracleDialect extends DefaultSQLDialect {
	private static OracleDialect instance = new OracleDialect();

	public static SQLDialect getInstance() {
		return instance;
	}

	@Override
	public OrderByFragment createOrderByFragment() {
		return new OracleOrderByFragment();
	}

	protected OracleDialect() {
	}
}

/*
 * Shared dialect instance with a private constructor that differs from DefaultSQLDialect only by
 * answering true to isSAPNWBI.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;

public class SapNWBIDialect extends DefaultSQLDialect {
	private static SapNWBIDialect instance = new SapNWBIDialect();

	public static SQLDialect getInstance() {
		return instance;
	}

	private SapNWBIDialect() {
	}

	@Override
	public boolean isSAPNWBI() {
		return true;
	}
}

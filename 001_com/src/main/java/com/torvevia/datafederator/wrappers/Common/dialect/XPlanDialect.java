/*
 * Shared dialect instance with a private constructor that differs from DefaultSQLDialect only by
 * reporting isXML as true.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;

public class XPlanDialect extends DefaultSQLDialect {
	private static XPlanDialect instance = new XPlanDialect();

	public static SQLDialect getInstance() {
		return instance;
	}

	// Not to be sub-classed.
	private XPlanDialect() {
	}

	@Override
	public boolean isXML() {
		return true;
	}
}

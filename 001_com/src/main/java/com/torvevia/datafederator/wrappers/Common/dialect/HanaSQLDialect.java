package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;

import java.util.Locale;

public class HanaSQLDialect extends DefaultSQLDialect {
	private static HanaSQLDialect instance = new HanaSQLDialect();

	/**
	 * Get this dialect's default instance as an <code>SQLDialect</code> interface.
	 * 
	 * @return   The singleton instance.
	 */
	public static SQLDialect getInstance() {
		return instance;
	}

	/**
	 * Constructs an HanaSQLDialect implementation.
	 */
	protected HanaSQLDialect() {
	}

	@Override
	public String getExtraFragment(int queryCase, Locale nleLocale) {
		// the locale parameter is only added for query case 0
		if (queryCase == 0 && nleLocale != null) {
			// The locale's toString is used, so Locale.FRANCE gives " WITH PARAMETERS
			// ('locale'='fr_FR')".
			return " WITH PARAMETERS ('locale'='" + nleLocale + "')";
		}
		return "";
	}

}

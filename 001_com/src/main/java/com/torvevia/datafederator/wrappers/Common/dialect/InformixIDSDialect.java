/*
 * Informix IDS dialect. It keeps the default select, join and order-by fragments, and substitutes
 * Informix-specific subquery and update fragments.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.SubQueryFragment;
import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

public class InformixIDSDialect extends DefaultSQLDialect
{
	/**
	 * Created once when the class loads; getInstance always returns this same object.
	 */
	private static InformixIDSDialect instance = new InformixIDSDialect();

	/**
	 * Get this dialect's default instance as an <code>SQLDialect</code> interface.
	 * 
	 * @return   The singleton instance.
	 */
	public static SQLDialect getInstance() {
		return instance;
	}

	@Override
	public SubQueryFragment createSubQueryFragment() {
		return new InformixIDSSubQueryFragment();
	}

	@Override
	public UpdateFragment createUpdateFragment() {
		return new InformixIDSUpdateFragment();
	}

}

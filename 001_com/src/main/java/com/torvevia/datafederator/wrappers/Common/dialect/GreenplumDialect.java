package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

/**
 * SQL dialect representing Greenplum SQL. Standard SQL but temporary tables are
 * session wide.
 */
public class GreenplumDialect extends DefaultSQLDialect {
	/**
	 * Created eagerly and shared by all callers; the dialect holds no per-query state.
	 */
	private static GreenplumDialect instance = new GreenplumDialect();

	/**
	 * Get this dialect's default instance as an <code>SQLDialect</code> interface.
	 * 
	 * @return   The singleton instance.
	 */
	public static SQLDialect getInstance() {
		return instance;
	}

	@Override
	public UpdateFragment createUpdateFragment() {
		return new GreenplumUpdateFragment();
	}
}

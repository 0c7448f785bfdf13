package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.JoinFragment;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;

/**
 * SQL dialect representing Hive SQL. Standard SQL with Hive join syntax.
 */
public class HiveDialect extends DefaultSQLDialect {
	private static HiveDialect instance = new HiveDialect();

	/**
	 * Get this dialect's default instance as an <code>SQLDialect</code> interface.
	 * 
	 * @return   The singleton instance.
	 */
	public static SQLDialect getInstance() {
		return instance;
	}

	/**
	 * Constructs a HiveDialect implementation.
	 */
	protected HiveDialect() {
	}

	@Override
	public JoinFragment createJoinFragment(int joinType, boolean isEquiJoin) {
		// Hive uses its own join fragment for every join type; isEquiJoin is ignored.
		return new HiveJoinFragment(joinType);
	}

}

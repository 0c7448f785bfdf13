/*
 * Base SQL dialect whose factory methods each return a new default fragment: select, ANSI join,
 * order by, parenthesised subquery, and update. Subclasses replace only the fragments their
 * database needs. No extra query fragment is added, and both product checks report false.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.DefaultSelectFragment;
import com.torvevia.datafederator.spi.wrapper.JoinFragment;
import com.torvevia.datafederator.spi.wrapper.OrderByFragment;
import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.SelectFragment;
import com.torvevia.datafederator.spi.wrapper.SubQueryFragment;
import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

import java.util.Locale;

public abstract class DefaultSQLDialect implements SQLDialect
{
	@Override
	public SelectFragment createSelectFragment() {
		return new DefaultSelectFragment();
	}

	@Override
	public JoinFragment createJoinFragment(int joinType, boolean isEquiJoin) {
		// The ANSI fragment is used for every join type, and isEquiJoin is ignored.
		return new ANSIJoinFragment(joinType);
	}

	@Override
	public OrderByFragment createOrderByFragment() {
		return new DefaultOrderByFragment();
	}

	@Override
	public SubQueryFragment createSubQueryFragment() {
		return new DefaultSubQueryFragment();
	}

	@Override
	public UpdateFragment createUpdateFragment() {
		return new DefaultUpdateFragment();
	}

	@Override
	public String getExtraFragment(int queryCase, Locale nleLocale) {
		// An empty string lets callers append the result unconditionally, whatever queryCase or
		// locale is given.
		return "";
	}

	@Override
	public boolean isSAPNWBI() {
		return false;
	}

	@Override
	public boolean isXML() {
		return false;
	}

}

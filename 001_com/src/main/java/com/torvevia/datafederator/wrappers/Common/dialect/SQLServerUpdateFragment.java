/*
 * Writes the statement header itself without calling DefaultUpdateFragment.setOperation, and does
 * not use the temporary flag. For example, CREATE on table t gives 'CREATE TABLE t'.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

/**
 * <p>
 * SQL Server UpdateFragment implementation.
 * <p>
 */
public class SQLServerUpdateFragment extends DefaultUpdateFragment
{

	@Override
	public void setOperation(UpdateFragment.Operation operation, String table,
			boolean temporary) {
		switch (operation) {
		case CREATE:
			header.append("CREATE TABLE ");
			break;
		case DROP:
			header.append("DROP TABLE ");
			break;
		case INSERT:
			header.append("INSERT INTO ");
			break;
		}
		header.append(table);
	}
}

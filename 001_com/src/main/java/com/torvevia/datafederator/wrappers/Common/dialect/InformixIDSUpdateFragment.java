package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

/**
 * UpdateFragment for creating InformixIDS temporary tables.
 * <p>
 * When a temporary table is created, a <code>CREATE TEMP TABLE ... WITH NO LOG</code>
 * is performed (instead of <code>CREATE TABLE ...</code>).
 *
 */
public class InformixIDSUpdateFragment extends DefaultUpdateFragment
{
	private Operation operation;

	private String tableName;

	private boolean temporary;

	private String sql = null;

	/**
	 * Constructs an InformixIDSUpdateFragment instance.
	 */
	public InformixIDSUpdateFragment() {
		super();
	}

	@Override
	public void setOperation(Operation operation, String tableName, boolean temporary) {
		this.operation = operation;
		this.tableName = tableName;
		this.temporary = temporary;

		if (!this.temporary) {
			super.setOperation(operation, tableName, temporary);
		}
		else {
			switch (operation) {
			case CREATE:
				header.append("CREATE TEMP TABLE ");
				break;
			case DROP:
				header.append("DROP TABLE ");
				break;
			case INSERT:
				header.append("INSERT INTO ");
				break;
			}
			header.append(tableName);
		}
	}

	@Override
	public String getFragmentString() {
		// Must be called after setOperation; when temporary is set, operation must be non-null.
		if (!this.temporary) {
			return super.getFragmentString();
		}
		switch (operation) {
		case CREATE:
			if (sql == null) {
				if (body.length() > 0)
					body.append(")");
				// A temporary CREATE gets the suffix, for example "CREATE TEMP TABLE t(a int) WITH
				// NO LOG". The result is cached in this class's own sql field.
				sql = header.toString() + body.toString() + " WITH NO LOG";

			}
			return sql;
		case DROP:
		case INSERT:
			return super.getFragmentString();
		}
		return null;
	}

}

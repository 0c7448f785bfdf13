/*
 * Builds CREATE, DROP or INSERT statements from a header, set by setOperation, and a body of
 * columns or values. The body's first item opens the list, and getFragmentString closes it. For
 * example, INSERT into t with values 1 and 2 gives "INSERT INTO t VALUES(1, 2)".
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

public class DefaultUpdateFragment implements UpdateFragment
{
	protected StringBuffer header = new StringBuffer();

	protected StringBuffer body = new StringBuffer();

	private String sql = null;

	@Override
	public void addColumn(String column) {
		// The body is empty only before the first item, so that item opens the list and later ones
		// are separated by commas.
		if (body.length() == 0)
			body.append("(");
		else
			body.append(", ");
		body.append(column);
	}

	@Override
	public void addValue(String value) {
		// VALUES( is only written when the body is empty; after addColumn a value is appended as
		// one more list item.
		if (body.length() == 0)
			body.append(" VALUES(");
		else
			body.append(", ");
		body.append(value);
	}

	@Override
	public String getFragmentString() {
		// The result is cached: the closing parenthesis is added once, and items added after the
		// first call are not reflected.
		if (sql == null) {
			if (body.length() > 0)
				body.append(")");
			sql = header.toString() + body.toString();
		}
		return sql;
	}

	@Override
	public void setOperation(Operation operation, String tableName, boolean temporary) {
		switch (operation) {
		case CREATE:
			header.append("CREATE");
			if (temporary)
				header.append(" TEMPORARY");
			header.append(" TABLE ");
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

/*
 * Builds Greenplum update statements. Non-temporary operations are handled entirely by
 * DefaultUpdateFragment. A temporary CREATE writes CREATE LOCAL TEMPORARY TABLE and adds ON COMMIT
 * PRESERVE ROWS to the finished statement, so the rows outlive each commit. setOperation must be
 * called before getFragmentString, because that method reads the stored flag and operation.
 */
package com.torvevia.datafederator.wrappers.Common.dialect;

import com.torvevia.datafederator.spi.wrapper.UpdateFragment;

/**
 * UpdateFragment for creating greenplum compatible insert
 */
public class GreenplumUpdateFragment extends DefaultUpdateFragment {
	private Operation operation;

	private String tableName;

	private boolean temporary;

	private String sql = null;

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
				header.append("CREATE LOCAL TEMPORARY TABLE ");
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
		// Only a temporary CREATE needs its own text; temporary DROP and INSERT use the parent's
		// output.
		if (!this.temporary) {
			return super.getFragmentString();
		}
		switch (operation) {
		case CREATE:
			// This class keeps its own cached sql, so the closing parenthesis and the suffix are
			// added only once.
			if (sql == null) {
				if (body.length() > 0)
					body.append(")");
				sql = header.toString() + body.toString() + " ON COMMIT PRESERVE ROWS";

			}
			return sql;
		case DROP:
		case INSERT:
			return super.getFragmentString();
		}
		return null;
	}

}

package com.torvevia.datafederator.wrappers.Common.dialect;

import java.util.StringTokenizer;

/**
 * <p>
 * Join fragment using the Oracle (+) notation for outer joins.
 * </p>
 */

public class OracleJoinFragment extends DefaultJoinFragment {
	/**
	 * The last two aliases added decide which side of an outer condition gets the (+) marker.
	 */
	private String previousAlias = null;
	private String currentAlias = null;

	public OracleJoinFragment(int joinType) {
		super(joinType);
	}

	@Override
	public void addJoin(String tableName, String qualifiedTableName,
			String alias, long cardinality) {
		doAddJoin(qualifiedTableName, alias);
	}

	@Override
	public void addJoin(String query, String alias) {
		doAddJoin(query, alias);
	}

	@Override
	public void addCondition(String condition) {
		if (condition == null)
			return;
		// Outer conditions go into the WHERE part, because in this notation the FROM list stays a
		// plain comma list.
		switch (getJoinType()) {
		case INNER_JOIN:
			throw new Error("Internal error: unexpected join type "
					+ getJoinType());
		case LEFT_JOIN:
		case RIGHT_JOIN:
		case FULL_JOIN:
			wherePart.append(createOracleOuterCondition(condition));
			break;
		default:
			throw new Error("Internal error: unexpected join type "
					+ getJoinType());
		}
	}

	/**
	 * Decomposition of the used condition :
	 * <ul>
	 * <li>For left outer join : inner alias will be the current alias</li>
	 * <li>For right outer join : inner alias will be the previous alias</li>
	 * </ul>
	 * 
	 * @param onCondition the ON condition of the outer join
	 * @return the transformed condition into an inner-join ( + notation used
	 *         to define an outer join inner table )
	 */
	private String createOracleOuterCondition(String onCondition) {
		StringBuffer ret = new StringBuffer();
		// Delimiters are returned as tokens and appended unchanged, so the output keeps the
		// original spacing and brackets. For example, with searchAlias B, "A.x = B.y" becomes "A.x
		// = B.y (+)".
		StringTokenizer st = new StringTokenizer(onCondition, "(). ", true);
		// For a left join the table added last is the optional side; for a right join it is the
		// one added before it.
		String searchAlias = null; // alias whose columns get the (+) marker
		if (getJoinType() == LEFT_JOIN)
			searchAlias = currentAlias;
		else
			searchAlias = previousAlias;
		// flag to treat the 3 different tokens of a join condition
		boolean prevFound = false;
		boolean insertNext = false;
		while (st.hasMoreTokens()) {
			String cToken = st.nextToken();
			// After "alias ." the next token is the column, and the marker is placed just after
			// it.
			if (insertNext) {
				if (prevFound)
					// this token is the column name
					prevFound = false;
				else {
					// need to add this token
					ret.append(" (+)");
					insertNext = false;
				}

			}
			else if (cToken.equals(searchAlias)) {
				// we found the alias
				prevFound = true;
			}
			else {
				if (prevFound) {
					// we found the alias .
					if (cToken.equals(".")) {
						// the + will have to inserted after next token
						insertNext = true;
						// This stays true so the column token that follows is consumed before the
						// marker is written.
						prevFound = true;
					}
				}
				else
					prevFound = false;
			}
			ret.append(cToken);
		}
		// A column that ends the condition never gets a following token, so its marker is added
		// here.
		if (insertNext && !prevFound)
			ret.append(" (+)");
		return ret.toString();
	}

	private void doAddJoin(String tableOrQuery, String alias) {
		// Every join type is written as a comma separator; the outer semantics come only from the
		// (+) markers.
		if (fromPart.length() > 0) {
			switch (getJoinType()) {
			case INNER_JOIN:
			case LEFT_JOIN:
			case RIGHT_JOIN:
			case FULL_JOIN:
				fromPart.append(", ");
				break;
			default:
				throw new Error("Internal error: unexpected join type "
						+ getJoinType());
			}
		}
		fromPart.append(tableOrQuery);
		fromPart.append(" ");
		fromPart.append(alias);
		// Keep only the last two aliases, since a condition refers to the pair most recently
		// joined.
		previousAlias = currentAlias;
		currentAlias = alias;
	}
}

package com.torvevia.datafederator.wrappers.Common.dialect;

/**
 * JoinFragment for the HiveSQL SQL Standard.
 */
public class HiveJoinFragment extends DefaultJoinFragment {

	/**
	 * Constructs an HiveJoinFragment for the specified joinType. Supported values for this constructor are:
	 *
	 * <UL>
	 * <LI>0: inner join</LI>
	 * <LI>1: left outer join</LI>
	 * <LI>2: right outer join</LI>
	 * <LI>3: full outer join</LI>
	 * </UL>
	 *
	 * @param joinType The type of join for this fragment.
	 */
	public HiveJoinFragment(int joinType) {

		super(joinType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addJoin(String tableName, String qualifiedTableName, String alias, long cardinality) {

		doAddJoin(qualifiedTableName, alias);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addJoin(String query, String alias) {

		doAddJoin(query, alias);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addCondition(String condition) {

		if (condition == null) {
			// No condition to add.
			return;
		}
		// ON is appended only for outer joins. A condition for type 0 is an internal error, even
		// though inner joins are written with JOIN here.
		switch (getJoinType()) {
			case INNER_JOIN:
				throw new Error("Internal error: INNER_JOIN not expected here");

			case LEFT_JOIN:
				fromPart.append(" ON ").append(condition);
				break;
			case RIGHT_JOIN:
				fromPart.append(" ON ").append(condition);
				break;
			case FULL_JOIN:
				fromPart.append(" ON ").append(condition);
				break;
			default:
				throw new Error("Internal error: Unknown join type");
		}
	}

	/**
	 * Adds a new join throught the qualified name of a table or the query present in the FROM clause.
	 *
	 * @param tableOrQuery The name of the table or a subquery.
	 * @param alias The alias of the table or subquery.
	 */
	private void doAddJoin(String tableOrQuery, String alias) {

		// Same as the ANSI fragment except that inner joins use " JOIN " instead of a comma, for
		// example "T1 a JOIN T2 b".
		if (fromPart.length() > 0) {
			switch (getJoinType()) {
				case INNER_JOIN:
					fromPart.append(" JOIN ");
					break;
				case LEFT_JOIN:
					fromPart.append(" LEFT OUTER JOIN ");
					break;
				case RIGHT_JOIN:
					fromPart.append(" RIGHT OUTER JOIN ");
					break;
				case FULL_JOIN:
					fromPart.append(" FULL OUTER JOIN ");
					break;
				default:
					throw new Error("Internal error: Unknown join type");
			}
		}
		fromPart.append(tableOrQuery).append(" ").append(alias);
	}

}

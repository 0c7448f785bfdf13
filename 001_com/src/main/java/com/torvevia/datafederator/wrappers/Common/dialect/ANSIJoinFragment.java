package com.torvevia.datafederator.wrappers.Common.dialect;

/**
 * JoinFragment for the ANSI SQL-92 Standard.
 */

public class ANSIJoinFragment extends DefaultJoinFragment {

  /**
   * Constructs an ANSIJoinFragment for the specified joinType. Supported values for this constructor are:
   * 
   * <UL>
   * <LI>0: inner join</LI>
   * <LI>1: left outer join</LI>
   * <LI>2: right outer join</LI>
   * <LI>3: full outer join</LI>
   * </UL>
   * 
   * @param joinType
   *          The type of join for this fragment.
   */
  public ANSIJoinFragment(int joinType) {

    super(joinType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addJoin(String tableName, String qualifiedTableName, String alias, long cardinality) {

    // Only the qualified name is written; tableName and cardinality are not used.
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
    // ON follows only outer joins. Inner joins are written as a comma list, so a condition for
    // type 0 is treated as an internal error.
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
   * @param tableOrQuery
   *          The name of the table or a subquery.
   * @param alias
   *          The alias of the table or subquery.
   */
  private void doAddJoin(String tableOrQuery, String alias) {

    // The first table gets no join keyword. Each later one is preceded by the separator for this
    // fragment's type, for example "T1 a LEFT OUTER JOIN T2 b".
    if (fromPart.length() > 0) {
      switch (getJoinType()) {

      case INNER_JOIN:
        fromPart.append(", ");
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

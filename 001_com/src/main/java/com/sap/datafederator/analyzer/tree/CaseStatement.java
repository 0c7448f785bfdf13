package com.sap.datafederator.analyzer.tree;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class represents a case statement.
 * <p>
 * A case statement is used to map values to other values. The values to be
 * mapped are specified using the conditions for the single cases of the case
 * statement.
 * </p>
 *
 *
 */
public class CaseStatement
    extends CaseStatementElement
{

  private static final long serialVersionUID = 8680571453000891936L;

    /** The case keyword. */
  private static final String CASE = "case";

  /** The end keyword. */
  private static final String END = "end";

  /**
   * Records whether the last child is the default case, because the children list alone cannot
   * tell.
   */
  private boolean hasDefaultCase;

  /**
   * Creates a new instance.
   *
   * @param cases
   *          The cases which are possible for this case statement.
   * @param defaultCase
   *          The default case for this case statement or <code>null</code> if
   *          there is no default case specified.
   */
  public CaseStatement(final List<Case> cases, final DefaultCase defaultCase) {
    // The cases are added first, in the order given, and the default case, if there is one, comes
    // last; getCases and getDefaultCase rely on this order.
    Iterator<Case> i = cases.iterator();
    while (i.hasNext())
    {
      addChild(i.next());
    }
    if (defaultCase != null)
    {
        hasDefaultCase = true;
        addChild(defaultCase);
    }
    else
    {
        hasDefaultCase = false;
    }
  }

  /**
   * Returns the default case for this case statement.
   *
   * @return The default case for this case statement or <code>null</code> if
   *         there is no default case specified.
   */
  public DefaultCase getDefaultCase() {
      if (!hasDefaultCase) {
          return null;
      }

      List<Formula> children = getChildren();

      return (DefaultCase)children.get(children.size() - 1);
  }

  /**
   * Returns the cases which are possible for this case statement.
   *
   * @return The cases which are possible for this case statement.
   */
  public Case[] getCases() {
      List<Formula> children = getChildren();
      LinkedList<Case> cases = new LinkedList<Case>();
      int childCount = children.size();
      // For example, 3 children with a default gives cases at indexes 0 and 1.
      int lastCaseIndex = hasDefaultCase ? childCount - 1 : childCount;

      for (int i=0; i < lastCaseIndex; i++) {
          cases.addLast((Case)children.get(i));
      }

      return cases.toArray(new Case[cases.size()]);
  }

  @Override
  public String toDisplayString(final ColumnRefRenderer r)
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append(CaseStatement.CASE);

    // Every child is printed in order, which puts the default case just before "end".
    for (Formula e : getChildren() ) {
        buffer.append(" ");

        buffer.append(e.toDisplayString(r));
    }

    buffer.append(" ");
    buffer.append(CaseStatement.END);

    return buffer.toString();
  }

  @Override
  public String printFragment()
  {
      StringBuffer buffer = new StringBuffer();

      buffer.append(CaseStatement.CASE);
      buffer.append(" ");

      // Assumes at least one case; with an empty list this throws ArrayIndexOutOfBoundsException.
      buffer.append(getCases()[0].printFragment());
      buffer.append(" ...");

      return buffer.toString();
  }

  @Override
  public Kind getKind() {
      return Kind.CASESTMT;
  }

}

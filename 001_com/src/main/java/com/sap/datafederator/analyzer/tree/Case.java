package com.sap.datafederator.analyzer.tree;

/**
 * Class represents a single case in a case statement.
 *
 *
 */
public class Case
    extends CaseStatementElement
{

    private static final long serialVersionUID = -1293182576737119687L;
  /** The when keyword. */
  private static final String WHEN = "when";

  /** The then keyword. */
  private static final String THEN = "then";

  /**
   * Creates a new instance.
   *
   * @param condition
   *          The condition expression which if evaluates to true then the
   *          formula is used to map the value.
   * @param formula
   *          The formula used to map the value.
   */
  public Case(final Formula condition, final Formula formula) {
      // Child 0 is the condition and child 1 is the mapping formula; the getters read them by
      // these positions.
      addChild(condition);
      addChild(formula);
  }

  /**
   * Returns the condition expression which if evaluates to true then the
   * formula is used to map the value.
   *
   * @return The condition expression which if evaluates to true then the
   *         formula is used to map the value.
   */
  public Formula getCondition() {
      return getChildren().get(0);
  }

  /**
   * Returns the formula used to map the value.
   *
   * @return The formula used to map the value.
   */
  public Formula getMappingFormula() {
      return getChildren().get(1);
  }

  @Override
  public String toDisplayString(final ColumnRefRenderer r)
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append(Case.WHEN);
    buffer.append(" ");

    buffer.append(getCondition().toDisplayString(r));
    buffer.append(" ");

    buffer.append(Case.THEN);
    buffer.append(" ");

    buffer.append(getMappingFormula().toDisplayString(r));

    return buffer.toString();
  }

  @Override
  public String printFragment()
  {
      StringBuffer buffer = new StringBuffer();

      buffer.append(Case.WHEN);
      buffer.append(" ");

      buffer.append(getCondition().printFragment());
      // A short preview that shows the condition but leaves out the mapping formula.
      buffer.append(" ... ");

      buffer.append(Case.THEN);
      buffer.append(" ...");

      return buffer.toString();
  }

    @Override
    public Kind getKind() {
        return Case.Kind.CASE;
    }

}

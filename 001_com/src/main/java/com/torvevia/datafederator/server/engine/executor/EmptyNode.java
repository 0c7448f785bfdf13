package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * EmptyNode pseudo algebraic operator returns always empty set.
 * next always returns false
 */

public class EmptyNode extends ExecutableNode {

  private ExecutableNode en = null;

  private ValueHolder outputVariables[];

	/**
	 * Constructor
	 * @param id
	 * @throws LeSelectException
	 */
  public EmptyNode(int id, QueryPlan queryPlan, final int columnsToRetain[], ServerQueryContext queryContext)
    throws LeSelectException {

    super(id, queryContext);
    // The child plan is kept only to derive the column layout and to print the tree; it is never
    // opened or read.
    en = (ExecutableNode) queryPlan;

    setInputVariables(en);
		if (TraceLog.S.wouldTrace()) TraceLog.S("Input variables of size " + inputVariables.length + " created.");

    // Output holders copy the input column types so that parents see the same schema even though
    // no row is ever produced.
    outputVariables = new ValueHolder[inputVariables.length];

		for (int i = 0; i < inputVariables.length; i++) {
			outputVariables[i] = inputVariables[i].createHolder();
		}

		setOutputVariables(outputVariables, columnsToRetain);
  }


  @Override
  public void openInternal()
    throws LeSelectException {
  }


  /**
   * Always returns false
   * @throws LeSelectException
   */
  @Override
  public boolean nextInternal()
    throws LeSelectException {
    return false;
  }

  /**
   * Close
   */
  @Override
  public void closeInternal() {

  }


  @Override
  public void cancelInternal() {
  }

	/**
		 * Converts the operator to indented string
		 * The string is returned in the argument which must get passed in.
		 *
		 * @param outBuffer  The StringBuffer to return output in.
		 * @param indentation  The level of indentation
		 * @param doIndent  If true, create output across multiple lines with indentation
		 */
	@Override
	protected void	toIndentedString(StringBuffer outBuffer,
																int indentation,
																boolean doIndent,
																boolean displayId)
	{

		int newIndentation = indentation + 2;
		StringBuffer indentStr = new StringBuffer();
		if (doIndent) {
			indentStr.append("\n");
			for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
				indentStr.append(" ");
		}
		String commaStr;
		if (doIndent)
			commaStr = "," + indentStr.toString();
		else
			commaStr = ", ";

		outBuffer.append(getOptreeName("empty", displayId)); //$NON-NLS-1$
		outBuffer.append("(");

		outBuffer.append(indentStr);

		en.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

		appendColumnsToRetain(outBuffer, commaStr);

		outBuffer.append(")");
	}

	@Override
	public int toDotString(StringBuffer sb, int nodeCount) {
		// Returns 0 instead of an updated node count, and writes nothing to the dot output.
		return 0;
	}

	@Override
	protected boolean doesConsumeMemory() {
		// Produces no rows, so it claims no memory budget.
		return false;
	}

	@Override
	public int getNodeType() {
		return NodeType.EMPTY;
	}

	@Override
	protected void queueInternal() throws LeSelectException {
	}

}

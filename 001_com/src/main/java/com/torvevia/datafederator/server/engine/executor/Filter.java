package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

/**
 * This class stores recursively a tree of conditions that have to be applied on the results returned by an operator. The
 * associated operator is called "Filter"
 */
public final class Filter extends ExecutableNode {
	private QueryPlan qp;

	private ExpressionTree eTree;

	private ExecutableNode en;

	private BooleanHolder filterHolder;

	// *************************************Constructors*************************************//
	Filter(int id, QueryPlan qp, ExpressionTree eTree, int[] columns, ServerQueryContext queryContext) throws LeSelectException {
		super(id, queryContext);
		this.qp = qp;
		this.eTree = eTree;
		// The child plan is cast to ExecutableNode; a QueryPlan that is not one fails here with
		// ClassCastException.
		this.en = (ExecutableNode) qp;

		// Allocate BufferHolder storing variables
		setInputVariables(en);
		TraceLog.S("Input variables of size " + inputVariables.length + " created.");
		// Input variables must be allocated from the child before the output variables and the
		// expression tree can bind to them.
		setOutputVariables(inputVariables, columns);

		// Connect the Expression Tree to the end bufferholder
		this.filterHolder = ((BooleanHolder) eTree.connectOutputHolders(inputVariables));
	}

	//*************************************Main Methods*************************************//
	@Override
	public void openInternal() throws LeSelectException {
		en.open();
	}

	/**
	 * Pulls child rows until the condition holds or the child is exhausted. An exhausted child
	 * returns false without evaluating the tree again, so a stale filterHolder value is never
	 * used.
	 */
	@Override
	public boolean nextInternal() throws LeSelectException {
		boolean hasMore = true;

		// Skip child rows until one satisfies the filter condition
		do {
			hasMore = en.next();
			if (hasMore) {
				// compute writes its result into filterHolder, which the loop condition reads.
				this.eTree.compute(); // Compute the expression tree
			}
		} while (hasMore && !filterHolder.value);
		
		return hasMore;
	}

	@Override
	public void closeInternal() {
		en.close();
	}

	@Override
	public void cancelInternal() {
		en.cancel();
	}

	//*************************************display methods*************************************//
	@Override
	final protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
		int newIndentation = indentation + 2;
		// Compute indent string if needed
		StringBuffer indentStr = new StringBuffer();
		if (doIndent) {
			indentStr.append("\n");
			for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
				indentStr.append(" ");
			}
		}

		//Compute comma string
		String commaStr;
		if (doIndent) {
			commaStr = "," + indentStr.toString();
		} else {
			commaStr = ", ";
		}

		//Write operator name
		outBuffer.append(getOptreeName("filter", displayId));

		outBuffer.append("(");

		//child plan
		outBuffer.append(indentStr);
		// The child is printed at the deeper indentation, so nested operators line up under this
		// one.
		en.toIndentedString(outBuffer, newIndentation, doIndent, displayId);
		//filter
		outBuffer.append(commaStr);
		int size = en.getOutputColumns();
		outBuffer.append(eTree.toString(getVariableNames(size)));
		// Then add kept columns
		appendColumnsToRetain(outBuffer, commaStr);

		outBuffer.append(")");
	}

	@Override
	public int toDotString(StringBuffer sb, int nodeCount) {
		//filter query plan
		sb.append(nodeCount);
		sb.append(" [label=\"" + "Selection\\n");
		int size = en.getOutputColumns();
		StringBuffer aux = new StringBuffer();
		aux.append(eTree.toString(getVariableNames(size)));
		String saux = new String(aux);
		// Splits the condition text into lines of at most 30 characters for the graph label. A
		// 65-character text gives three lines (0–30, 30–60, 60–65). A length that is an exact
		// multiple of 30 adds one empty final line.
		for (int i = 0; i < (saux.length() / 30 + 1); ++i) {
			int n1 = saux.length();
			int n2 = (i + 1) * 30;
			int n = ((n1 < n2) ? n1 : n2);
			sb.append(saux.substring(30 * i, n) + "\\n");
		}
		sb.append("\", shape=polygon, sides=3, color=lightblue, style=filled, peripheries=2, fontname=Arial];\n");
		// Children are numbered from nodeCount + 1. The returned value is the next free number
		// after the whole subtree, so siblings do not reuse ids.
		int afterChild = en.toDotString(sb, nodeCount + 1);
		sb.append(nodeCount);
		sb.append(" -> ").append(nodeCount + 1).append(";\n");
		return afterChild;
	}

	//*************************************Facilities*************************************//
	
	/** {@inheritDoc}
	 */
	@Override
	protected boolean doesConsumeMemory() {
		// A filter holds no buffer of its own, so memory use is whatever its child uses.
		return en.doesConsumeMemory();
	}

	@Override
	public int getNodeType() {
		// filter node type
		return NodeType.FILTER;
	}

	public ExpressionTree getExpressionTree() {
		return eTree;
	}

}

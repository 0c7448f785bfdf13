package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * CacheNode is the class for a cache node in a relational algebraic tree.
 * 
 *         A cache node is a node that saves in memory the result of the subtree
 *         below.
 */
public class CacheNode extends StoreNode implements Cache{

	public CacheNode(int id, QueryPlan queryPlan, final int[] columnsToRetain,
			boolean isSynchronized, ServerQueryContext queryContext)
	throws LeSelectException {
		super(id, queryPlan, columnsToRetain, isSynchronized, queryContext);
	}

	/**
	 * First open delegates to the store node; later opens reopen the cached buffer.
	 */
	@Override
	public void openInternal()
	throws LeSelectException {
		// state -1 means nothing cached yet, so the store node opens normally. Otherwise the
		// cached buffer is rewound for reading rather than recomputing the subtree.
		if (state == -1)
			super.openInternal();
		else {
			if (memoryBuffer != null) {
				memoryBuffer.reopen();
			}
			// Back to reading from memory; a later next serves cached rows again.
			state = 0;
		}
	}


	/**
	 * Called before any next()
	 */
	@Override
	protected void init()
	throws LeSelectException {
		super.init();
	}

	/**
	 * On the first call consumes and caches all input tuples, then returns
	 * the cached tuples one by one.
	 *
	 * @return true if a row is available.
	 * @throws LeSelectException
	 */
	@Override
	public boolean nextInternal()
	throws LeSelectException {
    // Check if we have been canceled by the user
    if (this.queryContext.isCanceling()) {
      throw QueryEngineExceptionHelper.queryCanceled();
    }

		// states: -1 not yet filled, 0 reading from memory, 1 end
		while (true) {
			switch (state)	{
				case -1:
					// A synchronized cache reopens its input before filling, because the input may
					// have been closed by an earlier pass.
					if (isSynchronized)
						inputNode.open();
					// Input is pulled only when at least one row exists; on an empty input init
					// and buffer setup are skipped, and the node goes straight to end.
					if (inputNode.next()) {
						init();
						// Consumes the whole input into memory before the first row is returned;
						// the loop then re-dispatches to state 0 to serve it.
						consumeInputTuples();
						memoryBuffer.openRead();
						state = 0;
						continue;
					}
					state = 1;
					return false;
				case 0:
					// memoryBuffer may be null when nothing was stored; this is treated as end of
					// data.
					if ((memoryBuffer != null) && getNextTuple()) {
						return true;
					}
					state = 1;
					return false;
				default:
					return false;
			}
		}
	}


	/**
	 * Close
	 */
	@Override
	public void closeInternal() {
		// Before the first fill the input was never pulled, so it is only closed once the cache
		// has been used.
		if (state != -1) {
			inputNode.close();
		}
	}


	/**
	 * Clear the cached result
	 */
	@Override
	public void clear() {
		// Clearing goes through the store node's close so that the cached buffer is released,
		// while this node's own close leaves the cache in place.
		super.closeInternal();
	}


	/**
	* Converts the Optree to indented String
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
																boolean displayId) {
		if (isSynchronized)
			toIndentedString(outBuffer, indentation, doIndent, "sync_cache", displayId);
		else
			toIndentedString(outBuffer, indentation, doIndent, "cache", displayId);
	}

	@Override
	protected void toIndentedString(StringBuffer outBuffer, int indentation,
			boolean doIndent, String name, boolean displayId) {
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

		outBuffer.append(getOptreeName(name, displayId)); //$NON-NLS-1$
		outBuffer.append("(");

		outBuffer.append(indentStr);

		inputNode.toIndentedString(outBuffer, newIndentation, doIndent, displayId);

		appendColumnsToRetain(outBuffer, commaStr);

		outBuffer.append(")");
	}


	/**
	* Converts the Optree to "dot" format
	* The string is returned in the argument which must get passed in.
	*
	* @param sb  The StringBuffer to return output in.
	* @param nodeCount  The count of nodes traversed so far
	* @return int  Updated node count
	*/
	@Override
	public int toDotString(StringBuffer sb, int nodeCount)
	{
		return toDotString(sb, nodeCount, "Cache");
	}


	@Override
	public int toDotString(StringBuffer sb, int nodeCount, String name)
	{
		sb.append(nodeCount + " [label=\"" + name + "\\n"); //$NON-NLS-1$ //$NON-NLS-2$
		appendColumnsToRetain(sb, "");
		sb.append("\", shape=box, style=filled, peripheries=2, color=beige, fontcolor=black, fontname=Arial];\n"); //$NON-NLS-1$
		int afterChild = inputNode.toDotString(sb, nodeCount + 1);
		sb.append(nodeCount + " -> " + (nodeCount+1) + ";\n"); 				//$NON-NLS-1$ //$NON-NLS-2$
		return afterChild;
	}


	@Override
	public int getNodeType() {
		// Node-type code used to tell the cache node apart; EmptyNode uses 4.
		return NodeType.CACHE;
	}
}

package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain is the set of nodes that run together as one pipeline, from a root down to its leaves.
 * Inputs that must be fully consumed first start chains of their own.
 */
public class MultiPipeChain implements MemoryConsumer {

    PlanCursor query; //the query

    int id; //the id of the pipe chain

    ExecutableNode root; //the root of the chain, can be root of the query

    List<ExecutableNode> leaves; //the leaves of the chain, can be leaves of the query

    List<ExecutableNode> nodes; //all the nodes of the chain, including root and leaves

    public MultiPipeChain(int theId, PlanCursor theQuery) {
        query = theQuery;
        id = theId;
    }

    /**
     * @return Gets the nodes.
     */
    public List<ExecutableNode> getNodes() {
        return nodes;
    }

    /**
     * @param nodes The nodes to set.
     */
    protected void setNodes(List<ExecutableNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * @param query The query to set.
     */
    protected void setQuery(PlanCursor query) {
        this.query = query;
    }

    /**
     * @param root The root to set.
     */
    protected void setRoot(ExecutableNode root) {
        this.root = root;
    }

    /**
     * @param leaves The leaves to set.
     */
    protected void setLeaves(List<ExecutableNode> leaves) {
        this.leaves = leaves;
    }

    /**
     * @return Returns the query.
     */
    public PlanCursor getQuery() {
        return query;
    }

    /**
     * @return Returns the root.
     */
    public ExecutableNode getRoot() {
        return root;
    }

    /**
     * @return Returns the leaves.
     */
    public List<ExecutableNode> getLeaves() {
        return leaves;
    }

    /**
     * @return Returns the nodes, without leaves and root
     */
    public List<ExecutableNode> getIntermediateNodes() {
        List<ExecutableNode> result = new ArrayList<ExecutableNode>();
        for (ExecutableNode op : nodes) {
            // The root is compared by identity. A node that is both a leaf and the root is
            // excluded once for each reason, so it never appears in the result.
            if (!leaves.contains(op) && (root != op)) {
                result.add(op);
            }
        }
        return result;
    }

    /**
     * Sums the minimum memory of the memory consuming nodes of the chain.
     * @see com.torvevia.datafederator.server.engine.executor.MemoryConsumer#getMinMemory()
     */
    public long getMinMemory() throws LeSelectException {
        // Only nodes that report themselves as memory consumers are cast and summed. A chain with
        // none of them yields 0.
        long minMemory = 0;
        for (ExecutableNode node : nodes) {
            if (node.isMemoryConsumerNode()) {
                minMemory += ((MemoryConsumer) node).getMinMemory();
            }
        }
        return minMemory;
    }

    /**
     * @return Returns the id.
     */
    public int getId() {
        return id;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("PC[" + id + "] {");
        // A chain with a single node has that node as both root and leaf, so it is printed once
        // with the RL tag.
        if (nodes.size() == 1) {
            sb.append("RL::" + root.getOptreeName(true));
        } else {
            sb.append("R::" + root.getOptreeName(true));
            for (ExecutableNode op : getIntermediateNodes()) {
                sb.append(", " + op.getOptreeName(true));
            }
            for (ExecutableNode leaf : leaves) {
                sb.append(", L::" + leaf.getOptreeName(true));
            }
        }
        sb.append("}");
        return sb.toString();
    }

}

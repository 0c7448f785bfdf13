package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A store node that does not store anything and does not consume memory.
 */
public class VirtualStoreNode extends StoreNode {

    /**
     * Creates a virtualstorenode without storing anything in the store. next()
     * method on this node just call next() method of its child node
     * 
     * @param id an identifier for this node in the executable tree
     * @param queryPlan the child node
     * @param columnsToRetain indices of the result columns
     * @param queryContext the context of the current query
     * 
     * @throws LeSelectException
     */
    public VirtualStoreNode(int id, QueryPlan queryPlan, int[] columnsToRetain, ServerQueryContext queryContext)
            throws LeSelectException {
        // No store is allocated; rows come straight from the child node inputNode.
        super(id, queryContext);
        inputNode = (ExecutableNode) queryPlan;
        setInputNodes(new Node[] { (Node) queryPlan });
        // Output variables are the child's, reduced to columnsToRetain.
        setOutputVariables(((ExecutableNode) queryPlan).getOutputVariables(), columnsToRetain);        
    }

    @Override
    public boolean nextInternal() throws LeSelectException {

        // Each row is pulled lazily from the child, so rows cannot be replayed without running the
        // child again.
        boolean n = inputNode.next();

        return n;
    }
    
    @Override
    protected boolean doesConsumeMemory() {
        // Reports no memory use because nothing is buffered.
        return false;
    }

    public int toDotString (StringBuffer sb, int nodeCount) {
        return toDotString (sb, nodeCount, "VirtualStore");
    }

    protected void toIndentedString (StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        toIndentedString (outBuffer, indentation, doIndent, "vstore", displayId);
    }

    public int getNodeType () {
        // Fixed node type code for the virtual store.
        return NodeType.VIRTUAL_STORE;
    }
    
}

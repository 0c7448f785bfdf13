package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

/**
 * Internal optimized node to support set operators in the SQL space.
 */
final public class SubmitableSetOperator extends SubmitableNode {
    
    // contains an array of SubmitableNode
    private SubmitableNode[] plans;

    // the set operator to generate
    private int setType;
    
    // flag to set a parallel execution instead of a sequential one
    private boolean isParallel;
    
    // a list of columns index to sort
    private int[] columnsIndex;

    // true or false according to ascendant or descendant
    private boolean[] columnsOrder;

    /**
     * Creates a new instance of a submitable set operator.
     * @param id an identifier for this node in the executable tree
     * @param qpv a plan vector
     * @param setType the type of set operator
     * @param isParallel whether the execution is parallel
     * @param columnsToRetain indices of the result columns
     * @param queryContext the context of the current query
     * @throws LeSelectException
     */
    public SubmitableSetOperator(
            int id, 
            QueryPlan[] qpv, 
            int setType,
            boolean isParallel,
            int[] columnsToRetain, 
            ServerQueryContext queryContext) throws LeSelectException {
        // All inputs are assumed to share the first plan's output types; an empty qpv fails here
        // with an index error.
        super(
                id,
                ((SubmitableNode) qpv[0]).getOutputTypes(),
                columnsToRetain, queryContext);
        plans= new SubmitableNode[qpv.length];
        this.setType = setType;
        this.isParallel = isParallel;
        // Copying the array keeps later changes to the caller's qpv array from altering this
        // node's inputs.
        System.arraycopy(qpv, 0, plans, 0, qpv.length);
        setInputNodes(plans);
    }
    
    /**
     * Creates a new instance of a submitable union N ary set operator and sort 
     * the result according to the specified columns.
     * @param id an identifier for this node in the executable tree
     * @param qpv a plan vector
     * @param setType the type of set operator
     * @param cIndex the columns to sort
     * @param cOrder the order of sort (true is ascendant, false is descendant)
     * @param columnsToRetain indices of the result columns
     * @param queryContext the context of the current query
     * @throws LeSelectException
     */
    public SubmitableSetOperator(
            int id, 
            QueryPlan[] qpv, 
            int setType,
            int[] cIndex,
            boolean[] cOrder,
            int[] columnsToRetain, 
            ServerQueryContext queryContext) throws LeSelectException {
        // This constructor always produces a parallel operator; the sort columns are kept only for
        // the rendered text.
        this(id, qpv, setType, true, columnsToRetain, queryContext);
        isParallel = true;
        if (TraceLog.S.wouldTrace()) TraceLog.S("submitable set operator");
        columnsIndex = cIndex;
        columnsOrder = cOrder;
    }
    
    /**
     * Each input generates its own wrapper query in array order, then they are combined under
     * setType and projected.
     */
    public WrapperQueryGenerator generateWrapperQuery(WrapperReference wrapperReference, WrapperQueryInfo wqc) throws LeSelectException {
        WrapperQueryGenerator[] gg = new WrapperQueryGenerator[plans.length];
        for (int i = 0; i < gg.length; i++) {
            gg[i] = plans[i].generateWrapperQuery(wrapperReference, wqc);
        }
        WrapperQueryGenerator g = WrapperQueryGenerator.setOperator(wrapperReference, gg, setType, wqc, queryContext);
        return addProjection(g);
        
    } 

    /**
     * The result is cached in outputSizes, so later changes to the inputs are not reflected after
     * the first call.
     */
    public int[] getOutputSizes() throws LeSelectException {
        if (outputSizes != null) {
            return outputSizes;
        }
        if (plans == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }
        // Each column takes the largest size over all inputs, e.g. sizes {10, 4} and {6, 8} give
        // {10, 8}, before projection.
        int[] inputSizes = new int[plans[0].getOutputColumns()];
        for (int k = 0; k < plans.length; k++) {
            Node inputPlan = plans[k];
            int[] sizes = inputPlan.getOutputSizes();
            for (int offset = 0; offset < inputSizes.length; offset++) {
                if (inputSizes[offset] < sizes[offset]) {
                    inputSizes[offset] = sizes[offset];
                }
            }
        }
        // Maxima are computed over all input columns first and only then reduced to the retained
        // ones.
        outputSizes = Node.retainColumns(inputSizes, getColumnsToRetain());
        if (TraceLog.S.wouldTrace()) logSize(getClass().getName(), getOutputTypes(), outputSizes); // NOTRANS
        return outputSizes;

    }

    /**
     * Like sizes, scales are cached and take the per-column maximum over all inputs, e.g. {2, 0}
     * and {1, 3} give {2, 3}.
     */
    public int[] getOutputScales() throws LeSelectException {
        if (outputScales != null) {
            return outputScales;
        }
        if (plans == null) {
            throw new LeSelectInternalException("Internal error: input plans not set");
        }
        int[] inputScales = new int[plans[0].getOutputColumns()];
        for (int k = 0; k < plans.length; k++) {
            Node inputPlan = plans[k];
            int[] scales = inputPlan.getOutputScales();
            for (int offset = 0; offset < inputScales.length; offset++) {
                if (inputScales[offset] < scales[offset]) {
                    inputScales[offset] = scales[offset];
                }
            }
        }
        outputScales = Node.retainColumns(inputScales, getColumnsToRetain());
        if (TraceLog.S.wouldTrace()) logScale(getClass().getName(), getOutputTypes(), outputScales); // NOTRANS
        return outputScales;

    }
    
    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr.append (" ");
            }
        }
        String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }
        
        // Only type 1 distinguishes parallel from sequential; other codes print no operator name
        // at all.
        switch (setType) {
        case SetOperationNode.UNION_ALL:
            if (isParallel) {
                outBuffer.append(getOptreeName("p_union_all", displayId));
            }
            else {
                outBuffer.append(getOptreeName("union_all", displayId));
            }
            break;
        case SetOperationNode.UNION_DISTINCT:
            outBuffer.append(getOptreeName("union_distinct", displayId));
            break;
        case SetOperationNode.INTERSECT_ALL:
            outBuffer.append(getOptreeName("intersect_all", displayId));
            break;
        case SetOperationNode.INTERSECT_DISTINCT:
            outBuffer.append(getOptreeName("intersect_distinct", displayId));
            break;
        case SetOperationNode.EXCEPT_ALL:
            outBuffer.append(getOptreeName("except_all", displayId));
            break;
        case SetOperationNode.EXCEPT_DISTINCT:
            outBuffer.append(getOptreeName("except_distinct", displayId));
            break;
        }
        outBuffer.append("(");
        outBuffer.append(indentStr);
        // All inputs but the last are followed by a separator, so none trails the final input.
        for (int i = 0; i < plans.length-1; i++) {
            plans[i].toIndentedString (outBuffer, newIndentation, doIndent, displayId);
            outBuffer.append(commaStr);
        }
        plans[plans.length-1].toIndentedString (outBuffer, newIndentation, doIndent, displayId);

        // Sort keys appear only for the sorting constructor; columnsIndex entries index variable
        // names over all output types.
        if (columnsIndex!=null){
            //must be an order by at the end of the string
            outBuffer.append(commaStr);
            int size = getOutputTypes().length;
            String[] varNames = getVariableNames(size);
            // Keys are joined by " AND " with ASC for true and DESC for false, e.g. "x1 ASC AND x0
            // DESC".
            for (int i = 0; i < columnsIndex.length; i++ ){
                if (i>0) {
                    outBuffer.append(" AND ");    
                }
                outBuffer.append(varNames[columnsIndex[i]]);
                outBuffer.append(" ");
                if (columnsOrder[i]) {
                    outBuffer.append("ASC");
                }
                else {
                    outBuffer.append("DESC");
                }
            }
        }
        appendColumnsToRetain(outBuffer, commaStr);        
        outBuffer.append(")");
    }
    
    public int toDotString(StringBuffer sb, int nodeCount) {
        sb.append(nodeCount).append(" [label=\"Union\", shape=polygon, sides=4, color=grey, style=filled, peripheries=2,  distortion=0.5, fontname=Arial];\n");
        // Child numbering continues from the number each previous child's rendering returns, so
        // the subtrees never reuse numbers.
        int res=nodeCount+1;
        for (int i = 0; i < plans.length; i++) {
            sb.append(nodeCount).append(" -> ").append(res).append("\n;");
            res = plans[i].toDotString(sb, res);
        }
        return res;
        
    }    

}

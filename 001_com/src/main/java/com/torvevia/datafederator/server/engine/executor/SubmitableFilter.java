/*
 * Represents a selection over one child plan inside a wrapper query: either a row condition or,
 * when isHaving is set, a condition on grouped results. generateWrapperQuery builds the child's
 * generator, adds eTree on the chosen side and then applies the projection. The condition can be
 * replaced through setExpressionTree before generation or printing. Output types are the child's,
 * narrowed by columnsToRetain. The printing methods render the condition with names for the
 * child's columns, and the dot form wraps it into 30-character lines.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public final class SubmitableFilter extends SubmitableNode
{
    /**
     * When true, the condition goes to the having clause of the generated query; otherwise it
     * becomes an ordinary condition.
     */
    private boolean isHaving;
    private SubmitableNode plan;
    protected ExpressionTree eTree;

    public SubmitableFilter(int id, QueryPlan qp,
                            ExpressionTree eTree,
                            int[] columnsToRetain,
                            boolean isHaving,
                            ServerQueryContext queryContext )
        throws LeSelectException {
        super( id, (SubmitableNode) qp, ((SubmitableNode)qp).getOutputTypes(), columnsToRetain,queryContext);
        this.isHaving = isHaving;
        int [] types =((SubmitableNode)qp).getOutputTypes();
        for (int i = 0; i<types.length; i++) {
            int type = types[i];
        }

        this.plan = (SubmitableNode) qp;
        this.eTree = eTree;
    }

    public WrapperQueryGenerator generateWrapperQuery ( WrapperReference wrapperReference, WrapperQueryInfo wqc)
    throws LeSelectException
    {
        WrapperQueryGenerator g = plan.generateWrapperQuery(wrapperReference,wqc);

        // The having branch keeps using g itself, while the other branch continues with the
        // generator that addCondition returns.
        if (isHaving)
            g.addHavingCondition(eTree, wqc);
        else {
            g = g.addCondition(eTree, wqc);
        }
        // The projection is applied after the condition, so the condition may refer to child
        // columns that the projection later drops.
        return addProjection(g);
    }

    /**
     * Return the expression Tree
     */
    public ExpressionTree getExpressionTree() {
        return eTree;
    }

    /**
     * Set expression Tree for this filter
     * @param exprTree The expression Tree
     */
    public void setExpressionTree (ExpressionTree exprTree) {
        eTree = exprTree;
    }

    /**
     * Append the indented string representation of this node to the buffer
     */

        protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent , boolean displayId)
        {
                int newIndentation = indentation+2;
        StringBuffer indentStr = new StringBuffer();
        String commaStr;

        if ( doIndent )
        {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--)
            indentStr.append (" ");
        }

        if ( doIndent )
            commaStr = "," + indentStr.toString();
        else
            commaStr = ", ";

        outBuffer.append(getOptreeName("filter", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        // Then serialize the subtree.
        plan.toIndentedString(outBuffer, newIndentation,  doIndent,  displayId);

        outBuffer.append(commaStr);
        int size = plan.getOutputTypes().length;
        // The condition is rendered with names for every child column, since its column references
        // are child positions.
        outBuffer.append(eTree.toString (getVariableNames(size)));

        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(commaStr);
        // The output ends with the isHaving flag, printed as true or false.
        outBuffer.append(isHaving);
        outBuffer.append(")");
    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        sb
          .append(nodeCount)
          .append(" [label=\"Selection\\n");

        int size = plan.getOutputTypes().length;

        StringBuffer aux = new StringBuffer();
        aux.append(eTree.toString (getVariableNames(size)));

        String saux = new String(aux);

        // split the condition into lines of at most 30 characters
        for (int i=0; i<(saux.length()/30+1); i++) {
            // Example: a 65-character condition gives 65/30+1 = 3 lines covering 0-30, 30-60 and
            // 60-65. A length that is an exact multiple of 30 adds a final empty line.
            int n1 = saux.length();
            int n2 = (i+1) * 30;
            int n = ( n1<n2 ? n1 : n2 );
            sb
              .append(saux.substring(30*i, n)+"\\n");
        }

        sb.append("\", shape=polygon, sides=3, color=lightblue, style=filled, peripheries=2, fontname=Arial];\n");

        // The child is numbered from nodeCount+1, and its next free id is returned as this
        // method's result.
        int res = plan.toDotString(sb, nodeCount+1);
        sb
          .append(nodeCount)
          .append(" -> ")
          .append(nodeCount+1)
          .append(";\n");

        return res;
    }
}

/*
 * Represents a bind-access step over one child plan in a wrapper query, where some of the child's
 * columns are filled from query parameters. generateWrapperQuery derives one parameter type per
 * binding from the child's output types. It then hands off to generateParameterizedWrapperQuery,
 * which builds the child's generator first and then adds the bindings and this node's projection.
 * Output types are the child's, narrowed by columnsToRetain. toIndentedString prints the child
 * subtree followed by the binding equations.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

public final class SubmitableBindAccess extends SubmitableNode
{
    /**
     * Child output types; each entry of bindings is a position in this array.
     */
    private int inputTypes[];
    /**
     * Child column positions, one per parameter: entry i is bound to parameter i, so the order of
     * entries fixes the parameter numbering.
     */
    private int [] bindings;

    private SubmitableNode inputPlan = null;

    public SubmitableBindAccess(int id,
                                QueryPlan   input,
                                int[]       bindings,         // index of the bound columns
                            	int[]       columnsToRetain,  // indexes of the columns to retain ('select')
                                ServerQueryContext queryContext )
    throws LeSelectException
    {
        super( id, (SubmitableNode) input, ((SubmitableNode)input).getOutputTypes(), columnsToRetain, queryContext);

        this.bindings = bindings;
        this.inputPlan = (SubmitableNode) input;
        this.inputTypes = ((SubmitableNode)input).getOutputTypes();
    }

    public WrapperQueryGenerator generateWrapperQuery (
            WrapperReference wrapperReference, WrapperQueryInfo wqc
                         ) throws LeSelectException
    {
        // Without explicit parameter types, parameter i takes the type of the column it binds,
        // inputTypes[bindings[i]].
        int[] parameterTypes = new int[bindings.length];
        // Example: with bindings {2, 0} and child types {a, b, c}, parameterTypes becomes {c, a}.
        for (int i = 0; i < bindings.length; i++) {
            parameterTypes[i] = inputTypes[bindings[i]];
        }
        return generateParameterizedWrapperQuery(parameterTypes, wrapperReference, wqc);
    }


    public WrapperQueryGenerator generateParameterizedWrapperQuery
                    (int[]parameterTypes, WrapperReference wr, WrapperQueryInfo wqc)
    throws LeSelectException
    {
        // The child's generator is built first so that the bindings and the projection are layered
        // onto the child's query.
        WrapperQueryGenerator g = inputPlan.generateWrapperQuery(wr, wqc);

        for (int i =0; i<bindings.length; i++ ) {
            int columnType = inputTypes[bindings[i]];
            int parameterType = parameterTypes[i];
            // Passes the child column position, that column's type, the parameter position and the
            // caller's parameter type, so a caller may bind a parameter whose type differs from
            // the column's.
            g.addParameterBinding(bindings[i], columnType, i, parameterType);
        }

        // The projection comes after the bindings, which therefore name child column positions
        // rather than retained ones.
        return addProjection(g);
    }

    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent , boolean displayId) {
        int newIndentation = indentation+2;
        StringBuffer indentStr = new StringBuffer();
        String commaStr;

        // When indenting, the child starts on a new line indented by indentation+2 spaces, and the
        // separators become a comma plus that same line break. Otherwise the separator is ", ".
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

        outBuffer.append(getOptreeName("bindaccess", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);

        inputPlan.toIndentedString(outBuffer, newIndentation,  doIndent,  displayId);

        outBuffer.append(commaStr);
        for (int i =0; i<bindings.length; i++ ) {
            if ( i>0) {
                outBuffer.append(" and ");
            }
            // Bindings {2, 0} print as "c2 = param0 and c0 = param1".
            outBuffer.append("c" + bindings[i] + " = param" + i);
        }

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    public int toDotString(StringBuffer sb, int nodeCount) {
        sb.append(nodeCount);
            sb.append (" [label=\"BindAccess\\n"
                   + inputPlan.toDotString(sb, nodeCount)
                + "\", color=darkgreen, style=filled, peripheries=2, fontname=Arial, fontcolor=white]\n");
        return nodeCount+1;
    }
}

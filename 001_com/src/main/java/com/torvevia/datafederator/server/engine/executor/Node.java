/*
 * Defines the abstract base for operator-tree nodes: each node holds its child nodes, a query
 * context, a numeric id and an optional list of column indexes to keep. Output column sizes and
 * scales are derived bottom-up: a node joins its children's arrays in child order, picks out the
 * kept entries, and caches the result the first time it is asked. Subclasses supply the column
 * types, the node type code and the indented text rendering, while the name shown in that
 * rendering comes from the type code through NodeType. A visitor can also walk the tree through
 * accept.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryCursor;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.commands.Visitable;
import com.torvevia.datafederator.server.engine.commands.Visitor;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

/**
 * Represents a node of the Operator Tree.
 */
public abstract class Node implements QueryPlan, Visitable
{
    /**
     * Child nodes, in the order their output columns are concatenated; null until set by the
     * constructor that takes children or by setInputNodes.
     */
    private Node[]              inputNodes;

    /**
     * Cached results of getOutputSizes and getOutputScales; null means not yet derived. Once set
     * they are never recomputed, so changing the children or the retained columns afterwards does
     * not change them.
     */
    protected int[]             outputSizes    = null;
    protected int[]             outputScales    = null;
    protected ServerQueryContext queryContext  = null;
    protected int               id             = -1;
    /**
     * Indexes into the concatenated child columns that select, in this order, which columns this
     * node outputs; null keeps every column unchanged.
     */
    private int[]               columnsToRetain;

    public final int[] getColumnsToRetain()
    {
        return columnsToRetain;
    }

    protected final void setColumnsToRetain( int[] newColumnsToRetain )
    {
        this.columnsToRetain = newColumnsToRetain;
    }

    public int getId()
    {
        return this.id;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public final String toString()
    {
        StringBuffer theResultBuffer = new StringBuffer();
        // Renders without indentation and without ids, so toString gives the compact operator-tree
        // text.
        toOpTreeQuery( theResultBuffer );
        return theResultBuffer.toString();
    }

    public final void toOpTreeQuery( StringBuffer outputBuffer )
    {
        toIndentedString( outputBuffer, 0, false, false );
    }

    public final String toIndentedString()
    {
        return toIndentedString( false );
    }

    public final String toIndentedString( boolean displayOpId )
    {
        StringBuffer theResultBuffer = new StringBuffer();
        // Starts at indent 0 with indentation on; ids are added to names only when displayOpId is
        // true.
        toIndentedString( theResultBuffer, 0, true, displayOpId );
        return theResultBuffer.toString();
    }

    protected abstract void toIndentedString( StringBuffer outputBuffer, int indent, boolean indented,boolean displayOpId );

    protected String getOptreeName( String name, boolean displayId ) {
        if (displayId)
        {
            // For example, name Filter with id 7 gives Filter[7].
            return name + "[" + this.id + "]";
        }
        else
        {
            return name;
        }
    }

    protected String getOptreeName( boolean displayId ) {
        return getOptreeName( this.getName(), displayId );
    }

    protected String getName() {
        return NodeType.nodeTypeToString( this.getNodeType() ) ;
    }

    protected abstract boolean doesConsumeMemory();

    protected final void appendColumnsToRetain( StringBuffer sb, String prefix )
    {
        // With no column list nothing is appended, not even the prefix; a list {2, 0} appends the
        // prefix and then {c2, c0}.
        if (columnsToRetain != null)
        {
            sb.append( prefix );
            sb.append( "{" );
            for (int i = 0; i < columnsToRetain.length; i++)
            {
                if( i > 0 )
                    sb.append( ", " );
                sb.append( "c" ).append( columnsToRetain[i] );

            }
            sb.append( "}" );
        }
    }

    /**
     * Constructor for a node that has no input plans
     *
     * @param id
     * @param theColumnsToRetain
     * @param queryContext
     */
    protected Node( int id, int[] theColumnsToRetain, ServerQueryContext queryContext )
    {
        // Leaves inputNodes null, so getOutputSizes and getOutputScales throw unless outputSizes
        // and outputScales are filled in or overridden by the subclass, or setInputNodes is called
        // later.
        this.columnsToRetain = theColumnsToRetain;
        this.queryContext = queryContext;
        this.id = id;
    }

    /**
     * Constructor with input plans defined.
     *
     * @param id
     * @param inputNodes
     * @param theColumnsToRetain
     * @param queryContext
     */
    protected Node( int id, Node[] inputNodes, int[] theColumnsToRetain, ServerQueryContext queryContext )
    {
        this.columnsToRetain = theColumnsToRetain;
        this.inputNodes = inputNodes;
        this.queryContext = queryContext;
        this.id = id;
    }

    public int[] getOutputSizes() throws LeSelectException
    {
        // Once computed, the same cached array instance is returned on every call.
        if( this.outputSizes != null )
            return this.outputSizes;

        // Reached only when nothing is cached and there are no children, so a leaf node must
        // supply its sizes another way.
        if( this.inputNodes == null )
        {
            throw new LeSelectInternalException( "Internal error: input plans not set in" + this.getClass() );
        }

        // first compute inputSizes of all inputNodes
        // inputSizes are just concatenated
        int inputSizeLength = 0;
        int k;
        // The first pass only measures lengths; each child caches its own array, so asking each
        // child twice does not recompute it.
        for( k = 0; k < this.inputNodes.length; k++ )
        {
            inputSizeLength = inputSizeLength + this.inputNodes[k].getOutputSizes().length;
        }
        int inputSizes[] = new int[inputSizeLength];
        int offset = 0;
        for( k = 0; k < this.inputNodes.length; k++ )
        {
            int sizes[] = this.inputNodes[k].getOutputSizes();
            // Example: children giving {4, 8} and {16} produce {4, 8, 16}; retaining {2, 0} then
            // yields {16, 4}.
            System.arraycopy( sizes, 0, inputSizes, offset, sizes.length );
            offset = offset + sizes.length;
        }

        this.outputSizes = Node.retainColumns( inputSizes, this.columnsToRetain );

        // If TraceLog is enabled
        if( TraceLog.S.wouldTrace() )
        {
            // getOutputTypes must return at least as many entries as there are sizes, because
            // logSize reads both arrays at the same position.
            Node.logSize( this.getClass().getName(), this.getOutputTypes(), this.outputSizes );
        }

        return this.outputSizes;
    }

    protected int getOutputSize(int index ) throws LeSelectException
    {
        // Reuses the cached array once it is computed; an index outside it throws
        // ArrayIndexOutOfBoundsException.
        this.outputSizes = getOutputSizes();

        return this.outputSizes[index];
    }

    /**
     * Returns an array of scale of this node output column.
     *
     * @return an array of scale
     */
    public int[] getOutputScales() throws LeSelectException
    {
        // Follows the same steps as getOutputSizes, applying the same concatenation and column
        // selection to scales.
        if( this.outputScales != null )
            return this.outputScales;

        if( this.inputNodes == null )
        {
            throw new LeSelectInternalException( "Internal error: input plans not set in" + this.getClass() );
        }

        // first compute inputScales of all inputNodes
        // inputScales are just concatenated
        int inputScaleLength = 0;
        for( int k = 0; k < this.inputNodes.length; k++ )
        {
            inputScaleLength = inputScaleLength + this.inputNodes[k].getOutputScales().length;
        }
        int inputScales[] = new int[inputScaleLength];
        int offset = 0;
        for( int k = 0; k < this.inputNodes.length; k++ )
        {
            int scales[] = this.inputNodes[k].getOutputScales();
            System.arraycopy( scales, 0, inputScales, offset, scales.length );
            offset = offset + scales.length;
        }

        this.outputScales = Node.retainColumns( inputScales, this.columnsToRetain );

        // If TraceLog is enabled
        if( TraceLog.S.wouldTrace() )
        {
            Node.logScale( this.getClass().getName(), this.getOutputTypes(), this.outputScales );
        }

        return this.outputScales;
    }

    protected int getOutputScale(int index ) throws LeSelectException
    {
        this.outputScales = getOutputScales();

        return this.outputScales[index];
    }

    protected static void logSize( String className, int[] types, int[] sizes )
    {
        String displaySizes = "Output schema ";
        int k;
        for( k = 0; k < sizes.length; k++ )
        {
            // Builds text such as "Output schema 4: 10 - 12: 20 (className)", with one type and
            // size pair per column joined by " - ".
            displaySizes = displaySizes + types[k] + ": ";
            if( k == sizes.length - 1 )
            {
                displaySizes = displaySizes + sizes[k];
            }
            else
            {
                displaySizes = displaySizes + sizes[k] + " - ";
            }
        }
        TraceLog.S( displaySizes + " (" + className + ")" );
    }


    protected static void logScale( String className, int[] types, int[] scales )
    {
        String displayScales = "Output schema ";
        int k;
        for( k = 0; k < scales.length; k++ )
        {
            displayScales = displayScales + types[k] + ": ";
            if( k == scales.length - 1 )
            {
                displayScales = displayScales + scales[k];
            }
            else
            {
                displayScales = displayScales + scales[k] + " - ";
            }
        }
        TraceLog.S( displayScales + " (" + className + ")" );
    }

    protected static int[] retainColumns( int[] input, int[] columnsToRetain )
    throws LeSelectInternalException
    {
        if( columnsToRetain == null )
        {
            // With no selection the input array itself is returned, so the result can be the same
            // instance a child has cached.
            return input;
        }
        int output[] = new int[columnsToRetain.length];
        for( int k = 0; k < columnsToRetain.length; k++ )
        {
            int index = columnsToRetain[k];
            // A duplicate index is allowed and copies the same entry twice; only negative or
            // too-large indexes are rejected.
            if( index < 0 || index >= input.length )
            {
                throw new LeSelectInternalException( "Internal error: index " + index );
            }
            output[k] = input[index];
        }

        return output;
    }

    public abstract int[] getOutputTypes() throws LeSelectException;

    public abstract int getOutputType(int index) throws LeSelectException;

    public void setInputNodes( Node[] children )
    {
        this.inputNodes = children;
    }

    public Node[] getInputNodes()
    {
        return this.inputNodes;
    }

    public Node getInputNode( int index )
    {
        return this.inputNodes[index];
    }

    protected ExecutableNode getExecutableInputNode( int index )
    {
        // Returns null rather than throwing when the child is not an ExecutableNode, so callers
        // must check the result.
        if( this.inputNodes[index] instanceof ExecutableNode )
        {
            return (ExecutableNode) this.inputNodes[index];
        }
        else
        {
            return null;
        }
    }

    protected SubmitableNode getSubmitableInputNode( int index ) {
        // Same contract as getExecutableInputNode: null when the child is of another kind.
        if( this.inputNodes[index] instanceof SubmitableNode ) {
            return (SubmitableNode) this.inputNodes[index];
        } else {
            return null;
        }
    }

    public ServerQueryContext getQueryContext()
    {
        return this.queryContext;
    }


    public abstract int getNodeType();

    public QueryCursor getQueryCursor()
    {
        // Delegates to the shared query context; a node built with a null context fails here with
        // NullPointerException.
        return queryContext.getPlanCursor();
    }

    //
    // visitor pattern
    //

    public Object accept( Visitor visitor ) {
        return visitor.visit( this );
    }
}

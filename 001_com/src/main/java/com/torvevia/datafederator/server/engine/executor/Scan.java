package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.util.Util;
import com.sap.tracelog.TraceLog;

/**
 * This class represents the block for a Ufode table access.
 */
public final class Scan extends SubmitableNode {
    /**
     * A description of the scanned table.
     */
    private TableMetaData tmd;

    /**
     * The column names of the columns to scan and retrieve. WARNING: this array
     * is not aligned on getInputColumnTypes().
     */
    private String[] columnNames;

    /**
     * The column sizes of the columns to scan. aligned on
     * getInputColumnTypes().
     */
    private int[] columnSizes;

    /**
     * The column scales of the columns to scan. aligned on
     * getInputColumnsTypes().
     */
    private int[] columnScales;

    /**
     * @param id
     * @param tmd A description of the table to retrieve.
     * @param inputTypes The types of columnNames.
     * @param inputSizes The sizes of scanned columns. WARNING: columnSizes are
     *            aligned on inputTypes and have the same number of elements!!
     * @param scales The scales of scanned columns.
     * @param columnsToRetain The columns to read.
     * @param queryContext The context for logging purposes.
     * @throws LeSelectException
     */
    public Scan(
            int id,
            TableMetaData tmd,
            String[] columnNames,
            int[] inputTypes,
            int[] inputSizes,
            int[] scales,
            int[] columnsToRetain,
            ServerQueryContext queryContext) throws LeSelectException {
        // A scan has no child node, so the parent node is null and the input types describe the
        // table columns themselves.
        super(id, (SubmitableNode) null, inputTypes, columnsToRetain,
                queryContext);
        this.columnNames = columnNames;

        // beware : do not retain columns here as we
        // always generate an inputSizes array which has the same size of
        // columnNames
        this.columnSizes = inputSizes;
        // Scales share the same unretained alignment as sizes, so getOutputScales applies the same
        // column retention.
        this.columnScales = scales;
        this.tmd = tmd;
    }

    /**
     * @see ExecutableNode#generateWrapperQuery(WrapperReference,
     *      WrapperQueryInfo)
     */
    @Override
    public WrapperQueryGenerator generateWrapperQuery(
            WrapperReference wrapperReference,
            WrapperQueryInfo wqc) throws LeSelectException {
        // The wrapper query is built from every scanned column name; the projection onto retained
        // columns is added afterwards by addProjection.
        WrapperQueryGenerator g =
                new WrapperQueryGenerator(
                        wrapperReference,
                        wqc,
                        this.tmd,
                        this.columnNames,
                        this.getInputColumnTypes(),
                        queryContext);
        return addProjection(g);
    }

    @Override
    protected final void toIndentedString(
            StringBuffer outBuffer,
            int indentation,
            boolean doIndent,
            boolean displayId) {

        // Child content is indented two spaces deeper than this node.
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();

        if (doIndent) {
            indentStr.append("\n");
            for (int indexSpaces = newIndentation; indexSpaces > 0; indexSpaces--) {
                indentStr.append(" ");
            }
        }

        // Separators follow the indentation mode, so nested arguments each start on their own line
        // when doIndent is set.
        String commaStr;
        if (doIndent) {
            commaStr = "," + indentStr.toString();
        } else {
            commaStr = ", ";
        }

        outBuffer.append(getOptreeName("scan", displayId));
        outBuffer.append("(");
        outBuffer.append(indentStr);
        outBuffer.append("\"");
        // Each part of the qualified name is escaped and quoted separately, giving output like
        // "cat"."sch"."tbl".
        outBuffer.append(Util.doEscapeDoubleQuoted(this.tmd
                .getQualifiedTableName()
                .getCatalog()));
        outBuffer.append("\".");
        outBuffer.append("\"");
        outBuffer.append(Util.doEscapeDoubleQuoted(this.tmd
                .getQualifiedTableName()
                .getSchema()));
        outBuffer.append("\".");
        outBuffer.append("\"");
        outBuffer.append(Util.doEscapeDoubleQuoted(this.tmd
                .getQualifiedTableName()
                .getTable()));
        outBuffer.append("\"");
        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    /**
     * Appends one Graphviz node for this leaf and returns the next free node number; a scan has no
     * children to number.
     */
    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        sb.append(nodeCount);
        sb.append(" [label=\"Scan\\n"
                + this.tmd.getName()
                + "\", color=brown, style=filled, peripheries=2, fontname=Arial, fontcolor=white];\n");
        return nodeCount + 1;
    }

    /**
     * @see SubmitableNode#getOutputSizes()
     */
    @Override
    public int[] getOutputSizes() throws LeSelectException {
        // Output sizes are computed once and cached; later calls return the same array.
        if (outputSizes != null) {
            return this.outputSizes;
        }

        // Column sizes are indexed like the full input, so the retained subset is taken only here,
        // at output time.
        this.outputSizes =
                ExecutableNode.retainColumns(this.columnSizes, getColumnsToRetain());
        if (TraceLog.S.wouldTrace()) {
            logSize(getClass().getName(), getOutputTypes(), this.outputSizes);
        }
        return this.outputSizes;
    }

    /**
     * @see SubmitableNode#getOutputScales()
     */
    @Override
    public int[] getOutputScales() throws LeSelectException {
        // Output scales are cached on first use, just as the sizes are.
        if (outputScales != null) {
            return this.outputScales;
        }

        this.outputScales =
                ExecutableNode.retainColumns(
                        this.columnScales,
                        getColumnsToRetain());
        if (TraceLog.S.wouldTrace()) {
            logScale(
                    getClass().getName(),
                    getOutputTypes(),
                    this.outputScales);
        }
        return this.outputScales;
    }

}

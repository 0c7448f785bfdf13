package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Analyse result structure. contains statically query elements in the parsed
 * query. Has a QueryTable (possibly a wrapper specific one) QueryMode (native
 * parser and optimizer for DatabaseWRapper connected Variable (idx database)
 * columns of QueryTable mapping from Variable index to Column index
 * ConstantNodeAid node for constant
 */
public interface ArithmeticExpression {

    public int variableCount();

    public QueryTable getTable(int index);

    /**
     * Maps a variable index to the column index in the table of that variable.
     */
    public int getColumnIndex(int varIndex);

    public String getColumnName(int varIndex);

    public boolean isConst();

    public boolean isNullConst();

    public boolean isSimpleVariable();

    public int getOutputType();

    /**
     * columnSegmentIdxIndex supplies the column positions used by the tree that is built.
     */
    public ExpressionTree genExpressionTree(int[] columnSegmentIdxIndex)
            throws LeSelectException;

}

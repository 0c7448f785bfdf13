package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.SQLWarningHolder;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

/**
 * Merge join of two inputs sorted on their join keys, with optional left, right or full outer join.
 */

public class KeyMergeJoin extends ExecutableNode {
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    // Input
    private int[][] keysIndex; // Join keys index.
    /**
     * LEFT and RIGHT index this array and the parallel keysIndex, offsets, lengths and moreTuples
     * arrays.
     */
    private ExecutableNode[] inputNodes; // [0]: a pointer to the first (left) ExecutableNode of incoming ROW stream
                                             // ([1]: the second (right) ExecutableNode).
    private ValueHolder[] outputVariables; // Output variables.

    // Input tuple management.
    private int[] offsets; // Offsets of each input (these offsets are positions of ValueHolder in inputVariables).
    private int[] lengths; // Lengths of each input (number of ValueHolder relative to an offset).

    // sort order and collations of the join keys
    private boolean[] order;

    private int[] conversionTypes;

    private Collation[] collations;

    // notices and warnings
    private SQLWarningHolder[] warnings = null;

    // State management.
    public static final int STATE_NEXT_TUPLE = 1;
    public static final int STATE_END = 5;

    // -1: not initialized yet
    private int state = -1;

    // Input tuples management.
    private boolean[] moreTuples = new boolean[2];

    // OuterJoin management
    private boolean ojLeft = false;
    private boolean ojRight = false;

    private boolean fromLeft = false;
    private boolean fromRight = false;

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#nextInternal()
     */
    @Override
    public boolean nextInternal() throws LeSelectException {
        // Loops until a row is produced or the end is reached. The -1 branch falls through to
        // STATE_NEXT_TUPLE on the next pass instead of returning.
        while (true) {
            switch (state) {
                case -1:
                    // Initialization of the first tuple.
                    moreTuples[LEFT] = inputNodes[LEFT].next();
                    moreTuples[RIGHT] = inputNodes[RIGHT].next();
                    // When only one input is empty, the outer join flags decide in searchNextMatch
                    // whether the rows of the other input are emitted.
                    if (!moreTuples[LEFT] && !moreTuples[RIGHT]) // both inputs are empty
                        state = STATE_END;
                    else {
                        // Instantiation of the first elements to compare.
                        initialize();
                        state = STATE_NEXT_TUPLE;
                    }
                    break;
                case STATE_NEXT_TUPLE:
                    // Search the next matching pair.
                    if (!searchNextMatch()) {
                        state = STATE_END;
                        break;
                    } else {
                        return true;
                    }
                default:
                    return false;
            }
        }
    }

    /**
     * Create a new KeyMergeJoin operator. A merge join performs a join operation
     * on the output of two inputs that are sorted on their respective join keys.
     * @param id of this physical operator.
     * @param leftPlan The left input of the join.
     * @param rightPlan The right input of the join.
     * @param leftKeysIndex join key column indexes of the left input.
     * @param rightKeysIndex join key column indexes of the right input.
     * @param sortOrder sorted order of each key (true: ascending).
     * @param conversionTypes conversion types used to compare the keys.
     * @param collations collations used to compare the keys.
     * @param columnsToRetain columns kept in the output.
     * @param ojType outer join type (10: left, 11: right, 12: full, otherwise inner).
     * @param queryContext the query context.
     * @throws LeSelectException
     */
    KeyMergeJoin(int id, QueryPlan leftPlan, QueryPlan rightPlan, int[] leftKeysIndex, int[] rightKeysIndex,
            boolean[] sortOrder, int[] conversionTypes, Collation[] collations,
            int[] columnsToRetain, int ojType, ServerQueryContext queryContext)
            throws LeSelectException {
        super(id,queryContext);
        
        inputNodes = new ExecutableNode[2];
        inputNodes[LEFT] = (ExecutableNode) leftPlan;
        inputNodes[RIGHT] = (ExecutableNode) rightPlan;

        keysIndex = new int[2][];
        keysIndex[LEFT] = leftKeysIndex;
        keysIndex[RIGHT] = rightKeysIndex;

        order = sortOrder;

        this.conversionTypes = conversionTypes;

        this.collations = collations;

        // offsets & lengths of each operand.
        offsets = new int[2];
        lengths = new int[2];
        offsets[LEFT] = 0;
        lengths[LEFT] = inputNodes[LEFT].getOutputColumns();
        // The right input's holders follow the left's in inputVariables. For example, 3 left
        // columns and 2 right columns give right offset 3, length 2.
        offsets[RIGHT] = lengths[LEFT];
        lengths[RIGHT] = inputNodes[RIGHT].getOutputColumns();

        // Must run before outputVariables is sized, because it fills inputVariables.
        setInputVariables(new ExecutableNode[]{ inputNodes[LEFT], inputNodes[RIGHT] });
        outputVariables = new ValueHolder[inputVariables.length];
        for (int i = 0; i < inputVariables.length; i++) {
            outputVariables[i] = inputVariables[i].createHolder();
        }
        setOutputVariables(inputVariables, columnsToRetain);

        // what kind of join
        switch (ojType) {
        // Codes 10, 11 and 12 select left, right and full outer joins. Any other value gives an
        // inner join.
        case OuterJoinNode.LEFT_OUTER_JOIN: // left outer join
            ojLeft = true;
            ojRight = false;
            break;

        case OuterJoinNode.RIGHT_OUTER_JOIN: // right outer join
            ojLeft = false;
            ojRight = true;
            break;

        case OuterJoinNode.FULL_OUTER_JOIN: // full outer join
            ojLeft = true;
            ojRight = true;
            break;

        default:
            ojLeft = false;
            ojRight = false;
            break;
        }

    }

    /**
     * Warnings are created here, on the first fetch, and dropped again by reset().
     */
    private void initialize() throws LeSelectException {
        warnings = new SQLWarningHolder[2];

        warnings[LEFT] = new SQLWarningHolder();
        warnings[RIGHT] = new SQLWarningHolder();

        if (TraceLog.S.wouldTrace())
            TraceLog.S("initialization done");
    }

    /**
     * Search the next joined tuple.
     * If an outer join is specified, null values can be set on the output variables for the left or right side (depending on the join flavor).
     * 
     * @return true if a pair of matching keys is found, otherwise false.
     * @throws LeSelectException
     */
    private boolean searchNextMatch() throws LeSelectException {
        // Select next pair of joined tuples
        if (ojLeft || ojRight)
            for (int i = 0; i < inputVariables.length; i++)
                inputVariables[i].isNull = false;
        // Update input tuples in accordance with failure or success of previous call.
        if (fromLeft)
            moreTuples[LEFT] = inputNodes[LEFT].next();
        // fromLeft and fromRight record which side the previous call consumed. Both start false,
        // so the first call keeps the rows already fetched in nextInternal.
        if (fromRight)
            moreTuples[RIGHT] = inputNodes[RIGHT].next();

        // Start of the input management
        if (moreTuples[LEFT]) {
            // Right input exhausted while left still has rows. Only a left or full outer join has
            // anything more to emit; an inner or right join stops here.
            if (moreTuples[RIGHT] == false) {
                if (ojLeft) {
            	// left side ok - no right side
                    setNullSide(1);
                    fromLeft = true;
                    fromRight = false;
                    return true;
                }
                return false;// no more tuples in the pipe
            }
        } else {
            if (moreTuples[RIGHT]) {
        	// only right side - no left
                if (ojRight) {
                    // right join : set to null the left side and use the right tuple
                    setNullSide(0);
                    fromLeft = false;
                    fromRight = true;
                    return true;
                }
            }
            // Reached when the left input is exhausted and either the right is too or the join is
            // not a right or full outer join, so nothing more can be produced.
            return false;// no more tuples in the pipe
        }
        // Both inputs contains again tuple.
        searchLoop: while (true) {

            // check if the 2 object to compare are not NULL or are not missing (already done by moreTuples): This is managed in the compare
            // function.
            if ((moreTuples[RIGHT] && moreTuples[LEFT])
                    && ValueHolder.compare(inputVariables, offsets[LEFT], keysIndex[LEFT], offsets[RIGHT],
                            keysIndex[RIGHT], order, conversionTypes, collations) == 0) {
        	// we have a match: output the joined row
                fromLeft = true;
                // Both flags set so the next call advances both inputs. If one key value repeats
                // on both sides, only the rows that line up pairwise are joined, not every
                // combination.
                fromRight = true;
                return true;
            }
            do {
                
                // Entered when the right key sorts at or before the left key under each key's
                // order (left compares >= right), or the left input is exhausted. Otherwise the
                // left row is behind and is handled below.
                if (moreTuples[RIGHT]
                        && (!moreTuples[LEFT] || ValueHolder.compare(inputVariables, offsets[LEFT], keysIndex[LEFT],
                                offsets[RIGHT], keysIndex[RIGHT], order, conversionTypes, collations) >= 0)) {
                    if ((moreTuples[RIGHT] && moreTuples[LEFT])
                            && ValueHolder.compare(inputVariables, offsets[LEFT], keysIndex[LEFT], offsets[RIGHT],
                                    keysIndex[RIGHT], order, conversionTypes, collations) == 0) {
                        fromLeft = true;
                        fromRight = true;
                        return true;
                    }
                    // left > right ? Advance first element of the right.
                    do {
                        // left <= right again: restart the comparison.
                        if (moreTuples[LEFT]
                                && (!moreTuples[RIGHT] || ValueHolder.compare(inputVariables, offsets[LEFT], keysIndex[LEFT],
                                        offsets[RIGHT], keysIndex[RIGHT], order, conversionTypes, collations) <= 0))
                            continue searchLoop;
                        // The current right row has no partner. A right or full outer join emits
                        // it with the left side nulled; fromRight makes the next call fetch the
                        // next right row.
                        if (ojRight) {
                            // right join : set to null the left side and use the right tuple
                            setNullSide(0);
                            fromLeft = false;
                            fromRight = true;
                            return true;
                        }
                        // Inner or left join: drop the unmatched right row and compare its
                        // successor against the same left row.
                        moreTuples[RIGHT] = inputNodes[RIGHT].next();
                    } while (moreTuples[RIGHT] || ojLeft);
                    // The right input is exhausted with no match found.
                    return false;
                }
                // left < right ? Advance first element of the left.
                if (ojLeft) {
                    setNullSide(1);
                    fromLeft = true;
                    fromRight = false;
                    return true;
                }
                // Inner or right join: drop the unmatched left row and compare its successor
                // against the same right row.
                moreTuples[LEFT] = inputNodes[LEFT].next();
            } while (moreTuples[LEFT] || ojRight);

            // End Processing
            return false;
        }

    }

    /**
     * Sets all the variables of tbe specified side to null, the side is specified by an integer value.
     * Type of side is defined by the LEFT or RIGHT static constants
     * 
     * 
     */
    protected void setNullSide(int side) {
        // Marks the holders in [offset, offset + lengths[side]) as null. The flags are cleared
        // again at the start of the next searchNextMatch for outer joins.
        final int offset = offsets[side];// get offset for a side
        final int sideLen = offset + lengths[side];// compute length of a side
        for (int i = offset; i < sideLen; i++)
            inputVariables[i].isNull = true;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#openInternal()
     */
    @Override
    public void openInternal() throws LeSelectException {

        // Open relations.
        inputNodes[LEFT].open();
        inputNodes[RIGHT].open();

    }

    /**
     * Returning to state -1 makes the next fetch reread the first row of both inputs.
     */
    private void reset() {
        warnings = null;
        state = -1;
        fromLeft = false;
        fromRight = false;
    }

    /**
     * Close the MergeJoin operator.
     */
    @Override
    public void closeInternal() {
        inputNodes[LEFT].close();
        inputNodes[RIGHT].close();
        // The inputs are closed before the state is reset.
        reset();

    }

    /**
     * Cancels executeInternal prematurely
     */
    @Override
    public void cancelInternal() {
        inputNodes[LEFT].cancel();
        inputNodes[RIGHT].cancel();
    }

    @Override
    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId) {
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent) {
            indentStr.append("\n");
            for (int iSpaces = newIndentation; iSpaces > 0; iSpaces--)
                indentStr.append(" ");
        }
        String commaStr = (doIndent ? ("," + indentStr.toString()) : ", ");

        if (ojLeft) {
            if (ojRight)
                outBuffer.append(getOptreeName("keymerge_fullouterjoin", displayId));
            else
                outBuffer.append(getOptreeName("keymerge_leftouterjoin", displayId));
        } else {
            if (ojRight)
                outBuffer.append(getOptreeName("keymerge_rightouterjoin", displayId));
            else
                outBuffer.append(getOptreeName("keymergejoin", displayId));
        }
        outBuffer.append("(");
        outBuffer.append(indentStr);
        inputNodes[LEFT].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        inputNodes[RIGHT].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        // Key pairs print with the same index i, so keysIndex[LEFT], keysIndex[RIGHT], collations
        // and order must have equal lengths.
        for (int i = 0; i < keysIndex[LEFT].length; i++) {
            if (i > 0)
                outBuffer.append(" AND ");
            outBuffer.append("r" + LEFT + ".c" + keysIndex[LEFT][i]);
            outBuffer.append(" = ");
            outBuffer.append("r" + RIGHT + ".c" + keysIndex[RIGHT][i]);
            CollationFactory.printCollationParameter(outBuffer, collations[i]);
            if (order[i])
                outBuffer.append(" ASC");
            else
                outBuffer.append(" DESC");

        }

        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");

    }

    @Override
    public int toDotString(StringBuffer sb, int nodeCount) {
        String myID = new Integer(nodeCount).toString();
        String leftID = new Integer(nodeCount + 1).toString();
        sb.append(myID + "  [label=\"KeyMergeJoin\\n");
        for (int i = 0; i < keysIndex[LEFT].length; i++) {
            if (i > 0)
                sb.append(" AND ");
            sb.append("r" + LEFT + ".c" + keysIndex[LEFT][i]);
            sb.append(" = ");
            sb.append("r" + RIGHT + ".c" + keysIndex[RIGHT][i]);
        }
        sb.append("\", shape=diamond, color=orchid, style=filled, peripheries=2, distortion=0.4, fontcolor=white, fontname=Arial];\n");
        nodeCount++;
        // The left subtree is numbered from nodeCount + 1 and returns the next free number. That
        // number is the right subtree's root id.
        int afterLeft = inputNodes[LEFT].toDotString(sb, nodeCount);
        sb.append(myID + " -> " + leftID + ";\n");
        String rightID = new Integer(afterLeft).toString();
        int afterRight = inputNodes[RIGHT].toDotString(sb, afterLeft);
        sb.append(myID + " -> " + rightID + ";\n");
        return afterRight;
    }

    /** This operator consumes memory only if one of its inputs does.
     * 
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#doesConsumeMemory()
     * 
     * @return true if the left or the right input consumes memory. */
    @Override
    protected boolean doesConsumeMemory() {

        return inputNodes[0].doesConsumeMemory() || inputNodes[1].doesConsumeMemory();

    }

    /**
     * @return the type of current node.
     * @see com.torvevia.datafederator.server.engine.executor.ExecutableNode#getNodeType()
     */
    @Override
    public int getNodeType() {

        // Fixed node type code identifying this operator.
        return NodeType.KEY_MERGEJOIN;
    }
}

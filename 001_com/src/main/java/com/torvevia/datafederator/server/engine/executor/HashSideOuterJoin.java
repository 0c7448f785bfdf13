package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

/**
 * A hash join that keeps the unmatched rows of a single side, selected by is_left. It reuses the
 * full outer join machinery but only emits null-padded rows for the outer side.
 */
public class HashSideOuterJoin extends HashFullOuterJoin
{
    /**
     * ojSide is 0 for the left side and 1 for the right. It stays -1 only until the constructor
     * finishes.
     */
    protected int ojSide = -1;

    protected int ijSide = -1;

    /**
     * Construction
     * 
     * @param keysIndex
     * @param collations
     * @param columnsToRetain
     * @param is_left true if left side is outer
     * @param startWithLeft
     */
    public HashSideOuterJoin(int id, QueryPlan child1, QueryPlan child2, int[] keysIndex1, int[] keysIndex2,
            int[] types, Collation[] collations, int[] columnsToRetain, boolean is_left, boolean startWithLeft,
            ServerQueryContext queryContext) throws LeSelectException
    {
        super(id, child1, child2, keysIndex1, keysIndex2, types, collations, columnsToRetain, startWithLeft,
                queryContext);

        // Set sides for sided outer join
        if (is_left)
        {
            ojSide = 0;
        }
        else
        {
            ojSide = 1;
        }

        // Set inner join side
        ijSide = otherSide(ojSide);

        // To keep consistent phasing
        produceOuter = ojSide != startSide;
        currentSide = startSide;
    }

    /**
     * Moves to the next partition entry or, when none is left, to the next phase.
     */
    @Override
    protected void nextStep() throws LeSelectException
    {
        // Resources of the finished partition are released before the next one is fetched.
        cleanUp();

        currentPartition = getNextEntry();

        if (currentPartition != -1)
        {
            // Got another entry, fill up with new hash entries..
            initUp();
            return;
        }

        // Post-processing
        postProcessing();

        // Check consumed all.
        if (state > STATE_ON_THE_FLY_OUTER && rEntries <= 0)
        {
            // End phase
            if (TraceLog.S.wouldTrace())
            {
                TraceLog.S("[master] no more entries, phase STATE_END");
            }
            state = STATE_END;
            return;
        }

        // Choose the new phase
        switch (state)
        {
        case STATE_PARTITION1_DONE:
            // If not a StoreNode or with 0 tuples,
            // go to phase 6
            if (inputNodes[otherSide(currentSide)] instanceof StoreNode && storeNodeHasTuples)
            {
                state = STATE_PROBE_FIRST_STORE_ON_THE_FLY;
            }
            else
            {
                state = STATE_PROBE_ON_THE_FLY;
            }
            break;
        case STATE_PARTITION_OUTER:
            // Go back to first side
            currentSide = startSide;
            state = STATE_PROBE_IN_MEMORY;
            break;
        case STATE_PROBE_FIRST_STORE_ON_THE_FLY:
            state = STATE_PROBE_ON_THE_FLY;
            break;
        case STATE_PROBE_ON_THE_FLY:
            // State 6 moves to 7 only on the outer side. On the inner side it falls through to
            // case 7 with no break, going straight to the other-side check.
            if (currentSide == ojSide)
            {
                state = STATE_ON_THE_FLY_OUTER;
                break;
            }
            // Try other side
        case STATE_ON_THE_FLY_OUTER:
            // If the other side has no partitions there is nothing left to join, so the join ends
            // without the later phases.
            if (partitions[otherSide(startSide)] == null)
            {
                // Nothing on other side, stop
                state = STATE_END;
            }
            else
            {
                state = STATE_PROBE_IN_MEMORY;
                currentSide = otherSide(startSide);
            }
            break;
        case STATE_PROBE_IN_MEMORY:
            // States 8 and 9 each run once per side, first the start side and then the other. Only
            // after both sides does the state advance.
            if (currentSide == startSide)
            {
                // Switch to other side
                currentSide = otherSide(startSide);
            }
            else
            {
                state = STATE_LOAD_AND_PROBE;
                currentSide = startSide;
            }
            break;
        case STATE_LOAD_AND_PROBE:
            if (currentSide == startSide)
            {
                // Switch to other side
                currentSide = otherSide(startSide);
            }
            else
            {
                state = STATE_MERGE_JOIN;
            }
            break;
        case STATE_MERGE_JOIN:
            // Returns directly, so the marking setup and preProcessing below do not run for the
            // end state.
            state = STATE_END;
            return;
        default:
            break;
        }

        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("[master] next phase is " + getPhaseString() + " total entries left: " + rEntries);
        }

        // Set up state changes
        toMark = (currentSide == ojSide);
        produceOuter = !toMark;

        preProcessing();

        // States 5 and 6 read input before any merging, so the step ends here rather than
        // recursing.
        if (state == STATE_PROBE_ON_THE_FLY || state == STATE_PROBE_FIRST_STORE_ON_THE_FLY)
        {
            // Do not try to merge now !
            return;
        }

        // Recurses until it reaches a state that returns. Each call first advances to the next
        // partition.
        nextStep();
    }

    @Override
    protected boolean mergeJoin() throws LeSelectException
    {
        // A pending cartesian product over equal-key groups must be drained before new tuples are
        // compared.
        if (nlState != 0 && nextCartesianProduct())
        {
            // Nested loop is still doing it
            // Test for cartesian will indicate whether we should do one or not...
            return true;
        }

        while (true)
        {
            // Outer side exhausted
            if (mjTuples[ojSide] == null)
            {
                return false;
            }

            if (mjTuples[ijSide] == null)
            {
                // Inner side exhausted: eject an outer tuple from the runs
                ((BufferFile) runs[ojSide].get(0)).current(outputVariables, offsets[ojSide], lengths[ojSide]);
                setNullSide(ijSide);
                mjTuples[ojSide] = nextTuple(ojSide, mjTuples[ojSide]);

                // Leave the cartesian product phase
                nlState = 0;

                // And tell them that we have a tuple.
                return true;
            }

            // Compare both sides
            // Each tuple is compared on its own side's key columns, also when the outer side is RIGHT.
            ComparisonResult comparison = mjTuples[ojSide].getBufferFile().newCompare(mjTuples[ojSide], mjTuples[ijSide],
                    keysIndex[ojSide], keysIndex[ijSide], conversionTypes, collations);

            // A null in the outer key can never match, so that tuple is emitted null-padded just
            // like a smaller key.
            if (comparison.isLess() || comparison.leftKeyContainsNull())
            {
                // No match for the outer tuple: generate an outer join tuple
                break;
            }

            if (comparison.isEqual())
            {
                // Collect tuples with equal keys on both sides
                for (int side = 0; side <= 1; side++)
                {
                    workingSpaces[side].openCreate();

                    // At this moment, mjTuples[side] is equal current minimum
                    memPointers[side][0].setFrom(mjTuples[side]);
                    singles[side].clear();
                    // The group's first key is kept in singles so that the following tuples can be
                    // compared against it after mjTuples has moved on.
                    memPointers[side][0] = singles[side].write(memPointers[side][0]);

                    do
                    {
                        // When the working space fills, it is spilled to disk and its memory
                        // reused, so a group of equal keys may exceed memory.
                        if (workingSpaces[side].overflow())
                        {
                            // Dump to disk
                            workingSpaces[side].save();
                            // Free memory if on disk
                            workingSpaces[side].clear();
                        }

                        // Write the tuple
                        workingSpaces[side].write(mjTuples[side]);

                        // Proceed
                        mjTuples[side] = nextTuple(side, mjTuples[side]);
                    }
                    while (mjTuples[side] != null
                            && comparators[side].compare(mjTuples[side], memPointers[side][0]) == 0);

                    // Flush if not full, and need save
                    if (workingSpaces[side].size() > 0 && workingSpaces[side].isOnDisk())
                    {
                        workingSpaces[side].save();
                        // Free memory if on disk
                        workingSpaces[side].clear();
                    }

                    // Close
                    workingSpaces[side].close();
                }

                // Now, we have the maximum number of buffer for workingspace reserved
                // for both sides. We do a nested loop join by choosing inner and outer
                // on size of tuples space.
                int leftSize = workingSpaces[ojSide].size() + workingSpaces[ojSide].savedSize();
                int rightSize = workingSpaces[ijSide].size() + workingSpaces[ijSide].savedSize();

                // The smaller group becomes the inner loop of the nested loop join. On a tie, the
                // outer-join side is chosen.
                if (rightSize < leftSize)
                {
                    inner = ijSide;
                }
                else
                {
                    inner = ojSide;
                }
                int outer = otherSide(inner);

                // 1 free page will be used by the file buffer
                if (workingSpaces[inner].isOnDisk())
                {
                    // The inner group is loaded fully only when the file manager can grant
                    // savedPagesCount minus 1 pages. One page is left for the file buffer, and
                    // otherwise the group is streamed from disk.
                    if (fileManagers[inner].getAllocatedPagesCount() < workingSpaces[inner].savedPagesCount() - 1)
                    {
                        workingSpaces[inner].openRead();
                    }
                    else
                    {
                        // Increment workingspace
                        fileManagers[inner].incrementPages(workingSpaces[inner],
                                workingSpaces[inner].savedPagesCount() - 1);

                        // Ok we can fit it all in the buffer !
                        workingSpaces[inner].openRead();
                        workingSpaces[inner].load();
                    }
                }
                else
                {
                    workingSpaces[inner].openRead();
                }

                workingSpaces[outer].openRead();
                if (workingSpaces[outer].isOnDisk())
                {
                    workingSpaces[outer].load();
                }

                // Set the phase to Cartesian product
                nlState = 1;

                // To start cartesian product, try one step.
                return nextCartesianProduct();
            }

            // The inner key is smaller, so the inner side advances. An inner tuple with no match
            // is dropped, because this is a one-sided join.
            if (comparison.isGreat())
            {
                // Inner side is behind, it proceeds
                mjTuples[ijSide] = nextTuple(ijSide, mjTuples[ijSide]);
            }
        }

        // Generate a current tuple (a left outer join, simple)
        ((BufferFile) runs[ojSide].get(0)).current(outputVariables, offsets[ojSide], lengths[ojSide]);

        // Set the side to null side
        setNullSide(ijSide);

        // Proceed to next tuple on oj side
        mjTuples[ojSide] = nextTuple(ojSide, mjTuples[ojSide]);

        // Leave the cartesian product phase
        nlState = 0;

        // And tell them that we have a tuple.
        return true;
    }

    @Override
    protected void toIndentedString(StringBuffer outBuffer, int indentation, boolean indent, boolean isDebug)
    {
        int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();

        if (indent)
        {
            indentStr.append("\n");

            for (int iSpaces = newIndentation; iSpaces > 0; iSpaces--)
            {
                indentStr.append(" ");
            }
        }

        String commaStr;

        if (indent)
        {
            commaStr = "," + indentStr.toString();
        }
        else
        {
            commaStr = ", ";
        }

        // The plan text names the operator by its outer side.
        if (ojSide == 0)
        {
            outBuffer.append(getOptreeName("hashleftouterjoin", isDebug));
        }
        else
        {
            outBuffer.append(getOptreeName("hashrightouterjoin", isDebug));
        }
        outBuffer.append("(");

        outBuffer.append(indentStr);
        inputNodes[0].toIndentedString(outBuffer, newIndentation, indent, isDebug);
        outBuffer.append(commaStr);
        inputNodes[1].toIndentedString(outBuffer, newIndentation, indent, isDebug);
        outBuffer.append(commaStr);

        for (int i = 0; i < keysIndex[1].length; i++)
        {
            if (i > 0)
            {
                outBuffer.append(" AND ");
            }
            outBuffer.append("r0.c" + keysIndex[0][i]);
            outBuffer.append(" = ");
            outBuffer.append("r1.c" + keysIndex[1][i]);
            CollationFactory.printCollationParameter(outBuffer, collations[i]);
        }
        outBuffer.append(commaStr);
        // The boolean printed is whether scanning starts from the left side.
        outBuffer.append(startSide == 0);
        appendColumnsToRetain(outBuffer, commaStr);

        outBuffer.append(")");
    }

    @Override
    public int toDotString(StringBuffer sb, int nodeCount)
    {
        String myID = new Integer(nodeCount).toString();
        String leftID = new Integer(nodeCount + 1).toString();

        sb.append(myID + "  [label=\"HashSideOuterJoin\\n");
        // In this output the outer side is always shown as r0 and the left branch, and the inner
        // side as r1, whatever ojSide is.
        for (int i = 0; i < keysIndex[ojSide].length; i++)
        {
            if (i > 0)
            {
                sb.append(" AND ");
            }
            sb.append("r0.c" + keysIndex[ojSide][i]);
            sb.append(" = ");
            sb.append("r1.c" + keysIndex[ijSide][i]);
        }
        sb.append("\", shape=diamond, color=orchid, style=filled, peripheries=2, distortion=0.4, fontcolor=white, fontname=Arial];\n");

        // Do the left branch
        int afterLeft = inputNodes[ojSide].toDotString(sb, nodeCount + 1);

        // Join the left branch
        sb.append(myID + " -> " + leftID + ";\n");

        String rightID = new Integer(afterLeft).toString();

        // Do the right branch
        int afterRight = inputNodes[ijSide].toDotString(sb, afterLeft);

        // Join the right branch
        sb.append(myID + " -> " + rightID + ";\n");

        return afterRight;
    }

    @Override
    public int getNodeType()
    {
        return NodeType.HASH_SIDE_OUTERJOIN;
    }
}

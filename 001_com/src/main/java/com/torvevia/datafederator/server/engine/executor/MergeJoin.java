/*
 * Joins two inputs that arrive sorted on their join keys by walking both in step, and supports
 * inner, left, right and full outer joins. nextInternal drives a small state machine that first
 * primes both inputs. searchNextMatch then advances whichever side has the lower key, or builds a
 * null-padded row for an outer side; on equal non-null keys, fillWorkspaces copies the whole group
 * of equal-key rows from each side into a buffer. nextCartesianProduct then returns every pairing
 * of the two buffered groups, one row per call, before searching resumes. Both sides share one
 * inputVariables array with the left columns first, and buffers and memory registration are held
 * only between initialize and freeResources.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferFileManagerImpl;
import com.torvevia.datafederator.server.engine.executor.buffer.MemoryUtil;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.SQLWarningHolder;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

public class MergeJoin extends ExecutableMemoryConsumerNode
{

    /**
     * Position in key indexes and offset and length arrays for left input
     */
    private static final int LEFT = 0;
    /**
     * Position in key indexes and offset and length arrays for right input
     */
    private static final int RIGHT = 1;

    /**
     * Key column positions per side, indexed by LEFT or RIGHT; positions are relative to that
     * side's first column, so offsets must be added before indexing inputVariables.
     */
    private int[][] keysIndex;
    private ExecutableNode[] inputNodes;
    private ValueHolder[] outputVariables;
    /**
     * Start of each side's columns in inputVariables and outputVariables: the left side starts at
     * 0 and the right side right after the last left column, e.g. 3 left and 2 right columns give
     * offsets {0, 3} and lengths {3, 2}.
     */
    private int[] offsets;
    private int[] lengths;
    /**
     * Per key, true for ascending and false for descending; passed to every key comparison and
     * printed in the plan text.
     */
    private boolean[] order;
    /**
     * Per-key conversion types, passed unchanged to every key comparison, like the collations
     * below.
     */
    private int[] conversionTypes;
    private Collation[] collations;
    /**
     * One warning holder per side, created in initialize; only the outer side's holder is cleared,
     * when a new outer row starts.
     */
    private SQLWarningHolder[] warnings = null;

    /**
     * Row layout of each side, used to size pages and memory and to build the buffer file
     * managers.
     */
    private Schema[] schemas;
    private BufferFileManager[] fileManagers;
    /**
     * One buffer per side holding the current group of equal-key rows, which may spill to disk;
     * null until initialize runs and again after freeResources.
     */
    private RandomAccessBufferFile[] workingSpaces = null;

    /**
     * Nested loop states: NL_FIRST means the next call must first take a new outer row, NL_NEXT
     * that the current outer row is paired with the next inner row.
     */
    public static final int NL_START = 0;
    public static final int NL_FIRST = 1;
    public static final int NL_NEXT = 2;

    /**
     * States of nextInternal; the value -1 means not started, after construction or after reset.
     */
    public static final int STATE_SEARCH_MATCH = 1;
    public static final int STATE_PRODUCE_TUPLES = 2;
    public static final int STATE_PRODUCE_OUTER = 3;
    public static final int STATE_END = 5;
    private int state = -1;
    private int nlState = -1;

    /**
     * Side whose buffered group is rescanned for every row of the other side; chosen in
     * fillWorkspaces.
     */
    private int inner = 0;

    /**
     * True whenever no buffers or memory registration are held, so freeResources can run more than
     * once.
     */
    private boolean resourcesFreed = true;

    /**
     * Whether each input's current row in inputVariables is valid; false once that input's next()
     * has returned false.
     */
    private boolean[] moreTuples = new boolean[2];

    /**
     * Which side's unmatched rows are returned padded with nulls; both stay false for an inner
     * join.
     */
    private boolean ojLeft = false;
    private boolean ojRight = false;

    /**
     * Each true result leaves one joined row in outputVariables.
     */
    @Override
    public boolean nextInternal() throws LeSelectException
    {
        if (queryContext.isCanceling())
        {
            throw QueryEngineExceptionHelper.queryCanceled();
        }
        // States that only move to another state continue the loop; only a produced row or the end
        // leaves it.
        for (;;)
        {
            switch (state)
            {
                // Primes both inputs with their first row; buffers are set up only when both have
                // a row, since otherwise no key group can match and only outer rows, if any, are
                // produced.
                case -1:
                    // reset
                    if (inputNodes[LEFT].next())
                    {
                        moreTuples[LEFT] = true;
                        if (inputNodes[RIGHT].next())
                        {
                            moreTuples[RIGHT] = true;
                            initialize();
                        }
                        else
                        {
                            moreTuples[RIGHT] = false;
                        }
                        state = STATE_SEARCH_MATCH;
                        continue;
                    }
                    moreTuples[LEFT] = false;
                    // no tuple in left input
                    if (inputNodes[RIGHT].next())
                    {
                        moreTuples[RIGHT] = true;
                        state = STATE_SEARCH_MATCH;
                        continue;
                    }
                    state = STATE_END;
                    continue;
                // searchNextMatch sets the next state itself when it finds work and returns false
                // only when nothing is left to produce.
                case STATE_SEARCH_MATCH:
                    if (!searchNextMatch())
                    {
                        state = STATE_END;
                    }
                    continue;
                // When the pairs run out, searching resumes from the rows that follow the two
                // groups, which fillWorkspaces left current.
                case STATE_PRODUCE_TUPLES:
                    if (nextCartesianProduct())
                    {
                        return true;
                    }
                    state = STATE_SEARCH_MATCH;
                    continue;
                // searchNextMatch has already filled the output with a null-padded row, so it is
                // returned as it is.
                case STATE_PRODUCE_OUTER:
                    state = STATE_SEARCH_MATCH;
                    return true;
                // STATE_END is kept, so later calls release nothing new and keep returning false.
                case STATE_END:
                    freeResources();
                    return false;
                default:
                    throw new LeSelectInternalException("incorrect operator state");
            }
        }
    }

    /**
     * Wires both input plans as children, lays their columns side by side in one variable array,
     * creates the output holders and maps the outer join type to ojLeft and ojRight, where any
     * other type gives an inner join. No rows are read here.
     */
    MergeJoin(
        final int id,
        final QueryPlan leftPlan,
        final QueryPlan rightPlan,
        final int[] keysIndex1,
        final int[] keysIndex2,
        final boolean[] order,
        final int[] conversionTypes,
        final Collation[] collations_,
        final int[] columnsToRetain,
        final int ojType,
        ServerQueryContext queryContext) throws LeSelectException
    {
        super(id, queryContext);
        inputNodes = new ExecutableNode[2];
        inputNodes[LEFT] = (ExecutableNode) leftPlan;
        inputNodes[RIGHT] = (ExecutableNode) rightPlan;
        keysIndex = new int[2][];
        keysIndex[LEFT] = keysIndex1;
        keysIndex[RIGHT] = keysIndex2;
        this.order = order;
        this.conversionTypes = conversionTypes;
        this.collations = collations_;

        this.offsets = new int[2];
        this.lengths = new int[2];
        this.offsets[LEFT] = 0;
        this.lengths[LEFT] = inputNodes[LEFT].getOutputColumns();
        // The right side's offset equals the left column count, so right columns follow left ones
        // in the shared arrays.
        this.offsets[RIGHT] = lengths[LEFT];
        this.lengths[RIGHT] = inputNodes[RIGHT].getOutputColumns();
        setInputVariables(new ExecutableNode[] { inputNodes[LEFT], inputNodes[RIGHT] });
        // Output holders are separate from the input ones: matched and outer rows are copied into
        // them, and null padding marks only them.
        outputVariables = new ValueHolder[inputVariables.length];
        for (int i = 0; i < inputVariables.length; ++i)
        {
            outputVariables[i] = inputVariables[i].createHolder();
        }
        setOutputVariables(outputVariables, columnsToRetain);

        switch (ojType)
        {
            case OuterJoinNode.LEFT_OUTER_JOIN:
                ojLeft = true;
                ojRight = false;
                break;
            case OuterJoinNode.RIGHT_OUTER_JOIN:
                ojLeft = false;
                ojRight = true;
                break;
            case OuterJoinNode.FULL_OUTER_JOIN:
                ojLeft = true;
                ojRight = true;
                break;
            default:
                ojLeft = false;
                ojRight = false;
                break;
        }

        // generates a structure for a directly accessed tuple
        this.schemas = new Schema[2];
        schemas[LEFT] = new Schema(inputVariables, offsets[LEFT], lengths[LEFT], inputNodes[LEFT].getOutputSizes(), queryContext);
        schemas[RIGHT] = new Schema(inputVariables, offsets[RIGHT], lengths[RIGHT], inputNodes[RIGHT].getOutputSizes(), queryContext);
    }

    /**
     * Registers the operator, sizes the memory for both sides and creates the working spaces.
     * @throws LeSelectException
     */
    private void initialize() throws LeSelectException
    {
        // Computed before registering; the granted capacity is compared with it further down,
        // after any extra request.
        long minMemory = getMinMemory();
        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("schema left size: " + schemas[LEFT].getTupleSize());
            TraceLog.S("schema right size: " + schemas[RIGHT].getTupleSize());
        }
        register();

        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("memory: " + MemoryUtil.memorySizeToString(opManager.getMemoryCapacity()));
        }

        // one schema max pages
        int dMaxLeftPages = schemas[LEFT].getNumberOfRealPages(opManager.getMemoryCapacity() / 2);
        // Capacity is halved between the sides with the odd unit to the right: a capacity of 1001
        // gives 500 to left and 501 to right, each turned into a page count by that side's schema.
        int dMaxRightPages = schemas[RIGHT].getNumberOfRealPages((opManager.getMemoryCapacity() / 2) + opManager.getMemoryCapacity() % 2);

        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("left schema max pages: " + dMaxLeftPages);
            TraceLog.S("right schema max pages: " + dMaxRightPages);
        }

        int minSide = -1;
        int maxSide = -1;
        int minRealPages = -1;

        // The side with fewer pages decides whether more memory is needed; on a tie it is the
        // left.
        if (dMaxLeftPages <= dMaxRightPages)
        {
            minSide = LEFT;
            minRealPages = dMaxLeftPages;
        }
        else
        {
            minSide = RIGHT;
            minRealPages = dMaxRightPages;
        }
        // If that side cannot hold even one page, memory for two of its pages is requested and
        // both page counts are computed again from the new capacity.
        if (minRealPages < 1)
        {
            long memoryToGet = 2 * schemas[minSide].getMemorySize(1);
            if (TraceLog.S.wouldTrace())
            {
                TraceLog.S("One side has a max of " + minRealPages + ", while the recommended number of partitions is " + 1 + ", asking for more pages: " + 1 + " ("
                    + MemoryUtil.memorySizeToString(memoryToGet) + ")");
            }
            opManager.increaseMemoryCapacity(memoryToGet);
            dMaxLeftPages = schemas[LEFT].getNumberOfRealPages(opManager.getMemoryCapacity() / 2);
            dMaxRightPages = schemas[RIGHT].getNumberOfRealPages((opManager.getMemoryCapacity() / 2) + opManager.getMemoryCapacity() % 2);
        }

        // Registration is undone before throwing; resourcesFreed is still true, so a later
        // freeResources does nothing.
        if (opManager.getMemoryCapacity() < minMemory)
        {
            long maxMemCapacity = opManager.getMemoryCapacity();
            unregister();
            throw ExecutorExceptionHelper.insufficientMemory("Join", maxMemCapacity, minMemory);
        }

        // initialize the filemanagers and get a file from them
        fileManagers = new BufferFileManager[2];
        workingSpaces = new RandomAccessBufferFile[2];
        // Each side gets its own file manager capped at its page count, and one buffer file using
        // all of those pages.
        fileManagers[LEFT] = new BufferFileManagerImpl(opManager, dMaxLeftPages, schemas[LEFT]);
        fileManagers[RIGHT] = new BufferFileManagerImpl(opManager, dMaxRightPages, schemas[RIGHT]);
        for (int i = LEFT; i <= RIGHT; ++i)
        {
            workingSpaces[i] = (RandomAccessBufferFile) fileManagers[i].createBufferFile(fileManagers[i].getMaxPages());
            // Both inputs already have a current row here, as initialize is called only after both
            // next() calls succeeded.
            moreTuples[i] = true;
        }

        warnings = new SQLWarningHolder[2];
        warnings[LEFT] = new SQLWarningHolder();
        warnings[RIGHT] = new SQLWarningHolder();

        if (TraceLog.S.wouldTrace())
        {
            TraceLog.S("initialization done");
        }

        // Set only after every allocation succeeded, so freeResources releases a complete setup.
        resourcesFreed = false;
    }

    private void freeResources()
    {
        // Returning early here makes the calls from STATE_END and from closeInternal harmless when
        // both happen.
        if (resourcesFreed)
        {
            return; // already released
        }

        // Failures while releasing buffers are only traced, so unregistering and clearing the
        // fields still happen.
        try
        {
            for (int i = LEFT; i <= RIGHT; ++i)
            {
                workingSpaces[i].freeResources();
                fileManagers[i].free(workingSpaces[i]);
                fileManagers[i].freeAllPages();
                fileManagers[i] = null;
            }
        }
        // in freeing up resources we may get another exception due
        // to invalid state and its also not critical this ones thrown ahead
        catch (Exception exFreeResources)
        {
            TraceLog.Warning(exFreeResources, "Freeing resources");
        }
        unregister();
        fileManagers = null;
        workingSpaces = null;
        resourcesFreed = true;
    }

    /**
     * Advances the sorted inputs until there is something to return and sets state for it:
     * STATE_PRODUCE_TUPLES after buffering an equal-key group, or STATE_PRODUCE_OUTER after
     * building a null-padded row and moving past the row used. Returns false only when no row
     * remains that could be returned. A negative comparison advances the left input, so both
     * inputs must be sorted on these keys under the same order, conversions and collations.
     */
    private boolean searchNextMatch() throws LeSelectException
    {
        while (moreTuples[LEFT])
        {
            // Right input exhausted: each remaining left row is unmatched and is returned padded,
            // one per call, for a left outer join; otherwise the join ends.
            if (!moreTuples[RIGHT])
            {
                if (ojLeft)
                {
                    setSide(LEFT);
                    setNullSide(RIGHT);
                    moreTuples[LEFT] = inputNodes[LEFT].next();
                    state = STATE_PRODUCE_OUTER;
                    return true;
                }
                return false;
            }
            // not empty sets; while no match is found
            while (moreTuples[LEFT] && moreTuples[RIGHT]
                && ValueHolder.compare(inputVariables, offsets[LEFT], keysIndex[LEFT], offsets[RIGHT], keysIndex[RIGHT], order, conversionTypes, collations) < 0)
            {
                if (ojLeft)
                {
                    setSide(LEFT);
                    setNullSide(RIGHT);
                    moreTuples[LEFT] = inputNodes[LEFT].next();
                    state = STATE_PRODUCE_OUTER;
                    return true;
                }
                moreTuples[LEFT] = inputNodes[LEFT].next();
            }
            // while match is found
            while (moreTuples[LEFT] && moreTuples[RIGHT]
                && ValueHolder.compare(inputVariables, offsets[LEFT], keysIndex[LEFT], offsets[RIGHT], keysIndex[RIGHT], order, conversionTypes, collations) == 0)
            {
                // keys containing NULL never match
                if (!hasNull(inputVariables, offsets[LEFT], keysIndex[LEFT]))
                {
                    // Both current rows start a group; fillWorkspaces consumes every following row
                    // with that key from both inputs.
                    fillWorkspaces();
                    state = STATE_PRODUCE_TUPLES;
                    return true;
                }

                // For outer joins the row with a null key is returned padded, the left one first
                // when ojLeft is set; only that side advances.
                if (ojLeft)
                {
                    setSide(LEFT);
                    setNullSide(RIGHT);
                    moreTuples[LEFT] = inputNodes[LEFT].next();
                    state = STATE_PRODUCE_OUTER;
                    return true;
                }
                if (ojRight)
                {
                    setSide(RIGHT);
                    setNullSide(LEFT);
                    moreTuples[RIGHT] = inputNodes[RIGHT].next();
                    state = STATE_PRODUCE_OUTER;
                    return true;
                }
                // Inner join: both rows with a null key are dropped together.
                moreTuples[LEFT] = inputNodes[LEFT].next();
                moreTuples[RIGHT] = inputNodes[RIGHT].next();
            }

            // Right key lower: advance the right input, returning padded right rows for a right
            // outer join.
            while (moreTuples[LEFT] && moreTuples[RIGHT]
                && ValueHolder.compare(inputVariables, offsets[LEFT], keysIndex[LEFT], offsets[RIGHT], keysIndex[RIGHT], order, conversionTypes, collations) > 0)
            {
                if (ojRight)
                {
                    setSide(RIGHT);
                    setNullSide(LEFT);
                    moreTuples[RIGHT] = inputNodes[RIGHT].next();
                    state = STATE_PRODUCE_OUTER;
                    return true;
                }
                moreTuples[RIGHT] = inputNodes[RIGHT].next();
            }
        }

        // Left input exhausted: remaining right rows are returned, one per call, only for a right
        // or full outer join.
        if (moreTuples[RIGHT])
        {
            if (ojRight)
            {
                setSide(RIGHT);
                setNullSide(LEFT);
                moreTuples[RIGHT] = inputNodes[RIGHT].next();
                state = STATE_PRODUCE_OUTER;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the given side's key columns, shifting each key position by the side's offset,
     * and returns true at the first null key value; an empty key list gives false.
     */
    private boolean hasNull(ValueHolder[] values_, int offset, int[] keysIndex)
    {
        for (int i = 0; i < keysIndex.length; i++)
        {
            int col = keysIndex[i];
            if (values_[col + offset].isNull)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the current row and every directly following row with an equal key from each input
     * into that side's buffer, leaving each input on the first row of the next key or exhausted.
     * An overflowing buffer is saved to disk and cleared, and once any part is on disk the rest is
     * saved too. The inner side is LEFT when the left group stayed in memory; otherwise it is the
     * side with the smaller saved size, RIGHT on ties or when only the left spilled.
     */
    private void fillWorkspaces() throws LeSelectException
    {
        // load with one key value
        for (int i = LEFT; i <= RIGHT; ++i)
        {
            workingSpaces[i].openCreate();
            do
            {
                if (workingSpaces[i].overflow())
                {
                    workingSpaces[i].save();
                    workingSpaces[i].clear();
                }
                workingSpaces[i].write(inputVariables, offsets[i], lengths[i]);
                // The first row written is the one found equal in searchNextMatch; compareCurrent
                // then decides whether each newly read row still has the group's key.
                moreTuples[i] = inputNodes[i].next();
            }
            while (moreTuples[i] && workingSpaces[i].compareCurrent(inputVariables, offsets[i], keysIndex[i], order, conversionTypes, collations) == 0);
            if (workingSpaces[i].isOnDisk())
            {
                workingSpaces[i].save();
                workingSpaces[i].clear();
            }
            workingSpaces[i].close();
            workingSpaces[i].openRead();
        }
        inner = RIGHT;
        if (workingSpaces[LEFT].isOnDisk())
        {
            if (workingSpaces[RIGHT].isOnDisk())
            {
                if (workingSpaces[LEFT].savedSize() < workingSpaces[RIGHT].savedSize())
                {
                    inner = LEFT;
                }
            }
        }
        else
        {
            inner = LEFT;
        }
        // Makes the first nextCartesianProduct call start with a new outer row.
        nlState = NL_FIRST;
    }

    /**
     * Nested loop over the two buffered groups. With NL_FIRST it takes the next outer row into the
     * output and restarts the inner buffer, loading its first part when it is on disk; then it
     * pairs that row with the next inner row. When the inner buffer ends it recurses to move to
     * the next outer row, and it returns false once the outer group is used up. Groups of 2 left
     * and 3 right rows give six true results.
     */
    private boolean nextCartesianProduct() throws LeSelectException
    {
        int outer = otherSide(inner);
        if (nlState == NL_FIRST)
        {
            if (!readNextTuple(workingSpaces[outer]))
            {
                nlState = 0;
                return false;
            }
            warnings[outer].clearWarnings();
            workingSpaces[outer].current(outputVariables, offsets[outer], lengths[outer]);
            workingSpaces[inner].reopen();
            if (workingSpaces[inner].isOnDisk())
            {
                workingSpaces[inner].load();
                workingSpaces[inner].rewind();
            }
        }
        if (!readNextTuple(workingSpaces[inner]))
        {
            nlState = NL_FIRST;
            return nextCartesianProduct();
        }
        workingSpaces[inner].current(outputVariables, offsets[inner], lengths[inner]);
        nlState = NL_NEXT;
        return true;
    }

    /**
     * At the end of the loaded part it checks for cancellation and, for an on-disk buffer, loads
     * the next saved part, whose result becomes the answer; an in-memory buffer has no more rows
     * at that point.
     */
    private boolean readNextTuple(RandomAccessBufferFile bufferFile) throws LeSelectException
    {
        if (!bufferFile.forward())
        {
            if (queryContext.isCanceling())
            {
                throw QueryEngineExceptionHelper.queryCanceled();
            }
            if (bufferFile.isOnDisk())
            {
                return bufferFile.load();
            }
            return false;
        }
        return true;
    }

    /**
     * Marks all output columns of one side null to pad an outer join row; the holders' other
     * contents are left as they were.
     */
    protected void setNullSide(int side)
    {
        for (int i = offsets[side]; i < offsets[side] + lengths[side]; ++i)
        {
            outputVariables[i].isNull = true;
        }
    }

    /**
     * Copies one side's current input row into the output holders at the same positions.
     */
    protected void setSide(int side) throws LeSelectException
    {
        for (int i = offsets[side]; i < offsets[side] + lengths[side]; ++i)
        {
            outputVariables[i].setFrom(inputVariables[i]);
        }
    }

    /**
     * Maps LEFT to RIGHT and back: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
     */
    private static final int otherSide(int side)
    {
        return (side + 1) % 2;
    }

    /**
     * Puts the fields back to their starting values, so the next nextInternal call begins at state
     * -1 and primes the inputs again. It drops references without releasing them, so freeResources
     * must run first, as closeInternal does.
     */
    private void reset()
    {
        warnings = null;
        fileManagers = null;
        workingSpaces = null;
        resourcesFreed = true;
        state = -1;
        nlState = -1;
        inner = 0;
    }

    /**
     * close the operator and free file descriptors
     */
    @Override
    public void closeInternal()
    {
        // Inputs are closed before this operator's own buffers are released.
        inputNodes[LEFT].close();
        inputNodes[RIGHT].close();
        freeResources();
        reset();
    }

    @Override
    public void cancelInternal()
    {
        // Only forwards cancellation to both inputs; this operator notices it through isCanceling
        // at its next call or buffer reload.
        inputNodes[LEFT].cancel();
        inputNodes[RIGHT].cancel();
    }

    /**
     * Writes the plan text: the operator name by outer join kind, the left and right inputs, each
     * key pair with collation and direction, and the retained columns, all in parentheses. With
     * doIndent, separators are a comma, a newline and two more spaces of indentation; otherwise a
     * comma and a space. One ascending key pair 1 and 2 prints r0.c1 = r1.c2 followed by any
     * collation and ASC.
     */
    @Override
    protected final void toIndentedString(StringBuffer outBuffer, int indentation, boolean doIndent, boolean displayId)
    {
        final int newIndentation = indentation + 2;
        StringBuffer indentStr = new StringBuffer();
        if (doIndent)
        {
            // newline
            indentStr.append("\n");
            // append n spaces for indentation
            for (int iSpaces = newIndentation; iSpaces > 0; --iSpaces)
            {
                indentStr.append(" ");
            }
        }
        String commaStr;
        if (doIndent)
        {
            commaStr = "," + indentStr.toString();
        }
        else
        {
            commaStr = ", ";
        }
        // Join node name
        if (ojLeft)
        {
            if (ojRight)
            {
                outBuffer.append(getOptreeName("merge_fullouterjoin", displayId)); // Left + right outerjoin name
            }
            else
            {
                outBuffer.append(getOptreeName("merge_leftouterjoin", displayId)); // Left    outerjoin name
            }
        }
        else
        {
            if (ojRight)
            {
                outBuffer.append(getOptreeName("merge_rightouterjoin", displayId)); // Right outerjoin name
            }
            else
            {
                outBuffer.append(getOptreeName("mergejoin", displayId));
            }
        }

        outBuffer.append("(");
        // left input node
        outBuffer.append(indentStr);
        inputNodes[0].toIndentedString(outBuffer, newIndentation, doIndent, displayId);
        outBuffer.append(commaStr);
        // right input node
        inputNodes[1].toIndentedString(outBuffer, newIndentation, doIndent, displayId);

        outBuffer.append(commaStr);

        // Output Join constraints
        for (int i = 0; i < keysIndex[LEFT].length; i++)
        {
            if (i > 0)
            {
                outBuffer.append(" AND ");
            }
            outBuffer.append("r0.c" + keysIndex[LEFT][i]);
            outBuffer.append(" = ");
            outBuffer.append("r1.c" + keysIndex[RIGHT][i]);
            CollationFactory.printCollationParameter(outBuffer, collations[i]);
            if (order[i])
            {
                outBuffer.append(" ASC");
            }
            else
            {
                outBuffer.append(" DESC");
            }
        }

        appendColumnsToRetain(outBuffer, commaStr);
        outBuffer.append(")");
    }

    /**
     * Appends this node in Graphviz dot format, labelled with its key pairs, then both inputs
     * numbered from nodeCount + 1 on, with an edge to each input's first number. Returns the next
     * unused number, as given back by the right input; with nodeCount 4 this node is 4, the left
     * input starts at 5 and the right one where the left stopped.
     */
    @Override
    public int toDotString(StringBuffer sb, int nodeCount)
    {
        String myID = (new Integer(nodeCount)).toString();
        String leftID = (new Integer(nodeCount + 1)).toString();
        sb.append(myID + "  [label=\"MergeJoin\\n");

        // Output Join constraints
        for (int i = 0; i < keysIndex[LEFT].length; i++)
        {
            if (i > 0)
            {
                sb.append(" AND ");
            }
            sb.append("r0.c" + keysIndex[LEFT][i]);
            sb.append(" = ");
            sb.append("r1.c" + keysIndex[RIGHT][i]);
        }
        sb.append("\", shape=diamond, color=orchid, style=filled, peripheries=2, distortion=0.4, fontcolor=white, fontname=Arial];\n");

        int afterLeft = inputNodes[0].toDotString(sb, nodeCount + 1);
        sb.append(myID + " -> " + leftID + ";\n");
        String rightID = (new Integer(afterLeft)).toString();
        int afterRight = inputNodes[1].toDotString(sb, afterLeft);
        sb.append(myID + " -> " + rightID + ";\n");

        return afterRight;
    }

    @Override
    protected boolean doesConsumeMemory()
    {
        return true;
    }

    /**
     * One page of each side's schema, summed; initialize rejects any smaller capacity.
     */
    @Override
    public long getMinMemory() throws LeSelectException
    {
        long minLeftMemory = schemas[LEFT].getMemorySize(1);
        long minMemory = minLeftMemory;
        long minRightMemory = schemas[RIGHT].getMemorySize(1);
        minMemory += minRightMemory;
        return minMemory;
    }

    @Override
    public int getNodeType()
    {
        return NodeType.MERGEJOIN;
    }
}

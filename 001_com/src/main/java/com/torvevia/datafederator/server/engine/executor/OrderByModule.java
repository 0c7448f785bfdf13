package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.Heap;
import com.torvevia.datafederator.server.engine.executor.buffer.BufferManagerParameters;
import com.torvevia.datafederator.server.engine.executor.buffer.TupleComparatorImpl;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * External merge sort. Phase 1 cuts the input into sorted runs that fit in maxPages-1 pages. Phase
 * 2 merges at most maxPages-1 runs at a time. Phase 3 (preparePhase3 and next) streams the final
 * k-way merge from a heap.
 */
public class OrderByModule implements ModuleIterator {
    // Current list of the sorted runs still on disk: List<RandomAccessBufferFile>
    private List currentRuns = null;
    // Array of pointers in memory
    // When used with a physical tuples array, the values are set from 0 to nbtuples-1
    // When used with a ValueHolders, position 0 is not used and values are set
    // from 1 to nbtuples.
    private TupleAddress[] memPointers = null;
    // Heap used to extract the next element during the merge
    private Heap heap = null;
    // Comparator used to compare two TupleAddresses
    private TupleComparator comparator;

    // Access to the file manager (which is in charge of the disk space management)
    private BufferFileManager fileManager;

    // Cache result of getBufferSize
    private int bufferSize;

    // Number of pages used to sort the file,
    // the number of pages for merging is (maxPages-1)
    private int maxPages = 0;

    private ServerQueryContext queryContext;

    public OrderByModule(ServerQueryContext queryContext, BufferFileManager fileManager, int[] orderIndex, boolean[] orderOrder,
            Collation[] collations, int maxPages) throws LeSelectException {
        // We cache the result of getBufferSize because it is used quite often
        bufferSize = BufferManagerParameters.getInstance().getBufferSize();
        this.fileManager = fileManager;
        this.maxPages = maxPages;
        this.queryContext = queryContext;

        // Create the array of pointers in memory
        // Number of tuples = (maxPages-1) metabuffers of bufferSize tuples
        memPointers = new TupleAddress[((maxPages - 1) * bufferSize) + 1];

        // Create comparator and heap for merge sort
        comparator = new TupleComparatorImpl(orderIndex, orderOrder, collations);
        // The heap is sized by maxPages, but phase2 never merges more than maxPages-1 runs at
        // once, so it always has room.
        heap = new Heap(maxPages, comparator);

    }

    public BufferFile orderInFile(BufferFile bufferFile) throws LeSelectException {
        List runs = phase1FromBufferFile(bufferFile);

        // and we merge them until there is only one left
        runs = phase2(runs, 1);
        // Return it
        return (BufferFile) runs.remove(0);
    }

    public BufferFile orderInFile(final ModuleIterator input, final ValueHolder[] inputHolders) throws LeSelectException {
        List runs = phase1FromValueHolders(input, inputHolders);
        if (runs.isEmpty()) {
            RandomAccessBufferFile emptyRun = createRun(runs);
            emptyRun.close(); // Free up memory
            fileManager.free(emptyRun);
        }

        // and we merge them until there is only one left
        runs = phase2(runs, 1);
        // Return it
        return (BufferFile) runs.remove(0);
    }

    public List phase2(final List runs) throws LeSelectException {
        // Merge down to as many runs as there are pages available for merging
        return phase2(runs, maxPages - 1);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ModuleIterator#next(ValueHolder[])
     */
    public boolean next(ValueHolder[] holders) throws LeSelectException {
        // Heap is empty, release all resources
        if (heap.isEmpty()) {
            close();
            return false;
        }

        // Extract next element
        TupleAddress min = (TupleAddress) heap.removeMin();
        RandomAccessBufferFile bufferFile = min.getBufferFile();
        // and store it in ValueHolders
        bufferFile.read(min, holders, 0, holders.length);

        // Read next element of the same run, reusing the extracted TupleAddress
        TupleAddress next = readNextTuple(bufferFile, min);
        // An exhausted run is not put back on the heap. It is closed and its disk space is
        // released at once, so only live runs keep resources.
        if (next != null) {
            heap.insertElement(next);
        }
        // If this was the last element in this run:
        else {
            bufferFile.close();
            fileManager.free(bufferFile);
            bufferFile = null;
        }
        return true;
    }

    /**
     * Phase 1 starting with a BufferFile as input
     * @param bufferFile
     *            the bufferFile to order
     * @return a sorted list of runs
     * @throws LeSelectException
     */
    public List phase1FromBufferFile(final BufferFile bufferFile) throws LeSelectException {
        List runs = new ArrayList();
        // Cast it to make a RandomAccessBufferFile
        RandomAccessBufferFile memBuffer = (RandomAccessBufferFile) bufferFile;
        // and load first meta-buffer
        fileManager.incrementAndLoad(memBuffer, maxPages - 1);
        // what follows is finished when the number of tuples in the created runs
        // is the same as the total number of tuples
        int totalSize = 0;
        // Iterate on the loaded pages in the meta-buffer
        do {
            // Rewind the buffer file, this does not free the local pages
            memBuffer.rewind();
            int totalTuplesFromMemory = 0;
            while (memBuffer.forward()) {
                // Get the TupleAddress for the current tuple
                memPointers[totalTuplesFromMemory] = memBuffer.getCurrentTupleAddress(memPointers[totalTuplesFromMemory]);
                totalTuplesFromMemory++;
            }
            Arrays.sort(memPointers, 0, totalTuplesFromMemory, comparator);
            RandomAccessBufferFile currentRun = createRun(runs);
            for (int j = 0; j < totalTuplesFromMemory; j++) {
                currentRun.write(memPointers[j]);
                // If overflow, need to save the meta-buffer on disk
                if (currentRun.overflow()) {
                    currentRun.save();
                    currentRun.clear();
                }
            }
            // if we ever wrote some data to the current run
            if (currentRun.size() > 0) {
                currentRun.save();
            }
            currentRun.close(); // Free up memory
            totalSize += currentRun.savedSize();
            fileManager.free(currentRun);
            // we can now reset the position of memBuffer
            memBuffer.clear();
            // load the next data, if any, for a new local sort
            memBuffer.load();
            // repeat until all saved tuples have been put in runs
        } while (totalSize < memBuffer.savedSize());

        // Free all resources in this BufferFile
        fileManager.free(memBuffer);
        return runs;
    }

    /**
     * Phase1 starting with a ModuleIterator as input
     * @param input
     *            the ModuleIterator providing the input data
     * @param inputVariables
     *            the ValueHolders storing the data from the ModuleIterator input
     * @return a sorted list of RandomAccessBufferFiles (eg. runs)
     * @throws LeSelectException
     */
    public List phase1FromValueHolders(final ModuleIterator input, final ValueHolder[] inputVariables) throws LeSelectException {
        RandomAccessBufferFile currentRun = null;
        RandomAccessBufferFile memoryBuffer = (RandomAccessBufferFile) fileManager.createBufferFile(maxPages - 1);
        List runs = new ArrayList();
        boolean hasNext = input.next(inputVariables);
        while (hasNext) {
            int totalTuplesFromMemory = 0;
            while (hasNext && !memoryBuffer.overflow()) {
                memoryBuffer.write(inputVariables, 0, inputVariables.length);
                // Pre-increment fills slots 1..n, so slot 0 stays unused here; the address object
                // already in the slot is passed in to be reused, so a pointer array that sorting
                // has reordered still gives one instance per slot.
                memPointers[++totalTuplesFromMemory] = memoryBuffer.getCurrentTupleAddress(memPointers[totalTuplesFromMemory]);
                hasNext = input.next(inputVariables);
            }
            // Position 0 is not used, the pointers are stored
            // from 1 to totalTuplesFromMemory
            Arrays.sort(memPointers, 1, totalTuplesFromMemory + 1, comparator);
            // When all input fits in one meta-buffer, its sorted run is already final, so no merge
            // is needed.
            if (runs.size() == 0 && !hasNext) // Case: Only metabuffer
            {
                currentRun = createRun(runs);
                for (int j = 1; j <= totalTuplesFromMemory; j++) {
                    currentRun.write(memPointers[j]);
                    if (currentRun.overflow()) {
                        currentRun.save();
                        currentRun.clear();
                    }
                }
                if (currentRun.size() > 0) {
                    currentRun.save();
                }
                currentRun.close(); // Free up memory
                fileManager.free(currentRun);
                fileManager.free(memoryBuffer);
                return runs;
            }
            currentRun = createRun(runs);
            for (int j = 1; j <= totalTuplesFromMemory; j++) {
                currentRun.write(memPointers[j]);
                if (currentRun.overflow()) {
                    currentRun.save();
                    currentRun.clear();
                }
            }
            if (currentRun.size() > 0) {
                currentRun.save();
            }
            currentRun.close(); // Free up memory
            fileManager.free(currentRun);
            memoryBuffer.clear();
        }
        fileManager.free(memoryBuffer);
        return runs;
    }

    public void preparePhase3(List runs) throws LeSelectException {
        currentRuns = runs;
        // The heap is rebuilt with one slot per run, because the final merge may take more runs
        // than maxPages allows.
        heap = new Heap(runs.size(), comparator);

        // Open runs
        for (int i = 0; i < runs.size(); i++) {
            RandomAccessBufferFile bufferFile = (RandomAccessBufferFile) runs.get(i);
            // Load first page of current run
            fileManager.incrementAndLoad(bufferFile, 1);
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("opening run of size: " + bufferFile.savedSize());
            }
            // Passing null asks for a fresh TupleAddress per run, because each heap entry must
            // keep its own address while the others move.
            heap.insertElement(readNextTuple(bufferFile, null));
        }
    }

    public List phase2(final List runs, final int nbRuns) throws LeSelectException {
        int nbPages = maxPages - 1; // for the merge
        RandomAccessBufferFile currentRun = null;
        heap.makeEmpty();

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("There are " + runs.size() + " runs and " + nbPages + " available pages ");
        }
        // With nbRuns 1, this goes on until one fully sorted run is left. Passing maxPages-1 stops
        // as soon as the rest can be merged in a single heap pass.
        while (runs.size() > nbRuns) // If there are more than nbruns runs left
        {
            // We cannot merge more than nbPages runs at once
            int toProcess = nbPages;
            // nor more than the runs left
            if (runs.size() < nbPages) {
                toProcess = runs.size();
            }
            // Create a new run at the end of the list
            currentRun = createRun(runs);
            heap.makeEmpty();

            // Open runs for current processing step
            for (int i = 0; i < toProcess; i++) {
                RandomAccessBufferFile bufferFile = (RandomAccessBufferFile) runs.get(i);
                // Load first page of current run
                fileManager.incrementAndLoad(bufferFile, 1);
                // Each opened run reuses its own memPointers slot (i < maxPages-1, within the
                // array), so the heap entries never share an address object.
                heap.insertElement(readNextTuple(bufferFile, memPointers[i]));
            }

            // Merge sorted runs from 0 to toProcess-1 toward the last
            while (!heap.isEmpty()) {
                // Extract next element
                TupleAddress min = (TupleAddress) heap.removeMin();
                RandomAccessBufferFile bufferFile = min.getBufferFile();
                // Add it to the new run
                currentRun.write(min);
                if (currentRun.overflow()) {
                    currentRun.save();
                    currentRun.clear();
                }
                // Read next element of the same run
                TupleAddress next = readNextTuple(bufferFile, min);
                if (next != null) {
                    heap.insertElement(next);
                }
            }

            // if we ever wrote some data to the current run
            if (currentRun.size() > 0) {
                currentRun.save();
            }
            currentRun.close(); // Free up memory
            fileManager.free(currentRun);

            // Close merged runs
            for (int i = 0; i < toProcess; i++) {
                // The merged runs are always at the front of the list and the new run is at the
                // end, so removing index 0 toProcess times drops exactly the inputs. With 10 runs
                // and 4 pages, the list holds 7 runs after the first pass.
                BufferFile bf = (BufferFile) runs.remove(0);
                fileManager.free(bf);
                bf.close();
                bf = null;
            }

            // The merged runs have been replaced by a single run
            // at the end of the list
            if ((TraceLog.S.wouldTrace()) && (runs.size() > nbRuns)) {
                TraceLog.S("There are " + runs.size() + " more runs to merge.");
            }
        }
        // phase 2 ended, we can return the sorted list of runs
        return runs;
    }

    /**
     * Create a new run, add it to the list of internal runs and return it.
     * @param listOfRuns
     *            list to add this run
     */
    private RandomAccessBufferFile createRun(final List listOfRuns) throws LeSelectException {
        // Create a new run with one page
        RandomAccessBufferFile currentRun = (RandomAccessBufferFile) fileManager.createBufferFile(1);
        listOfRuns.add(currentRun);
        return currentRun;
    }

    /**
     * @param bufferFile
     *            run to read next element from.
     * @param ta
     *            TupleAddress instance to store element address
     * @return the address of the next element, or null when there is none.
     */
    private TupleAddress readNextTuple(final RandomAccessBufferFile bufferFile, final TupleAddress ta) throws LeSelectException {
        // If we cannot move to next tuple, we had reached the end
        // of the page=we have to load the next one
        if (!bufferFile.forward()) {
            // Cancellation is only checked at page boundaries, not on every tuple.
            if (queryContext.isCanceling()) {
                throw QueryEngineExceptionHelper.queryCanceled();
            }
            // If we cannot load next page, we have reached
            // the end of this run
            if (bufferFile.savedSize() <= 0) {
                return null;
            }
            if (!bufferFile.load()) {
                return null;
            }
            // Move to the first tuple of this page
            if (!bufferFile.forward()) {
                return null;
            }
            // An underflowing page is treated as the end of the run.
            if (bufferFile.underflow()) {
                return null;
            }
        }
        return bufferFile.getCurrentTupleAddress(ta);
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ModuleIterator#close()
     */
    public void close() {
        if (currentRuns != null) {
            while (currentRuns.size() > 0) {
                try {
                    BufferFile bf = (BufferFile) currentRuns.remove(0);
                    // Free underlying resources in case this was not done before
                    bf.freeResources();
                    fileManager.free(bf);
                    bf = null;
                } catch (LeSelectException e) {
                    // don't want to throw this out for a resource free problem
                }
            }
            currentRuns = null;
        }
        memPointers = null;
        heap = null;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ModuleIterator#open()
     */
    public void open() throws LeSelectException {
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.ModuleIterator#cancel()
     */
    public void cancel() {
    }

}

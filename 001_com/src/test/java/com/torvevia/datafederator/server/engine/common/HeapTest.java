package com.torvevia.datafederator.server.engine.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class HeapTest {

    /**
     * Replacement selection as OrderBy.phase1 runs it: the heap adopts the memory array (slot 0 is
     * scratch and null here, so comparing it would fail), tuples that cannot join the current run
     * are parked in the tail slots the heap frees, and the next run heapifies the array again.
     */
    @Test
    void replacementSelectionGivesSortedRuns() {
        Comparator<Object> cmp = (a, b) -> Integer.compare((Integer) a, (Integer) b);
        Object[] mem = { null, 5, 1, 4 };
        Iterator<Integer> input = Arrays.asList(2, 0, 0, 0, 7, -1).iterator();
        int lastPosition = mem.length - 1;
        int lastHeapPosition = lastPosition;
        List<List<Object>> runs = new ArrayList<>();
        Heap heap = new Heap(lastPosition, cmp);
        Integer current = input.next();
        boolean moreTuples = true;
        while (moreTuples) {
            lastHeapPosition = lastPosition;
            heap.init(mem);
            List<Object> run = new ArrayList<>();
            runs.add(run);
            while (lastHeapPosition > 0) {
                Object min = heap.removeMin();
                run.add(min);
                if (moreTuples) {
                    if (cmp.compare(current, min) >= 0) {
                        heap.insertElement(current);
                    } else {
                        mem[lastHeapPosition--] = current;
                    }
                    moreTuples = input.hasNext();
                    current = moreTuples ? input.next() : null;
                } else {
                    while (!heap.isEmpty()) {
                        run.add(heap.removeMin());
                    }
                    break;
                }
            }
        }
        if (lastHeapPosition < lastPosition) {
            Object[] rest = Arrays.copyOfRange(mem, lastHeapPosition + 1, lastPosition + 1);
            Arrays.sort(rest, cmp);
            runs.add(Arrays.asList(rest));
        }
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 4, 5), Arrays.asList(0, 0, 0, 7), Arrays.asList(-1)), runs);
    }
}

/*
 * Orders two tuple addresses by handing both to the buffer file of the first address, together
 * with the key column indexes, per-key sort directions and collations fixed at construction. The
 * two-argument constructor leaves the direction array null, and that null selects the buffer
 * file's compare overload that takes no directions.
 */
package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.executor.TupleComparator;
import com.torvevia.datafederator.server.util.collate.Collation;

public class TupleComparatorImpl implements TupleComparator {

    private int[] keys = null;

    private boolean[] keysOrder = null;

    private Collation[] keyCollations = null;

    public TupleComparatorImpl(int[] keys,
                                boolean[] keysOrder,
                                Collation[] keyCollations) {
        this.keys = keys;
        this.keysOrder = keysOrder;
        this.keyCollations = keyCollations;
    }

    public TupleComparatorImpl(int[] keys,
                            Collation[] keyCollations) {
        this.keys = keys;
        this.keyCollations = keyCollations;
    }

    // ----------------------------------------
    //              Implementation
    // ----------------------------------------

    public int compare(Object o1, Object o2) {
        // Both arguments must be TupleAddressImpl instances, or the casts throw
        // ClassCastException; only the first address's buffer file does the comparing.
        TupleAddressImpl ta1 = (TupleAddressImpl) o1;
        TupleAddressImpl ta2 = (TupleAddressImpl) o2;
        if (keysOrder!=null) {
            return ta1.bufferFile.compare(ta1, ta2, keys, keysOrder, keyCollations);
        } else {
            return ta1.bufferFile.compare(ta1, ta2, keys, keyCollations);
        }
    }

}

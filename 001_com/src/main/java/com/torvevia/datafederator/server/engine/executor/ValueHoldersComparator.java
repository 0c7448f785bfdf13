/*
 * Orders tuples column by column, where a tuple is either a TupleAddress into a buffer file or a
 * ValueHolder array. The Object overload checks runtime types and picks one of four typed
 * overloads. When one side is an address, its row is first read into a single scratch array that
 * every such call reuses. LeSelectException is rethrown as LeSelectFatalError because
 * Comparator.compare cannot throw checked exceptions.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Comparator;

/**
 * A {@link Comparator} of tuples. Tuples are {@link TupleAddress} or
 * {@link ValueHolder} arrays.
 */
 public class ValueHoldersComparator implements Comparator <Object> 
{

    /**
     * Holds 0..n-1, so every column takes part as a key, in column order.
     */
    private int [] keyIndexes;
    private Collation [] collations;
    /**
     * Scratch holders, one per column and typed from the constructor's types, that are overwritten
     * on each read of an address.
     */
    private ValueHolder [] storage;

    /**
     * Construct a comparator for values.
     * 
     * @param types the types of values of the rows to compare
     * @param collations the collations of the columns
     * 
     */
    public ValueHoldersComparator (int [] types, Collation[] collations) 
        throws LeSelectException 
    {
        // The collations array is kept as given and indexed by column, so it needs at least
        // types.length entries.
        this.collations = collations;
        keyIndexes = new int [types.length];
        storage = new ValueHolder [types.length];
        for (int i = 0; i < types.length; i++) {
            keyIndexes [i] = i;
            // For three types, keyIndexes becomes {0, 1, 2} and storage gets one holder per type.
            storage [i] = ValueHolder.createValueHolder (types [i]);
        } // loop on all columns
    } // ValueHoldersComparator

    // reference ///////////////////////////////////////////////////////////////
    public int compare (TupleAddress ta1, TupleAddress ta2)
    {
    	// The comparison is done by the first address's buffer file, which receives both addresses
    	// and the key columns.
    	return ta1.getBufferFile().compare (ta1, ta2, keyIndexes, collations);
    }
    
    public int compare (TupleAddress ta, ValueHolder [] vh)
    {
        try {
            // Reads every column of the addressed row into storage, replacing whatever an earlier
            // call left there.
            ta.getBufferFile ().read (ta, storage, 0, storage.length);
            for (int i = 0; i < storage.length; i++) {
                // The first column that differs decides. If column 0 is equal and column 1
                // compares negative, the result is negative and later columns are not checked.
                int result = ValueHolder.compareValueHolders (storage [i], vh [i],
                    storage [i].getType (), collations [i]);
                if (result != 0)
                    return result;
            } // all columns
            return 0;
        }
        catch (LeSelectException e) {
            throw new LeSelectFatalError (e.getLocalizedMessage (), e);
        }
    }
    
    public int compare (ValueHolder [] vh, TupleAddress ta)
    {
    	// Reuses the address-first overload and flips its sign so the result follows the (array,
    	// address) order.
    	return - compare (ta, vh);
    }

    public int compare (ValueHolder [] vh1, ValueHolder [] vh2)
    {
        try {
        // The loop runs over vh1's length and uses vh1's types, so vh2 must have at least as many
        // entries.
        for (int i = 0; i < vh1.length; i++) {
            int result = ValueHolder.compareValueHolders (vh1 [i], vh2 [i],
                vh1 [i].getType (), collations [i]);
            if (result != 0)
                return result;
        } // all columns
        return 0;
        }
        catch (LeSelectException e) {
            throw new LeSelectFatalError (e.getLocalizedMessage (), e);
        }
    }
    // Comparator //////////////////////////////////////////////////////////////
    public int compare (Object o1, Object o2)
    {
        if (o1 instanceof TupleAddress) {
            if (o2 instanceof TupleAddress) {
            	return compare ((TupleAddress) o1, (TupleAddress) o2);
            } // (TupleAddress, TupleAddress) case
            if (o2 instanceof ValueHolder []) {
            	return compare ((TupleAddress) o1, (ValueHolder []) o2);
            } // (TupleAddress, ValueHolder []) case
            throw new IllegalArgumentException (o2.getClass ().getName ());
        }
        // If o1 is not an address, it is cast to ValueHolder[], which throws ClassCastException
        // for any other type.
        if (o2 instanceof TupleAddress) {
            return compare ((ValueHolder []) o1, (TupleAddress) o2);
        } // (ValueHolder [], TupleAddress) case
        if (o2 instanceof ValueHolder []) {
            return compare ((ValueHolder []) o1, (ValueHolder []) o2);
        } // (ValueHolder [], ValueHolder []) case
        throw new IllegalArgumentException (o2.getClass ().getName ());
    }

} // class ValueHoldersComparator

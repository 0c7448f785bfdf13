/*
 * A cloned Key must not share its attribute sets with the original: merging a set holding x and z
 * into the clone adds z to the clone's first position but not to the key's.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KeyTest {

    /** KeyComputer concatenates clones of the join inputs' keys: merging into a clone leaves the original key unchanged. */
    @Test
    @SuppressWarnings("unchecked")
    void cloneDoesNotShareItsPositions() throws CloneNotSupportedException {
        Key<String> key = new Key<String>(Arrays.asList("x", "y"));
        Key<String> clone = (Key<String>) key.clone();
        Key<String> other = new Key<String>();
        EquivalentKeyAttributeSet<String> xz = new EquivalentKeyAttributeSet<String>();
        xz.addAll(Arrays.asList("x", "z"));
        other.add(xz);
        // The merge changes the clone only; the assertions check its first set against the
        // original's.
        clone.merge(other);
        assertTrue(clone.getElements().get(0).contains("z"));
        assertFalse(key.getElements().get(0).contains("z"));
    }
}

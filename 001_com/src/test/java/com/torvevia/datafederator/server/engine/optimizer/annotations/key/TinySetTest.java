package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class TinySetTest {

    @Test
    void behavesAsASetInInsertionOrder() {
        TinySet<String> set = new TinySet<String>(Arrays.asList("b", "a", "b"));
        assertFalse(set.add("a"));
        assertEquals(Arrays.asList("b", "a"), set.getElements());
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), set);
        assertTrue(set.remove("b"));
        assertEquals(Arrays.asList("a"), set.getElements());
    }

    /** Key.clone relies on TinySet.clone copying the element list, so merging into a clone leaves the original key unchanged. */
    @Test
    @SuppressWarnings("unchecked")
    void keyCloneDoesNotShareItsPositions() throws CloneNotSupportedException {
        Key<String> key = new Key<String>(Arrays.asList("x", "y"));
        Key<String> clone = (Key<String>) key.clone();
        Key<String> other = new Key<String>();
        EquivalentKeyAttributeSet<String> xz = new EquivalentKeyAttributeSet<String>();
        xz.addAll(Arrays.asList("x", "z"));
        other.add(xz);
        clone.merge(other);
        assertTrue(clone.getElements().get(0).contains("z"));
        assertFalse(key.getElements().get(0).contains("z"));
        assertTrue(key.isSuperSetOf(new Key<String>("y")));
    }
}

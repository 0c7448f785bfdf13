package com.torvevia.datafederator.server.engine.planinfo.info;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.EquivalentKeyAttributeSet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * The collection of keys, which are a collection of key generating attributes each one with
 * a set of equivalent (in the relational algebra sense) attributes.
 */
public class KeyInfo
{

    /**
     * the collection of keys
     */
    private List<List<ColumnRef>> keys;

    /**
     * the constructor default
     */
    public KeyInfo(KeyAnnotation annotation)
    {
        // The list is presized to the key count. Each inner list holds one ColumnRef per
        // equivalence set, in iteration order.
        keys = new ArrayList<List<ColumnRef>>(annotation.getKeyCount());
        for (Key<PlanVariable> keyAnno : annotation.getKeys())
        {
            List<ColumnRef> key = new ArrayList<ColumnRef>();
            this.keys.add(key);
            // An empty key yields an empty inner list, not a skipped entry.
            for (EquivalentKeyAttributeSet<PlanVariable> attrs : keyAnno)
            {
                // use the represent var. ie., the inner most source variable
                // as IDREF
                key.add(new ColumnRef(attrs.getRepresentative()));
            }
        }

    }

    /**
     * the accessor
     */
    public List<List<ColumnRef>> getKeys()
    {
        return keys;
    }

    /**
     * the mutator
     */
    public void setKeys(List<List<ColumnRef>> keys)
    {
        this.keys = keys;
    }
}

/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. Properties keyed by numeric id, kept in insertion order. */
package com.crystaldecisions.celib.properties;

import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PropertyBag implements IProperties, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, Property> items = new LinkedHashMap<Integer, Property>();

    public IProperty getProperty(Object id) {
        return items.get(id);
    }

    /** A copy of the ids, so entries may be removed while iterating over it. */
    public Set<Integer> keySet() {
        return new LinkedHashSet<Integer>(items.keySet());
    }

    public Object remove(Object id) {
        return items.remove(id);
    }

    public IProperty add(String name, Object value, int flags) {
        return addItem(IDHelper.nameToID(name), value, flags);
    }

    public IProperty setProperty(Integer id, Object value) {
        Property p = items.get(id);
        if (p == null) {
            return addItem(id, value, 0);
        }
        p.setValue(value);
        return p;
    }

    public Property addItem(Integer id, Object value, int flags) {
        Property p = new Property(value);
        items.put(id, p);
        return p;
    }

    public Property addItem(String name, Object value, int flags) {
        return addItem(IDHelper.nameToID(name), value, flags);
    }

    /** Adds a property whose value is a new empty bag. */
    public Property addPropertyBag(Integer id, Object ref) {
        return addItem(id, new PropertyBag(), 0);
    }
}

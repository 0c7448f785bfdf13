/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. Turns property names into the numeric ids property bags are keyed by. */
package com.crystaldecisions.celib.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * A name made of decimal digits ("1", "2", ...) has that number as its id; any other name gets a
 * new id, above the range of such numbers, the first time it is seen, and keeps it.
 */
public final class IDHelper {

    private static final Map<String, Integer> IDS = new HashMap<String, Integer>();

    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    private static int next = 0x40000000;

    private IDHelper() {
    }

    public static synchronized Integer nameToID(String name) {
        if (name.matches("[0-9]{1,9}")) {
            return Integer.valueOf(name);
        }
        Integer id = IDS.get(name);
        if (id == null) {
            id = Integer.valueOf(next++);
            IDS.put(name, id);
            NAMES.put(id, name);
        }
        return id;
    }

    public static synchronized String idToName(Integer id) {
        String name = NAMES.get(id);
        return name != null ? name : String.valueOf(id);
    }
}

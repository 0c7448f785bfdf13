/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. Ids of the well-known property names. */
package com.crystaldecisions.enterprise.ocaframework;

import com.crystaldecisions.celib.properties.IDHelper;

public final class PropertyIDs {

    /** Count of the entries of a relation bag. */
    public static final Integer SI_TOTAL = IDHelper.nameToID("SI_TOTAL");

    private PropertyIDs() {
    }
}

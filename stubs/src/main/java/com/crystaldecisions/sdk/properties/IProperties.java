/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. A bag of properties keyed by numeric id; names are turned into ids as IDHelper does. */
package com.crystaldecisions.sdk.properties;

import java.util.Set;

public interface IProperties {

    IProperty getProperty(Object id);

    Set<Integer> keySet();

    Object remove(Object id);

    IProperty add(String name, Object value, int flags);

    IProperty setProperty(Integer id, Object value);
}

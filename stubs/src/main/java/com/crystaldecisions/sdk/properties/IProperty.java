/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. */
package com.crystaldecisions.sdk.properties;

public interface IProperty {

    Object getValue();

    void setValue(Object value);
}

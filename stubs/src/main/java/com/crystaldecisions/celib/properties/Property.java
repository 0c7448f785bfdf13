/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. One property of a bag: its value (a nested PropertyBag for a bag property). */
package com.crystaldecisions.celib.properties;

import com.crystaldecisions.sdk.properties.IProperty;

import java.io.Serializable;

public class Property implements IProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    Property(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The nested bag of a bag property, else null. */
    public PropertyBag getPropertyBag() {
        return value instanceof PropertyBag ? (PropertyBag) value : null;
    }
}

package com.torvevia.datafederator.server.core;

import com.torvevia.datafederator.server.legacycore.Reference;

import java.io.Serializable;

/**
 * Reference to a connector (wrapper) by its name. Two references are equal when their names are
 * equal; the text form is the name.
 */
public class WrapperReference implements Reference, Serializable {

    /**
     * Fixed, so serialized references stay readable while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private final String name;

    public WrapperReference(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getHumanReadable() {
        return name;
    }

    /**
     * Names are compared case-sensitively. A null name equals only another null name.
     */
    public boolean equals(Object object) {
        return object instanceof WrapperReference
                && (name == null ? ((WrapperReference) object).name == null
                        : name.equals(((WrapperReference) object).name));
    }

    /**
     * Consistent with equals: equal names give equal hashes, and a null name gives 0.
     */
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return name;
    }
}

/*
 * Represents a positional query parameter as a constant whose value and type are filled in later.
 * A type of -1 means unset, and printing, SQL output and equality all depend on that state.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Class representing a parameter node.
 */
public class Parameter extends Constant {
    private int index = -1;

    public Parameter(int index) {

        this.index = index;
    }

    public void setValue(String value) {
        // A null value is stored as the string "null", never as a Java null.
        this.value = value == null ? "null" : value;
    }

    /**
     * Sets the type of this parameter; -1 marks the parameter as unset.
     * @param wrapperType The new type of the parameter
     */
    public void setType(int wrapperType) throws LeSelectException, LeSelectConversionException {
        if (wrapperType == -1) {
            this.type = -1;
        } else {
            // Conversion runs before the type is assigned, so if it throws, the previous type is
            // kept.
            convertStringValue(wrapperType);
            this.type = wrapperType;
        }
    }

    /**
     * Returns the index of this parameter.
     */
    public int getIndex() {

        return this.index;
    }

    public String toString() {
        if (super.getType() == -1) {
            return "<PARAMETER>";
        } else {
            return super.toString();
        }
    }

    public String toSQLString() {
        return "?";
    }

    public boolean equals(Object obj) {
        Parameter other = null;
        if (obj instanceof Parameter) {
            other = (Parameter) obj;
        } else {
            return false;
        }

        // Two unset parameters are equal only when they have the same index. An unset parameter
        // never equals a set one.
        if (this.getType() == -1 && other.getType() == -1) {
            return this.index == other.index;
        } else if (this.getType() == -1 || other.getType() == -1) {
            return false;
        }

        return super.equals(other);
    }

    public int hashCode() {
        // Depends only on the index, so parameters with the same index hash alike whatever their
        // value.
        return index ^ 0x06F5;
    }
}

package com.torvevia.datafederator.server.engine.optimizer.annotations.nullability;

import com.torvevia.datafederator.server.engine.optimizer.annotations.AnnotationFormatter;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.ArrayList;
import java.util.List;

/**
 * We will order our column variables into the following two states:
 * "nullable" and "not nullable".
 * 
 * Each column variable of a particular query graph node will be assigned to
 * either be nullable or not nullable. This class houses the mapping of column
 * variables to this bit determination.
 * 
 * 
 */
public class NullableAnnotation<VAR> implements CQGAnnotation {

    /**
     * List of non nullable variables
     */
    List<VAR> nonNullableList;

    /**
     * List of nullable variables
     */
    List<VAR> nullableList;

    /**
     * Default constructor
     * 
     */
    public NullableAnnotation() {
        nonNullableList = new ArrayList<VAR>();
        nullableList = new ArrayList<VAR>();
    }

    /**
     * Constructor
     * 
     * @param nullableList
     * @param nonNullableList
     */
    public NullableAnnotation(List<VAR> nullableList, List<VAR> nonNullableList) {
        // The lists are used directly, so changes made through setNullable also change the
        // caller's lists.
        this.nullableList = nullableList;
        this.nonNullableList = nonNullableList;
    }

    /**
     * Return the annotation type
     * 
     * @return NULLABLE
     */
    @Override
    public CQGAnnotationType getType() {
        return CQGAnnotationType.NULLABLE;
    }

    /**
     * @return the list of nullables
     */
    public List<VAR> getNullableList() {
        return nullableList;
    }

    /**
     * @return the list of non nullables
     */
    public List<VAR> getNonNullableList() {
        return nonNullableList;
    }

    /**
     * Get the XML representation of the annotation
     */
    @Override
    public String toXMLString() {
        // The XML form is the same as the log text, which lists nullable variables only.
        return toString();
    }

    /**
     * To get the Log representation
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (VAR variable : nullableList) {
            sb.append(' ');
            sb.append(AnnotationFormatter.getShortString(variable));
            sb.append(',');
        }
        // Drops the trailing comma. For two variables a and b the text is " a, b".
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * This method will check to see if the var is nullable or not in the
     * context of the node the annotation is attached to.
     * 
     * @param variable
     * @return
     */
    public boolean isNullable(VAR variable) {
        if (this.nonNullableList.contains(variable)) {
            return false;
        }
        return true;
    }

    /**
     * Assign the var state to be nullable or not nullable.
     * 
     * @param variable
     * @param nullable
     */
    public void setNullable(VAR variable, boolean nullable) {
        // Moves the variable to the chosen list without adding a duplicate, so each variable stays
        // in one list.
        if (nullable) {
            if (this.nullableList.contains(variable) == false) {
                this.nullableList.add(variable);
            }
            this.nonNullableList.remove(variable);
        } else {
            if (this.nonNullableList.contains(variable) == false) {
                this.nonNullableList.add(variable);
            }
            this.nullableList.remove(variable);
        }
    }
}

package com.torvevia.datafederator.server.engine.optimizer;

import java.util.HashSet;
import java.util.Iterator;

/**
 * this class is a small repository to manage a set of annotations. Inserting or updating an element
 * in the set is guaranteed to have a unique type for each annotation in the set.
 * 
 * 
 */
public class AnnotationSet {

    /**
     * Uniqueness per type relies on Annotation.equals and hashCode using only the type.
     */
    private HashSet annotations;

    /**
     * build a new annotation set
     */
    public AnnotationSet() {
        annotations = new HashSet();
    }

    /**
     * private ctor : used only by the clone() method
     * 
     * @param size
     *        set default size of the underlying data structure
     */
    private AnnotationSet(int size) {
        annotations = new HashSet(size);
    }

    /**
     * get the annotation matching the specified type
     * 
     * @param type
     *        the type of the annotation to return
     * @return the matching annotation or null if it's type does not correspond to an annotation
     *         stored in this set
     */
    public Annotation getAnnotation(int type) {
        // Linear scan, though hashing by type would also find it.
        Iterator it = annotations.iterator();
        while (it.hasNext()) {
            Annotation current = (Annotation) it.next();
            if (current.getType() == type) {
                return current;
            }
        }
        return null;
    }

    /**
     * Add the specified annotation which will be stored. If an annotation with the same type
     * already exists, this method remove the old one and insert the new one.
     * 
     * @param annotation
     *        the annotation to add
     */
    public void addOrReplaceAnnotation(Annotation annotation) {
        // Remove first: add alone would keep the old equal-by-type element and ignore the new one.
        annotations.remove(annotation);
        annotations.add(annotation);
    }

    /**
     * remove the specified annotation
     * 
     * @param annotation
     *        the annotation to remove
     * @return true when the annotation was found and removed
     */
    public boolean removeAnnotation(Annotation annotation) {
        return annotations.remove(annotation);
    }

    /**
     * clone this annotation set. The annotations themselves are not cloned: the copy shares them
     * with this set.
     * 
     * @return a copy of this annotation set
     */
    public Object clone() {
        AnnotationSet theCopy = null;
        // Copies only the references, so changing an annotation is seen by both sets.
        theCopy = new AnnotationSet(annotations.size());
        Iterator it = annotations.iterator();
        while (it.hasNext()) {
            Annotation current = (Annotation) it.next();
            theCopy.addOrReplaceAnnotation(current);
        }
        return theCopy;
    }
}

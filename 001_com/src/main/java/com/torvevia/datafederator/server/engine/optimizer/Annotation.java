package com.torvevia.datafederator.server.engine.optimizer;

/**
 * This class describes an annotation which can be associated to a plan node :
 * name : type of the annotation
 * 
 */
public class Annotation {
    /**
     * aggregate pushdown root descriptor
     */
    public static final int AGG_PUSHDOWN_ROOT_DESCRIPTOR = 1;
    /**
     * aggregate pushdown leaf descriptor
     */
    public static final int AGG_PUSHDOWN_LEAF_DESCRIPTOR = 2;
    /**
     * localization descriptor
     */
    public static final int COMMON_JDBC_LOCATION = 3;
    /**
     * Type codes must stay distinct: equality and hashing of annotations use only the type, and
     * AnnotationSet keeps one annotation per type.
     */
    public static final int EQBA_EQSET = 4;
    /**
     * list of attributed attribute for database join awarness descriptor
     */
    public static final int DBJA = 5;

    /**
     * list of PlanVariable that a node must returns
     */
    public static final int PROJECTIONS = 6;

    /**
     * Statistic on this node
     */
    public static final int STATISTICS = 7;

    /**
     * Set of PlanVariable equality strictly connecting two inputs of the node
     */
    public static final int STRICT_EQ_EQSET = 8;

    /**
     * Set of useful variables
     */
    public static final int USEFUL = 9;

    /**
     * Identifiant datasource composant la clef des nœuds aqg
     */
    private static final int AQG = 10;

    /**
     * Set of nullable variables after a left or full outer join
     */
    public static final int NULLABLE_VARIABLES = 11;

    /**
     * The only state used by equals and hashCode; subclasses with more data still compare equal
     * whenever the types match.
     */
    private int type;

    /**
     * get the type of this annotation.
     * 
     * @return this annotation type
     */
    public int getType() {
        return type;
    }

    /**
     * build a new annotation
     * 
     * @param type
     *        the type of the new annotation
     */
    public Annotation(int type) {
        this.type = type;
    }

    /**
     * Checks whether the other specified object is equal to this annotation; true iff other is an
     * instance of Annotation and if both other type and this type are equals.
     * 
     * @param other
     *        the object to compare
     */
    public boolean equals(Object other) {
        // Any two annotations of the same type are equal whatever their content, which lets
        // AnnotationSet replace by type.
        if (other instanceof Annotation) {
            Annotation otherAnnotation = (Annotation) other;
            return (otherAnnotation.getType() == this.type);
        }
        return false;
    }

    /**
     * returns a hash code for this Annotation
     */
    public int hashCode() {
        return type;
    }

    /**
     * clones this annotation. DON'T try to clone an annotation to deal with its inner informations
     * because it will work only for "small" annotations as DBJA....
     * 
     * @return a copy of this annotation
     */
    public Object clone() {
        Annotation theCopy = null;
        try {
            // A shallow copy: subclass fields that refer to objects are shared with the original.
            theCopy = (Annotation) super.clone();
        } catch (CloneNotSupportedException aCNSE) {
            // Try to propagate a potential exception as much as possible
            throw new OptimizerException("CNSE!:" + aCNSE);
        }
        return theCopy;
    }

    /**
     * The name match ignores case; names not listed, including EQBA_EQSET and the aggregate types,
     * give -1.
     */
    public static int getType(String type) {
        if (type.equalsIgnoreCase("LOCALIZATION")) return Annotation.COMMON_JDBC_LOCATION;
        if (type.equalsIgnoreCase("DBJA")) return Annotation.DBJA;
        if (type.equalsIgnoreCase("PROJECTIONS")) return Annotation.PROJECTIONS;
        if (type.equalsIgnoreCase("USEFUL")) return Annotation.USEFUL;
        if (type.equalsIgnoreCase("STATISTICS")) return Annotation.STATISTICS;
        if (type.equalsIgnoreCase("AQG")) return Annotation.AQG;
        if (type.equalsIgnoreCase("NULLABLE")) return Annotation.NULLABLE_VARIABLES;
        // else we don't know about this annotation
        return -1;
    }

    public String toAnnotationString() {
        return "Annotation";
    }

}

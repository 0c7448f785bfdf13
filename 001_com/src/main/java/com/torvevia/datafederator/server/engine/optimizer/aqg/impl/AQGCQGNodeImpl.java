package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

/**
 * Represents a node of the {@link CQG} on which alternative query processing is done. The node contains an {@link AQG}.
 */
public class AQGCQGNodeImpl extends AbstractCQGNodeImpl {

    /**
     * The AQG that is contained within this AQGCQGNode.
     */
    private AQG aqg;

    /**
     * Creates a new node with the given attributes.
     * 
     * @param cqg
     *            The parent CQG.
     * @param id
     *            The ID of the node, unique within the CQG.
     * @param paqg
     *            The AQG contained within this AQGCQGNode.
     */
    public AQGCQGNodeImpl(CQG cqg, int id, AQG paqg) {
        // Nodes of this kind are always created with type 0.
        super(cqg, id, 0);
        aqg = paqg;
    }

    /**
     * Return the internal {@link AQG}.
     */
    public AQG getAQG() {
        return aqg;
    }

    /**
     * Return the string representation of that node.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("<cqgnode id=\"").append(this.getID());
        result.append("\">");
        // The AQG goes into the output through its own toString, which is XML-like text, so the
        // result nests it inside the cqgnode element.
        result.append(this.aqg);
        result.append("</cqgnode>");
        return result.toString();
    }

    /**
     * Does the same than toString but with a specific type of annotation
     * 
     * @return the string representation of that node
     */
    public String toXMLAnnotationString(CQGAnnotationType annotationType) {
        StringBuffer result = new StringBuffer();
        result.append("<cqgnode id=\"").append(this.getID());
        result.append("\">");
        result.append(this.aqg.toString());

        result.append("<annotation type=\"");
        result.append(annotationType.toString());
        result.append("\">");
        // An annotation element is always written; it is left empty when the node has no
        // annotation of this type.
        CQGAnnotation cqgAnnotation = this.getAnnotation(annotationType);
        if (cqgAnnotation != null) {
            result.append(cqgAnnotation.toXMLString());
        }
        result.append("</annotation>");
        result.append("</cqgnode>");
        return result.toString();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getLocalization()
     */
    public Localization getLocalization() {
        // Localization lives in the contained AQG, so the getter and setter delegate and this node
        // keeps none of its own.
        return aqg.getLocalization();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.optimizer.LocalizerNode#setLocalization(com.torvevia.datafederator.server.engine.optimizer.Localization)
     */
    public void setLocalization(Localization loc) {
        aqg.setLocalization(loc);
    }
}

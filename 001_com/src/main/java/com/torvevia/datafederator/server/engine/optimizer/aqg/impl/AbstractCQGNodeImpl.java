package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base, abstract implementation of a {@link CQGNode}.
 */
public abstract class AbstractCQGNodeImpl implements CQGNode {

    /**
     * The parent CQG.
     */
    private CQG cqg;

    /**
     * The ID of the node, unique within the CQG.
     */
    private int id;

    /**
     * Type of the node.
     */
    private int type;

    /**
     * True means that the CQGNode is optimized. Default is false.
     */
    private boolean isOptimized = false;

    /**
     * Incoming links.
     */
    private List<CQGLink> incomingLinks;

    /**
     * Outgoing links.
     */
    private List<CQGLink> outgoingLinks;

    /**
     * Access restriction node attached to this node, if any.
     */
    private AccessRestrictionNode accessRestriction;

    /**
     * Annotations of this node, if any
     */
    private HashMap<CQGAnnotationType, CQGAnnotation> annotations;

    /**
     * Constructs a CQGNode within the given CQG with the specified ID.
     * 
     * @param cqg
     *            CQG
     * @param id
     *            ID
     * @param type
     *            Type of the node
     */
    public AbstractCQGNodeImpl(CQG cqg, int id, int type) {
        this.cqg = cqg;
        this.id = id;
        this.type = type;
        this.incomingLinks = new ArrayList<CQGLink>();
        this.outgoingLinks = new ArrayList<CQGLink>();
    }

    /**
     * Adds an incoming link to this node.
     */
    public void addIncomingLink(CQGLink link) {
        incomingLinks.add(link);
    }

    /**
     * Adds an outgoing link to this node.
     */
    public void addOutgoingLink(CQGLink link) {
        outgoingLinks.add(link);
    }

    /**
     * Removes an incoming link from this node.
     */
    public void removeIncomingLink(CQGLink link) {
        incomingLinks.remove(link);
    }

    /**
     * Removes an outgoing link from this node.
     */
    public void removeOutgoingLink(CQGLink link) {
        outgoingLinks.remove(link);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getID()
     */
    public int getID() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getOutgoingLinks()
     */
    public CQGLink[] getOutgoingLinks() {
        return outgoingLinks.toArray(new CQGLink[outgoingLinks.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getIncomingLinks()
     */
    public CQGLink[] getIncomingLinks() {
        return incomingLinks.toArray(new CQGLink[incomingLinks.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getType()
     */
    public int getType() {
        return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#toIdString()
     */
    public String toIdString() {
        return getID() + ":" + getType();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        CQGNode other = (CQGNode) o;
        // Nodes are ordered by numeric ID alone, so the type plays no part in ordering.
        return new Integer(this.id).compareTo(new Integer(other.getID()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getAccessRestriction()
     */
    public AccessRestrictionNode getAccessRestriction() {
        return accessRestriction;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#setAccessRestriction(com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode)
     */
    public void setAccessRestriction(AccessRestrictionNode accessRestriction) {
        this.accessRestriction = accessRestriction;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#attachAnnotation(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation)
     */
    public CQGAnnotation attachAnnotation(CQGAnnotation mark) {
        // The annotation map is created lazily; every reader below treats a null map as holding no
        // annotations.
        if (annotations == null) {
            annotations = new HashMap<CQGAnnotationType, CQGAnnotation>();
        }
        // At most one annotation per type is kept; attaching another of the same type replaces the
        // previous one.
        annotations.put(mark.getType(), mark);
        return mark;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getAnnotation(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType)
     */
    public CQGAnnotation getAnnotation(CQGAnnotationType markType) {
        if (annotations == null) {
            return null;
        }
        return annotations.get(markType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#removeAllAnnotations()
     */
    public void removeAllAnnotations() {
        if (annotations == null) {
            return;
        }
        annotations.clear();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#removeAnnotation(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType)
     */
    public void removeAnnotation(CQGAnnotationType type) {
        if (annotations == null) {
            return;
        }
        annotations.remove(type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getSubNodes()
     */
    public List<CQGNode> getSubNodes() {
        List<CQGNode> subNodes = new ArrayList<CQGNode>();
        for (CQGLink linkOut : outgoingLinks) {
            // Sub-nodes follow outgoing links in the order the links were added.
            subNodes.add(linkOut.getDestination());
        }
        return subNodes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getParentNode()
     */
    public CQGNode getParentNode() {
        if (incomingLinks.size() == 0) {
            return null;
        }
        // Only the first incoming link counts as the parent, and a node with no incoming links is
        // a root and returns null.
        return incomingLinks.get(0).getSource();
    }

    /**
     * Return the CQG that contains this node.
     */
    public CQG getCQG() {
        return cqg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#isOptimized()
     */
    public boolean isOptimized() {
        return this.isOptimized;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#setOptimized(boolean)
     */
    public void setOptimized(boolean value) {
        this.isOptimized = value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode#getOutputVariables()
     */
    public List<PlanVariable> getOutputVariables() throws LeSelectException {
        OutputVarAnnotation annotation = (OutputVarAnnotation) getAnnotation(CQGAnnotationType.OUTPUT_VARS);
        // Output variables come only from the OUTPUT_VARS annotation, so it must be attached
        // before this is called or this throws. The cast needs whatever is stored under that type
        // to be an OutputVarAnnotation.
        if (annotation == null) {
            throw new LeSelectInternalException("Missing annotation");
        }
        return annotation.getOutputVariables();
    }
}

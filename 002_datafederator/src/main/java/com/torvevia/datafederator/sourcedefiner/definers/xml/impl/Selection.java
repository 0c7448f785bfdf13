/*
 * Bundles one selected tree node with its parent nodes, ancestor nodes and selected attribute
 * nodes, plus a flag telling whether PCDATA was chosen. The lists are stored as the references
 * given, so later changes by the caller show through the getters.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl.XMLNodeTreeImpl;

import java.util.List;

/**
 * An implementation of this class contain all the information for one selected
 * node in the tree.
 * 
 */
class Selection {

    private XMLNodeTreeImpl selection;

    private List<XMLNodeTreeImpl> attributesSelection;

    private List<XMLNodeTreeImpl> ancestors;

    private List<XMLNodeTreeImpl> parents;

    private boolean pcdataSelected;

    /**
     * With this constructor every list stays null, so the list getters return null and
     * getAncestorPosition throws NullPointerException.
     */
    public Selection() {
    }

    /**
     * The PCDATA flag stays false with this constructor.
     */
    public Selection(XMLNodeTreeImpl selection, List<XMLNodeTreeImpl> parents, List<XMLNodeTreeImpl> ancestors,
            List<XMLNodeTreeImpl> atts) {
        this.selection = selection;
        this.parents = parents;
        this.ancestors = ancestors;
        this.attributesSelection = atts;
    }

    public Selection(XMLNodeTreeImpl selection, List<XMLNodeTreeImpl> parents, List<XMLNodeTreeImpl> ancestors,
            List<XMLNodeTreeImpl> atts, boolean pcdataSelected) {
        this.selection = selection;
        this.parents = parents;
        this.ancestors = ancestors;
        this.attributesSelection = atts;
        this.pcdataSelected = pcdataSelected;
    }

    public XMLNodeTreeImpl getSelection() {
        return selection;
    }

    public List<XMLNodeTreeImpl> getAttributes() {
        return this.attributesSelection;
    }

    /**
     * Scans ancestors in list order and returns the index of the first whose name equals the
     * argument, or -1 if none match; e.g. ancestors named [root, program] with "program" gives 1.
     */
    public int getAncestorPosition(String ancestorName) {
        for (int i = 0; i < ancestors.size(); i++) {
            XMLNodeTreeImpl item = ancestors.get(i);
            if (item.getName().equals(ancestorName)) {
                return i;
            }
        }
        return -1;
    }

    public List<XMLNodeTreeImpl> getAncestors() {
        return ancestors;
    }

    public List<XMLNodeTreeImpl> getParents() {
        return parents;
    }

    public boolean isPCDATASelected() {
        return pcdataSelected;
    }
}

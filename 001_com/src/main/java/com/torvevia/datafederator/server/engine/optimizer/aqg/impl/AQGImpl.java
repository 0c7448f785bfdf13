package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockID;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An Alternative Query Graph.
 */
public class AQGImpl implements AQG {

    /**
     * AQG block expression list
     */
    private Map<BlockID, BlockExpression> blockExpressionList;

    /**
     * List of left outer join of the AQG
     */
    private Map<BlockID, BlockExtension> blockExtensionList;

    /**
     * Block links
     */
    private Map<BlockID, List<BlockLink>> linkList;

    /**
     * The VDG associated to this graph
     */
    private VDG vdg;

    /**
     * block expression index
     */
    private int blockExpressionIndex = 0;

    /**
     * block extension index
     */
    private int blockExtensionIndex = 0;

    /**
     * AQG localization
     */
    private Localization localization;

    /**
     * Builds a new AQG
     */
    public AQGImpl() {
        // TreeMaps keep blocks in BlockID order, which getRootBlock and toString depend on.
        blockExpressionList = new TreeMap<BlockID, BlockExpression>();
        blockExtensionList = new TreeMap<BlockID, BlockExtension>();
        linkList = new TreeMap<BlockID, List<BlockLink>>();
        this.localization = new Localization();
    }

    /**
     * Creates a new block expression which belongs to the current AQG instance.
     * 
     * @return a new BlockExpressionImpl instance
     */
    public BlockExpressionImpl createBlockExpression() {
        // Expression IDs take the second argument 1 and extension IDs take 2, so the two kinds
        // never collide. The index counts up from 0 and is never reused after removal.
        BlockID newID = new BlockID(blockExpressionIndex++, BlockTypes.BE);
        BlockExpressionImpl be = new BlockExpressionImpl(newID, this);
        blockExpressionList.put(newID, be);
        return be;
    }

    /**
     * Creates a new instance of {@link BlockExtensionImpl}
     * 
     * @return a new BlockExtensionImpl instance.
     */
    public BlockExtensionImpl createBlockExtension() {
        BlockID newID = new BlockID(blockExtensionIndex++, BlockTypes.LOJ);
        BlockExtensionImpl be = new BlockExtensionImpl(newID, this);
        blockExtensionList.put(newID, be);
        return be;
    }

    /**
     * Creates the Variable Dependency Graph of this AQG.
     * 
     * @return the new VDG
     */
    public VDGImpl createVariableDependencyGraph() {
        // Each call replaces the previous VDG of this AQG.
        vdg = new VDGImpl(this);
        return (VDGImpl) vdg;
    }

    /**
     * Adds a link from the source block to the destination block.
     */
    public void addLink(BlockID source, BlockID destination) {
        List<BlockLink> tmp = null;
        // Links are grouped by source ID; one source may link to several destinations, kept in
        // insertion order.
        if (linkList.containsKey(source))
            tmp = linkList.get(source);
        else {
            tmp = new LinkedList<BlockLink>();
            linkList.put(source, tmp);
        }
        tmp.add(new BlockLinkImpl(source, destination));
    }

    /**
     * Return the string representation of this AQG.
     * 
     * @return a string representing the AQG
     */
    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append(" <AQG>\n");
        result.append(" <BEs>\n");

        for (Iterator<BlockExpression> it = blockExpressionList.values().iterator(); it.hasNext();)
            result.append("\n" + it.next());

        result.append(" </BEs>\n");

        result.append(" <LOJs>");
        for (Iterator<BlockExtension> it = blockExtensionList.values().iterator(); it.hasNext();)
            result.append("\n" + it.next());

        result.append(" </LOJs>\n");

        result.append("<links>");
        for (Iterator<List<BlockLink>> it = linkList.values().iterator(); it.hasNext();)
            result.append("\n" + it.next());
        result.append("</links>\n");

        // If no VDG has been created yet, this appends "null".
        result.append(this.vdg);
        result.append("\n</AQG>");
        result.append("\n");
        return result.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getRootBlock()
     */
    public BlockExpression getRootBlock() {
        // Can be the first since it is the root of the tree
        return blockExpressionList.values().iterator().next();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getLinkedLOJ(com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression)
     */
    public BlockExtension[] getLinkedLOJ(BlockExpression be) {

        if (linkList.containsKey(be.getID())) {
            List<BlockLink> tmp = linkList.get(be.getID());

            BlockExtension[] result = new BlockExtension[tmp.size()];

            for (int i = 0; i < result.length; i++)
                result[i] = blockExtensionList.get(tmp.get(i).getDestinationID());
            return result;

        }
        // A block with no outgoing links gets an empty array, never null.
        return new BlockExtension[] {};

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getLinkedPreservedBE(com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension)
     */
    public BlockExpression getLinkedPreservedBE(BlockExtension loj) {
        // Linear scan over every expression's links; the first expression linking to this exact
        // instance wins, and null means none does.
        for (BlockExpression be : this.getBlockExpressions()) {
            for (BlockExtension aLoj : getLinkedLOJ(be)) {
                if (aLoj == loj) {
                    return be;
                }
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getNullableBlock(com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension)
     */
    public BlockExpression getNullableBlock(BlockExtension loj) {
        if (linkList.containsKey(loj.getID())) {
            List<BlockLink> tmp = linkList.get(loj.getID());
            if (tmp == null || tmp.size() == 0) {
                System.out.println("error");
                return null;
            }
            // Only the first link out of an extension counts as its nullable block.
            BlockID dest = tmp.get(0).getDestinationID();
            return blockExpressionList.get(dest);
        }
        return null;
    }

    /**
     * Get the Variable Dependency Graph.
     * 
     * @return <code>VDG</code> the variable dependency graph associated with this AQG tree
     */
    public VDG getVDG() {

        return vdg;
    }

    /**
     * Return the leaves of the AQG, i.e., the {@link CQGNode}s of all its block expressions.
     */
    public CQGNode[] getLeaves() {
        List<CQGNode> leaves = new ArrayList<CQGNode>();
        for (Iterator<BlockID> blockIds = blockExpressionList.keySet().iterator(); blockIds.hasNext();) {
            BlockExpression be = blockExpressionList.get(blockIds.next());
            CQGNode[] beLeaves = be.getLeaves();
            for (int i = 0; i < beLeaves.length; i++) {
                leaves.add(beLeaves[i]);
            }
        }
        return leaves.toArray(new CQGNode[leaves.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getBlockExpressions()
     */
    public BlockExpression[] getBlockExpressions() {
        Collection<BlockExpression> collection = blockExpressionList.values();
        return collection.toArray(new BlockExpression[collection.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getBlockExpressionsAsList()
     */
    public List<BlockExpression> getBlockExpressionsAsList() {
        Collection<BlockExpression> collection = blockExpressionList.values();
        List<BlockExpression> result = new ArrayList<BlockExpression>();
        result.addAll(collection);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getBlockExtensions()
     */
    public BlockExtension[] getBlockExtensions() {
        Collection<BlockExtension> collection = blockExtensionList.values();
        return collection.toArray(new BlockExtension[collection.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getBlockExtensionsAsList()
     */
    public List<BlockExtension> getBlockExtensionsAsList() {
        Collection<BlockExtension> collection = blockExtensionList.values();
        List<BlockExtension> result = new ArrayList<BlockExtension>();
        result.addAll(collection);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getBlockExpression(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode)
     */
    public BlockExpression getBlockExpression(CQGNode cqgNode) {
        for (Iterator<BlockID> blockIds = blockExpressionList.keySet().iterator(); blockIds.hasNext();) {
            BlockExpression be = blockExpressionList.get(blockIds.next());
            CQGNode[] beLeaves = be.getLeaves();
            for (int i = 0; i < beLeaves.length; i++) {
                if (beLeaves[i].equals(cqgNode)) return be;
            }
        }
        return null;
    }

    /**
     * Remove the given <code>CQGNode</code> from an <code>BlockExpression</code>.
     * 
     * @param leaf
     *            the CQG leaf node to remove from the ABE
     * @return ABE containing the leaf node or <code>null</code> if no ABE was found.
     */
    public BlockExpression removeLeaf(CQGNode leaf) {
        for (Iterator<BlockID> blockIds = blockExpressionList.keySet().iterator(); blockIds.hasNext();) {
            BlockExpression be = blockExpressionList.get(blockIds.next());
            if (be.removeLeaf(leaf)) {
                return be;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getLocalization()
     */
    public Localization getLocalization() {
        return this.localization;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#setLocalization(com.torvevia.datafederator.server.engine.optimizer.Localization)
     */
    public void setLocalization(Localization localization) {
        this.localization = localization;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#getExportingBlock(com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression)
     */
    public BlockExtension getExportingBlock(BlockExpression be) {
        // This finds the extension whose first link points at this exact expression instance.
        for (BlockID lojId : blockExtensionList.keySet()) {
            List<BlockLink> links = linkList.get(lojId);
            if (links != null && !links.isEmpty()) {
                BlockExpression be2 = blockExpressionList.get(links.get(0).getDestinationID());
                if (be2 == be) {
                    return blockExtensionList.get(lojId);
                }
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#moveBlockExtensionWithLoj(com.torvevia.datafederator.server.engine.optimizer.aqg.AQG,
     *      com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression)
     */
    public void moveBlockExtensionWithLoj(AQG newAqg, BlockExpression be) {
        // The cast means newAqg must be an AQGImpl.
        AQGImpl aqg = (AQGImpl) newAqg;

        // Is there an LOJ linked to that BE ?
        BlockExtension loj = getExportingBlock(be);
        if (loj == null) {
            return;
        }

        // Move the links going out of the BE
        List<BlockLink> sLojToBe = this.linkList.remove(be.getID());
        // Outgoing links of the expression are moved to the new AQG only when an extension
        // exports it.
        if (sLojToBe != null) {
            aqg.linkList.put(be.getID(), sLojToBe);
        }

        // Update BE
        blockExpressionList.remove(be.getID());
        aqg.blockExpressionList.put(be.getID(), be);
        be.setAQG(aqg);

        // Update LOJ
        blockExtensionList.remove(loj.getID());
        aqg.blockExtensionList.put(loj.getID(), loj);
        loj.setAQG(aqg);

        // Update link between LOJ and BE
        List<BlockLink> lojToBe = linkList.remove(loj.getID());
        aqg.linkList.put(loj.getID(), lojToBe);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#removeBlock(com.torvevia.datafederator.server.engine.optimizer.aqg.AQGBlock)
     */
    public void removeBlock(AQGBlock block) {
        // Remove links out of the block
        linkList.remove(block.getID());

        // Remove all links to the block (can be seen as links in if linkList was a REAL graph)
        for (BlockID idSource : linkList.keySet()) {
            List<BlockLink> toRemove = new ArrayList<BlockLink>();
            for (BlockLink link : linkList.get(idSource)) {
                // IDs are compared with ==, so only the identical BlockID object matches, not an
                // equal one.
                if (link.getDestinationID() == block.getID()) {
                    toRemove.add(link);
                }
            }
            // Matches are collected first and removed after the inner loop, which avoids a
            // ConcurrentModificationException on the list being iterated.
            linkList.get(idSource).removeAll(toRemove);
        }

        // Remove the block
        blockExpressionList.remove(block.getID());
        blockExtensionList.remove(block.getID());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.server.engine.optimizer.aqg.AQG#replaceLeaf(com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode,
     *      com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode)
     */
    public void replaceLeaf(CQGNode oldLeaf, CQGNode newLeaf) {
        // Update leaf in BE and mapping leaf BE
        BlockExpression be = getBlockExpression(oldLeaf);
        be.removeLeaf(oldLeaf);
        be.addLeaf(newLeaf);

        // Update mapping leaf V VDG
        for (VVDGNode vNode : vdg.getVDGLeaves(oldLeaf)) {
            vNode.setAQGLeaf(newLeaf);
        }
    }
}

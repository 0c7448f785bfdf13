package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.Localization;

import java.util.List;

/**
 * An AQG stands for Advance(d) Query Graph; it contains blocks, block extensions,
 * the concept of preserved or null accepting nodes, etc.<br>
 * No SQL annotations (joins, aliases, group/order-by, distinct, etc.) are
 * available in this representation.
 */
public interface AQG {

    /**
     * Returns the root block of this AQG.
     * @return the root block of this AQG.
     */
    BlockExpression getRootBlock();

    /**
     * Gets an array containing all LOJ nodes applying on a block expression.
     * @param be the block expression for which we want to retrieve its LOJ extensions
     * @return a non null array
     */
    BlockExtension[] getLinkedLOJ(BlockExpression be);

    /**
     * Gets the BE providing the preserved columns for a given LOJ extension.
     * @param blockExtension the extension for which we want to get the linked BE
     * @return the linked BE (null can be returned if the extension has no preserved variables,
     * meaning it cannot provide preserved columns)
     */
    BlockExpression getLinkedPreservedBE(BlockExtension blockExtension);

    /**
     * Gets the BE providing the nullable columns for a given LOJ extension.
     * @param blockExtension the extension for which we want to get the linked BE
     * @return the linked BE
     */
    BlockExpression getNullableBlock(BlockExtension blockExtension);

    /**
     * Gets the extension block layered on top of a block expression through a LOJ relation.
     * @param preservedBE the preserved BE which exports its columns (directly or indirectly) to
     * a block extension
     * @return the Extension Block linked with the preserved BE, or null if this BE is not
     * exported through a LOJ relation
     */
    BlockExtension getExportingBlock(BlockExpression preservedBE);
    
    /**
     * Gets this AQG's variable dependency graph.
     * @return the VDG, a non-null value.
     */
    VDG getVDG();
    
    /**
     * Gets an array containing all non-LOJ BE of this AQG.
     * @return a non-null array
     */
    BlockExpression[] getBlockExpressions();

    /**
     * Gets the non-LOJ BE of this AQG as a list.
     * @return a non-null list of AQG blocks
     */
    List<BlockExpression> getBlockExpressionsAsList();

    /**
     * Gets the BE attached to a Combined Query Graph node.
     * @param node the CQG node for which we want to retrieve the AQG BE.
     * @return the AQG BE attached to the node
     */
    BlockExpression getBlockExpression(CQGNode node);

    /**
     * Gets an array containing all LOJ BE of this AQG.
     * @return a non-null array
     */
    BlockExtension[] getBlockExtensions();

    /**
     * Gets the LOJ of this AQG as a list.
     * @return a non-null list of AQG block extensions
     */
    List<BlockExtension> getBlockExtensionsAsList();

    /**
     * Gets an array containing all AQG leaf nodes. Notice that a leaf can be either a
     * CQG node (e.g. a Jta node) or an AQG node (corresponding to a BE located elsewhere
     * in the AQG).
     * @return a non-null array reference.
     */
    CQGNode[] getLeaves();

    /**
     * Removes a leaf from the AQG (if it is inserted into a BE).
     * @param leaf the AQG leaf to remove.
     * @return the AQG node to which the leaf has been removed (can be null if the leaf has not been found)
     */
    BlockExpression removeLeaf(CQGNode leaf);

    /**
     * Gets this AQG's localization
     * @return this AQG's localization.
     */
    Localization getLocalization();

    /**
     * Sets this AQG's localization
     * @param localization the new localization for this AQG
     */
    void setLocalization(Localization localization);

    /**
     * Moves a BE located in this AQG graph with the linked LOJ to another AQG instance.
     * Note: the localization of the AQG argument remains unchanged and is supposed to be
     * the same as the source AQG object.
     * @param aqg the target AQG
     * @param blockToMove the block expression to move (the LOJ linked to this BE will be
     * automatically moved as well if any).
     */
    void moveBlockExtensionWithLoj(AQG aqg, BlockExpression blockToMove);

    /**
     * Removes a block extension or a block expression from the graph.
     * @param toDelete the AQG block to remove.
     */
    void removeBlock(AQGBlock toDelete);

    /**
     * Replaces a leaf from a BE for another leaf.
     * @param oldLeaf the old leaf to remove.
     * @param newLeaf the new leaf to add.
     */
    void replaceLeaf(CQGNode oldLeaf, CQGNode newLeaf);

}

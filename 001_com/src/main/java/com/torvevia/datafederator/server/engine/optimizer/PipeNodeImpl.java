package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * @brief Pipe (one children) algebra plan node interface
 */
abstract class PipeNodeImpl extends PlanNodeImpl implements PipeNode {

  // Attributes
  // ----------

  /** Subnode 
   */
  private PlanNodeImpl subnode = null;


  // Methods
  // -------

  /** Get a sub-plan node if any
   * @return the subnode of this plan node
   */
  protected PlanNodeImpl[] doGetSubnodes() {
    // Always a one-element array, which may hold null.
    return new PlanNodeImpl[] {subnode};
  }

  /** Set the subnode of this plan node.
   * @param newSubnode the new subnode to add to this plan node
   */
  public void setSubnode(PlanNode newSubnode) throws LeSelectException {
    // Goes through the tree check and then clears cached info; doSetSubnode does neither.
    checkTree(newSubnode);
    doSetSubnode((PlanNodeImpl) newSubnode);
    resetCachedInfo();
  }
  /** Set the subnode of this plan node. Avoid the sanity check in the PlanNode set subnode
   * @param newSubnode the new subnode to add to this plan node
   */
  protected void doSetSubnode(PlanNodeImpl newSubnode) {
    // Null is allowed and leaves the node childless.
    subnode = newSubnode;
    if(newSubnode != null)
    {
      newSubnode.setParent(this);
    }
  }

  /** Set the subnodes of this plan node
   * Modification :  Only one sub-node is allowed
   * @param newSubnodes the new subnodes to add to this plan node
   */
  protected void doSetSubnodes(PlanNodeImpl newSubnodes[]) throws LeSelectException {
    if (newSubnodes.length != 1) {
      throw NewOptimizerExceptionHelper.internalError("setSubnodes: PipeNode requires a single sub-node");
    }
    // Only an array of exactly one element is accepted; that element may be null.
    subnode = newSubnodes[0];
    if(subnode != null)
    {
      subnode.setParent(this);
    }
  }

  /** Set the ith-subnode of this plan node
   * Modification :  Only one subnode is allowed
   * @param newSubnode the new subnode to add to this plan node
   * @param subnodeIndex the subnode index to set (for this subclass this should be 0)
   */
  protected void doSetIthSubnode(PlanNodeImpl newSubnode, final int subnodeIndex)
  throws LeSelectException {
    if (subnodeIndex != 0) {
      throw NewOptimizerExceptionHelper.internalError("setIthSubnodes: PipeNode requires a single sub-node");
    }
    // Unlike the other setters, this one does not set the new child's parent.
    subnode = newSubnode;
  }

  /** Get the subnode of this plan node
   * @return the subnode of this plan node
   */
  public final PlanNode getSubnode() {
    return doGetSubnode();
  }

  /** Gets the top under projections related to the given variables
   * For a pipe node, this method returns the same node.
   */
  public PlanNode getNodeUnderProjection(List projections) {
    // A pipe node does not step past projections itself, so it returns itself.
    return this;
  }

  protected PlanNodeImpl doGetSubnode() {
    return subnode;
  }

  /**
   * Returns true if this is a pipe node, false otherwise
   * @return true if this is a pipe node, false is not
   */
  public final boolean isPipeNode() {
    return true;
  }

  // Constructor
  // -----------

  /** Constructor for PipeNode
   * @param aPlanTree the plan tree constructed by this plan node
   */
  PipeNodeImpl(final PlanTreeImpl aPlanTree) throws LeSelectException
  {
    this(null, aPlanTree);
  }

  /** Constructor for PipeNode
   * @param aParent the parent node of this plan node
   */
  PipeNodeImpl(final PlanNodeImpl aParent) throws LeSelectException
  {
    super(aParent);
  }

  /** Constructor for PipeNode
   * @param aParent the parent node of this plan node (if any)
   * @param aPlanTree the plan tree constructed by this plan node
   */
  PipeNodeImpl(final PlanNodeImpl aParent, final PlanTreeImpl aPlanTree)
  throws LeSelectException
  {
    super(aParent, aPlanTree);
  }

  /** Does this plan node return an empty result relation?
   * @return the subnode answer, false if there is no subnode
   * @see PlanNode#returnsEmptyResult
   */
  public boolean returnsEmptyResult() throws LeSelectException {
    // A node with no child does not claim an empty result.
    if (subnode != null)
      return subnode.returnsEmptyResult();
    else
      return false;
  }

  /**
   * {@inheritDoc}
   */
  protected PlanNode defaultPushNullRejectedVars(List nullRejectedVars)
      throws LeSelectException {
    // Default behaviour for pipe nodes :
    // Replace subnode with result of pushNullRejectedVars applied to subnode
    PlanNode oldSubnode = getSubnode();
    PlanNode newSubnode = oldSubnode.pushNullRejectedVars(nullRejectedVars);
    // Replaces the child by index, without calling setSubnode.
    setIthSubnode(newSubnode, 0);
    return this;
  }

  /**
   * Default behaviour for enrichEquiSet of pipe nodes :
   * Just ask the subnode.
   */
  public void enrichEquiSet(VariableQuotientSet equiSet) {
    PlanNode subnode = getSubnode();
    if (subnode != null) {
      subnode.enrichEquiSet(equiSet);
    }
  }

  /**
   * Default behaviour for enrichEquiSetWithoutOJ of pipe nodes :
   * Just ask the subnode.
   */
  public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet) {
    PlanNode subnode = getSubnode();
    if (subnode != null) {
      subnode.enrichEquiSetWithoutOJ(equiSet);
    }
  }


}

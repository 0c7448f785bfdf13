package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.commands.Visitor;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceData;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.Utils;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class PlanNodeImpl extends CorePlanNodeImpl implements PlanNode {

    /**
     * Get the plan tree to which this node belongs.
     */
    @Override
    public PlanTree getPlanTree() {
        return tree;
    }

    //---------------------------------------------------------------------
    // This methods should briefly test the validity of the subnodes to be set.
    //---------------------------------------------------------------------
    protected abstract void doSetSubnodes(PlanNodeImpl newSubnodes[])
            throws LeSelectException;

    protected abstract void doSetIthSubnode(
            PlanNodeImpl newSubnode,
            int subnodeIndex) throws LeSelectException;

    protected final void setParent(PlanNodeImpl newParent) {
        parent = newParent;
    }

    @Override
    public final boolean isRoot() {
        return (parent == null);
    }

    @Override
    public boolean isPipeNode() {
        return false;
    }

    @Override
    public final void setSubnodes(PlanNode newSubnodes[])
            throws LeSelectException {
        // setSubnodes accepts null entries. Every non-null node must belong to this tree
        // (checkTree), and each gets this node as parent before the subclass validates the whole
        // array.
        int nbSubnodes = newSubnodes.length;
        PlanNodeImpl theNewSubnodes[] = new PlanNodeImpl[ nbSubnodes ];

        // First build the new tree
        //-------------------------
        for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
            PlanNode theNode = newSubnodes[ indexSubnodes ];
            checkTree(theNode);
            theNewSubnodes[indexSubnodes] = (PlanNodeImpl) theNode;
            if (theNode != null) {
                ((PlanNodeImpl) theNode).setParent(this);
            }
        }

        // Call the subclass method that does the work!
        //--------------------------------
        doSetSubnodes(theNewSubnodes);
        // Cached information depends on the subnodes, so it is cleared after every successful
        // change.
        resetCachedInfo();
    }

    @Override
    public final void setIthSubnode(PlanNode newSubnode, int subnodeIndex)
            throws LeSelectException {
        // Unlike setSubnodes, the subclass validates the subnode before the parent link is set. A
        // rejected subnode therefore keeps its old parent.
        checkTree(newSubnode);
        PlanNodeImpl theNewSubnode = (PlanNodeImpl) newSubnode;

        // Call the subclass method that does the work!
        //--------------------------------
        doSetIthSubnode(theNewSubnode, subnodeIndex);
        if (theNewSubnode != null) {
            theNewSubnode.setParent(this);
        }
        resetCachedInfo();
    }

    @Override
    public final void setLeftSubnode(PlanNode newLeftSubnode)
            throws LeSelectException {
        setIthSubnode(newLeftSubnode, 0);
    }

    @Override
    public final void setRightSubnode(PlanNode newRightSubnode)
            throws LeSelectException {
        setIthSubnode(newRightSubnode, 1);
    }

    // ---------------------------------------------------------------------
    // Get the index of this node within the children of its parent node.
    // ---------------------------------------------------------------------
    @Override
    public final int getIndexWithinParentsChildren() throws LeSelectException {
        // Precondition: this node is not the root, since parent is dereferenced directly. Nodes
        // are matched by identity, not by equals.
        PlanNodeImpl[] sibling = parent.doGetSubnodes();
        int siblingSize = sibling.length;
        for (int indexSibling = 0; indexSibling < siblingSize; indexSibling++) {
            if (sibling[indexSibling] == this) {
                return indexSibling;
            }
        }
        TraceLog.Error("[OPT] WRONG TREE  " + this + "msg:" + "Subnode Index searching:  Parent doesn't know bout this subnode");
        throw NewOptimizerExceptionHelper.internalError("Subnode Index searching:  Parent doesn't know bout this subnode");
    } //------------------------------------------------------------------------------------

    /**
     * Insert a pipe node immediately above this node. Assume that
     * aPipeNode is newly created. Assume that aPipeNode can accept this
     * node as a subnode (by checking acceptOneSubnode() in
     * aPipeNode). Assume that aPipeNode is a legal, i.e, it has no parent.
     *
     * The implementation of the function is common to all the
     * nodes. An alternative approach would be to make this function
     * virtual and redefine the implementation in each type of node
     * (such doSetSubnodes and doSetIthSubnode). this is not done for
     * the sake of avoiding code duplication. The operation for all
     * the nodes is pretty similar.
     **/
    @Override
    public final void insertNodeUpon(PipeNode aPipeNode) throws LeSelectException {
        // For a root there is no parent to rewire, so the pipe simply takes this node as its
        // subnode and becomes the new top. Any tree-level root reference is not updated here.
        if (parent == null) {
            aPipeNode.setSubnode(this);
        } else {
            parent.insertNodeUnder(aPipeNode, getIndexWithinParentsChildren());
        }
    } //------------------------------------------------------------------------------------

    @Override
    public final void insertNodeUnder(PipeNode aPipeNode, int indexSubnode) throws LeSelectException {
        // insertNodeUnder puts a pipe node between this node and its subnode at indexSubnode, and
        // links the previous occupant, if any, below the pipe.
        PlanNodeImpl theSubnodes[] = doGetSubnodes();
        PlanNodeImpl theOldNode = null;
        if (indexSubnode < theSubnodes.length) {
            theOldNode = theSubnodes[ indexSubnode ];
        }

        checkTree(aPipeNode);
        PipeNodeImpl thePipeNode = (PipeNodeImpl) aPipeNode;

        // A leaf with no subnode slots only accepts index 0, and a one-slot array is created for
        // it. Any other index at or beyond the length throws ArrayIndexOutOfBoundsException on the
        // next line.
        if (indexSubnode == 0 && indexSubnode >= theSubnodes.length) {
            theSubnodes = new PlanNodeImpl[ 1 ];
        }
        theSubnodes[ indexSubnode ] = thePipeNode;
        // The parent link is set only after doSetSubnodes succeeds, so a rejected subnode does not
        // leave the pipe pointing at this node.
        doSetSubnodes(theSubnodes);
        thePipeNode.setParent(this);

        // Creating the link down
        if (theOldNode != null) {
            // doSetSubnode is used rather than setSubnode, which skips the tree check and the
            // cache reset. The pipe's cache is reset explicitly at the end instead.
            thePipeNode.doSetSubnode(theOldNode);
        }
        if (theOldNode != null) {
            theOldNode.setParent(thePipeNode);
        }

        thePipeNode.resetCachedInfo();
    } //------------------------------------------------------------------------------------

    @Override
    public final PlanNode copySetSubnodes(PlanNode newSubnodes[])
            throws LeSelectException {
        int nbSubnodes = newSubnodes.length;
        PlanNodeImpl theNewSubnodes[] = new PlanNodeImpl[ nbSubnodes ];

        // First build the new tree
        //-------------------------
        for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
            PlanNode theNode = newSubnodes[ indexSubnodes ];
            checkTree(theNode);
            theNewSubnodes[indexSubnodes] = (PlanNodeImpl) theNode;
        }
        return doCopySetSubnodes(theNewSubnodes);
    } //------------------------------------------------------------------------------------

    //---------------------------------------------------------------------
    // Subclasses should not override this method!
    //
    PlanNodeImpl doCopySetSubnodes(PlanNodeImpl newSubnodes[])
            throws LeSelectException {
        PlanNodeImpl theCopy;
        try {
            // Object.clone only copies field references, so the mutable fields below are copied by
            // hand so that the copy does not share them with this node.
            theCopy = (PlanNodeImpl) super.clone();
        }
        catch (CloneNotSupportedException aCNSE) {
            throw new OptimizerException("CNSE!:" + aCNSE);
        }

        // These are immutables from a user perspective so they are lazyly instanciated.
        if (variablesToRetain != null) {
            theCopy.variablesToRetain = (Vector) variablesToRetain.clone();
        }
        if (inferenceData != null) {
            theCopy.inferenceData = (InferenceData) inferenceData.clone();
        }
        if (localization != null) {
            theCopy.localization = new Localization(localization);
        }
        // Annotations are not cloned in this process.

        theCopy.doSetSubnodes(newSubnodes);
        int nbSubnodes = newSubnodes.length;
        for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
            // Each element of newSubnodes is dereferenced here, so this path must not receive a
            // null subnode, even though copySetSubnodes accepts nulls.
            newSubnodes[ indexSubnodes ].setParent(theCopy);
        }

        // The parent check uses this node's parent, not the copy's. The copy still carries the old
        // parent reference from clone, and the recursive call at the parent level re-parents it.
        if (parent == null) { // this was the root.
            return theCopy;
        }

        // The parent's subnode array is cloned before it is edited, so the original parent keeps
        // its children.
        PlanNodeImpl[] sibling = parent.doGetSubnodes().clone();
        boolean found = false;
        int siblingSize = sibling.length;
        for (int indexSibling = 0; indexSibling < siblingSize; indexSibling++) {
            if (sibling[indexSibling] == this) {
                sibling[indexSibling] = theCopy;
                found = true;
            } else {
                // Deep copy of the other siblings
                sibling[indexSibling] = (PlanNodeImpl) sibling[indexSibling].clone();
            }
        }
        if (!found) {
            TraceLog.Error("[OPT] WRONG TREE  " + this + "msg:" + "Parent doesn't know about this subnode!");
            throw NewOptimizerExceptionHelper.internalError("Parent doesn't know about this subnode!");
        }
        // Recursion climbs one level at a time until the original root, whose branch above returns
        // the finished copy.
        return parent.doCopySetSubnodes(sibling);
    }

    // ---------------------------------------------------------------------
    // These method replace, in the plan tree, this node for the
    // specified newNode.
    //
    // If this node is the root node, then newNode becomes the root node
    // and its parent pointer is set to null.
    //----------------------------------------------------------------------
    @Override
    public final void replaceNode(PlanNode newNode) throws LeSelectException {
        doReplaceNode((PlanNodeImpl) newNode);
    }

    /**
     * Replaces this node in place in its parent. On the root, newNode only loses its parent, and
     * no tree-level root pointer is changed here. This node's own parent field is left as it was.
     */
    private final void doReplaceNode(PlanNodeImpl newNode) throws LeSelectException {
        checkTree(newNode);
        if (parent == null) {
            newNode.setParent(null);
            return;
        }
        // The array returned by doGetSubnodes is edited directly and then handed back through
        // doSetSubnodes. Whether that array is the parent's internal storage depends on the
        // subclass.
        PlanNodeImpl[] sibling = parent.doGetSubnodes();
        boolean found = false;
        int siblingSize = sibling.length;
        for (int indexSibling = 0; indexSibling < siblingSize; indexSibling++) {
            if (sibling[indexSibling] == this) {
                sibling[indexSibling] = newNode;
                found = true;
            }
        }
        if (!found) {
            TraceLog.Error("[OPT] WRONG TREE  " + this + "msg:" + "Parent doesn't know about this subnode!");
            throw NewOptimizerExceptionHelper.internalError("Parent doesn't know about this subnode!");
        }
        parent.doSetSubnodes(sibling);
        newNode.setParent(parent);
        parent.resetCachedInfo();
    }

    @Override
    public final PlanNode copyReplaceNode(PlanNode newNode) throws LeSelectException {
        checkTree(newNode);
        return doCopyReplaceNode((PlanNodeImpl) newNode);
    }

    /**
     * Copy version of replaceNode. newNode takes this node's position in a freshly copied path to
     * the root, so the original tree is left untouched. For the root, newNode itself is the
     * result.
     */
    private PlanNodeImpl doCopyReplaceNode(PlanNodeImpl newNode) throws LeSelectException {
        if (parent == null) {
            newNode.setParent(null);
            return newNode;
        }
        // Shallow clones
        PlanNodeImpl[] sibling = parent.doGetSubnodes().clone();
        boolean found = false;
        int siblingSize = sibling.length;
        for (int indexSibling = 0; indexSibling < siblingSize; indexSibling++) {
            if (sibling[indexSibling] == this) {
                sibling[indexSibling] = newNode;
                found = true;
            } else {
                // Deep copy of the other siblings
                sibling[indexSibling] = (PlanNodeImpl) sibling[indexSibling].clone();
            }
        }
        if (!found) {
            TraceLog.Error("[OPT] WRONG TREE  " + this + "msg:" + "Parent doesn't know about this subnode!");
            throw NewOptimizerExceptionHelper.internalError("Parent doesn't know about this subnode!");
        }
        return parent.doCopySetSubnodes(sibling);
    }

    // ---------------------------------------------------------------------
    // Create and return a true copy of the entire tree with this node as root.
    // Subclasses may override this method, but should not do so by changing the
    // order of subnodes: this may totally break the optimizer algorithms.
    //------------------------------------------------------------------------
    @Override
    public Object clone() {
        // shallowClone empties the copy's subnode slots. The original subnodes are read from this
        // node, not from the copy.
        PlanNodeImpl theCopy = (PlanNodeImpl) shallowClone();

        // Create and set copies of all the subnodes
        PlanNodeImpl[] theSubnodes = doGetSubnodes().clone();
        int nbSubnodes = theSubnodes.length;
        for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
            PlanNodeImpl theOriginalSubnode = theSubnodes[ indexSubnodes ];
            if (theOriginalSubnode != null) {
                PlanNodeImpl theSubnode = (PlanNodeImpl) theOriginalSubnode.clone();
                theSubnode.setParent(theCopy);

                // Put the copy of the subnode into the copy of
                // its parent
                theSubnodes[ indexSubnodes ] = theSubnode;
            }
        }

        try {
            theCopy.doSetSubnodes(theSubnodes);
        }
        catch (LeSelectException theLSE) {
            throw new OptimizerException("LeSelectException caught in clone! [" + theLSE + "]");
        }
        return theCopy;
    } //------------------------------------------------------------------------------------

    /**
     *
     * This method is like clone, but it does not clone subnodes. Its purpose
     * is to provide a single level cloning, by setting the subnodes to null in the
     * clone.
     *
     * @return a shallow clone of this node.
     *
     */
    @Override
    public PlanNode shallowClone() {
        PlanNodeImpl theCopy;
        try {
            theCopy = (PlanNodeImpl) super.clone();
        }
        catch (CloneNotSupportedException aCNSE) {
            throw new OptimizerException("CNSE!:" + aCNSE);
        }
        if (variablesToRetain != null) {
            theCopy.variablesToRetain = (Vector) variablesToRetain.clone();
        }

        if (inferenceData != null) {
            theCopy.inferenceData = (InferenceData) inferenceData.clone();
        }

        if (localization != null) {
            theCopy.localization = new Localization(localization);
        }

        if (annotations != null) {
            theCopy.annotations = (AnnotationSet) annotations.clone();
        }

        // Allocate the subnodes
        PlanNodeImpl[] theSubnodes = theCopy.doGetSubnodes().clone();
        int nbSubnodes = theSubnodes.length;
        for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
            theSubnodes[ indexSubnodes ] = null;
        }

        // The shallow copy is detached from the tree structure, but it keeps the same PlanTree, so
        // checkTree still accepts it there.
        theCopy.setParent(null);
        try {
            theCopy.doSetSubnodes(theSubnodes);
        }
        catch (LeSelectException theLSE) {
            throw new OptimizerException("LeSelectException caught in shallowClone! [" + theLSE + "]");
        }
        return theCopy;
    }

    //--------------------------------------------
    // hashCode()
    //--------------------------------------------
    @Override
    public int hashCode() {
        // These fields, together with the subnode hashes, must stay consistent with equals.
        // localization is dereferenced with no null check, which the constructors allow for
        // because they always assign a Localization.
        int theResult = getClass().hashCode();
        theResult ^= tree.hashCode();
        theResult ^= localization.hashCode();
        if (variablesToRetain != null) {
            theResult ^= variablesToRetain.hashCode();
        }

        PlanNodeImpl[] theSubnodes = doGetSubnodes();
        int indexSubnodes = theSubnodes.length - 1;
        // Subnodes are walked from last to first, and the value is rotated after each one, so the
        // order of the subnodes changes the hash. Each null slot still rotates the value, so it
        // affects the hash too.
        for (; indexSubnodes >= 0; indexSubnodes--) {
            PlanNodeImpl theSubnode = theSubnodes[ indexSubnodes ];
            if (theSubnode != null) {
                theResult ^= theSubnode.hashCode();
            }

            // Rotate the bits by 3 positions
            theResult = (theResult << 3) | (theResult >> 29);
        }

        return theResult;
    } // ------------------------------------------------------------------------------------

//--------------------------------------------
// equals()
//--------------------------------------------
    @Override
    public boolean equals(Object alter) {

        if (this == alter) {
            return true;
        }

        // Nodes of different concrete classes are never equal. Subnodes are compared recursively
        // through Arrays.equals, so two whole subtrees are equal only when they match node by
        // node.
        if (alter != null && getClass().equals(alter.getClass())) {
            PlanNodeImpl alterNode = (PlanNodeImpl) alter;

            // doAssPrefetch is compared here but is not part of hashCode. That keeps equal nodes
            // with equal hashes, because the hash only covers fields that equals also checks.
            if (doAssPrefetch != alterNode.doAssPrefetch) {
                return false;
            }
            if (!tree.equals(alterNode.tree)) {
                return false;
            }
            if (!localization.equals(alterNode.localization)) {
                return false;
            }

            if (variablesToRetain == null) {
                if (alterNode.variablesToRetain != null) {
                    return false;
                }
            } else {
                if (!variablesToRetain.equals(alterNode.variablesToRetain)) {
                    return false;
                }
            }

            return (Arrays.equals(getSubnodes(), alterNode.getSubnodes()));
        }
        return false;
    } // ------------------------------------------------------------------------------------

    //==========================================================================
    //                USEFULLY PROPERTY EVALUATION SECTION
    //==========================================================================

    /**
     *
     * This methods is used to get the inference structure object.
     * Return null if it doesn't have one.
     *
     * @return this node's property info.
     */
    @Override
    public final InferenceData getInferenceData() {
        return inferenceData;
    }

    @Override
    public final InferenceData getInferenceDataAlways() {
        if (inferenceData == null) {
            inferenceData = new InferenceData();
        }
        return inferenceData;
    }

    /**
     *
     * This resets node useful information on property,
     * for all nodes in the subtree
     *
     */
    @Override
    public void resetInferenceData() {
        // Recursion dereferences every subnode, so this must only be called on a sane tree without
        // null slots.
        if (inferenceData != null) {
            inferenceData.reset();
        }
        PlanNodeImpl[] theSubnodes = doGetSubnodes();
        int nbSubnodes = theSubnodes.length;
        for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
            PlanNodeImpl theSubnode = theSubnodes[ indexSubnodes ];
            theSubnode.resetInferenceData();
        }
    }

    /**
     *
     * This methods mark a particular rule as applied on this node.
     *
     * @param aRule the rule to be marked as applied.
     */
    @Override
    public final void markApplied(InferencePlanRule aRule) {
        if (inferenceData == null) {
            inferenceData = new InferenceData();
        }
        inferenceData.markApplied(aRule);
    }

    /**
     *
     * This methods mark this node as optimized
     *
     */
    @Override
    public final void markOptimized() {
        if (inferenceData == null) {
            inferenceData = new InferenceData();
        }
        inferenceData.markOptimized();
    }

    //==========================================================================
    //                      TREE SANITY CHECK
    //==========================================================================

    /**
     *
     * This function checks that the inference tree structure is correct:
     * all subnodes are not null and have this node as parent.
     *
     * @return true if the inference tree structure is correct,
     *          false otherwise.
     *
     */
    @Override
    public boolean isSane() {
        // Checks the whole subtree recursively. Any null slot or wrong back-pointer fails the
        // check, so a tree under construction with empty slots is not sane.
        PlanNodeImpl[] theSubnodes = doGetSubnodes();
        int nbSubnodes = theSubnodes.length;
        for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
            PlanNodeImpl theSubnode = theSubnodes[ indexSubnodes ];
            if (theSubnode == null) {
                return false;
            }
            if (theSubnode.parent != this) {
                return false;
            }
            if (!theSubnode.isSane()) {
                return false;
            }
        }
        return true;
    }

    //==========================================================================
    //                   RETAINED VARIABLES MANAGEMENT
    //==========================================================================

    /**
     * Indicates if this node does projection. Those nodes require that information in
     * order to generate code.
     *
     * @return true if this node has a non null variableToRetain object.
     */
    @Override
    public final boolean doesProject() {
        return (variablesToRetain != null);
    }

    /**
     * This function returns the retained variables for this operation.
     *
     * @return a vector of retained variables (PlanVariable) for this operation,
     * or null if there is no retained variable.
     */
    @Override
    public final Vector getVariablesToRetain() {
        return variablesToRetain;
    }

    /**
     * Return the variables retained by the parent node. If there is no parent,
     * the returned value is an empty vector.
     * @return vector of PlanVariable.
     */
    @Override
    public List getParentVariablesToRetain()
            throws LeSelectException {
        // The parent's retained variables minus those it still outputs. Nodes that define
        // variablesToRetain are expected to override doGetNotProducedVariablesToRetain.
        if (parent != null) {
            return parent.doGetNotProducedVariablesToRetain();
        }
        return new Vector();
    }

    /**
     *
     * This function is usefull in getParentVariablesToRetain method to return only the
     * projected variables that are not in the output variables
     * NOTE: This function is provided for convenience,
     * so that nodes that do not define a Vector of variables to retain do not have to
     * implement this method. Subclass that do have a defined Vector
     * of variables to retain have to over-ride this method.
     *
     * @return the variables projected unless they are still outputted
     *         (which is the case of inference nodes).
     * @exception LeSelectException if an error occurs.
     *
     */
    public List doGetNotProducedVariablesToRetain() throws LeSelectException {
        // A new list is returned each time, so callers may change it without affecting this node.
        List theResult = new Vector();
        if (variablesToRetain != null) {
            theResult.addAll(variablesToRetain);
        }
        return theResult;
    }

    /**
     * This function sets the retained variables for this operation.
     *
     * @param newVarsToRetain the vector of retained variables.
     */
    @Override
    public final void setVariablesToRetain(Vector newVarsToRetain) {
        this.variablesToRetain = newVarsToRetain;
    }

    //==========================================================================
    //                       USED VARIABLES MANAGEMENT
    //==========================================================================
    /**
     *
     * This function returns the vector of used variables by this node.
     * Used variable are not produced by the node, but necessary to compute the node.
     * For example, expressions that are evaluated by the node and conditions.
     * But produced variables are not taken into acocunt.
     * Consequently, getUsedVariables method does not return all the output variables of the node.
     * Only used variables that do not intervene as input to generate the new variables
     * of the node.
     *
     * @return  a vector of PlanVariable that
     *           are the auxilliary variables used by the node.
     * @exception LeSelectException.
     *
     */
    @Override
    public List getUsedVariables()
            throws LeSelectException {
        return null;
    }

    /**
     *
     * This function returns the used variables of the parents of this node up to
     * the root, plus the output variables of the root.
     *
     * @return  a vector of PlanVariable that
     *           are used by the parents.
     * @exception LeSelectException if an error occurs.
     *
     */
    @Override
    public final List getParentChainUsedVariables()
            throws LeSelectException {
        // Root output variables come first, followed by each node's used variables from the root
        // down to the parent. Duplicates are not removed.
        List theResult = new Vector();
        if (parent != null) {
            parent.addParentChainUsedVariables(theResult);
        } else {
            // I am root, so they are my output vars.
            theResult.addAll(getOutputVariables());
        }
        return theResult;
    }

    /**
     *
     * This function adds the used variables of this node and its parents up to
     * the root, plus the output variables of the root, to the given list.
     *
     * @param theList the collection that receives the used variables.
     * @exception LeSelectException if an error occurs.
     *
     */
    protected void addParentChainUsedVariables(List theList)
            throws LeSelectException {
        if (parent != null) {
            parent.addParentChainUsedVariables(theList);
        } else {
            // I am root, so they are my output vars.
            theList.addAll(getOutputVariables());
        }
        // Adding my variables to the list
        List usedVariables = getUsedVariables();
        if (usedVariables != null) {
            theList.addAll(usedVariables);
        }
    }

    //==========================================================================
    //           TUPLE SIZE EVALUATION
    //==========================================================================
    static int computeTupleSize(Vector tupleVariables) {
        // Sum of the sizes of the variables. An empty vector gives 0.
        int theResult = 0;
        int nbVariables = tupleVariables.size();
        for (int indexVars = 0; indexVars < nbVariables; indexVars++) {
            theResult += ((PlanVariable) tupleVariables.get(indexVars)).getSize();
        }
        return theResult;
    }

    int computeTupleSize()
            throws LeSelectException {
        return computeTupleSize(getOutputVariables());
    }

    /**
     * Estimate the cardinality after applying every disjunction of a conjunction to
     * initialCardinality. An empty conjunction returns initialCardinality unchanged, and a
     * negative initialCardinality is treated as unknown.
     */
    protected final long getCardinalityBySelectivity(Conjunction aConjunction,
                                                     long initialCardinality)
            throws LeSelectException {
        int nbDisjunctions = aConjunction.countDisjunctions();
        long result = initialCardinality;
        for (int indexDisjunctions = 0; indexDisjunctions < nbDisjunctions; indexDisjunctions++) {
            long cardinality = getCardinalityBySelectivity(
                    aConjunction.getDisjunction(indexDisjunctions),
                    initialCardinality);

            double ratio = 1.0;
            if ((result > 0) && (cardinality > 0) && (cardinality < result)) {
                ratio = (double) cardinality / (double) result;
            }
            // A negative running result stands for an unknown cardinality, and it is then replaced
            // outright by the disjunction estimate instead of being scaled.
            result = (result < 0) ? cardinality : (long) (result * ratio);
            // The result is forced to at least 1 after each disjunction, so a conjunction never
            // estimates an empty result. A truncation such as (long)(3 * 0.2) would otherwise
            // reach 0.
            if (result == 0) {
                result = 1;
            }
        }
        return result;
    } //-----------------------------------------------------------------------------------------

    /**
     * Sum the per-term estimates of a disjunction, since OR widens the result. Equality against
     * exactly one variable uses the column's equality statistic when that is known and below the
     * input. Any other equality counts 0.6 of the input, and non-equality terms count 0.9 of a
     * positive input.
     */
    protected final long getCardinalityBySelectivity(Disjunction aDisjunction,
                                                     long initialCardinality) throws LeSelectException {
        int nbTerms = aDisjunction.countTerms();
        if (nbTerms > 0) {
            double selectivity = 0;
            long result = 0;
            for (int indexTerms = 0; indexTerms < nbTerms; indexTerms++) {
                Term term = aDisjunction.getTerm(indexTerms);
                if (term.isEquality()) {
                    int nbLeftVars = term.getLeftExpression().countVariables();
                    int nbRightVars = term.getRightExpression().countVariables();
                    PlanVariable var = null;
                    if (nbLeftVars == 0 && nbRightVars == 1) {
                        var = term.getRightExpression().getVariable(0);
                    } else if (nbRightVars == 0 && nbLeftVars == 1) {
                        var = term.getLeftExpression().getVariable(0);
                    }
                    if (var != null) {
                        ColumnInfo columnInfo = getColumnInfo(var);
                        long newCard = columnInfo.getNbResultsOnEqSel();
                        // -1 from getNbResultsOnEqSel means no statistic. A statistic is also
                        // ignored when it is not below a known initialCardinality, and the 0.6
                        // default is used then.
                        if (newCard != -1
                                && (initialCardinality < 0 || newCard < initialCardinality)) {
                            result += newCard;
                        } else {
                            selectivity = 0.6;
                            result += (long) (initialCardinality * selectivity);
                        }
                    } else {
                        selectivity = 0.6;
                        result += (long) (initialCardinality * selectivity);
                    }
                } else {
                    // With a negative (unknown) initialCardinality, a non-equality term adds
                    // nothing here, whereas the 0.6 equality branches above still add a negative
                    // product.
                    selectivity = 0.9;
                    if (initialCardinality > 0) {
                        result += (long) (initialCardinality * selectivity);
                    }
                }
            }
            // A zero sum falls back to the input. A sum above a positive input is capped at it.
            // For an input of 1000 and two non-equality terms, 900 + 900 = 1800 is capped back to
            // 1000.
            if (result == 0) {
                return initialCardinality;
            } else if (initialCardinality > 0 && result > initialCardinality) {
                return initialCardinality;
            } else {
                return result;
            }
        }
        return initialCardinality;
    } // _________________________________________________________________________

    /**
     * Resolves every variable in every term to its position in inputVars, shaped
     * [disjunction][term][variable], before building the tree. An empty conjunction returns null.
     */
    protected static ExpressionTree makeConjunctionTree(Conjunction aConjunction,
                                                        Vector inputVars) throws LeSelectException {
        ExpressionTree theResult = null;
        int nbDisjs = aConjunction.countDisjunctions();
        if (nbDisjs > 0) {
            int[][][] leftIndexes = new int[ nbDisjs ][][];
            int[][][] rightIndexes = new int[ nbDisjs ][][];
            for (int indexDisjs = 0; indexDisjs < nbDisjs; indexDisjs++) {
                Disjunction theDisjunction = aConjunction.getDisjunction(indexDisjs);
                int nbTerms = theDisjunction.countTerms();

                leftIndexes[ indexDisjs ] = new int[ nbTerms ][];
                rightIndexes[ indexDisjs ] = new int[ nbTerms ][];

                for (int indexTerms = 0; indexTerms < nbTerms; indexTerms++) {
                    Term theTerm = theDisjunction.getTerm(indexTerms);
                    leftIndexes[ indexDisjs ][ indexTerms ] = determineIndices(theTerm.getLeftExpression(), inputVars);
                    rightIndexes[ indexDisjs ][ indexTerms ] = determineIndices(theTerm.getRightExpression(), inputVars);
                }
            }
            theResult = aConjunction.toExpressionTree(leftIndexes, rightIndexes);
        }
        return theResult;
    } //--------------------------------------------------------------------------------------

    protected static int[] determineIndices(Expression anExpression,
                                            Vector inputVars) throws LeSelectException {
        int nbVars = anExpression.countVariables();
        int[] theResult = new int[ nbVars ];
        for (int indexVars = 0; indexVars < nbVars; indexVars++) {
            // Uses equals through Vector.indexOf, and returns the first match. A missing variable
            // is logged in detail and then raised as an internal error.
            int theIndex = inputVars.indexOf(anExpression.getVariable(indexVars));
            if (theIndex < 0) {
                // Debugging output
                PlanVariable searchVar = anExpression.getVariable(indexVars);
                TraceLog.Error("Variable not found: Variable is " + anExpression.getVariable(indexVars));
                for (int i = 0; i < inputVars.size(); i++) {
                    PlanVariable inputVar = (PlanVariable) inputVars.get(i);
                    TraceLog.Error("SEARCH EQUAL " + inputVar + " is" + inputVar.equals(searchVar));
                }
                TraceLog.Error(inputVars.toString());

                throw NewOptimizerExceptionHelper.internalError("Trying to build an expression tree that needs to access an unavailable variable.");
            }
            theResult[ indexVars ] = theIndex;
        }
        return theResult;
    } //--------------------------------------------------------------------------------------

    /**
     * Null is allowed. A non-null node must be a PlanNodeImpl from this same PlanTree, because all
     * the structure-editing code casts to PlanNodeImpl and assumes one shared tree.
     */
    final void checkTree(PlanNode aPlanNode)
            throws LeSelectException {
        if (aPlanNode != null) {
            if (!(aPlanNode instanceof PlanNodeImpl) || (aPlanNode.getPlanTree() != tree)) {
                TraceLog.Error("[OPT] WRONG TREE  " + this + "msg:" + "Node doesn't belong to the same tree: use the tree to create new nodes.");
                throw NewOptimizerExceptionHelper.internalError("Node doesn't belong to the same tree: use the tree to create new nodes.");
            }
        }
    } // ------------------------------------------------------------------------------------

    //--------------------------------------------
    // Constructors
    //--------------------------------------------
    protected PlanNodeImpl(PlanNodeImpl aParent) throws LeSelectException {
        this(new Localization(), aParent);
    }

    protected PlanNodeImpl(PlanTreeImpl aPlanTree) throws LeSelectException {
        this(( PlanNodeImpl ) null, aPlanTree);
    }

    /**
     * The tree check runs before the null check. With a null tree and a parent, it reports a wrong
     * tree rather than throwing NullPointerException.
     */
    protected PlanNodeImpl(PlanNodeImpl aParent, PlanTreeImpl aPlanTree)
            throws LeSelectException {
        localization = new Localization();
        parent = aParent;
        inferenceData = null;
        variablesToRetain = null;
        tree = aPlanTree;

        // Whether we are creating a tree or not, the nodes must belong to the same tree!
        if ((aParent != null) && (tree != parent.getPlanTree())) {
            TraceLog.Error("[OPT] WRONG TREE  " + this + "msg:" + "Node doesn't belong to the same tree: use the tree to create new nodes.");
            throw NewOptimizerExceptionHelper.internalError("Node doesn't belong to the same tree: use the tree to create new nodes.");
        }
        if (aPlanTree == null) {
            throw new NullPointerException(); // each node MUST belong to a tree.
        }
    }

    // Must be kept in superclass to permit cloning for the whole hierarchy (abstract methods)
    protected PlanNodeImpl(Localization aLocalization, PlanNodeImpl aParent) {
        // Attributes
        if (aLocalization == null) {
            this.localization = new Localization();
        } else {
            this.localization = aLocalization;
        }
        parent = aParent;
        inferenceData = null;
        variablesToRetain = null;

        tree = parent.tree;
    }

    protected PlanNodeImpl(Localization aLocalization, PlanTreeImpl aPlanTree) {
        // Attributes
        if (aLocalization == null) {
            this.localization = new Localization();
        } else {
            this.localization = aLocalization;
        }
        parent = null;
        inferenceData = null;
        variablesToRetain = null;
        tree = aPlanTree;
        if (aPlanTree == null) {
            throw new NullPointerException();
        }
    }

    //----------------------------------------
    // *** Other Methods
    //----------------------------------------
    // _________________________________________________________________________
    protected abstract String toIndentedString(String pad);

    /**
     * returns, for the given keys, the orders that can be produced without crossing locale
     * @param keys : the keys to order by
     * @param orders : the associated orders
     */
    protected abstract int[] doCanProduceOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException;

    /**
     * When this node and its parent are in different localizations, ordering is only possible if
     * this side can sort. Returned orders use -1 for keys that cannot be produced.
     */
    @Override
    public int[] canProduceOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException {
        Localization locale = getLocalization();
        Localization parentLocale = getParentLocalization();

        // if there is crossing and there is hope  someplace else
        if (!locale.equals(parentLocale)) {
            boolean canDoOrderBy = false;
            Capabilities cap = null;
            if (locale.isLocal()) {
                canDoOrderBy = true;
            } else {
                cap = locale.getWrapperCapabilities();
                CapabilitiesChecker checker = new CapabilitiesChecker(cap, getPlanTree().getCompCollation(), getPlanTree().getSortCollation());
                if (cap.isNWBI()) {
                    canDoOrderBy = checkOrderByWithCompOnNWBI(this, checker, keys, orders);
                } else {
                    canDoOrderBy = checker.canDoOrderByWithCompCollation(keys);
                }

                // A subtree answered by a cache node cannot take a remote ORDER BY, even when the
                // wrapper would accept it.
                if (canDoOrderBy && Utils.containsEntitySolvedByCacheNode(this)) {
                    canDoOrderBy = false;
                }
            }
            // if there is local collation or remote supports order by with this comp collation
            if (canDoOrderBy) {
                // if located under another OrderBy we pass the call to it
                OrderByNode orderNode = getUnderlyingOrderBy();
                if (orderNode != null) {
                    return orderNode.canProduceOrder(keys, orders);
                } else {
                    // here we know that we can , in principle, do the whole of the ordering.
                    // On NWBI sources ascending orders are returned for all keys,
                    // otherwise the requested orders are returned unchanged.
                    int[] newOrders = new int[ orders.length ];
                    if (cap != null && cap.isNWBI()) {
                        for (int i = 0; i < orders.length; i++) {
                            newOrders[ i ] = 1;
                        }
                    } else {
                        for (int i = 0; i < orders.length; i++) {
                            newOrders[ i ] = orders[ i ];
                        }
                    }

                    return newOrders;
                }
            }
            // if this is a scan node, we must call doCanPRoduceOrder
            // so that we get the good collation in response.
            else if (this instanceof ScanAccessNode) {
                return doCanProduceOrder(keys, orders);
            } else {
                // none of the requested keys can be produced
                int[] result = new int[ keys.length ];
                Arrays.fill(result, -1);
                return result;
            }
        } else {
            return doCanProduceOrder(keys, orders);
        }
    }

    private OrderByNode getUnderlyingOrderBy() {
        PlanNode node = this;
        // Skips any chain of projections. Only an OrderByNode directly beneath them is returned.
        while (node instanceof ProjectionNode) {
            ProjectionNode proj = (ProjectionNode) node;
            node = proj.getSubnode();
        }
        if (node instanceof OrderByNode) {
            return (OrderByNode) node;
        } else {
            return null;
        }
    }

    /**
     * do the actual insertion and/or push up order if necessary
     */
    protected abstract PlanNode doPushOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException;

    /**
     * Mirrors canProduceOrder but actually inserts the OrderByNode, and throws instead of
     * returning -1 orders. It tests getIsSite where canProduceOrder tests isLocal, and it has no
     * cache-node exclusion.
     */
    @Override
    public PlanNode pushOrder(PlanVariable[] keys, int[] orders)
            throws LeSelectException {
        Localization locale = getLocalization();
        Localization parentLocale = getParentLocalization();

        // if there is crossing and there is hope  someplace else
        if (!locale.equals(parentLocale)) {
            boolean canDoOrderBy = false;
            if (locale.getIsSite()) {
                canDoOrderBy = true;
            } else {
                Capabilities cap = locale.getWrapperCapabilities();
                CapabilitiesChecker checker = new CapabilitiesChecker(cap, getPlanTree().getCompCollation(), getPlanTree().getSortCollation());
                if (cap.isNWBI()) {
                    canDoOrderBy = checkOrderByWithCompOnNWBI(this, checker, keys, orders);
                } else {
                    canDoOrderBy = checker.canDoOrderByWithCompCollation(keys);
                }
            }
            // if there is local collation or remote supports order by with this comp collation
            if (canDoOrderBy) {
                // if located under another OrderBy we pass the call to it
                OrderByNode orderNode = getUnderlyingOrderBy();
                if (orderNode != null) {
                    return orderNode.pushOrder(keys, orders);
                } else {
                    // here we know that we can , in principle, do the whole of the ordering
                    OrderByNode newOrderNode = getPlanTree().createOrderByNode(keys, orders, getPlanTree().getCompCollation());
                    newOrderNode.setLocalization(locale);

                    // actually, if we have a ProjectionNode, we insert the
                    // new OrderByNode under it, else above.
                    if (this instanceof ProjectionNode) {
                        insertNodeUnder(newOrderNode, 0);
                        return this;
                    } else {
                        newOrderNode.setSubnode(this);
                        return newOrderNode;
                    }
                }
            }
            // this is a scan node: let it handle the order itself
            else if (this instanceof ScanAccessNode) {
                return doPushOrder(keys, orders);
            } else {
                // the order cannot be done on the source
                throw NewOptimizerExceptionHelper.internalError("cannot push order by on source");
            }
        } else {
            return doPushOrder(keys, orders);
        }
    }

    /**
     * Returns true only if a node in the underlying tree is OrderBy
     */
    @Override
    public boolean hasUnderlyingOrderByNode() throws LeSelectException {

        if (this instanceof OrderByNode) {
            return true;
        }
        PlanNode[] subnodes = this.getSubnodes();
        if (subnodes == null || subnodes.length == 0) {
            return false;
        }

        boolean found = false;
        for (int i = 0; i < subnodes.length; i++) {
            // The || short-circuits, so the search stops descending once one subtree has an
            // OrderByNode.
            found = found || (subnodes[ i ]).hasUnderlyingOrderByNode();
        }

        return found;
    }

    // DEBUGGING AND PRINT METHODS
    @Override
    public String toString() {
        return toIndentedString("");
    }

    @Override
    public void printAnnotation(StringBuffer sb, String prefix,
                                int type, int pos) {
        sb.append(prefix + "N" + pos + ":" + getAnnotation(type) + "\n");
        PlanNode[] subnodes = getSubnodes();
        for (int i = 0; i < subnodes.length; i++) {
            // pos is post-incremented per child, so siblings are numbered pos, pos+1 and so on,
            // which is not a depth-first numbering.
            subnodes[ i ].printAnnotation(sb, prefix + " ", type, pos++);
        }
    }

    // _________________________________________________________________________
    @Override
    public abstract boolean returnsEmptyResult() throws LeSelectException;

    @Override
    public long computeNbOfDistinctValues(List vars) throws LeSelectException {
        // -1 means unknown. One variable without a distinct-value count makes the whole product
        // unknown, and an empty list also returns -1. The product of several counts is not checked
        // for long overflow.
        long result = -1;
        for (int i = 0; i < vars.size(); i++) {
            ColumnInfo columnInfo = getColumnInfo((PlanVariable) vars.get(i));
            long nbOfDistinctValues = columnInfo.getNbDistinctValues();
            if (nbOfDistinctValues == -1) {
                return -1;
            }

            if (result == -1) {
                result = nbOfDistinctValues;
            } else {
                // Counts are multiplied as if the columns were independent. Counts of 10 and 20
                // give 200 combinations.
                result = result * nbOfDistinctValues;
            }
        }
        return result;
    } // ------------------------------------------------------------------------------------

    @Override
    public boolean getIsOrdered() {
        return false;
    }

    @Override
    public boolean isOrderedTransformationProfitable()
            throws LeSelectException {
        return false;
    }

    @Override
    public boolean hasOrderedTransformation() {
        return false;
    }

    @Override
    public PlanVariable[] getOrderKeysForOrderedTransformation() {
        return null;
    }

    @Override
    public boolean isInADuplicateInsensitiveSubTree() {
        if (parent == null) {
            return false;
        }
        return parent.doIsInADuplicateInsensitiveSubTree();
    }

    @Override
    public boolean isInADuplicateInsensitiveSubTree(List variables) {

        if (parent == null) {
            return false;
        }

        return parent.doIsInADuplicateInsensitiveSubTree(variables);
    }

    /**
     * Walks upward starting at the parent. The first duplicate-sensitive node gives false, and the
     * first duplicate-removing node gives true.
     */
    private boolean doIsInADuplicateInsensitiveSubTree() {
        if (isDuplicateSensitive()) {
            return false;
        } else if (removeDuplicates()) {
            return true;
        } else if (parent == null) {
            return false;
        } else {
            return parent.doIsInADuplicateInsensitiveSubTree();
        }
    }

    private boolean doIsInADuplicateInsensitiveSubTree(List variables) {

        if (isDuplicateSensitive()) {
            return false;
        } else if (removeDuplicates(variables)) {
            return true;
        } else if (parent == null) {
            return false;
        } else if (parent instanceof SetNode) {
            // Above a set node the variables are mapped to that node's output names before the
            // walk continues upward.
            List newVars = ((SetNode) parent).computeUpperVariables(variables);
            return parent.doIsInADuplicateInsensitiveSubTree(newVars);
        } else {
            return parent.doIsInADuplicateInsensitiveSubTree(variables);
        }
    }

    protected PlanNode defaultPushNullRejectedVars(List nullRejectedVars)
            throws LeSelectException {
        PlanNode[] oldSubnodes = getSubnodes();
        PlanNode[] newSubnodes = new PlanNode[ oldSubnodes.length ];
        for (int i = 0; i < oldSubnodes.length; i++) {
            newSubnodes[ i ] = oldSubnodes[ i ].pushNullRejectedVars(nullRejectedVars);
        }
        setSubnodes(newSubnodes);
        return this;
    }

    protected PlanNode defaultPushNullRejectedVars(List nullRejectedVars,
                                                   int nodeIndex)
            throws LeSelectException {
        // Only the subnode at nodeIndex is rewritten. setIthSubnode rechecks the tree and resets
        // the cache.
        PlanNode oldSubnode = getSubnodes()[ nodeIndex ];
        PlanNode newSubnode = oldSubnode.pushNullRejectedVars(nullRejectedVars);
        setIthSubnode(newSubnode, nodeIndex);
        return this;
    }

    @Override
    public boolean produceSomeVariablesIn(List variables)
            throws LeSelectException {
        List outputVars = getOutputVariables();
        Iterator it = outputVars.iterator();
        while (it.hasNext()) {
            PlanVariable var = (PlanVariable) it.next();
            if (var.searchEqualVariable(variables) != null) {
                return true;
            }
        }
        return false;
    }

    protected EmptyNode addEmptyNodeOn(PlanNode planNode)
            throws LeSelectException {
        EmptyNode emptyNode = getPlanTree().createEmptyNode();
        emptyNode.setSubnode(planNode);
        emptyNode.setLocalization(getLocalization());
        // We specify that the new added nodes require no further optimisation;
        planNode.markOptimized();
        emptyNode.markOptimized();
        return emptyNode;
    }

    @Override
    public List getProducedVariablesIn(List variables)
            throws LeSelectException {
        List result = new ArrayList();
        List outputVars = getOutputVariables();
        Iterator it = outputVars.iterator();
        while (it.hasNext()) {
            PlanVariable var = (PlanVariable) it.next();
            if (var.searchEqualVariable(variables) != null) {
                result.add(var);
            }
        }
        return result;
    }

    /**
     * Sets whether the node retrieves its results asynchronously.
     */
    @Override
    public void setDoAsynchronousPrefetch(boolean doAssPrefetch) {
        this.doAssPrefetch = doAssPrefetch;
    }

    @Override
    public void setCanDoParallelExecution(boolean canDoParallelExecution) {
        this.canDoParallelExecution = canDoParallelExecution;
    }

    @Override
    public boolean doAsynchronousPrefetch() {
        return doAssPrefetch;
    }

    @Override
    public PlanNode simplify() throws LeSelectException {
        return null;
    }

    private DisjunctionEvalGroupInfo groupDisjunctionsToPushUnderLocale(List canBePushed, List cannotBePushed,
                                                                        DisjunctionEvalGroupInfo disjunctionInfo)
            throws LeSelectException {

        // creating disjunction group to pushed
        DisjunctionEvalGroupInfo toPushUnderLocale = DisjunctionsInfo.createFromListOfDisj(canBePushed);

        // browse the not pushed disjunction to gather needed variable to compute them after node
        List nodeOutputVars = this.getOutputVariables();
        List producedVariables = new ArrayList();
        producedVariables.addAll(nodeOutputVars);
        producedVariables.addAll(toPushUnderLocale.getProducedEvalVariables());

        // The list from getNeededVariables is added to directly, so disjunctionInfo's list grows
        // as a side effect.
        List neededVariables = disjunctionInfo.getNeededVariables();
        for (int dI = 0; dI < cannotBePushed.size(); dI++) {
            OneDisjunctionPushInfo disjI = (OneDisjunctionPushInfo) cannotBePushed.get(dI);
            List neededVariablesForDisj
                    = disjI.extractNeededVariables(producedVariables);
            neededVariables.addAll(neededVariablesForDisj);
        }

        // produceVariablesIn && neededVariables
        List finalSetNeedeVariables = new ArrayList();
        // Keeps only the needed variables that are available here, in producedVariables order.
        for (int vI = 0; vI < producedVariables.size(); vI++) {
            PlanVariable var = (PlanVariable) producedVariables.get(vI);
            if (neededVariables.contains(var)) {
                finalSetNeedeVariables.add(var);
            }
        }
        toPushUnderLocale.setNeedeVariables(finalSetNeedeVariables);

        return toPushUnderLocale;
    }

    @Override
    public void computeSubtreeAsList(List res) {
        res.add(this);
        PlanNode[] subnodes = getSubnodes();
        if (subnodes == null) {
            return;
        }
        for (int i = 0; i < subnodes.length; i++) {
            subnodes[ i ].computeSubtreeAsList(res);
        }
    }

    @Override
    public void attachProjA()
            throws LeSelectException {
        if (isChildOfSetNode()) {
            addOrReplaceAnnotation(new ProjectionsAnnotation(getProducedVariables(),
                    getUsedVariables(),
                    null,
                    getOutputVariables()));
        } else {
            addOrReplaceAnnotation(new ProjectionsAnnotation(getProducedVariables(),
                    getUsedVariables(),
                    null));
        }
    }

    @Override
    public void computeUsefulVariables(List inputVariables) {
        for (int i = 0; i < getSubnodes().length; i++) {
            getSubnodes()[ i ].computeUsefulVariables(inputVariables);
        }
    }

    @Override
    public void enrichEquiSetWithoutOJ(VariableQuotientSet equiSet) {
        PlanNode[] subnodes = getSubnodes();
        for (int i = 0; i < subnodes.length; i++) {
            subnodes[ i ].enrichEquiSetWithoutOJ(equiSet);
        }
    }

    /**
     *
     * returns the cardinality info
     */
    @Override
    public CardinalityInfo getCardinalityInfo() {
        // Annotation type 7 holds the statistics. null is returned, with a warning, when it has
        // not been attached yet.
        StatisticsAnnotation stat = (StatisticsAnnotation) getAnnotation(Annotation.STATISTICS);
        if (stat == null) {
            TraceLog.Warning("NO STATISTICS FOUND");
            return null;
        }
        StatisticsForDependentColumns statc = stat.getIntegratedStatistics();
        return statc.getCardinalityInfo();
    }
    
   @Override
   public String toAnnotationString() {
    		 Localization locale = getLocalization();
    		 String localeS = "";
    		 if (!locale.getIsSite()){
    			 localeS = locale.toString();
    		 }
    		 return getNodeType().getName() +"[" + localeS +"]";
    		}

   @Override
   public void toAnnotationString(StringBuffer sb, int indent){
	   sb.append(toAnnotationString());
	   PlanNodeImpl[] subnodes = doGetSubnodes();
	   int subnodeCount = subnodes.length;
	   for (int subnodeIndex = 0; subnodeIndex < subnodeCount; subnodeIndex++) {
		   PlanNode child = subnodes[subnodeIndex];
		   sb.append("\n");
		   for (int i = 0; i < indent; i++){
			   sb.append(" ");
		   }
		   child.toAnnotationString(sb, indent + 2);
	   }
   }
   
   
   @Override
   public StatisticsForDependentColumns getStatistics() {
       StatisticsAnnotation stat = (StatisticsAnnotation) getAnnotation(Annotation.STATISTICS);
       if (stat == null) {
           TraceLog.Warning("NO STATISTICS FOUND");
           return null;
       }
       return stat.getIntegratedStatistics();
   }
   
   @Override
   public Object accept(Visitor visitor)
   {
	   return visitor.visit(this);
   }

}

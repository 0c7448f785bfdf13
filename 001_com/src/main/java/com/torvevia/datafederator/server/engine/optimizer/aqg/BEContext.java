package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;

/**
 * Represents a Block Expression Context.
 */
public class BEContext {

	/**
	 * Holds the pending nullable side of an outer join: the plan subtree to expand, the LOJ
	 * extension it hangs under, and the BE already created for it.
	 */
	private PlanNode rightChild;
	private BlockExtension previousBlockExtension;
	private BlockExpression rightBE;

	/**
	 * Creates a context for the right child of the corresponding outer join.
	 * @param pRightChild the right child of the join
	 * @param loj the block extension of the join
	 * @param rightBE the block expression built for the right child
	 */
	public BEContext(PlanNode pRightChild, BlockExtension loj, BlockExpression rightBE) {
		this.rightChild = pRightChild;
		this.previousBlockExtension = loj;
		this.rightBE = rightBE;
	}

	public PlanNode getRightChild() {
		return this.rightChild;
	}

	public BlockExtension getLOJNode() {
		return this.previousBlockExtension;
	}

	public BlockExpression getBE() {
		return this.rightBE;
	}

}

package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExpressionImpl;

/**
 * This class represents the context/stack of a CQGNode during the CQG building.
 * It provides various information about a CQGNode under construction :
 * - its current connection point (PlanNode creation point)
 * - the current block it belongs to
 */
public class CQGContext
{
   /** current connection point. */
   private PlanNode leafNode ;

   /** current block. */
   private BlockExpressionImpl currentBlock ;


   /**
    * @param leafNode the current connection point
    * @param currentBlock the current block
    */
   public CQGContext(PlanNode leafNode, BlockExpressionImpl currentBlock)
   {
      // Both references are stored as given, with no null check, so a null leaf node or block is
      // only found when a caller uses it.
      super();
      this.leafNode = leafNode;
      this.currentBlock = currentBlock;
   }

   /**
    * @return Returns the leafNode.
    */
   public PlanNode getLeafNode()
   {
      return this.leafNode ;
   }

   /**
    * @return Returns the currentBlock.
    */
   public BlockExpressionImpl getContextualBlock()
   {
      // Returns the block held at construction; this context has no setter, so the value never
      // changes after creation.
      return this.currentBlock ;
   }
}

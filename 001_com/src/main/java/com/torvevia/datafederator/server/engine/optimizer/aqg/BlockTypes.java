package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Block Types definition
 */
public class BlockTypes {
   /** BE Synonym for ROOT or ROOTCON blocks */
   public static final int BE = 0x01;

   /** LOJ Blocks */
   public static final int LOJ = 0x02;
}

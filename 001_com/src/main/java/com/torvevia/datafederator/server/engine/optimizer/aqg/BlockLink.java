package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * 
 * Basic contract for AQG-blocks-link. 
 */
public interface BlockLink
{
   /**
    * Tell what is the source Block
    * @return the source Block ID.
    */
   public BlockID getSourceID();

   /**
    * Tell what is the destination Block
    * @return the destination Block ID.
    */
   public BlockID getDestinationID();
}
